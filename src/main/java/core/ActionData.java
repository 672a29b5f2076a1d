package core;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.w38s.R;

import org.json.JSONObject;

import app.data.AppPrefs;

/**
 * The header's action data (e.g. {"title":"Hai, <name>"}) kept across launches, so the header
 * shows it before the account request returns.
 */
public class ActionData {
    private static final String KEY_DATA = "action_data";
    private static final String KEY_POST_DATA = "action_post_data";

    /** Stores the data and the data to post with the header's action. */
    public static void update(Context context, JSONObject data, JSONObject postData) {
        AppPrefs.getInstance(context).getPreferences().edit()
                .putString(KEY_DATA, data.toString())
                .putString(KEY_POST_DATA, postData.toString())
                .apply();
    }

    /** Puts the stored title on the screen's toolbar, when both exist. */
    public static void refresh(Context context) {
        // The toolbar can only be looked up through an Activity, so any other context does
        // nothing.
        if (!(context instanceof Activity)) return;
        JSONObject data;
        try {
            // Nothing stored yet reads as an empty object, so there is no title to show.
            data = new JSONObject(AppPrefs.getInstance(context).getPreferences().getString(KEY_DATA, "{}"));
        } catch (org.json.JSONException e) {
            // Stored data that no longer parses is ignored, and the toolbar keeps its current
            // title.
            return;
        }
        View toolbar = ((Activity) context).findViewById(R.id.toolbar);
        String title = data.optString("title");
        // An empty or missing title leaves the toolbar's title as it is.
        if (toolbar instanceof Toolbar && !title.isEmpty()) {
            ((Toolbar) toolbar).setTitle(title);
        }
    }
}
