/*
 * A pass-through screen. onCreate resolves "settings/pin-trx" into the "url" extra for
 * WebViewActivity and finishes immediately. The settings screen's "PIN Transaksi" entry is
 * expected to start it.
 */
package com.w38s.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.data.AppPrefs;

import com.w38s.WebViewActivity;

/**
 * Shows the shop's transaction PIN page in WebViewActivity.
 */
public class PinTrxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", AppPrefs.getInstance(this).resolveUrl("settings/pin-trx")));
        finish();
    }
}
