/*
 * Exercises the shared dialogs and sheets inside real activities built by Robolectric. Each test
 * shows a dialog, presses its buttons and then checks the stored session, the intents that were
 * started or the state of the views. Three helpers carry the shared steps. press clicks a button
 * of the latest AlertDialog and drains the main looper. message reads the standard message view.
 * find walks a view tree depth first and returns the first view of a given class. Signing in and
 * reading started intents rely on the inherited signIn and nextStarted helpers.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import app.data.AppPrefs;
import app.data.ContentItem;
import app.dialog.DialogHelper;
import app.dialog.GridBottomSheetDialog;
import app.dialog.PolicyDialog;
import app.dialog.TermsDialog;
import app.dialog.ThemedAlertBuilder;
import app.webbridge.WebAppBridge;

/** D3–D6, J-F6 and J-F7: the shared dialogs and sheets, on the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest extends AppRun {

    /**
     * The same logout call runs twice. The negative answer must leave the token in place. Only the
     * positive answer clears the token and the user id and sends the user to the login screen.
     */
    @Test
    public void logOutFromTheShopsPageClearsTheSessionOnlyOnYes() {
        signIn("budi", "rahasia1");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", "http://127.0.0.1:8738/panel")).setup().get();
        // The bridge is read back from the page's WebView under the name w38s, so calling logout
        // here follows the same path as a call from the page's script.
        WebAppBridge bridge = (WebAppBridge) shadowOf(find(page.getWindow().getDecorView(), WebView.class)).getJavascriptInterface("w38s");
        AppPrefs prefs = AppPrefs.getInstance(page);

        bridge.logout();
        // press always acts on the dialog shown last, which here is the confirmation that logout
        // just opened.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getToken().isEmpty());

        bridge.logout();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prefs.getToken());
        assertEquals("", prefs.getUserId());
        // Other screens may have been started before the login screen, so intents are skipped
        // until one names LoginActivity.
        Intent login = nextStarted();
        while (!LoginActivity.class.getName().equals(login.getComponent().getClassName())) login = nextStarted();
        // FLAG_ACTIVITY_CLEAR_TASK must be among the flags, so that the login screen replaces the
        // signed-in task instead of stacking on top of it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void termsAndPrivacySheetsLoadTheirPagesAndCanBeClosed() {
        Activity activity = Robolectric.buildActivity(TosActivity.class).setup().get();
        // With true as its second argument, the terms sheet is expected to hide its agreement row,
        // which leaves back as the only way to close it.
        TermsDialog terms = new TermsDialog(activity, true);
        terms.show();
        WebView termsPage = find(terms.getView(), WebView.class);
        assertTrue(shadowOf(termsPage).getLastLoadedUrl().endsWith("/tos"));
        assertEquals(View.GONE, terms.getView().findViewById(R.id.agreement).getVisibility());
        terms.onBackPressed();
        assertFalse(terms.isShowing());

        AtomicBoolean accepted = new AtomicBoolean();
        PolicyDialog policy = new PolicyDialog(activity, false).setListener(new PolicyDialog.PolicyListener() {
            public void onAccepted() { accepted.set(true); }
            public void onRejected() { }
        });
        policy.show();
        // Idling runs the work that show posted to the main looper before the buttons are read.
        shadowOf(Looper.getMainLooper()).idle();
        View agree = policy.findViewById(R.id.btnAgree);
        assertFalse(agree.isEnabled());
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand. Before this
        // call the agree button stays disabled. After it, the click must reach onAccepted and
        // dismiss the sheet.
        shadowOf(find(policy.findViewById(R.id.webView), WebView.class)).getWebViewClient().onPageFinished(null, "");
        agree.performClick();
        assertTrue(accepted.get());
        assertFalse(policy.isShowing());

        // With true, the same class must show the privacy policy title and load the
        // /privacy-policy page.
        PolicyDialog privacy = new PolicyDialog(activity, true);
        privacy.show();
        assertEquals(activity.getString(R.string.privacy_policy), ((TextView) privacy.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/privacy-policy"));
        privacy.onBackPressed();
        assertFalse(privacy.isShowing());
    }

    @Test
    public void theErrorAlertRoutesToLoginVerificationOrShowsTheBlockedText() throws Exception {
        Activity activity = Robolectric.buildActivity(TosActivity.class).setup().get();
        // With false as its third argument, this generic message gets an alert whose positive
        // button is gone, so the message can only be dismissed.
        DialogHelper.showAlert(activity, "Sesi habis", false);
        assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        // With true, the positive button is visible and opens LoginActivity.
        DialogHelper.showAlert(activity, "Sesi habis", true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The third argument is false here, yet this exact message still routes the positive
        // button to VerificationsActivity, so the routing follows the message text.
        DialogHelper.showAlert(activity, "Silakan verifikasi akun kamu terlebih dahulu.", false);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(VerificationsActivity.class.getName(), nextStarted().getComponent().getClassName());

        // With no stored config, the blocked message shows as given. Once the config holds
        // account_blocked_message, the same call shows that text instead. The object nests config,
        // then success and results, in the form saveConfig is given here.
        DialogHelper.showAlert(activity, "Akun anda diblokir", false);
        assertEquals("Akun anda diblokir", message(ShadowDialog.getLatestDialog()));
        AppPrefs.getInstance(activity).saveConfig(new org.json.JSONObject().put("config", new org.json.JSONObject()
                .put("success", true).put("results", new org.json.JSONObject().put("account_blocked_message", "Hubungi admin."))));
        DialogHelper.showAlert(activity, "Akun anda diblokir", false);
        assertEquals("Hubungi admin.", message(ShadowDialog.getLatestDialog()));

        // D6: the themed builder keeps its type through the chain, with its neutral and dismiss setters.
        AtomicBoolean dismissed = new AtomicBoolean();
        AlertDialog themed = new ThemedAlertBuilder(activity).setTitle("Judul").setMessage("Isi")
                .withNeutralButton("Nanti", (d, w) -> { }).withDismissListener(d -> dismissed.set(true)).create();
        themed.show();
        // Pressing neutral dismisses the dialog, and the dismissal is what fires the listener set
        // through withDismissListener.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(dismissed.get());
    }

    @Test
    public void aTileOfTheGridSheetClosesItAndOpensItsLink() throws Exception {
        Activity activity = Robolectric.buildActivity(TosActivity.class).setup().get();
        // Discards the intent left over from setting up the activity, so the nextStarted at the
        // end returns the one the tile opens.
        nextStarted();
        // An empty title is expected to hide txtTitle. The two parsed items become tiles 0 and 1.
        GridBottomSheetDialog sheet = new GridBottomSheetDialog.Builder(activity, "", ContentItem.parseItems(new JSONArray()
                .put(new org.json.JSONObject().put("title", "FAQ").put("url", "/faq"))
                .put(new org.json.JSONObject().put("title", "Info").put("url", "/info"))), false).build();
        sheet.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, sheet.findViewById(R.id.txtTitle).getVisibility());
        RecyclerView grid = sheet.findViewById(R.id.listGrid);
        // Measuring and laying out by hand makes the RecyclerView create its view holders. Without
        // this step findViewHolderForAdapterPosition returns null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        // Position 1 is the Info tile with the url /info. Tapping it must close the sheet and
        // start InfoActivity.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertFalse(sheet.isShowing());
        assertEquals(InfoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * AlertDialog delivers button clicks through a message on the main looper, so the idle after
     * performClick runs the handler before the caller asserts.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads android.R.id.message, the standard message view of an AlertDialog.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        // Pre-order search: the view itself is checked before its children, and the first match in
        // child order wins. Returns null when no view in the tree is of that class.
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
