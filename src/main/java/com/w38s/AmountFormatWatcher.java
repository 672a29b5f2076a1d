/*
 * Reformats the transfer amount field as the user types, turning the digits it holds into an
 * Indonesian-grouped number such as 1.234.567 and keeping the cursor at the end. Only
 * afterTextChanged does any work, and it detaches the watcher around its own edit.
 */
package com.w38s;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

class AmountFormatWatcher implements TextWatcher {
    final BalanceActivity activity;
    final EditText amountField;
    
    @Override
    public void afterTextChanged(Editable s) {
        // Detached first so that the setText below doesn't call this method again in an endless
        // loop; it is reattached at the end.
        amountField.removeTextChangedListener(this);

        try {
            // Every non-digit, including the separators added last time, is dropped first, so
            // typing after "12.345" gives "123456" and then "123.456". An empty field, or a number
            // past the long range, makes parseLong throw, and the catch leaves the text as it is.
            String cleanAmount = s.toString().replaceAll("[^\\d]", "");
            DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
            format.applyPattern("#,##0.###");
            String formatted = format.format(Long.parseLong(cleanAmount));
            amountField.setText(formatted);
            amountField.setSelection(Objects.requireNonNull(amountField.getText()).length());
        } catch (NumberFormatException e) {
        }

        amountField.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    
    AmountFormatWatcher(BalanceActivity activity, EditText amountField) {
        this.activity = activity;
        this.amountField = amountField;
    }
}
