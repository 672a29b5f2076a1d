/*
 * Shows a non-cancelable alert for a server message and, for some messages, adds a button that
 * opens another screen. showAlert picks the title, the message text and the positive-button label
 * from the message content. When that button is tapped, launchNextScreen checks the final message
 * for the verification phrase again and opens either the verification screen or the login screen.
 * The OK button only closes the dialog.
 */
package app.dialog;

import app.data.AppPrefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.w38s.LoginActivity;
import com.w38s.R;
import com.w38s.VerificationsActivity;

public abstract class DialogHelper {
    /**
     * The choice rests on the message alone. A caller that passes finishActivity=true with any
     * other message gets the login screen. The parameters match DialogInterface.OnClickListener so
     * this can be used as a button lambda.
     */
    private static void launchNextScreen(String message, Context context, DialogInterface dialogInterface, int which) {
        Intent intent = message.contains("verifikasi akun kamu terlebih dahulu") ?
                new Intent(context, VerificationsActivity.class) :
                new Intent(context, LoginActivity.class);

        context.startActivity(intent);
    }

    private static void doNothing(DialogInterface dialogInterface, int which) { }

    public static void showAlert(Context context, String message, boolean finishActivity) {
        final String defaultPositiveButtonText = context.getString(R.string.low_main_try_again);
        final String defaultTitle = context.getString(R.string.title_alert);
        String positiveButtonText = defaultPositiveButtonText;

        // A message asking for account verification always gets the positive button, whatever the
        // caller passed for finishActivity, and the button is relabelled to point at verification.
        if (message.contains("verifikasi akun kamu terlebih dahulu")) {
            positiveButtonText = context.getString(R.string.user_verifications);
            finishActivity = true;
        }

        String title = defaultTitle;

        // This is an exact match only. A blocked account gets a fixed title, and its text is
        // replaced by the configured blocked message when that config value is non-empty.
        if (message.equals("Akun anda diblokir")) {
            String blockedMessage = (String) AppPrefs.getInstance(context).getConfig("account_blocked_message", "");

            if (!blockedMessage.isEmpty()) {
                message = blockedMessage;
            }

            title = "Pemblokiran";
        }

        ThemedAlertBuilder builder = new ThemedAlertBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        // Without finishActivity the dialog has only the negative OK button.
        if (finishActivity) {
            // This effectively final copy lets the lambda capture the message after it may have
            // been replaced above.
            String finalMessage = message;

            builder.setPositiveButton(positiveButtonText, (dialogInterface, which) -> launchNextScreen(finalMessage, context, dialogInterface, which));
        }

        builder.setNegativeButton(R.string.ok, (dialogInterface, which) -> doNothing(dialogInterface, which));

        builder.create().show();
    }
}
