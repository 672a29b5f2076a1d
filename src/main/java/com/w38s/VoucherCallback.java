/*
 * Handles the reply to a vouchers-by-id request made from the transaction details screen. The
 * reply must succeed at two levels: the whole response, then its "vouchers_by_id" section. Every
 * result whose id equals the session's voucher id becomes a ProductItem and opens a voucher
 * dialog. Descriptions from all results are gathered and saved in one call.
 */
package com.w38s;

import app.data.ProductItem;

import app.webbridge.ApiClient;

import java.util.HashMap;
import java.util.Objects;

import app.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.DialogHelper;

class VoucherCallback implements ApiClient.ApiCallback {
    final TransactionDetailsActivity activity;
    final LoadingDialog loadingDialog;

    VoucherCallback(TransactionDetailsActivity activity, LoadingDialog loadingDialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onSuccess(String responseBody) {
        loadingDialog.dismiss();

        try {
            var root = new JSONObject(responseBody);
            // The outer flag covers the whole response, the inner one the "vouchers_by_id"
            // section; each shows its own message when false.
            if (root.getBoolean("success")) {
                if (root.getJSONObject("vouchers_by_id").getBoolean("success")) {
                    var results = root.getJSONObject("vouchers_by_id").getJSONArray("results");
                    var descriptions = new HashMap<String, String>();

                    for (int i = 0; i < results.length(); i++) {
                        var jResult = results.getJSONObject(i);

                        // Every matching result opens its own dialog, so duplicate ids in results
                        // would show more than one.
                        if (activity.session.getVoucherId() == jResult.getInt("id")) {
                            var voucher = ProductItem.fromJson(activity.context, jResult);
                            var voucherDialog = activity.createVoucherView(voucher);
                            voucherDialog.show();
                        }

                        // Descriptions are keyed by the id as a string; a repeated id keeps the
                        // last description seen.
                        if (jResult.has("description")) {
                            descriptions.put(String.valueOf(jResult.getInt("id")), jResult.getString("description"));
                        }
                    }

                    // Nothing is saved when no result had a description.
                    if (!descriptions.isEmpty()) {
                        activity.appPrefs.saveProductDescriptions(descriptions);
                    }
                } else {
                    DialogHelper.showAlert(activity.context, root.getJSONObject("vouchers_by_id").getString("message"), false);
                }
            } else {
                DialogHelper.showAlert(activity.context, root.getString("message"), false);
            }
        } catch (JSONException e) {
            DialogHelper.showAlert(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    @Override
    public void onFailure(String error) {
        // A transport failure only closes the loading dialog, with no alert.
        loadingDialog.dismiss();
    }
}
