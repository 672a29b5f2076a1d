/*
 * Reads the title and a JSON list of product ids from the intent, loads those products with one
 * "get" request, and shows them in a ProductListFragment. Picking a product opens ProductDialog.
 * Its callback opens TransactionDetailsActivity for the new order and closes this screen, fills
 * the form's fields from the contact picker, and shows form messages as alerts. A bad id list, a
 * false success flag at either level, or a failed request ends in an alert with no list shown.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.ProductItem;
import app.dialog.DialogHelper;
import app.dialog.ProductDialog;
import app.fragment.ProductListFragment;
import app.webbridge.ApiClient;
import app.widget.LoadingDialog;

/**
 * The products of a home card ("show all"): extra "title", and extra "product", the ids as a JSON
 * array text. They are loaded with vouchers_by_id; a chosen product opens the order form, and the
 * order made there opens its transaction.
 */
public class ProductChoicesActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        Toolbar toolbar = findViewById(R.id.toolbar);
        String title = getIntent().getStringExtra("title");
        // Falls back to the generic products title when the caller sends none.
        toolbar.setTitle(title != null ? title : getString(R.string.products));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        loadProducts();
    }

    private void loadProducts() {
        StringBuilder ids = new StringBuilder();
        try {
            // A missing extra becomes an empty array, which sends an empty id string.
            JSONArray array = new JSONArray(Objects.toString(getIntent().getStringExtra("product"), "[]"));
            // Each id is written after a comma, so [12, 34] gives ",12,34". A non-integer entry
            // throws, and loading stops here with an alert.
            for (int i = 0; i < array.length(); i++) ids.append(',').append(array.getInt(i));
        } catch (JSONException e) {
            DialogHelper.showAlert(context, Objects.toString(e.getMessage(), ""), false);
            return;
        }

        LoadingDialog loadingDialog = new LoadingDialog.ProgressDialogBuilder(this)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        Map<String, String> params = appPrefs.getParams();
        params.put("requests[vouchers_by_id][id]", ids.toString());
        new ApiClient(this).post(appPrefs.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject root = new JSONObject(response);
                    // Both the outer and the vouchers_by_id success flags are checked, and each
                    // failure shows its own message.
                    if (!root.getBoolean("success")) {
                        DialogHelper.showAlert(context, root.getString("message"), false);
                        return;
                    }
                    JSONObject vouchers = root.getJSONObject("vouchers_by_id");
                    if (!vouchers.getBoolean("success")) {
                        DialogHelper.showAlert(context, vouchers.getString("message"), false);
                        return;
                    }
                    JSONArray results = vouchers.getJSONArray("results");
                    ArrayList<ProductItem> items = new ArrayList<>();
                    for (int i = 0; i < results.length(); i++) {
                        // One malformed entry makes the whole list fail through the catch.
                        items.add(ProductItem.fromJson(context, results.getJSONObject(i)));
                    }
                    showProducts(items);
                } catch (JSONException e) {
                    DialogHelper.showAlert(context, Objects.toString(e.getMessage(), ""), false);
                }
            }

            @Override
            public void onFailure(String error) {
                loadingDialog.dismiss();
                DialogHelper.showAlert(context, error != null ? error : getString(R.string.connection_problem), false);
            }
        });
    }

    private void showProducts(ArrayList<ProductItem> items) {
        // No fragment is added once the activity is finishing. commitAllowingStateLoss lets the
        // commit go through after the state was saved.
        if (isFinishing()) return;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new ProductListFragment(this, items, this::openProduct))
                .commitAllowingStateLoss();
    }

    private void openProduct(ProductItem product) {
        ProductDialog dialog = new ProductDialog(this);
        dialog.setProduct(product);
        // Neither a destination nor an option is prefilled, so the form starts empty.
        dialog.setInitialInput(null);
        dialog.setInitialOption(null);
        dialog.setCallback(new ProductDialog.Callback() {
            @Override
            public void openTransaction(int id, String data) {
                Intent intent = new Intent(context, TransactionDetailsActivity.class).putExtra("id", id);
                // data is forwarded only when present. TransactionDetailsActivity shows it as a
                // subtitle when it is plain text.
                if (data != null) intent.putExtra("data", data);
                startActivity(intent);
                // Closes the list, so Back from the transaction skips past it.
                finish();
            }

            @Override
            public void applyConstraints(ProductDialog form, Map constraints) {
                // The constraints are handed straight back to the form that reported them.
                form.setConstraints(constraints);
            }

            @Override
            public void onFirstFieldClick(TextInputEditText field) {
                // The first field gets the contact's name and the second its formatted number.
                // Each pick writes into the field that was tapped.
                openPicker(field, (number, name, contactId) -> setPickedValue(field, name));
            }

            @Override
            public void onSecondFieldClick(TextInputEditText field) {
                openPicker(field, (number, name, contactId) -> setPickedValue(field, number));
            }

            @Override
            public void showMessage(String message) {
                DialogHelper.showAlert(context, message, false);
            }
        });
        dialog.showDialog();
    }
}
