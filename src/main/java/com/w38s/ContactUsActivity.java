/*
 * A pass-through screen: it resolves the "contact" path through AppPrefs, starts WebViewActivity
 * with it as the "url" extra and finishes at once.
 */
package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.data.AppPrefs;

/**
 * Shows the shop's contact page in WebViewActivity.
 */
public class ContactUsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", AppPrefs.getInstance(this).resolveUrl("contact")));
        finish();
    }
}
