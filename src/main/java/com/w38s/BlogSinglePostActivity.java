package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.data.AppPrefs;

/**
 * Shows the shop's page of the blog post given by the "id" extra in WebViewActivity.
 */
public class BlogSinglePostActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "id" extra gives the path "blog/0". This screen finishes after starting the
        // page.
        String path = "blog/" + getIntent().getIntExtra("id", 0);
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", AppPrefs.getInstance(this).resolveUrl(path)));
        finish();
    }
}
