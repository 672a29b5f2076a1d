/*
 * A pass-through screen. onCreate resolves "settings/password" through AppPrefs and starts
 * WebViewActivity with it as the "url" extra. It then finishes at once, so it never stays on the
 * back stack.
 */
package com.w38s.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.data.AppPrefs;

import com.w38s.WebViewActivity;

/**
 * Shows the shop's change-password page in WebViewActivity.
 */
public class PasswordActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", AppPrefs.getInstance(this).resolveUrl("settings/password")));
        finish();
    }
}
