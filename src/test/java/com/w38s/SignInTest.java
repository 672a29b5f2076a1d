/*
 * Robolectric tests of the way into Home: the onboarding skip and finish buttons, a successful
 * sign-in, a wrong password, and an account that is not activated. Each test builds an activity
 * and acts on its views. It then checks the intents recorded through nextStarted or the dialog
 * that ShadowDialog reports as latest. typeCredentials fills and submits the login form, and
 * findButton searches the view tree for a visible button by its label.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.dialog.ShareCodeDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppRun {

    @Test
    public void onboardingSkipAndDoneLeadToTheLoginScreen() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // findButton returns null when no visible button has this label, so a missing button fails
        // here with a NullPointerException.
        findButton(intro.getWindow().getDecorView(), "Lewati").performClick();
        // This first login intent is kept and used below to build the login screen.
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // One press of Lanjut is expected to show Selesai. findButton skips buttons that are not
        // VISIBLE, so Selesai must be visible by then.
        findButton(intro.getWindow().getDecorView(), "Lanjut").performClick();
        findButton(intro.getWindow().getDecorView(), "Selesai").performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Built from the recorded intent, the login screen must not finish at once and must
        // contain the login button.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertFalse(screen.isFinishing());
        assertNotNull(screen.findViewById(R.id.login_button));
    }

    @Test
    public void signingInOpensHomeWithTheAccountNameInTheDrawer() {
        Intent home = signIn("budi", "rahasia1");
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        TextView name = activity.findViewById(R.id.nav_header_name);
        // The drawer header name is filled in after setup returns, so the test polls for it
        // instead of reading it once.
        await(() -> "Budi Santoso".contentEquals(name.getText()));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() {
        LoginActivity login = typeCredentials("budi", "salah");
        // Only a showing dialog that has the standard message view counts, so a dialog that is not
        // yet shown, or one without that view, is passed over.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Username atau password salah.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(login.isFinishing());
        // null means no screen was started, so a failed login stays on the login screen.
        assertNull(nextStarted());
    }

    @Test
    public void anAccountNotActivatedGetsTheActivationCodeSheetAndStays() {
        LoginActivity login = typeCredentials("tono", "rahasia5");
        await(() -> ShadowDialog.getLatestDialog() instanceof ShareCodeDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        String code = ((TextView) sheet.findViewById(R.id.msg)).getText().toString();
        // The code shown must be AKTIVASI, the username in upper case and six digits, for example
        // AKTIVASI TONO 123456.
        assertTrue(code, code.matches("AKTIVASI TONO \\d{6}"));
        assertFalse(login.isFinishing());
        sheet.findViewById(R.id.b_send).performClick();
        // Send starts a wa.me link that carries the code as its text parameter, with spaces turned
        // into +.
        assertEquals("https://wa.me/628000000000?text=" + code.replace(' ', '+'), nextStarted().getDataString());
        sheet.findViewById(R.id.copy).performClick();
        // Copy puts exactly the shown code on the system clipboard.
        assertEquals(code, ((ClipboardManager) login.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        // it can't be closed before the code expires (2 minutes)
        TextView close = sheet.findViewById(R.id.b_close);
        // Back is ignored while the countdown runs, so the sheet stays shown.
        sheet.onBackPressed();
        assertTrue(sheet.isShowing());
        // After 2 seconds of simulated time, close is still disabled and its label ends with the
        // time left, 01:5x.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(close.isEnabled());
        assertTrue(close.getText().toString(), close.getText().toString().matches(".*\\(01:5\\d\\)"));
        // 120 more seconds take the countdown past two minutes, which enables close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertTrue(close.isEnabled());
        close.performClick();
        assertFalse(sheet.isShowing());
        assertFalse(login.isFinishing());
    }

    /**
     * Builds a fresh login screen, types both fields and taps login. Callers wait for the result,
     * because the answer arrives after this returns.
     */
    private static LoginActivity typeCredentials(String user, String password) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    private static Button findButton(View view, String text) {
        // The search is depth-first in child order, and the first visible Button whose text equals
        // the label is returned. Null is returned when nothing matches.
        if (view instanceof Button && text.contentEquals(((Button) view).getText()) && view.getVisibility() == View.VISIBLE) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
