/*
 * Signs in, follows the /account link into AccountActivity and drives the settings screen's
 * preferences through callChangeListener. After each change it waits until the preference reports
 * enabled, which marks the server round trip as done. The tests cover saving each preference kind,
 * the PIN sheet on guarded switches, a rebuild of the screen, the printer logo picker and the
 * screens the security entries start. They also cover a refused session and the PIN sheet's own
 * controls. reopen builds a fresh activity from the same home intent, so the values checked there
 * must have been stored, not just held by the old views.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

import com.mukesh.OtpView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Set;

import javax.imageio.ImageIO;

import app.data.AppPrefs;

/** J-F4: the account settings screen, opened from the drawer, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest extends AppRun {

    @Test
    public void serverSettingsOfEachKindAreSavedWithThePinWhereAsked() throws Exception {
        PreferenceFragmentCompat screen = openAccount("budi", "rahasia1");
        assertNotNull(byTitle(screen.getPreferenceScreen(), "Bantuan"));
        assertTrue(screen.findPreference("custom_set_language") instanceof ListPreference);

        EditTextPreference storeName = screen.findPreference("custom_set_store_name");
        // callChangeListener only runs the listener and does not set the value. What reopen later
        // sees is what the screen saved.
        storeName.callChangeListener("Toko Budi");
        await(storeName::isEnabled);
        CheckBoxPreference promo = screen.findPreference("custom_set_promo_email");
        promo.callChangeListener(false);
        await(promo::isEnabled);
        MultiSelectListPreference channels = screen.findPreference("custom_set_notify_channels");
        channels.callChangeListener(Set.of("app", "email"));
        await(channels::isEnabled);

        // The switch asks for the PIN: a wrong one is refused and the switch falls back.
        SwitchPreference hide = screen.findPreference("custom_set_hide_balance");
        hide.callChangeListener(true);
        // A wrong PIN is refused: the switch is enabled again but stays unchecked.
        enterPin("111111");
        await(() -> hide.isEnabled() && !hide.isChecked());
        hide.callChangeListener(true);
        // Cancelling the sheet leaves the switch off at once, with no round trip to wait for.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertFalse(hide.isChecked());
        hide.callChangeListener(true);
        // The correct PIN lets the change through, so the switch ends checked.
        enterPin("123456");
        await(hide::isEnabled);
        assertTrue(hide.isChecked());

        // A setting with refreshOnChange rebuilds the screen from the layout the answer carries.
        DropDownPreference layout = screen.findPreference("custom_set_home_layout");
        layout.callChangeListener("list");
        // The rebuild creates new preference objects, so a different instance under the same key
        // shows the rebuild has happened.
        await(() -> screen.findPreference("custom_set_home_layout") != layout);
        assertEquals("list", ((DropDownPreference) screen.findPreference("custom_set_home_layout")).getValue());

        byTitle(screen.getPreferenceScreen(), "Bantuan").performClick();
        // The help entry starts a screen whose "url" extra ends in /faq.
        assertTrue(nextStarted().getStringExtra("url").endsWith("/faq"));

        // Every value is checked again in a new activity, so values held only in memory would fail
        // here.
        PreferenceFragmentCompat again = reopen();
        assertEquals("Toko Budi", ((EditTextPreference) again.findPreference("custom_set_store_name")).getText());
        assertFalse(((CheckBoxPreference) again.findPreference("custom_set_promo_email")).isChecked());
        assertEquals(Set.of("app", "email"), ((MultiSelectListPreference) again.findPreference("custom_set_notify_channels")).getValues());
        assertTrue(((SwitchPreference) again.findPreference("custom_set_hide_balance")).isChecked());
        assertEquals("list", ((DropDownPreference) again.findPreference("custom_set_home_layout")).getValue());
    }

    @Test
    public void securityPrintLogoAndTheScreensItOpens() throws Exception {
        PreferenceFragmentCompat screen = openAccount("sari", "rahasia2");
        ListPreference otp = screen.findPreference("pref_otp");
        // This account starts with email as its OTP channel.
        assertEquals("email", otp.getValue());
        otp.callChangeListener("sms");
        await(otp::isEnabled);
        SwitchPreference verify = screen.findPreference("pref_order_verify");
        verify.callChangeListener(true);
        await(verify::isEnabled);

        EditTextPreference header = screen.findPreference("print_header");
        header.callChangeListener("Toko Sari");
        // The print header's summary is checked without waiting, so it must update synchronously
        // inside the listener.
        assertEquals("Toko Sari", header.getSummary().toString());
        assertEquals("58mm", ((ListPreference) screen.findPreference("print_size")).getValue());

        // The printer logo: the picker opens, the chosen picture is stored and logo printing turned on.
        Activity activity = screen.requireActivity();
        byTitle(screen.getPreferenceScreen(), "Logo struk").performClick();
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picture = Uri.parse("content://media/logo.png");
        // A 640x480 PNG is encoded in the JVM and served for the content URI, because the picker's
        // result carries only the URI.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // Running the main looper lets the screen finish reading and storing the picture before
        // the stored preferences are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPrefs.getInstance(activity).getPreferences().getBoolean("print_use_logo", false));
        assertFalse(AppPrefs.getInstance(activity).getPreferences().getString("logo", "").isEmpty());

        String[][] opens = {{"PIN Transaksi", "PinTrxActivity"}, {"PIN Aplikasi", "PinAppActivity"}, {"Ubah Kata Sandi", "PasswordActivity"}};
        for (String[] o : opens) {
            byTitle(screen.getPreferenceScreen(), o[0]).performClick();
            // Each security entry must start its own activity from com.w38s.settings.
            assertEquals("com.w38s.settings." + o[1], nextStarted().getComponent().getClassName());
        }

        PreferenceFragmentCompat again = reopen();
        assertEquals("sms", ((ListPreference) again.findPreference("pref_otp")).getValue());
        assertTrue(((SwitchPreference) again.findPreference("pref_order_verify")).isChecked());
        // pref_login_notify is never changed in this test, so its checked state comes from the
        // account's stored values.
        assertTrue(((SwitchPreference) again.findPreference("pref_login_notify")).isChecked());
    }

    @Test
    public void aRefusedSessionStillOpensTheScreenWithoutTheAccountsSecurityValues() {
        Intent home = signIn("budi", "rahasia1");
        // Replacing the token after sign-in makes the account's own values unavailable when the
        // screen loads.
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).setAccessToken("kedaluwarsa");
        PreferenceFragmentCompat screen = openAccountScreen(home);
        assertNotNull(byTitle(screen.getPreferenceScreen(), "Ubah Kata Sandi"));
        assertNotNull(screen.findPreference("print_size"));
        // Local entries such as the password link and print size remain. Server-backed entries
        // such as pref_otp are absent.
        assertNull(screen.findPreference("pref_otp"));
    }

    @Test
    public void thePinSheetIgnoresShortPinsMasksAndAsksForAResetCode() {
        PreferenceFragmentCompat screen = openAccount("budi", "rahasia1");
        SwitchPreference hide = screen.findPreference("custom_set_hide_balance");
        hide.callChangeListener(true);
        Dialog sheet = ShadowDialog.getLatestDialog();
        OtpView pin = sheet.findViewById(R.id.otp_view);
        // Three digits are short of a full PIN, so DONE does not submit and the sheet stays open.
        pin.setText("123");
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(sheet.isShowing());
        // Non-digit mask characters are turned into *, so the check holds for any mask glyph. Any
        // digit left visible would make it fail.
        assertEquals("***", pin.getTransformationMethod().getTransformation(pin.getText(), pin).toString().replaceAll("\\D", "*"));
        TextView showHide = sheet.findViewById(R.id.btnShowHide);
        showHide.performClick();
        assertEquals(screen.getString(R.string.switcher_show), showHide.getText().toString());
        // After the toggle, the PIN is shown unmasked and the button reads switcher_show.
        assertNull(pin.getTransformationMethod());

        // Forgot: the stand-in is asked for a reset code, the PIN sheet ends as cancelled.
        sheet.findViewById(R.id.btnForgot).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the reset dialog sends the request; the refusal then arrives as a toast and
        // the sheet closes.
        await(() -> !sheet.isShowing());
        assertFalse(hide.isChecked());
        assertEquals("Fitur edit PIN tidak diizinkan!", DialogsTest.find(ShadowToast.getLatestToast().getView(), TextView.class).getText().toString());
    }

    /**
     * The home intent from the last sign-in, so reopen returns to the same account without signing
     * in again.
     */
    private Intent lastHome;

    private PreferenceFragmentCompat openAccount(String user, String password) {
        lastHome = signIn(user, password);
        return openAccountScreen(lastHome);
    }

    private PreferenceFragmentCompat reopen() {
        return openAccountScreen(lastHome);
    }

    /** The shop's /account link (the drawer's "Akun" item starts the same screen), then the screen it starts. */
    private static PreferenceFragmentCompat openAccountScreen(Intent home) {
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).openUrl("/account");
        Intent account = nextStarted();
        // Asserting the started component proves the link was routed to the account screen before
        // the activity is built from that intent.
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        AccountActivity screen = Robolectric.buildActivity(AccountActivity.class, account).setup().get();
        // The fragment is attached asynchronously. print_size is local and present even when the
        // account request fails, so this wait ends in both cases.
        await(() -> screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null
                && ((PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).findPreference("print_size") != null);
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void enterPin(String pin) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((OtpView) sheet.findViewById(R.id.otp_view)).setText(pin);
        // With a full PIN the sheet submits without DONE, and 300 ms of looper time lets it act on
        // the entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static Preference byTitle(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // contentEquals compares against the CharSequence title, which need not be a String.
            if (p.getTitle() != null && title.contentEquals(p.getTitle())) return p;
            // Searches nested groups depth-first and returns the first match. On a hit the
            // recursive search runs twice.
            if (p instanceof PreferenceGroup && byTitle((PreferenceGroup) p, title) != null) return byTitle((PreferenceGroup) p, title);
        }
        return null;
    }
}
