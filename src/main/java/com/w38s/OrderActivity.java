package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.data.AppPrefs;

/**
 * The target of AppPrefs.getOrderIntent(): shows the shop's order page in WebViewActivity, with
 * the extras product_id, provider_id, phone and customer_id passed on as query parameters.
 */
public class OrderActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri.Builder url = Uri.parse(AppPrefs.getInstance(this).getPageUrl("order")).buildUpon();
        Bundle extras = getIntent().getExtras();
        // Only these four keys are passed on, and absent or null extras are skipped. Any type
        // works through String.valueOf, e.g. int 5 becomes "5".
        for (String key : new String[]{"product_id", "provider_id", "phone", "customer_id"}) {
            // appendQueryParameter encodes the value, so a phone number like "+62..." stays
            // intact.
            if (extras != null && extras.get(key) != null) url.appendQueryParameter(key, String.valueOf(extras.get(key)));
        }
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", url.build().toString()));
        finish();
    }
}
