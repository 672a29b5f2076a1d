/*
 * Builds a settings screen whose layout comes from a server-supplied JSON array. String entries
 * place built-in sections (PIN, print, security), and object entries become categories of custom
 * preferences. The array comes from the constructor or is fetched with the account details by
 * loadAccountAndSettings, and refreshSettings then rebuilds the whole screen from it. Custom rows
 * show a change at once, optionally gate it behind a PIN dialog whose callbacks return into
 * saveSetting or applyDefaultValue, and post it to the server. A reply may carry a new layout that
 * replaces displayOrder and is drawn on the next rebuild. Security toggles post all three values
 * together to a separate endpoint.
 */
package app.fragment;

import app.data.AppPrefs;
import app.data.Account;

import app.webbridge.ApiClient;
import app.webbridge.ToastMaker;

import app.dialog.PinEntryDialog;

import app.widget.LoadingDialog;

import app.util.StringJoiner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Base64;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.w38s.R;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.utils.ImagePreference;

import androidx.activity.result.contract.ActivityResultContracts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * account and displayOrder are replaced by network replies, and logoPreference is reassigned each
 * time the print section is rebuilt.
 */
public class PrinterSettingsFragment extends PreferenceFragmentCompat {
    android.app.Activity activity;
    /**
     * Null when not passed in or not yet loaded; addSecuritySettings then shows only the password
     * row.
     */
    Account account;
    AppPrefs session;
    ApiClient apiClient;
    ImagePreference logoPreference;
    /**
     * Layout array mixing section names (strings) and custom category objects; null means unknown,
     * and refreshSettings substitutes a built-in default.
     */
    JSONArray displayOrder;
    /**
     * Registered in onCreatePreferences and launched by pickLogo; its result goes to loadLogo.
     */
    androidx.activity.result.ActivityResultLauncher<String> imagePickerLauncher;

    /**
     * One shared listener for the header and footer rows; because it returns true, the framework
     * keeps storing their edits itself.
     */
    Preference.OnPreferenceChangeListener summaryUpdater = (preference, newValue) -> updateSummary(preference, newValue);

