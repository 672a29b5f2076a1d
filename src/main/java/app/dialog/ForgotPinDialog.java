/*
 * Asks the user to confirm a PIN reset and, once confirmed, posts a settings request asking the
 * server to send a PIN verification code. show refuses to open until setListener has supplied a
 * listener. sendRequest then shows a blocking progress dialog and passes it, together with this
 * object, to ForgotPinRequestCallback. That callback dismisses the progress dialog and reports the
 * result through the listener field, which is package-visible for that reason.
 */
package app.dialog;

import app.data.AppPrefs;

import app.webbridge.ApiClient;
import app.webbridge.ToastMaker;

import app.widget.LoadingDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.w38s.R;

import java.util.Map;

public class ForgotPinDialog {
    private final Activity activity;
    ForgotPinListener listener;

    public ForgotPinDialog(Activity activity) {
        this.activity = activity;
    }

    private void sendRequest(DialogInterface dialogInterface, int which) {
        LoadingDialog loadingDialog = new LoadingDialog.ProgressDialogBuilder(activity)
            .setMessage(activity.getString(R.string.msg_please_wait))
            .setCancelable(false)
            .build();

        loadingDialog.show();

        AppPrefs prefs = AppPrefs.getInstance(activity);

        // The stored session parameters form the base of the request, and the four settings
        // entries are put into that map alongside them.
        Map<String, String> parameters = prefs.getParams();

        parameters.put("requests[settings][action]", "set");
        parameters.put("requests[settings][key]", "request_pin_verification_code");
        parameters.put("requests[settings][value]", "");
        parameters.put("requests[settings][refresh]", "0");

        // The post is sent to the API URL for "get" and answered asynchronously. Only the callback
        // closes loadingDialog, so it stays up until a reply or a failure arrives.
        new ApiClient(activity).post(
            prefs.getApiUrl("get"),
            parameters,
            new ForgotPinRequestCallback(this, loadingDialog)
        );
    }

    /**
     * This cancel handler adds nothing beyond the alert's default close on button tap.
     */
    private static void ignoreClick(DialogInterface dialogInterface, int i) { }

    public ForgotPinDialog setListener(ForgotPinListener listener) {
        this.listener = listener;

        return this;
    }

    public void show() {
        // Without a listener the server result would have nowhere to go, so no dialog is shown and
        // a warning toast appears instead.
        if (listener == null) {
            ToastMaker.make(activity, "Event listener is required!", Toast.LENGTH_SHORT, ToastMaker.WARNING).show();
            return;
        }

        ThemedAlertBuilder builder = new ThemedAlertBuilder(activity);
        
        AppPrefs prefs = AppPrefs.getInstance(activity);
        // A server config value can override the dialog text, with the local string resource as
        // the fallback.
        String message = (String) prefs.getConfig("forgot_pin_message", activity.getString(R.string.pin_forgot_message));

        builder.setTitle(R.string.pin_forgot_title)
            .setMessage(message)
            .setPositiveButton(R.string.send, (dialog, i) -> sendRequest(dialog, i))
            .setNegativeButton(R.string.cancel, (dialog, i) -> ignoreClick(dialog, i))
            .show();
    }

    public interface ForgotPinListener {
        void onError(String errorMessage);

        void onCodeSent(String successMessage);
    }
}
