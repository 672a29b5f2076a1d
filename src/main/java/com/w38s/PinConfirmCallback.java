/*
 * Carries a PIN-confirmed transfer. When the PIN dialog submits, it reads the receiver, amount and
 * note fields as they are at that moment and calls sendBalance with the PIN and an empty password.
 * Cancelling only closes the dialog.
 */
package com.w38s;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputEditText;

import app.dialog.PinEntryDialog;

class PinConfirmCallback implements PinEntryDialog.PinEntryListener {
    final BalanceActivity activity;
    final TextInputEditText receiverField;
    final EditText amountField;
    final TextInputEditText noteField;
    
    @Override
    public void onPinSubmitted(PinEntryDialog dialog, String pin) {
        dialog.dismiss();
        String receiver = receiverField.getText().toString();
        // The amount field holds grouped text such as 1.500, so the separators are stripped and
        // 1500 is sent.
        String amount = amountField.getText().toString().replaceAll("[^\\d]", "");
        String note = noteField.getText() == null ? "" : noteField.getText().toString();
        activity.sendBalance(receiver, amount, note, "", pin);
    }

    @Override
    public void onCancelled(PinEntryDialog dialog) {
        dialog.dismiss();
    }
    
    PinConfirmCallback(BalanceActivity activity, TextInputEditText receiverField, EditText amountField, TextInputEditText noteField) {
        this.activity = activity;
        this.receiverField = receiverField;
        this.amountField = amountField;
        this.noteField = noteField;
    }
}
