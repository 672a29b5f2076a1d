/*
 * Asks the user to confirm logout, using a themed yes/no alert. On yes it wipes the session:
 * tokens, user id, cached profile keys and saved items. It then empties three local database
 * tables and opens the login screen as a fresh task.
 */
package app.dialog;

import app.data.AppPrefs;

import app.webbridge.LocalDbHelper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.w38s.LoginActivity;
import com.w38s.R;

import org.json.JSONArray;

public abstract class LogoutDialog
{
    private static void clearSessionAndLogout(Context context, DialogInterface dialog, int which)
    {
        dialog.dismiss();
        AppPrefs prefs = AppPrefs.getInstance(context);
        prefs.setAccessToken("");
        prefs.setRefreshToken("");
        prefs.setUserId("");
        // Removes the cached balance, name, email and recent-number keys in one batch; apply()
        // writes them asynchronously.
        prefs.getPreferences().edit().remove("balance_str")
                .remove("user_name")
                .remove("user_email")
                .remove("last_numbers")
                .apply();
        prefs.setSavedItems(new JSONArray());
        SQLiteDatabase db = new LocalDbHelper(context).getReadableDatabase();
        // A null where clause deletes every row, so each table is emptied, not filtered.
        db.delete("favorites", null, null);
        db.delete("shipping_address", null, null);
        db.delete("favorite_contacts", null, null);
        db.close();
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-Activity context start the screen. CLEAR_TASK removes the existing
        // back stack, so Back cannot return to a logged-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private static void dismissOnly(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    public static void showLogoutConfirm(Context context)
    {
        new ThemedAlertBuilder(context)
                .setTitle(context.getResources().getString(R.string.confirm_logout))
                .setMessage(context.getResources().getString(R.string.confirm_logout_description))
                .setPositiveButton(android.R.string.yes,
                        (DialogInterface dialog, int which) -> clearSessionAndLogout(context, dialog, which))
                .setNegativeButton(android.R.string.no,
                        (DialogInterface dialog, int which) -> dismissOnly(dialog, which))
                .show();
    }
}
