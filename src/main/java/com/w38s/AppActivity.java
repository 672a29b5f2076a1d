package com.w38s;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Root of the app's screens. WebAppBridge registers its activity-result launchers on it, so it
 * must be a ComponentActivity; the screens also use the support action bar.
 */
public class AppActivity extends AppCompatActivity {
}
