package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.data.AppPrefs;
import app.data.ProductItem;

/**
 * Shows the shop's page of the product given by the "id" extra or the "productModel" extra in
 * WebViewActivity.
 */
public class ProductDetailsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getIntent().getIntExtra("id", 0);
        ProductItem product = (ProductItem) getIntent().getSerializableExtra("productModel");
        // productModel wins over the "id" extra, and with neither the path is "product/0".
        if (product != null) id = product.getId();
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", AppPrefs.getInstance(this).resolveUrl("product/" + id)));
        finish();
    }
}
