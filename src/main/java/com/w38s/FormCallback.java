/*
 * Connects the product dialog to the transaction details screen. Opening a new transaction
 * restarts the screen for that id. Clicks on the dialog's first and second fields fill them with
 * the session's customer name and phone. Messages appear as alert dialogs.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.dialog.DialogHelper;
import app.dialog.ProductDialog;

class FormCallback implements ProductDialog.Callback {
    final TransactionDetailsActivity activity;

    FormCallback(TransactionDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void openTransaction(int newTransactionId, String itemName) {
        // The current screen is finished after starting the new one, so back does not return to
        // the old transaction; "data" is attached only when an item name is given.
        Intent intent = new Intent(activity.context, TransactionDetailsActivity.class);
        intent.putExtra("id", newTransactionId);
        if (itemName != null) intent.putExtra("data", itemName);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void applyConstraints(ProductDialog dialog, Map item) {
        // Hands the item map straight back to the dialog, which applies its own constraints.
        dialog.setConstraints(item);
    }

    @Override public void onFirstFieldClick(TextInputEditText field) { field.setText(activity.session.getCustomerName()); }
    @Override public void onSecondFieldClick(TextInputEditText field) { field.setText(activity.session.getCustomerPhone()); }

    @Override
    public void showMessage(String message) {
        DialogHelper.showAlert(activity.context, message, false);
    }
}
