/*
 * Starts the app through the activity its launcher intent resolves to and lets pending work run.
 * It then draws the window's decor view into a bitmap and writes it to target/screen.png. The
 * qualifiers fix a 360x640dp xhdpi screen, and native graphics mode makes drawing produce real
 * pixels.
 */
package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the app as its users do, with its launcher activity, against the
 * server stand-in, and writes what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen extends AppRun {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // A MAIN/LAUNCHER intent limited to this package resolves to the launcher activity
        // declared in the manifest, so the test follows that entry instead of naming a class.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // visible() attaches and lays out the window, which gives the decor view the nonzero size
        // that the bitmap is made from.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
        await(() -> true);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The absolute path is printed so the image can be found whatever the working directory
        // is.
        System.out.println("Started " + cls.getSimpleName() + "; the screen is in " + file);
    }
}
