/*
 * Shows a fixed error toast saying PIN editing is not allowed. It can be triggered from an edit
 * click or from a caller such as PinForgotCallback.
 */
package app.dialog;

import app.data.AppPrefs;

import app.webbridge.ToastMaker;

import android.app.Activity;
import android.widget.Toast;

public class PinEditBlocker {
    private final AppPrefs prefs;
    private final Activity activity;

    public PinEditBlocker(Activity activity) {
        this.activity = activity;
        prefs = AppPrefs.getInstance(activity);
    }

    public void onEditClick() {
        showNotAllowed("");
    }

    /**
     * PinForgotCallback calls this after a reset code has been sent.
     */
    public void showNotAllowed(String message) {
        ToastMaker.make(activity, "Fitur edit PIN tidak diizinkan!", Toast.LENGTH_SHORT, ToastMaker.STYLE_ERROR).show();
    }
}
