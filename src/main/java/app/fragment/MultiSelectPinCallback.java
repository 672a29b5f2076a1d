/*
 * Carries a multi-select change across PIN entry. onMultiSelectChanged has already put the
 * selected values on the row. A submitted PIN is forwarded with the captured key, selection and
 * refresh flag to the fragment's saveSetting. Cancelling resets the row to the comma-separated
 * default in the setting object.
 */
package app.fragment;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.PinEntryDialog;

class MultiSelectPinCallback implements PinEntryDialog.PinEntryListener {
    final PrinterSettingsFragment fragment;
    final Object newValue;
    final MultiSelectListPreference multiSelectPre;
    final String key;
    final JSONObject set;
    final boolean refreshOnChange;
    final Preference preference;

    MultiSelectPinCallback(PrinterSettingsFragment fragment, MultiSelectListPreference multiSelectPre, String key, JSONObject set, Object newValue, boolean refreshOnChange, Preference preference) {
        this.fragment = fragment;
        this.multiSelectPre = multiSelectPre;
        this.key = key;
        this.set = set;
        this.newValue = newValue;
        this.refreshOnChange = refreshOnChange;
        this.preference = preference;
    }

    /**
     * Posts the captured selection with the entered PIN once the dialog is gone.
     */
    @Override
    public void onPinSubmitted(PinEntryDialog dialog, String pin) {
        dialog.dismiss();
        this.fragment.saveSetting(this.multiSelectPre, this.key, this.set, this.newValue.toString(), pin, this.refreshOnChange, null);
    }

    /**
     * Restoring splits the set's defaultValue on commas and reinstalls the item labels and values
     * before selecting them.
     */
    @Override
    public void onCancelled(PinEntryDialog dialog) {
        try {
            this.fragment.applyDefaultValue(this.preference, this.set);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }
}
