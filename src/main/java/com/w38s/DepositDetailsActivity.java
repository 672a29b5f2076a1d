package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.data.AppPrefs;

/**
 * Shows the shop's page of the deposit given by the "id" extra, or the deposit page when there is
 * no id, in WebViewActivity.
 */
public class DepositDetailsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getIntent().getIntExtra("id", 0);
        // An id of 0, which is also what a missing extra gives, opens the deposit page, and 12
        // gives "deposit/12".
        String path = (id == 0) ? "deposit" : "deposit/" + id;
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", AppPrefs.getInstance(this).resolveUrl(path)));
        finish();
    }
}
