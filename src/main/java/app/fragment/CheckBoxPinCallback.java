/*
 * Holds a checkbox change while a PIN dialog is open and finishes it when the dialog answers.
 * onCheckBoxChanged has already flipped the box before showing the dialog. A submitted PIN goes,
 * with the captured key, value and refresh flag, to the fragment's saveSetting. Cancelling resets
 * the box from the setting object.
 */
package app.fragment;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.PinEntryDialog;

class CheckBoxPinCallback implements PinEntryDialog.PinEntryListener {
    final PrinterSettingsFragment fragment;
    final String key;
    final Object newValue;
    final CheckBoxPreference checkboxPre;
    final JSONObject set;
    final boolean refreshOnChange;
    final Preference preference1;

    CheckBoxPinCallback(PrinterSettingsFragment fragment, CheckBoxPreference checkboxPre, String key, JSONObject set, Object newValue, boolean refreshOnChange, Preference preference1) {
        this.fragment = fragment;
        this.checkboxPre = checkboxPre;
        this.key = key;
        this.set = set;
        this.newValue = newValue;
        this.refreshOnChange = refreshOnChange;
        this.preference1 = preference1;
    }

    /**
     * Closes the dialog first, then posts; the value is sent in its toString form, so a Boolean
     * arrives as true or false.
     */
    @Override
    public void onPinSubmitted(PinEntryDialog dialog, String pin) {
        dialog.dismiss();
        this.fragment.saveSetting(this.checkboxPre, this.key, this.set, this.newValue.toString(), pin, this.refreshOnChange, null);
    }

    /**
     * Resets to the set's default, not to the earlier state, because the box was flipped before
     * the dialog appeared.
     */
    @Override
    public void onCancelled(PinEntryDialog dialog) {
        try {
            this.fragment.applyDefaultValue(this.preference1, this.set);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }
}