    /**
     * Only stores state; the screen is built later in onCreatePreferences. customSettings is the
     * layout as JSON text.
     */
    public PrinterSettingsFragment(android.app.Activity activity, Account account, String customSettings) {
        this.activity = activity;
        this.session = AppPrefs.getInstance(activity);
        this.apiClient = new ApiClient(activity);
        this.account = account;
        if (customSettings != null) {
            try {
                // Malformed text is only logged and leaves displayOrder null, which makes
                // onCreatePreferences fetch the layout from the server instead.
                displayOrder = new JSONArray(customSettings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles a new OTP method: shows it at once, then posts it with the current states of both
     * switches, because the security endpoint takes all three values in one request.
     */
    private boolean onOtpChanged(ListPreference listPreference, String[] arrayLabel, String[] arrayValue, SwitchPreference loginNotifySwitch, SwitchPreference orderVerifySwitch, Preference preference1, Object newValue) {
        listPreference.setValue(newValue.toString());
        // Finds the label at the value's position, so newValue must be one of arrayValue;
        // otherwise indexOf gives -1 and the array access throws.
        listPreference.setSummary(arrayLabel[Arrays.asList(arrayValue).indexOf(newValue.toString())]);
        // setValue has just written the choice to local storage; this drops that copy again.
        session.getPreferences().edit().remove(listPreference.getKey()).apply();
        submitSecuritySettings(listPreference, listPreference.getValue(), loginNotifySwitch.isChecked(), orderVerifySwitch.isChecked());
        // Returning false stops the framework from applying and storing newValue a second time,
        // since the row was already updated above.
        return false;
    }

    /**
     * Same flow as onOtpChanged for the login-notification switch: flip it, drop the stored copy,
     * then post all three security values with this switch's new state.
     */
    private boolean onLoginNotifyChanged(SwitchPreference preference, ListPreference listPreference, SwitchPreference orderVerifySwitch, Preference preference1, Object newValue) {
        preference.setChecked((boolean) newValue);
        session.getPreferences().edit().remove(preference.getKey()).apply();
        submitSecuritySettings(preference, listPreference.getValue(), preference.isChecked(), orderVerifySwitch.isChecked());
        return false;
    }

    /**
     * Mirror of onLoginNotifyChanged for the order-verification switch; only where the fresh value
     * sits in the submit call differs.
     */
    private boolean onOrderVerifyChanged(SwitchPreference preference, ListPreference listPreference, SwitchPreference loginNotifySwitch, Preference preference1, Object newValue) {
        preference.setChecked((boolean) newValue);
        session.getPreferences().edit().remove(preference.getKey()).apply();
        submitSecuritySettings(preference, listPreference.getValue(), loginNotifySwitch.isChecked(), preference.isChecked());
        return false;
    }

    /**
     * Click handler that runs before the switch toggles: it clears the stored value, and returning
     * false lets the normal toggle go ahead, which then calls the change listener.
     */
    private boolean clearSwitchSetting(SwitchPreference switchPreference, Preference preference1) {
        session.getPreferences().edit().remove(switchPreference.getKey()).apply();
        return false;
    }

    /**
     * Applies the new state to the switch right away, then either opens a PIN prompt, whose
     * callback saves or reverts, or saves directly with an empty PIN.
     */
    private boolean onSwitchChanged(SwitchPreference preference, boolean pinVerification, String key, JSONObject set, boolean refreshOnChange, Preference preference1, Object newValue) {
        preference.setChecked((boolean) newValue);
        if (pinVerification) {
            new PinEntryDialog(activity).setListener(new SwitchPinCallback(PrinterSettingsFragment.this, preference, key, set, newValue, refreshOnChange, preference1)).show();
        } else {
            saveSetting(preference, key, set, newValue.toString(), "", refreshOnChange, null);
        }
        return false;
    }

    /**
     * URL rows only open the link through the session helper; returning false leaves default click
     * handling in place.
     */
    private boolean onUrlClicked(String url, Preference preference) {
        this.session.openUrl(url);
        return false;
    }

    /**
     * Builds a list row from one custom setting object, which must carry key, title, summary,
     * enable, items and defaultValue; a missing field throws JSONException up to refreshSettings.
     */
    private void addListPreference(PreferenceCategory category, JSONObject set) throws JSONException {
        // A list with no items is not added, so it never appears on the screen.
        if (set.getJSONArray("items").length() == 0) return;
        ListPreference preference = new ListPreference(activity);
        String key = set.getString("key");
        // The prefix separates the local storage key from the raw key sent to the server;
        // saveSetting rebuilds the same prefixed name to clear storage.
        preference.setKey("custom_set_" + key);
        preference.setTitle(set.getString("title"));
        preference.setDialogTitle(preference.getTitle());
        if (!set.getString("summary").isEmpty())
            preference.setSummary(set.getString("summary"));
        preference.setEnabled(set.getBoolean("enable"));
        applyDefaultValue(preference, set);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(preference1 -> clearListSetting(preference, preference1));
        // Both flags are optional and count as false when absent.
        boolean requirePin = set.has("pinVerification") && set.getBoolean("pinVerification");
        boolean refresh = set.has("refreshOnChange") && set.getBoolean("refreshOnChange");
        // The lambda captures set, so a later PIN cancel or rejected save can restore the default
        // from the same object.
        preference.setOnPreferenceChangeListener((preference1, newValue) -> onListChanged(preference, requirePin, key, set, refresh, preference1, newValue));
        category.addPreference(preference);
    }

    /**
     * Like addListPreference but without the empty-items check, so an empty list still gets a row
     * with no entries.
     */
    private void addMultiSelectPreference(PreferenceCategory category, JSONObject set) throws JSONException {
        MultiSelectListPreference preference = new MultiSelectListPreference(activity);
        String key = set.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(set.getString("title"));
        preference.setDialogTitle(preference.getTitle());
        if (!set.getString("summary").isEmpty())
            preference.setSummary(set.getString("summary"));
        preference.setEnabled(set.getBoolean("enable"));
        applyDefaultValue(preference, set);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(preference1 -> clearMultiSelectSetting(preference, preference1));
        boolean requirePin = set.has("pinVerification") && set.getBoolean("pinVerification");
        boolean refresh = set.has("refreshOnChange") && set.getBoolean("refreshOnChange");
        preference.setOnPreferenceChangeListener((preference1, newValue) -> onMultiSelectChanged(preference, requirePin, key, set, refresh, preference1, newValue));
        category.addPreference(preference);
    }

    /**
     * Adds the PIN section: two plain rows that each open their own activity and store nothing
     * here.
     */
    private void addPinSettings(PreferenceScreen screen) {
        PreferenceCategory pinCategory = new PreferenceCategory(activity);
        pinCategory.setTitle(R.string.pin);
        pinCategory.setIconSpaceReserved(false);
        screen.addPreference(pinCategory);

        Preference pinTransactionPreference = new Preference(activity);
        pinTransactionPreference.setTitle(R.string.transaction_pin);
        pinTransactionPreference.setIconSpaceReserved(false);
        pinTransactionPreference.setOnPreferenceClickListener(preference -> openPinTrxScreen(preference));
        pinCategory.addPreference(pinTransactionPreference);

        Preference pinAccessPreference = new Preference(activity);
        pinAccessPreference.setTitle(R.string.access_pin);
        pinAccessPreference.setIconSpaceReserved(false);
        pinAccessPreference.setOnPreferenceClickListener(preference -> openPinAppScreen(preference));
        pinCategory.addPreference(pinAccessPreference);
    }

    /**
     * Adds the print section; its rows persist locally under fixed keys instead of going through
     * saveSetting.
     */
    private void addPrintSettings(PreferenceScreen screen) {
        PreferenceCategory screenCategory = new PreferenceCategory(activity);
        screenCategory.setTitle(R.string.print);
        screenCategory.setIconSpaceReserved(false);
        screen.addPreference(screenCategory);

        // Paper size labels and values are the same strings, both taken from the session's print
        // sizes.
        ListPreference papperPreference = new ListPreference(activity);
        papperPreference.setKey("print_size");
        papperPreference.setTitle(R.string.paper_size);
        // Falls back to 58mm when nothing is stored yet.
        String papperSize = this.session.getPreferences().getString("print_size", "58mm");
        papperPreference.setSummary(papperSize);
        papperPreference.setEntries(session.getPrintSizes());
        papperPreference.setEntryValues(session.getPrintSizes());
        papperPreference.setDialogTitle(R.string.paper_size);
        // 58mm selects index 0 and any other stored string selects index 1, so the print size list
        // is expected to start with 58mm.
        papperPreference.setValueIndex(!papperSize.equals("58mm") ? 1 : 0);
        papperPreference.setIconSpaceReserved(false);
        screenCategory.addPreference(papperPreference);

        // Header and footer are free-text rows whose summary shows the stored text through the
        // shared summary listener.
        EditTextPreference headerPreference = new EditTextPreference(activity);
        headerPreference.setKey("print_header");
        headerPreference.setTitle(R.string.header);
        headerPreference.setDialogTitle(R.string.header);
        headerPreference.setSummary(this.session.getPreferences().getString("print_header", ""));
        headerPreference.setIconSpaceReserved(false);
        bindSummaryUpdater(headerPreference);
        screenCategory.addPreference(headerPreference);

        EditTextPreference footerPreference = new EditTextPreference(activity);
        footerPreference.setKey("print_footer");
        footerPreference.setDialogTitle(getString(R.string.footer));
        footerPreference.setTitle(getString(R.string.footer));
        footerPreference.setSummary(this.session.getPreferences().getString("print_footer", ""));
        footerPreference.setIconSpaceReserved(false);
        bindSummaryUpdater(footerPreference);
        screenCategory.addPreference(footerPreference);

        // Has no change listener, so the framework's own persistence stores the toggle under
        // print_show_form.
        Preference formPreference = new SwitchPreferenceCompat(activity);
        formPreference.setKey("print_show_form");
        formPreference.setTitle(getString(R.string.show_form));
        formPreference.setSummary(getString(R.string.form_description));
        formPreference.setIconSpaceReserved(false);
        screenCategory.addPreference(formPreference);

        // Kept in a field because loadLogo updates this row's text and preview after the picker
        // returns.
        logoPreference = new ImagePreference(activity);
        logoPreference.setTitle(R.string.printer_logo);
        logoPreference.setIconSpaceReserved(false);
        logoPreference.setOnPreferenceClickListener(preference -> pickLogo(preference));
        screenCategory.addPreference(logoPreference);
    }

    /**
     * Opens the content picker for any image type; the chosen Uri, or null on cancel, arrives in
     * loadLogo.
     */
    private boolean pickLogo(Preference preference) {
        imagePickerLauncher.launch("image/*");
        return false;
    }

    /**
     * Posts the OTP method and both switch states to the update-security endpoint, disabling the
     * touched row until the reply arrives so it cannot be changed mid-request.
     */
    private void submitSecuritySettings(Preference preference, String otp, boolean notify, boolean verify) {
        preference.setEnabled(false);
        Map<String, String> params = session.getParams();
        params.put("otp", otp);
        params.put("login_notify", notify ? "1" : "0");
        // The endpoint mixes encodings: login_notify is 1 or 0 while password_verify is yes or no.
        params.put("password_verify", verify ? "yes" : "no");
        apiClient.post(session.getApiUrl("update-security"), params, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(String response) {
                // Re-enabled on both outcomes; a failure only shows a toast, and the row keeps the
                // value the user chose.
                preference.setEnabled(true);
                ToastMaker.make(getContext(), response, Toast.LENGTH_SHORT, ToastMaker.STYLE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                preference.setEnabled(true);
                try {
                    JSONObject json = new JSONObject(response);
                    // A parseable reply with success false shows its message; a successful reply
                    // shows nothing.
                    if (!json.getBoolean("success")) {
                        ToastMaker.make(getContext(), json.getString("message"), Toast.LENGTH_SHORT, ToastMaker.STYLE_ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastMaker.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastMaker.STYLE_ERROR).show();
                }
            }
        });
    }

    /**
     * Adds the security section; the password row is always added, while the OTP and two switch
     * rows need account and are built from its security values.
     */
    private void addSecuritySettings(PreferenceScreen screen) {
        PreferenceCategory securityCategory = new PreferenceCategory(activity);
        securityCategory.setTitle(R.string.security);
        securityCategory.setIconSpaceReserved(false);
        screen.addPreference(securityCategory);

        // * Change password preference
        Preference pwdPreference = new Preference(activity);
        pwdPreference.setTitle(R.string.change_password);
        pwdPreference.setSummary(R.string.change_password_summary);
        pwdPreference.setIconSpaceReserved(false);
        pwdPreference.setOnPreferenceClickListener(preference -> openPasswordScreen(preference));
        securityCategory.addPreference(pwdPreference);
        // Without an account (loading failed) its security values are unknown, so they are left out.
        if (this.account == null) return;

        // * Otp preference
        String smsValue = getString(R.string.sms);
        // On one specific domain the SMS label is renamed to another messaging channel; the stored
        // value stays sms.
        if (this.session.getDomain().equals("partner-site.example")) {
            smsValue = smsValue.replace("SMS", "WhatsApp");
        }
        String[] entries = new String[]{getString(R.string.email), smsValue, getString(R.string.not_required)};
        // Entry values line up by index with entries, which onOtpChanged and the summary lookup
        // below rely on.
        String[] entryValue = new String[]{"email", "sms", "none"};
        ListPreference listPreference = new ListPreference(activity);
        listPreference.setKey("pref_otp");
        listPreference.setTitle(R.string.pref_verification_otp);
        listPreference.setDialogTitle(R.string.pref_verification_otp);
        // A null or empty OTP setting becomes none; any other value must be email or sms for the
        // summary lookup to find an index.
        listPreference.setValue((this.account.getSecurity().getOtp() == null || this.account.getSecurity().getOtp().isEmpty()) ? "none" : this.account.getSecurity().getOtp());
        listPreference.setSummary(entries[Arrays.asList(entryValue).indexOf(listPreference.getValue())]);
        listPreference.setIconSpaceReserved(false);
        listPreference.setEntries(entries);
        listPreference.setEntryValues(entryValue);
        securityCategory.addPreference(listPreference);

        // * Login notify preference
        SwitchPreference loginNotifyPreference = new SwitchPreference(activity);
        loginNotifyPreference.setKey("pref_login_notify");
        loginNotifyPreference.setTitle(R.string.login_notify);
        loginNotifyPreference.setIconSpaceReserved(false);
        loginNotifyPreference.setSummary(R.string.login_notify_description);
        loginNotifyPreference.setDefaultValue(this.account.getSecurity().isLoginNotify());
        loginNotifyPreference.setChecked(loginNotifyPreference.isChecked());
        securityCategory.addPreference(loginNotifyPreference);

        // * Order verify
        SwitchPreference orderVerifyPreference = new SwitchPreference(activity);
        orderVerifyPreference.setKey("pref_order_verify");
        orderVerifyPreference.setTitle(R.string.request_password);
        orderVerifyPreference.setIconSpaceReserved(false);
        orderVerifyPreference.setSummary(R.string.request_password_desc);
        orderVerifyPreference.setDefaultValue(this.account.getSecurity().isOrderVerify());
        orderVerifyPreference.setChecked(orderVerifyPreference.isChecked());
        securityCategory.addPreference(orderVerifyPreference);

        // Listeners are attached only after all three rows exist, because each handler reads the
        // current state of the other two.
        listPreference.setOnPreferenceChangeListener((preference, newValue) -> onOtpChanged(listPreference, entries, entryValue, loginNotifyPreference, orderVerifyPreference, preference, newValue));
        loginNotifyPreference.setOnPreferenceChangeListener((preference, newValue) -> onLoginNotifyChanged(loginNotifyPreference, listPreference, orderVerifyPreference, preference, newValue));
        orderVerifyPreference.setOnPreferenceChangeListener((preference, newValue) -> onOrderVerifyChanged(orderVerifyPreference, listPreference, loginNotifyPreference, preference, newValue));
    }

    /**
     * Resets a preference to the defaultValue in its setting object, first installing entries for
     * list types; used when building rows, when a PIN prompt is cancelled and when the server
     * rejects a save. A null set leaves the preference untouched.
     */
    void applyDefaultValue(Preference preference, JSONObject set) throws JSONException {
        if (set == null) return;
        // DropDownPreference extends ListPreference, so it has to be tested before the
        // ListPreference branch.
        if (preference instanceof DropDownPreference) {
            DropDownPreference dropdown = (DropDownPreference) preference;
            JSONArray items = set.getJSONArray("items");
            // With no items the entries and value are left as they were.
            if (items.length() == 0) return;
            String[] labels = new String[items.length()];
            String[] values = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                labels[i] = item.getString("label");
                values[i] = item.getString("value");
            }
            dropdown.setEntries(labels);
            dropdown.setEntryValues(values);
            dropdown.setValue(set.getString("defaultValue"));
        } else if (preference instanceof SwitchPreference) {
            SwitchPreference switchPreference = (SwitchPreference) preference;
            switchPreference.setDefaultValue(set.getBoolean("defaultValue"));
            switchPreference.setChecked(set.getBoolean("defaultValue"));
        } else if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference checkboxPreference = (CheckBoxPreference) preference;
            checkboxPreference.setDefaultValue(set.getBoolean("defaultValue"));
            checkboxPreference.setChecked(set.getBoolean("defaultValue"));
        } else if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            JSONArray items = set.getJSONArray("items");
            if (items.length() <= 0) return;
            String[] labels = new String[items.length()];
            String[] values = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                labels[i] = item.getString("label");
                values[i] = item.getString("value");
            }
            listPreference.setEntries(labels);
            listPreference.setEntryValues(values);
            listPreference.setValue(set.getString("defaultValue"));
        } else if (preference instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) preference;
            JSONArray items = set.getJSONArray("items");
            // defaultValue is a comma-separated string, so "a,b" becomes the set {a, b}.
            Set<String> defaultValue = new HashSet<>(Arrays.asList(set.getString("defaultValue").split(",")));
            String[] labels = new String[items.length()];
            String[] values = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                labels[i] = item.getString("label");
                values[i] = item.getString("value");
            }
            multiSelectListPreference.setEntries(labels);
            multiSelectListPreference.setEntryValues(values);
            multiSelectListPreference.setValues(defaultValue);
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) preference;
            editTextPreference.setText(set.getString("defaultValue"));
        }
    }

    interface SettingSavedListener {
    }

    /**
     * Posts one custom setting change and applies the reply: loading dialog or disabled row while
     * pending, storage cleanup, toasts, a revert on rejection and possibly a full rebuild.
     */
    void saveSetting(Preference preference, String key, JSONObject object, String value, String pin, boolean refreshOnChange, SettingSavedListener settingSavedListener) {
        LoadingDialog.ProgressDialogBuilder loadingDialogBuilder = new LoadingDialog.ProgressDialogBuilder(getContext());
        final LoadingDialog loadingDialog = loadingDialogBuilder
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        // With refreshOnChange the whole screen will be rebuilt, so a blocking dialog is used;
        // otherwise only this row is disabled.
        if (refreshOnChange) {
            loadingDialog.show();
        } else if (preference != null) preference.setEnabled(false);
        // The change travels as a bracketed settings sub-request on the shared get endpoint, with
        // action set beside the get action used by loadAccountAndSettings.
        Map<String, String> params = session.getParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", key);
        params.put("requests[settings][value]", value);
        // Without PIN verification this is the empty string passed by the change handlers.
        params.put("requests[settings][pin]", pin);
        params.put("requests[settings][refresh]", refreshOnChange ? "1" : "0");
        apiClient.post(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(String response) {
                // The prefixed local copy is removed on both outcomes, so local storage does not
                // keep a value the server may not have accepted.
                session.getPreferences().edit().remove("custom_set_" + key).apply();
                if (refreshOnChange) {
                    loadingDialog.dismiss();
                } else if (preference != null) preference.setEnabled(true);
                ToastMaker.make(getContext(), response, Toast.LENGTH_SHORT, ToastMaker.STYLE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                session.getPreferences().edit().remove("custom_set_" + key).apply();
                Toast saveSettingSnackbar = null;
                if (refreshOnChange) {
                    loadingDialog.dismiss();
                } else if (preference != null) preference.setEnabled(true);
                try {
                    JSONObject json = new JSONObject(response);
                    // Two levels of success: the outer flag covers the whole request, the inner
                    // settings flag covers this change.
                    if (json.getBoolean("success")) {
                        if (json.has("settings")) {
                            if (json.getJSONObject("settings").getBoolean("success")) {
                                if (json.getJSONObject("settings").has("results")) {
                                    // A returned layout replaces displayOrder; it only appears
                                    // once refreshSettings runs, here or on a later rebuild.
                                    displayOrder = json.getJSONObject("settings").getJSONArray("results");
                                }
                                if (json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                    saveSettingSnackbar = ToastMaker.make(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastMaker.SUCCESS);
                                    saveSettingSnackbar.show();
                                }
                            } else {
                                if (preference != null) {
                                    // The server rejected the change, so the row goes back to the
                                    // default from its setting object, not to its earlier value.
                                    applyDefaultValue(preference, object);
                                }
                                if (json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                    saveSettingSnackbar = ToastMaker.make(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastMaker.STYLE_ERROR);
                                    saveSettingSnackbar.show();
                                }
                            }
                        }
                        // Runs after either inner outcome as long as the outer request succeeded;
                        // a JSON error while rebuilding ends in the catch below.
                        if (refreshOnChange) {
                            refreshSettings();
                        }
                    } else {
                        // An outer failure shows the server message and leaves the row on the new
                        // value.
                        ToastMaker.make(getContext(), json.getString("message"), Toast.LENGTH_SHORT, ToastMaker.STYLE_ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastMaker.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastMaker.STYLE_ERROR).show();
                }
            }
        });
    }

    /**
     * Switch version of the custom row builder; clicks clear the stored value and changes go
     * through onSwitchChanged.
     */
    private void addSwitchPreference(PreferenceCategory category, JSONObject set) throws JSONException {
        SwitchPreference preference = new SwitchPreference(activity);
        String key = set.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(set.getString("title"));
        preference.setEnabled(set.getBoolean("enable"));
        if (!set.getString("summary").isEmpty())
            preference.setSummary(set.getString("summary"));
        applyDefaultValue(preference, set);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(preference1 -> clearSwitchSetting(preference, preference1));
        boolean requirePin = set.has("pinVerification") && set.getBoolean("pinVerification");
        boolean refresh = set.has("refreshOnChange") && set.getBoolean("refreshOnChange");
        preference.setOnPreferenceChangeListener((preference1, newValue) -> onSwitchChanged(preference, requirePin, key, set, refresh, preference1, newValue));
        category.addPreference(preference);
    }

    /**
     * URL rows get no key, so nothing about them is stored; defaultValue holds the address opened
     * on click.
     */
    private void addUrlPreference(PreferenceCategory category, JSONObject set) throws JSONException {
        Preference preference = new Preference(activity);
        preference.setTitle(set.getString("title"));
        preference.setEnabled(set.getBoolean("enable"));
        if (!set.getString("summary").isEmpty())
            preference.setSummary(set.getString("summary"));
        preference.setIconSpaceReserved(false);
        String val = set.getString("defaultValue");
        preference.setOnPreferenceClickListener(preference1 -> onUrlClicked(val, preference1));
        category.addPreference(preference);
    }

    /**
     * Attaches the shared summary listener and calls it once with the stored text, so the summary
     * is right before any edit.
     */
    private void bindSummaryUpdater(Preference pref) {
        pref.setOnPreferenceChangeListener(summaryUpdater);
        summaryUpdater.onPreferenceChange(pref, androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString(pref.getKey(), ""));
    }

    /**
     * Serialises the logo as a PNG and encodes it as Base64; the DEFAULT flag inserts line breaks
     * into the output.
     */
    private String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Checkbox version of the custom row builder; it needs the same fields as addListPreference
     * apart from items.
     */
    private void addCheckBoxPreference(PreferenceCategory category, JSONObject set) throws JSONException {
        CheckBoxPreference preference = new CheckBoxPreference(activity);
        String key = set.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(set.getString("title"));
        preference.setEnabled(set.getBoolean("enable"));
        if (!set.getString("summary").isEmpty())
            preference.setSummary(set.getString("summary"));
        applyDefaultValue(preference, set);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(preference1 -> clearCheckBoxSetting(preference, preference1));
        boolean requirePin = set.has("pinVerification") && set.getBoolean("pinVerification");
        boolean refresh = set.has("refreshOnChange") && set.getBoolean("refreshOnChange");
        preference.setOnPreferenceChangeListener((preference1, newValue) -> onCheckBoxChanged(preference, requirePin, key, set, refresh, preference1, newValue));
        category.addPreference(preference);
    }

    /**
     * Drop-down rows are skipped when items is empty, like list rows.
     */
    private void addDropDownPreference(PreferenceCategory category, JSONObject set) throws JSONException {
        if (set.getJSONArray("items").length() == 0) return;
        DropDownPreference preference = new DropDownPreference(activity);
        String key = set.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(set.getString("title"));
        preference.setDialogTitle(preference.getTitle());
        if (!set.getString("summary").isEmpty())
            preference.setSummary(set.getString("summary"));
        preference.setEnabled(set.getBoolean("enable"));
        applyDefaultValue(preference, set);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(preference1 -> clearDropDownSetting(preference, preference1));
        boolean requirePin = set.has("pinVerification") && set.getBoolean("pinVerification");
        boolean refresh = set.has("refreshOnChange") && set.getBoolean("refreshOnChange");
        preference.setOnPreferenceChangeListener((preference1, newValue) -> onDropDownChanged(preference, requirePin, key, set, refresh, preference1, newValue));
        category.addPreference(preference);
    }

    /**
     * Edit-text rows use the title for both the row and its dialog and need no items.
     */
    private void addEditTextPreference(PreferenceCategory category, JSONObject set) throws JSONException {
        EditTextPreference preference = new EditTextPreference(activity);
        String key = set.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(set.getString("title"));
        preference.setDialogTitle(set.getString("title"));
        preference.setEnabled(set.getBoolean("enable"));
        if (!set.getString("summary").isEmpty())
            preference.setSummary(set.getString("summary"));
        applyDefaultValue(preference, set);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(preference1 -> clearEditTextSetting(preference, preference1));
        boolean requirePin = set.has("pinVerification") && set.getBoolean("pinVerification");
        boolean refresh = set.has("refreshOnChange") && set.getBoolean("refreshOnChange");
        preference.setOnPreferenceChangeListener((preference1, newValue) -> onEditTextChanged(preference, requirePin, key, set, refresh, preference1, newValue));
        category.addPreference(preference);
    }

    /**
     * Fetches account details and the settings layout in one request, then builds the screen;
     * every failure path still builds it with whatever account and layout are already held.
     */
    private void loadAccountAndSettings() {
        LoadingDialog.ProgressDialogBuilder loadingDialogBuilder = new LoadingDialog.ProgressDialogBuilder(getContext());
        final LoadingDialog loadingDialog = loadingDialogBuilder
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        Map<String, String> params = session.getParams();
        params.put("requests[0]", "account_details");
        params.put("requests[settings][action]", "get");
        // Both sub-requests share one post, so their results arrive as sibling objects in a single
        // reply.
        apiClient.post(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(String response) {
                // A failed request still draws the screen: the default layout if none is known
                // and, with no account, the reduced security section.
                loadingDialog.dismiss();
                try {
                    refreshSettings();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsObject = new JSONObject(response);
                    if (jsObject.getBoolean("success")) {
                        // Only a successful reply replaces account; the layout is replaced only
                        // when the settings sub-request also succeeded.
                        account = Account.fromJson(jsObject.getJSONObject("account_details").getJSONObject("results"));
                        if (jsObject.has("settings") && jsObject.getJSONObject("settings").getBoolean("success")) {
                            displayOrder = jsObject.getJSONObject("settings").getJSONArray("results");
                        }
                        refreshSettings();
                    } else {
                        // Outer success false falls back to building with the current state, as
                        // does an unparseable reply below.
                        try {
                            refreshSettings();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    try {
                        refreshSettings();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Drops the stored checkbox value before the click toggles it; returning false keeps the
     * default click behaviour.
     */
    private boolean clearCheckBoxSetting(CheckBoxPreference checkBoxPreference, Preference preference1) {
        session.getPreferences().edit().remove(checkBoxPreference.getKey()).apply();
        return false;
    }

    /**
     * Checkbox counterpart of onSwitchChanged: the new state is shown first, and the PIN callback
     * or saveSetting settles it.
     */
    private boolean onCheckBoxChanged(CheckBoxPreference preference, boolean pinVerification, String key, JSONObject set, boolean refreshOnChange, Preference preference1, Object newValue) {
        preference.setChecked((boolean) newValue);
        if (pinVerification) {
            new PinEntryDialog(activity).setListener(new CheckBoxPinCallback(PrinterSettingsFragment.this, preference, key, set, newValue, refreshOnChange, preference1)).show();
        } else {
            saveSetting(preference, key, set, newValue.toString(), "", refreshOnChange, null);
        }
        return false;
    }

    /**
     * Clears the stored drop-down value before its menu opens.
     */
    private boolean clearDropDownSetting(DropDownPreference dropDownPreference, Preference preference1) {
        session.getPreferences().edit().remove(dropDownPreference.getKey()).apply();
        return false;
    }

    /**
     * Shows the chosen drop-down value at once; the PIN callback or saveSetting then confirms it
     * with the server or resets it.
     */
    private boolean onDropDownChanged(DropDownPreference preference, boolean pinVerification, String key, JSONObject set, boolean refreshOnChange, Preference preference1, Object newValue) {
        preference.setValue(newValue.toString());
        if (pinVerification) {
            new PinEntryDialog(activity).setListener(new DropDownPinCallback(PrinterSettingsFragment.this, preference, key, set, newValue, refreshOnChange, preference1)).show();
        } else {
            saveSetting(preference, key, set, newValue.toString(), "", refreshOnChange, null);
        }
        return false;
    }

    /**
     * Clears the stored text before the edit dialog opens.
     */
    private boolean clearEditTextSetting(EditTextPreference editTextPreference, Preference preference) {
        session.getPreferences().edit().remove(editTextPreference.getKey()).apply();
        return false;
    }

    /**
     * Shows the typed text immediately, then routes it through the PIN prompt or saves it directly
     * with an empty PIN.
     */
    private boolean onEditTextChanged(EditTextPreference preference, boolean pinVerification, String key, JSONObject set, boolean refreshOnChange, Preference preference1, Object newValue) {
        preference.setText(newValue.toString());
        if (pinVerification) {
            new PinEntryDialog(activity).setListener(new EditTextPinCallback(PrinterSettingsFragment.this, preference, key, set, newValue, refreshOnChange, preference1)).show();
        } else {
            saveSetting(preference, key, set, newValue.toString(), "", refreshOnChange, null);
        }
        return false;
    }

    /**
     * Clears the stored list value before the selection dialog opens.
     */
    private boolean clearListSetting(ListPreference preference, Preference preference1) {
        session.getPreferences().edit().remove(preference.getKey()).apply();
        return false;
    }

    /**
     * List counterpart of onDropDownChanged; returning false stops the framework from setting and
     * storing the value again.
     */
    private boolean onListChanged(ListPreference preference, boolean pinVerification, String key, JSONObject set, boolean refreshOnChange, Preference preference1, Object newValue) {
        preference.setValue(newValue.toString());
        if (pinVerification) {
            new PinEntryDialog(activity).setListener(new ListPinCallback(PrinterSettingsFragment.this, preference, key, set, newValue, refreshOnChange, preference1)).show();
        } else {
            saveSetting(preference, key, set, newValue.toString(), "", refreshOnChange, null);
        }
        return false;
    }

    /**
     * Clears the stored selection before the multi-select dialog opens.
     */
    private boolean clearMultiSelectSetting(MultiSelectListPreference multiSelectPreference, Preference preference1) {
        session.getPreferences().edit().remove(multiSelectPreference.getKey()).apply();
        return false;
    }

    /**
     * A multi-select change arrives as a Set of selected values and is shown on the row before it
     * is sent.
     */
    private boolean onMultiSelectChanged(MultiSelectListPreference preference, boolean pinVerification, String key, JSONObject set, boolean refreshOnChange, Preference preference1, Object newValue) {
        Set<String> selectedValues = (Set<String>) newValue;
        preference.setValues(selectedValues);
        // Copies the set into an array in the set's iteration order, so {a, b} may be joined as
        // "a,b" or as "b,a".
        String[] valuesArray = new String[selectedValues.size()];
        int i = 0;
        for (String value : selectedValues) {
            valuesArray[i++] = value;
        }
        if (pinVerification) {
            new PinEntryDialog(activity).setListener(new MultiSelectPinCallback(PrinterSettingsFragment.this, preference, key, set, newValue, refreshOnChange, preference1)).show();
        } else {
            saveSetting(preference, key, set, StringJoiner.join(valuesArray, ","), "", refreshOnChange, null);
        }
        return false;
    }

    /**
     * Lists show the label of the chosen value, edit texts show the raw text, and other types are
     * left alone; it returns true in every case so the framework stores the value.
     */
    private static boolean updateSummary(Preference preference, Object newValue) {
        String summary = newValue.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int curIndex = listPreference.findIndexOfValue(summary);
            // A value with no matching entry, where findIndexOfValue gives -1, clears the summary
            // instead of showing the raw value.
            if (curIndex >= 0) {
                summary = listPreference.getEntries()[curIndex].toString();
            } else {
                summary = "";
            }
        } else if (!(preference instanceof EditTextPreference)) {
            return true;
        }
        preference.setSummary(summary);
        return true;
    }

    /**
     * Turns the picked image into the printer logo: a copy 320 pixels wide is stored as Base64
     * with print_use_logo set, and a copy 252 pixels wide becomes the row's preview.
     */
    private void loadLogo(Uri imageUri) {
        // A null Uri means the picker was closed without a choice.
        if (imageUri == null) return;
        try {
            Bitmap image = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imageUri);
            // Heights keep the aspect ratio: a 640x480 image has ratio 1.333, giving a 320x240
            // stored copy and a 252x189 preview.
            float aspectRatio = image.getWidth() / (float) image.getHeight();
            Bitmap previewImage = Bitmap.createScaledBitmap(image, 252, Math.round(252 / aspectRatio), false);
            image = Bitmap.createScaledBitmap(image, 320, Math.round(320 / aspectRatio), false);
            // Both keys go in one edit, so the flag and the image are applied together.
            this.session.getPreferences().edit().putBoolean("print_use_logo", true).putString("logo", encodeBitmap(image)).apply();
            logoPreference.setText(SpannableString.valueOf(getString(R.string.image_selected)), true);
            logoPreference.setImage(previewImage, true);
        } catch (IOException e) {
            e.printStackTrace();
            ToastMaker.make(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastMaker.STYLE_ERROR).show();
        }
    }

    /**
     * The three navigation rows only start their activity; returning false leaves default click
     * handling in place.
     */
    private boolean openPinTrxScreen(Preference preference) {
        activity.startActivity(new Intent(activity, PinTrxActivity.class));
        return false;
    }

    private boolean openPinAppScreen(Preference preference) {
        activity.startActivity(new Intent(activity, PinAppActivity.class));
        return false;
    }

    private boolean openPasswordScreen(Preference preference) {
        activity.startActivity(new Intent(activity, PasswordActivity.class));
        return false;
    }

    /**
     * Rebuilds the whole screen from displayOrder: string entries place built-in sections, object
     * entries become custom categories, and built-in sections not mentioned are added at the end.
     */
    public void refreshSettings() throws JSONException {
        if (displayOrder == null) {
            // Default layout when none was supplied; display has no case below, so it only counts
            // as mentioned.
            displayOrder = new JSONArray().put("display").put("pin").put("print").put("security");
        }
        PreferenceScreen screen = getPreferenceScreen();
        // Clearing first lets this run again after a save without duplicating rows; it also
        // removes the rows loaded from the XML resource.
        screen.removeAll();
        List<String> builtinSettings = new ArrayList<>();
        for (int order = 0; order < displayOrder.length(); order++) {
            // Each string is recorded before dispatch, so names the switch ignores, such as
            // display or an underscore-prefixed name, still count as mentioned; a name listed
            // twice builds its section twice.
            if (displayOrder.get(order) instanceof String) {
                builtinSettings.add(displayOrder.getString(order));
                switch (displayOrder.getString(order)) {
                    case "pin":
                        addPinSettings(screen);
                        break;
                    case "print":
                        addPrintSettings(screen);
                        break;
                    case "security":
                        addSecuritySettings(screen);
                        break;
                }
            } else if (displayOrder.get(order) instanceof JSONObject) {
                // A category object needs title, enable and items; disabling the category also
                // disables every row inside it.
                JSONObject category = displayOrder.getJSONObject(order);
                PreferenceCategory preferenceCategory = new PreferenceCategory(activity);
                preferenceCategory.setTitle(category.getString("title"));
                preferenceCategory.setEnabled(category.getBoolean("enable"));
                preferenceCategory.setIconSpaceReserved(false);
                screen.addPreference(preferenceCategory);
                JSONArray sets = category.getJSONArray("items");
                for (int set = 0; set < sets.length(); set++) {
                    JSONObject item = sets.getJSONObject(set);
                    // An unknown type string adds no row.
                    switch (item.getString("type")) {
                        case "list":
                            addListPreference(preferenceCategory, item);
                            break;
                        case "switch":
                            addSwitchPreference(preferenceCategory, item);
                            break;
                        case "checkbox":
                            addCheckBoxPreference(preferenceCategory, item);
                            break;
                        case "url":
                            addUrlPreference(preferenceCategory, item);
                            break;
                        case "dropDown":
                            addDropDownPreference(preferenceCategory, item);
                            break;
                        case "editText":
                            addEditTextPreference(preferenceCategory, item);
                            break;
                        case "multiSelectList":
                            addMultiSelectPreference(preferenceCategory, item);
                            break;
                    }
                }
            }
        }
        // Unmentioned sections are added in pin, print, security order, and writing _pin, _print
        // or _security hides a section instead. Example: ["security", {category}] gives security,
        // the category, then pin and print, while ["_print"] gives pin then security.
        if (!builtinSettings.contains("pin") && !builtinSettings.contains("_pin"))
            addPinSettings(screen);
        if (!builtinSettings.contains("print") && !builtinSettings.contains("_print"))
            addPrintSettings(screen);
        if (!builtinSettings.contains("security") && !builtinSettings.contains("_security"))
            addSecuritySettings(screen);
    }

    /**
     * Registers the image picker and loads the XML base, then builds from the constructor's data
     * or fetches whatever is missing.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // registerForActivityResult must be called before the fragment is started, which holds
        // here because this callback runs during onCreate.
        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> loadLogo(uri));
        setPreferencesFromResource(R.xml.printer_settings, s);
        // A missing layout or account triggers the combined fetch, which builds the screen when
        // its reply arrives.
        if (displayOrder == null || account == null) {
            loadAccountAndSettings();
        } else {
            try {
                refreshSettings();
            } catch (JSONException e) {
                ToastMaker.make(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastMaker.STYLE_ERROR).show();
                // A malformed layout cannot be drawn, so the error is shown and the screen closed.
                activity.onBackPressed();
            }
        }
    }
}
