/*
 * Helpers that drive the app's screens the way a user reaches them, and call the local server's
 * HTTP API directly as a second client. home() signs in and waits until the shop config is stored
 * in AppPrefs. fromDrawer selects a Home drawer item, then show() finds the matching started
 * intent and builds that activity from it. alert() and toast() read what the latest dialog or
 * toast shows, and config() rewrites one stored config value. api() posts a form to the server,
 * session() turns a login answer into auth pairs, and get() and sariSendsBudi() put those pairs in
 * front of later API calls.
 */
package com.w38s;

import static com.w38s.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.data.AppPrefs;

/** Opens the Balance, Info, Terms and Testimonial screens as users do, and talks to the stand-in as another client. */
final class Screens {
    /** Signs budi in and shows Home with the shop's config loaded. */
    static HomeActivity home() {
        // The intent returned by AppRun.signIn is Home's starting intent, so Home is built as if
        // login had just launched it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppRun.signIn("budi", "rahasia1")).setup().get();
        // The config arrives after setup returns, and helpers such as config() build on the stored
        // string, so this waits until the preferences hold it.
        await(() -> AppPrefs.getInstance(home).getPreferences().getString("config", null) != null);
        return home;
    }

    /** Taps a drawer item of Home and shows the screen it opens. */
    static <T extends Activity> T fromDrawer(Class<T> screen, int itemId) {
        return fromDrawer(home(), screen, itemId);
    }

    /**
     * Selecting the item through onNavigationItemSelected skips opening the drawer. Under
     * Robolectric the selection only records the started intent and creates no activity, so show()
     * builds the screen from that intent.
     */
    static <T extends Activity> T fromDrawer(HomeActivity home, Class<T> screen, int itemId) {
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(itemId));
        return show(screen);
    }

    static <T extends Activity> T show(Class<T> screen) {
        // Building from the intent the app itself sent keeps its extras, such as an id or a url,
        // available to the new screen.
        Intent intent = started(screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Takes started intents off the queue until one targets the given class, so any unrelated
     * intents started earlier are discarded. An implicit intent has no component, compares as null
     * and is skipped. If the queue runs out, the assertion fails and names the screen.
     */
    static Intent started(Class<?> screen) {
        Intent intent = AppRun.nextStarted();
        while (intent != null && !screen.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
            intent = AppRun.nextStarted();
        }
        assertNotNull(screen.getSimpleName() + " started", intent);
        return intent;
    }

    /**
     * After the message is read, the dialog is dismissed. A later call then waits for a different
     * dialog, because the dismissed one is still the latest dialog but no longer showing.
     */
    static String alert() {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return text;
    }

    /** Stores the shop's config with one value changed, as a config answer from the shop would. */
    static void config(Activity activity, String key, Object value) throws Exception {
        AppPrefs prefs = AppPrefs.getInstance(activity);
        // The stored config string is taken as the results object, with {} when nothing is stored.
        // For example, config(a, "x", 5) over {"y":1} gives {"y":1,"x":5}.
        JSONObject results = new JSONObject(prefs.getPreferences().getString("config", "{}")).put(key, value);
        // The results are wrapped as {config:{success:true,results:...}}, the shape saveConfig
        // takes from a server answer.
        prefs.saveConfig(new JSONObject().put("config", new JSONObject().put("success", true).put("results", results)));
    }

    static String toast() {
        // Returns an empty string rather than null when no toast has appeared, so callers can
        // compare text directly. The toast's view is cast to TextView.
        return ShadowToast.getLatestToast() == null ? "" : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** POSTs name=value pairs to the stand-in's API, as another client of the shop. */
    static JSONObject api(String action, String... pairs) throws Exception {
        // pairs is read two at a time as name and value, each URL-encoded and joined with '&', so
        // it needs an even length. For example ("a","1","b","x y") gives a=1&b=x+y.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        // Each action is a path under /api/v2/ on the local server. setDoOutput makes the
        // connection send the form as a POST body.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8738/api/v2/" + action).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // getInputStream throws for an HTTP error status, so such an answer surfaces as an
        // exception, not as a JSON object.
        try (InputStream in = http.getInputStream()) {
            in.transferTo(body);
        }
        return new JSONObject(body.toString("UTF-8"));
    }

    /** Signs a user in on the API and returns its auth pairs. */
    static String[] session(String user, String password) throws Exception {
        JSONObject login = api("login", "username", user, "password", password);
        assertEquals(true, login.getBoolean("success"));
        // The access_token from the login results, together with the username, forms the
        // auth_username and auth_token pairs that later calls put first.
        return new String[]{"auth_username", user, "auth_token", login.getJSONObject("results").getString("access_token")};
    }

    /** sari sends budi count transfers of Rp 1.000, which adds rows to budi's history and notifications. */
    static void sariSendsBudi(int count) throws Exception {
        // One sign-in gives the token reused by every transfer. Each request still repeats the
        // password, and the note carries the loop index so the transfers differ.
        String[] sari = session("sari", "rahasia2");
        for (int i = 0; i < count; i++) {
            JSONObject sent = api("send-balance", sari[0], sari[1], sari[2], sari[3], "receiver", "budi", "amount", "1000",
                    "user_password", "rahasia2", "note", "kiriman " + i);
            // The whole answer is the assertion message, so a refused transfer shows the server's
            // reason.
            assertEquals(sent.toString(), true, sent.getBoolean("success"));
        }
    }

    /**
     * The session pairs go first and the request pairs after them, all sent to the get action.
     */
    static JSONObject get(String[] session, String... requests) throws Exception {
        return api("get", java.util.stream.Stream.concat(java.util.Arrays.stream(session), java.util.Arrays.stream(requests)).toArray(String[]::new));
    }
}
