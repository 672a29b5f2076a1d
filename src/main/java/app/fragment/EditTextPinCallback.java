/*
 * Finishes an edit-text change that needs a PIN. onEditTextChanged has already written the typed
 * text into the row before opening the dialog. A submitted PIN is forwarded with the captured key,
 * text and refresh flag to the fragment's saveSetting. Cancelling restores the text given as
 * defaultValue in the setting object.
 */
package app.fragment;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.PinEntryDialog;

class EditTextPinCallback implements PinEntryDialog.PinEntryListener {
    final PrinterSettingsFragment fragment;
    final EditTextPreference editTextPre;
    final String key;
    final Object newValue;
    final JSONObject set;
    final boolean refreshOnChange;
    final Preference preference;

    EditTextPinCallback(PrinterSettingsFragment fragment, EditTextPreference editTextPre, String key, JSONObject set, Object newValue, boolean refreshOnChange, Preference preference) {
        this.fragment = fragment;
        this.editTextPre = editTextPre;
        this.key = key;
        this.set = set;
        this.newValue = newValue;
        this.refreshOnChange = refreshOnChange;
        this.preference = preference;
    }

    /**
     * The typed text is sent unchanged as the value, together with the PIN just entered.
     */
    @Override
    public void onPinSubmitted(PinEntryDialog dialog, String pin) {
        dialog.dismiss();
        this.fragment.saveSetting(this.editTextPre, this.key, this.set, this.newValue.toString(), pin, this.refreshOnChange, null);
    }

    /**
     * A JSON error while restoring is only logged; the dialog is dismissed in either case.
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
