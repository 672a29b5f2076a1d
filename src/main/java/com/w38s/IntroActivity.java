/*
 * Runs the onboarding slides and hands off to LoginActivity with the "landing" extra. onCreate
 * installs the ViewPump font interceptor and makes the status bar transparent. It then adds one
 * slide for each layout named intro_x_01 through intro_x_06 that exists in the package. If no
 * layout is found it goes straight to login and finishes, while Done, Skip or an error dialog's
 * button also open login.
 */
package com.w38s;

import app.data.AppPrefs;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.github.inflationx.viewpump.ViewPump;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroCustomLayoutFragment;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import app.dialog.ThemedAlertBuilder;

public class IntroActivity extends AppIntro {
    protected AppPrefs preferences;
    protected Context context;

    /**
     * Its parameters match DialogInterface.OnClickListener, so it can be passed as a method
     * reference for the error dialog's button.
     */
    private void goToLogin(DialogInterface dialog, int which) {
        this.startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
    }

    /**
     * Convenience method to set some of the common WindowManager
     * flags
     * @param bits The flag bits to be set.
     * @param on True to set the bits, false to clear them.
     */
    public void setWindowFlag(final int bits, boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            // OR sets the given bits, and AND with the complement clears only those bits; for
            // example, bits 0x4 on flags 0x5 give 0x5 when setting and 0x1 when clearing.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets the ViewPump interceptors apply to every view this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        this.context = this;
        this.preferences = AppPrefs.getInstance(this);

        ViewPump.init(
                ViewPump.builder()
                        .addInterceptor(new CalligraphyInterceptor(
                                new CalligraphyConfig.Builder()
                                        .setDefaultFontPath(getString(R.string.roboto_regular))
                                        .setFontAttrId(R.attr.fontPath)
                                        .build()
                        )).build()
        );

        try {
            showStatusBar(true);
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);

            // Together with the transparent colour below, this lays the content out behind the
            // status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);

            int slideCounter = 0;
            for (int i = 1; i < 7; i++) {
                // Builds the names intro_x_01 to intro_x_06; getIdentifier returns 0 for a name
                // with no layout, so gaps are allowed. For example, if only 01 and 03 exist, two
                // slides are added.
                @SuppressLint("DiscouragedApi") int layoutId = this.getResources().getIdentifier("intro_x_0" + i, "layout", this.getPackageName());

                if (layoutId != 0) {
                    slideCounter++;
                    addSlide(AppIntroCustomLayoutFragment.newInstance(layoutId));
                }
            }

            if (slideCounter == 0){
                this.startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
                // Finishing here keeps Back from returning to an intro with no slides.
                this.finish();
            }
        } catch (Exception e) {
            (new ThemedAlertBuilder(context)).setTitle(R.string.wi).setMessage(e.getMessage()).setPositiveButton(R.string.mengerti, this::goToLogin).show();
        }
    }

    @Override
    protected void onDonePressed(Fragment currentFragment) {
        this.startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
    }

    @Override
    protected void onSkipPressed(Fragment currentFragment) {
        // Super runs first, so AppIntro's own skip handling happens before login is started.
        super.onSkipPressed(currentFragment);
        this.startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
    }
}
