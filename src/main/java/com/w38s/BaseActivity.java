package com.w38s;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.textfield.TextInputEditText;

import app.data.AppPrefs;
import app.webbridge.MenuDispatcher;
import app.webbridge.WebAppBridge;
import core.AppConfig;
import io.github.inflationx.calligraphy3.TypefaceUtils;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base of the app's screens: the context, the AppPrefs session, the JavaScript bridge of the
 * screen, the shared bottom-menu handler, the menu style and the contact picker.
 */
public class BaseActivity extends AppActivity {
    protected Context context;
    protected AppPrefs appPrefs;
    protected WebAppBridge webBridge;
    protected AppConfig.PermissionMessages cameraPermissions;

    private ActivityResultLauncher<Void> contactLauncher;
    private ContactCallback contactCallback;
    private TextInputEditText pickerField;

    /** Receives a picked contact: its number (formatted), display name and id. */
    public interface ContactCallback {
        void onContactPicked(String number, String name, String contactId);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the context so the custom font applies to inflated views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate: subclasses and restored fragments use them right away.
        context = this;
        appPrefs = AppPrefs.getInstance(this);
        cameraPermissions = appPrefs.getRemoteConfig().getCameraMessages();
        super.onCreate(savedInstanceState);
        // Activity-result launchers have to be registered before the activity starts, so this is
        // done in onCreate.
        contactLauncher = registerForActivityResult(new ActivityResultContracts.PickContact(), this::onContactResult);
    }

    /** Bound from the bottom menu XML (android:onClick). */
    public void menuClickListener(MenuItem item) {
        MenuDispatcher.dispatch(this, item);
    }

    /** Gives a drawer or bottom-menu item the app font; its click listener stays. */
    protected void styleMenuItem(MenuItem item) {
        CharSequence title = item.getTitle();
        Typeface typeface = TypefaceUtils.load(getAssets(), getString(R.string.roboto_regular));
        // If either the title or the font is missing, the item keeps its plain title.
        if (title == null || typeface == null) return;
        SpannableString styled = new SpannableString(title);
        styled.setSpan(TypefaceUtils.getSpan(typeface), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(styled);
    }

    /** Opens the contact picker for a field (may be null); the result goes to callback. */
    public void openPicker(TextInputEditText field, ContactCallback callback) {
        // Only one pick is pending at a time, and a second call before the result replaces the
        // field and callback.
        pickerField = field;
        contactCallback = callback;
        try {
            // PickContact takes no input, so the argument is null.
            contactLauncher.launch(null);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_message, Toast.LENGTH_SHORT).show();
        }
    }

    public void setPickedValue(TextInputEditText field, String value) {
        field.setText(value);
        // This puts the cursor after the last character.
        if (field.getText() != null) field.setSelection(field.getText().length());
    }

    /** Digits only, with the country code 62 turned into a leading 0. */
    public String formatPhoneNumber(String number) {
        // For example, "+62 812-3456" becomes "6281234 56" without spaces, "628123456", and then
        // "08123456". An input with no digits gives "".
        number = number.replaceAll("\\D", "");
        if (number.startsWith("62")) number = "0" + number.substring(2);
        return number;
    }

    private void onContactResult(Uri uri) {
        // Field and callback are taken and cleared first, so each result reaches at most one
        // callback and no references to them are kept.
        ContactCallback callback = contactCallback;
        TextInputEditText field = pickerField;
        contactCallback = null;
        pickerField = null;
        // A cancelled pick gives a null uri, and then the callback is not called.
        if (uri == null || callback == null) return;

        // These start as empty strings, so the callback never gets null.
        String contactId = "", name = "", number = "";
        try {
            try (Cursor c = getContentResolver().query(uri, new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    contactId = c.getString(0) == null ? "" : c.getString(0);
                    name = c.getString(1) == null ? "" : c.getString(1);
                }
            }
            // Numbers are looked up only when there is a contact id, and only the first number
            // found is used.
            if (!contactId.isEmpty()) {
                try (Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null)) {
                    if (c != null && c.moveToFirst() && c.getString(0) != null) number = c.getString(0);
                }
            }
        } catch (SecurityException e) {
            // Without READ_CONTACTS only what the picker grants is readable.
        }

        // When no number was found this passes "" after formatting.
        callback.onContactPicked(formatPhoneNumber(number), name, contactId);
        if (field != null) field.requestFocus();
    }
}
