/*
 * Keeps a switch change pending behind a PIN prompt opened by onSwitchChanged, which has already
 * flipped the switch. A submitted PIN sends the captured key, value and refresh flag through the
 * fragment's saveSetting. Cancelling sets the switch back to the boolean default held in the
 * server-supplied setting object.
 */
package app.fragment;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.PinEntryDialog;

class SwitchPinCallback implements PinEntryDialog.PinEntryListener {
    final PrinterSettingsFragment fragment;
    final String key;
    final Object newValue;
    final SwitchPreference preference;
    final JSONObject set;
    final boolean refreshOnChange;
    final Preference preference1;

    SwitchPinCallback(PrinterSettingsFragment fragment, SwitchPreference preference, String key, JSONObject set, Object newValue, boolean refreshOnChange, Preference preference1) {
        this.fragment = fragment;
        this.preference = preference;
        this.key = key;
        this.set = set;
        this.newValue = newValue;
        this.refreshOnChange = refreshOnChange;
        this.preference1 = preference1;
    }

    /**
     * Closes the dialog, then posts the Boolean's string form together with the entered PIN.
     */
    @Override
    public void onPinSubmitted(PinEntryDialog dialog, String pin) {
        dialog.dismiss();
        this.fragment.saveSetting(this.preference, this.key, this.set, this.newValue.toString(), pin, this.refreshOnChange, null);
    }

    /**
     * Reverting applies the set's default both as the framework default and as the checked state;
     * a JSON error is only logged.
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
