/*
 * Defers saving a list choice until a PIN is entered. onListChanged has already selected the new
 * entry on the row. A submitted PIN is passed with the captured key, value and refresh flag to
 * saveSetting. Cancelling reapplies the entries and default value from the setting object.
 */
package app.fragment;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.PinEntryDialog;

class ListPinCallback implements PinEntryDialog.PinEntryListener {
    final PrinterSettingsFragment fragment;
    final String key;
    final Object newValue;
    final JSONObject set;
    final ListPreference listPre;
    final boolean refreshOnChange;
    final Preference preference;

    ListPinCallback(PrinterSettingsFragment fragment, ListPreference listPre, String key, JSONObject set, Object newValue, boolean refreshOnChange, Preference preference) {
        this.fragment = fragment;
        this.listPre = listPre;
        this.key = key;
        this.set = set;
        this.newValue = newValue;
        this.refreshOnChange = refreshOnChange;
        this.preference = preference;
    }

    /**
     * The dialog is closed before the request, so the fragment's loading dialog or disabled row
     * takes over as feedback.
     */
    @Override
    public void onPinSubmitted(PinEntryDialog dialog, String pin) {
        dialog.dismiss();
        this.fragment.saveSetting(this.listPre, this.key, this.set, this.newValue.toString(), pin, this.refreshOnChange, null);
    }

    /**
     * Reapplying the default also rebuilds the row's entries from the set's items.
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
