package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shares the image sent as Base64 in the "base64img" extra: writes it to the cache and offers it
 * to other apps through the FileProvider, then finishes.
 */
public class ShareActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String base64 = getIntent().getStringExtra("base64img");
        if (base64 != null && !base64.isEmpty()) {
            // A data URL ("data:image/png;base64,...") carries its payload after the comma.
            if (base64.startsWith("data:")) base64 = base64.substring(base64.indexOf(',') + 1);
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                // The file name is fixed, so each share overwrites the previous image.
                File file = new File(getCacheDir(), "share_image.png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                }
                // The authority must be the package name plus ".provider", matching the provider
                // declared for the app.
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("image/*");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                // The read grant lets the receiving app open the content uri.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(send, getString(R.string.share)));
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // This finishes in every case, even with no image.
        finish();
    }
}
