/*
 * Handles the server reply to a payment request made from the transaction details screen. The
 * loading dialog closes on every outcome. A "success" reply closes the payment dialog, stores the
 * payment time and shows the server message as a toast. A refusal, a malformed body or a transport
 * failure shows an alert instead.
 */
package com.w38s;

import app.webbridge.ApiClient;
import app.webbridge.ToastMaker;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.Objects;

import app.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.DialogHelper;

class PaymentCallback implements ApiClient.ApiCallback {
    final TransactionDetailsActivity activity;
    final LoadingDialog loadingDialog;
    final DialogInterface dialog;

    PaymentCallback(TransactionDetailsActivity activity, LoadingDialog loadingDialog, DialogInterface dialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(String response) {
        loadingDialog.dismiss();
        try {
            var root = new JSONObject(response);
            if (root.getBoolean("success")) {
                // The payment dialog closes only on success; on a refusal or parse error it stays
                // open behind the alert.
                dialog.dismiss();
                // Payment time is stored in whole seconds since the Unix epoch.
                activity.appPrefs.setPaymentTime(System.currentTimeMillis() / 1000);
                ToastMaker.make(activity.context, root.getString("message"), Toast.LENGTH_LONG, ToastMaker.STYLE_DEFAULT).show();
            } else {
                DialogHelper.showAlert(activity.context, root.getString("message"), false);
            }
        } catch (JSONException e) {
            // requireNonNull throws NullPointerException if the JSON exception carries no message.
            DialogHelper.showAlert(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    @Override
    public void onFailure(String error) {
        loadingDialog.dismiss();
        DialogHelper.showAlert(activity.context, error, false);
    }
}
