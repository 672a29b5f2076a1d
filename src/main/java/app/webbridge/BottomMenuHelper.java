package app.webbridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

import app.data.AppPrefs;

/**
 * The server's custom bottom menu, {"menu":[{"label":…,"url":…},…]}, laid over the screen's
 * bottom navigation: entry i relabels item i and, when it has a url, links that item to it (read
 * back by MenuDispatcher). Items keep their ids, so screens can still check their own item; items
 * past the end of the list are hidden.
 */
public class BottomMenuHelper {
    /**
     * Keeps nothing; an instance exists only for getIcon.
     */
    public BottomMenuHelper(Context context) {
    }

    public static void applyBottomMenu(Context context, BottomNavigationView view, JSONObject menuJson) {
        JSONArray entries = menuJson.optJSONArray("menu");
        // menuJson must be non-null. A missing or empty "menu" leaves the navigation untouched.
        if (view == null || entries == null || entries.length() == 0) return;

        Menu menu = view.getMenu();
        // Walks the navigation's items, not the entries. With 5 entries and 3 items, the last 2
        // entries are ignored; with 2 entries and 3 items, the third item is hidden.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            JSONObject entry = entries.optJSONObject(i);
            // An entry that isn't a JSON object also hides its item.
            item.setVisible(entry != null);
            if (entry == null) continue;

            String label = entry.optString("label");
            // An empty label keeps the item's current title.
            if (!label.isEmpty()) item.setTitle(label);
            String url = entry.optString("url");
            // A null intent drops any link left from an earlier call, so the item falls back to
            // its native screen.
            item.setIntent(url.isEmpty() ? null
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(AppPrefs.getInstance(context).resolveUrl(url))));
        }
    }

    /**
     * Index of the entry whose url is the given url (ignoring a trailing slash), or -1. The
     * activity's own entries have no url, so they never match.
     */
    public static int findMenuIndex(Context context, String activityClassName, String url, JSONArray menu) {
        // Only the entries' urls go through resolveUrl; the given url is compared as passed.
        String wanted = normalize(url);
        for (int i = 0; i < menu.length(); i++) {
            JSONObject entry = menu.optJSONObject(i);
            if (entry == null || entry.optString("url").isEmpty()) continue;
            if (normalize(AppPrefs.getInstance(context).resolveUrl(entry.optString("url"))).equals(wanted)) {
                return i;
            }
        }
        return -1;
    }

    private static String normalize(String url) {
        if (url == null) return "";
        // Strips a single trailing slash: "a/b/" matches "a/b", but "a/b//" becomes "a/b/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** A platform icon for a drawer entry, chosen by words in its label. */
    public int getIcon(String label) {
        // Locale.ROOT keeps lowercasing independent of the device language, e.g. Turkish would
        // lower "INFO" to a dotless ı.
        String l = label.toLowerCase(Locale.ROOT);
        // These are substring checks and the first match wins, so a label containing "info" (e.g.
        // "Informasi") only gets the info icon when no earlier rule matches.
        if (l.contains("faq") || l.contains("bantuan") || l.contains("tanya")) return android.R.drawable.ic_menu_help;
        if (l.contains("kontak") || l.contains("hubungi") || l.contains("telepon")) return android.R.drawable.ic_menu_call;
        if (l.contains("blog") || l.contains("berita") || l.contains("artikel")) return android.R.drawable.ic_menu_agenda;
        if (l.contains("transaksi") || l.contains("riwayat")) return android.R.drawable.ic_menu_recent_history;
        if (l.contains("akun") || l.contains("profil")) return android.R.drawable.ic_menu_myplaces;
        if (l.contains("lokasi") || l.contains("peta")) return android.R.drawable.ic_menu_mapmode;
        if (l.contains("bagikan") || l.contains("share")) return android.R.drawable.ic_menu_share;
        if (l.contains("info")) return android.R.drawable.ic_menu_info_details;
        return android.R.drawable.ic_menu_view;
    }
}
