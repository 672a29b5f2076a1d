/*
 * Stores the print preferences chosen in the Bluetooth printer dialog and records a paid amount,
 * once the dialog is shown. On show it sizes the device drop-down and makes the neutral button
 * start a scan through ScanClickListener. It also hands the positive button to the activity as its
 * save button. DeviceFoundReceiver reaches back into this object's device lists, spinner and
 * anchor while a scan runs. The devices and deviceNames lists grow in step.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Objects;

class BluetoothPickerDialog implements DialogInterface.OnShowListener {
    final TransactionDetailsActivity activity;
    /**
     * Display names shown in deviceSpinner; entry i names the BluetoothDevice at index i of
     * devices, because DeviceFoundReceiver appends to both together.
     */
    final ArrayList deviceNames;
    final AutoCompleteTextView deviceSpinner;
    /**
     * View whose height sets the drop-down height: half of it, here and in DeviceFoundReceiver.
     */
    final View anchor;
    final AlertDialog dialog;
    final ArrayList devices;
    final TextInputEditText amountInput;
    final MaterialCheckBox printCheckBox;
    final AutoCompleteTextView sizeSpinner;
    final TextInputEditText headerInput;
    final TextInputEditText footerInput;

    BluetoothPickerDialog(TransactionDetailsActivity activity, ArrayList deviceNames,
                          AutoCompleteTextView deviceSpinner, View anchor,
                          AlertDialog dialog, ArrayList devices,
                          TextInputEditText amountInput, MaterialCheckBox printCheckBox,
                          AutoCompleteTextView sizeSpinner,
                          TextInputEditText headerInput, TextInputEditText footerInput) {
        this.activity = activity;
        this.deviceNames = deviceNames;
        this.deviceSpinner = deviceSpinner;
        this.anchor = anchor;
        this.dialog = dialog;
        this.devices = devices;
        this.amountInput = amountInput;
        this.printCheckBox = printCheckBox;
        this.sizeSpinner = sizeSpinner;
        this.headerInput = headerInput;
        this.footerInput = footerInput;
    }
    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Only lists of more than three names get a fixed drop-down height. Example: an anchor 501
        // px tall gives h / 2 = 250.5, which setScale keeps as 250.50, and intValue drops the
        // fraction, so the drop-down is 250 px.
        if (deviceNames.size() > 3) {
            double h = anchor.getHeight();
            BigDecimal bHeight = new BigDecimal(String.valueOf(h / 2));

            deviceSpinner.setDropDownHeight(bHeight.setScale(2, RoundingMode.HALF_UP).intValue());
        }

        // The listener is set on the button itself, which replaces the dialog's own dismissing
        // handler, so a scan leaves the dialog open.
        Button scanButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        scanButton.setOnClickListener(new ScanClickListener(BluetoothPickerDialog.this, scanButton));

        activity.saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Save stays disabled while the activity has no selected device.
        if (activity.selectedDevice == null) activity.saveButton.setEnabled(false);

        activity.saveButton.setOnClickListener(view -> savePrintSettings(dialog, amountInput, printCheckBox, sizeSpinner, headerInput, footerInput, view));
    }

    /**
     * Closes the dialog, applies any entered paid amount, then writes size, header and footer to
     * shared preferences before the activity re-reads them in refreshPrintSettings.
     */
    private void savePrintSettings(AlertDialog dialog, TextInputEditText amountInput,
                                   MaterialCheckBox printCheckBox,
                                   AutoCompleteTextView sizeSpinner,
                                   TextInputEditText headerInput, TextInputEditText footerInput,
                                   View view) {
        dialog.dismiss();

        // Keeps only the digits, so "Rp 12.500" becomes "12500"; text with no digits skips the
        // whole amount block.
        String amountDigits = Objects.requireNonNull(amountInput.getText()).toString().replaceAll("\\D", "");
        if (amountInput.getText() != null && !amountInput.getText().toString().isEmpty() && !amountDigits.isEmpty()) {
            // A digit string above Long.MAX_VALUE (more than 19 digits) makes parseLong throw
            // NumberFormatException.
            long paidAmount = Long.parseLong(amountDigits);
            if (printCheckBox.isChecked()) {
                // The transaction is recorded as paid with the "print" tag only when the print box
                // is ticked; the session amount below is set either way.
                activity.recordTransaction(paidAmount, activity.session.getTransactionId(), "lunas", "print");
            }

            activity.session.setPaidAmount(paidAmount);

            // Reloads the stored transaction into the list so the row shows the new paid state.
            if (activity.listAdapter != null) activity.listAdapter.setItem(activity.appPrefs.getTransaction(activity.session.getTransactionId()));
        }

        String size = sizeSpinner.getText().toString();
        // The size is stored exactly as the spinner text, with no check against the offered
        // choices.
        activity.appPrefs.getPreferences().edit().putString("print_size", size).apply();

        // An empty field removes the stored header, and the footer below likewise.
        if (headerInput.getText() != null) {
            // Header text is cut to its first 180 characters; the footer below is cut to 360.
            String header = (headerInput.getText().length() > 180) ? headerInput.getText().toString().substring(0, 180) : headerInput.getText().toString();

            var editor = (header.isEmpty()) ? activity.appPrefs.getPreferences().edit().remove("print_header") : activity.appPrefs.getPreferences().edit().putString("print_header", header);
            editor.apply();
        }

        if (footerInput.getText() != null) {
            String footer = (footerInput.getText().length() > 360) ? footerInput.getText().toString().substring(0, 360) : footerInput.getText().toString();

            var editor = (footer.isEmpty()) ? activity.appPrefs.getPreferences().edit().remove("print_footer") : activity.appPrefs.getPreferences().edit().putString("print_footer", footer);
            editor.apply();
        }

        // Runs after every preference edit above has been applied, so the activity reads the new
        // values.
        activity.refreshPrintSettings();
    }
}
