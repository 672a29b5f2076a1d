package app.webbridge;

import android.app.Activity;

import app.data.AppPrefs;
import app.data.ContentItem;

/**
 * Performs the action of a tile tapped in a grid sheet: its link opens as any other link of the
 * shop does. A tile without a link does nothing; multi-select sheets open it the same way.
 */
public class ItemDispatcher {
    public static void dispatch(Activity activity, boolean multiSelect, ContentItem item) {
        // getUrl() must be non-null; only an empty url is skipped. multiSelect changes nothing
        // here.
        if (item == null || item.getUrl().isEmpty()) return;
        AppPrefs.getInstance(activity).openUrl(item.getUrl());
    }
}
