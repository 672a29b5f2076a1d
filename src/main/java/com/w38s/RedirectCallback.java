/*
 * Handles a server reply that should move the user to the transactions list. The loading dialog
 * closes first in every case. When "success" is true the server message is toasted,
 * TransactionsActivity starts and the details screen finishes. A false "success", unparsable JSON
 * or a request failure shows an alert and keeps the user on this screen.
 */
package com.w38s;

import app.webbridge.ApiClient;
import app.webbridge.ToastMaker;

import android.content.Intent;
import android.widget.Toast;

import java.util.Objects;

import app.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.DialogHelper;

class RedirectCallback implements ApiClient.ApiCallback {
    final TransactionDetailsActivity activity;
    final LoadingDialog loadingDialog;

    RedirectCallback(TransactionDetailsActivity activity, LoadingDialog loadingDialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onSuccess(String response) {
        loadingDialog.dismiss();
        try {
            var root = new JSONObject(response);
            if (root.getBoolean("success")) {
                ToastMaker.make(activity.context, root.getString("message"), Toast.LENGTH_LONG, ToastMaker.STYLE_DEFAULT).show();
                // The new screen is started before finish so the transactions list replaces this
                // one.
                activity.startActivity(new Intent(activity.context, TransactionsActivity.class));
                activity.finish();
            } else {
                DialogHelper.showAlert(activity.context, root.getString("message"), false);
            }
        } catch (JSONException e) {
            // Parse errors surface their exception text; requireNonNull throws if that text is
            // null.
            DialogHelper.showAlert(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    @Override
    public void onFailure(String error) {
        loadingDialog.dismiss();
        DialogHelper.showAlert(activity.context, error, false);
    }
}
