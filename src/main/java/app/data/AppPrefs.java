package app.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.Layout;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.HomeActivity;
import com.w38s.InfoActivity;
import com.w38s.LoginActivity;
import com.w38s.NotificationActivity;
import com.w38s.OrderActivity;
import com.w38s.R;
import com.w38s.TestimonialActivity;
import com.w38s.TransactionDetailsActivity;
import com.w38s.TransactionsActivity;
import com.w38s.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.webbridge.WebAppBridge;
import core.AppConfig;

/**
 * Session, saved server config and navigation, one per process. The first call with a context
 * creates it; later calls may pass null (fragments ask for it before they are attached).
 * Everything is kept in the default SharedPreferences file, which the preference screens share.
 */
public class AppPrefs {
    /** Hosts besides the site's own that may load inside WebViewActivity (lower case, no "www."). */
    public static final String[] allowedHosts = {};

    /**
     * Matches "/transaction/12" and "/transactions/12" once trailing slashes are gone; group 1
     * holds the digits of the id.
     */
    private static final Pattern TRANSACTION_PATH = Pattern.compile("^/transactions?/(\\d+)$");

    private static AppPrefs instance;

    private final Context context;
    private final String baseUrl;
    private JSONObject config;

    private AppPrefs(Context context) {
        this.context = context;
        // Trailing slashes are dropped so every URL built below joins the base with exactly one
        // "/".
        this.baseUrl = context.getString(R.string.site_url).replaceAll("/+$", "");
    }

    public static synchronized AppPrefs getInstance(Context context) {
        if (context != null) {
            // Only the application context is kept, so the process-wide instance never holds on to
            // an activity.
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // A different application context replaces the instance, and with it the cached
            // config.
            if (instance == null || instance.context != app) {
                instance = new AppPrefs(app);
            }
        }
        // Only a first call with null can get here; nothing has created the instance yet.
        if (instance == null) {
            throw new IllegalStateException("AppPrefs is used before it was created with a context");
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // region Session

    public String getUsername() {
        return getPreferences().getString("auth_username", "");
    }

    public void setUsername(String username) {
        getPreferences().edit().putString("auth_username", username).apply();
    }

    /** The access token; empty when logged out. */
    public String getToken() {
        return getPreferences().getString("access_token", "");
    }

    public void setAccessToken(String token) {
        getPreferences().edit().putString("access_token", token).apply();
    }

    public void setRefreshToken(String token) {
        getPreferences().edit().putString("refresh_token", token).apply();
    }

    public String getUserId() {
        return getPreferences().getString("user_id", "");
    }

    public void setUserId(String userId) {
        getPreferences().edit().putString("user_id", userId).apply();
    }

    /** True when the account confirms with its PIN instead of the password. */
    public boolean usesPinLogin() {
        return configBoolean("pin_login", false);
    }

    public int getPinLength() {
        // Only a JSON number is used. A string such as "4" is not a Number, so it also gives 6.
        Object length = getConfig("pin_length", 6);
        return length instanceof Number ? ((Number) length).intValue() : 6;
    }

    /** Base request fields: every API call carries the session. A new mutable map each call. */
    public Map<String, String> getParams() {
        // A fresh map each time, so callers can add their own fields without touching anyone
        // else's.
        Map<String, String> params = new HashMap<>();
        params.put("auth_username", getUsername());
        params.put("auth_token", getToken());
        return params;
    }

    // endregion

    // region Server config

    /** Stores config.results of a whole "get" response, when that block succeeded. */
    public void saveConfig(JSONObject response) {
        JSONObject block = response.optJSONObject("config");
        // A failed block or one without results leaves the stored config as it was.
        if (block == null || !block.optBoolean("success") || block.optJSONObject("results") == null) return;
        JSONObject results = block.optJSONObject("results");
        SharedPreferences.Editor editor = getPreferences().edit().putString("config", results.toString());
        // The background gets its own key. An empty value removes it, so an earlier background
        // does not linger.
        String background = results.optString("home_bg_image", "");
        if (background.isEmpty()) {
            editor.remove("home_bg_image");
        } else {
            editor.putString("home_bg_image", background);
        }
        editor.apply();
        // The in-memory copy is updated at once, while apply() writes to disk later.
        config = results;
    }

    private JSONObject getConfigObject() {
        // Loaded lazily from disk on first use. Unreadable JSON becomes an empty object, so every
        // getter returns its default.
        if (config == null) {
            try {
                config = new JSONObject(getPreferences().getString("config", "{}"));
            } catch (JSONException e) {
                config = new JSONObject();
            }
        }
        return config;
    }

    /** A value of the saved server config with its JSON type, or def. */
    public Object getConfig(String key, Object def) {
        Object value = getConfigObject().opt(key);
        // JSON null counts as absent.
        return value == null || value == JSONObject.NULL ? def : value;
    }

    private boolean configBoolean(String key, boolean def) {
        Object value = getConfig(key, def);
        // A value of another type gives def. For example, "true" sent as a string gives def, not
        // true.
        return value instanceof Boolean ? (Boolean) value : def;
    }

    private String configString(String key, String def) {
        Object value = getConfig(key, def);
        return value instanceof String ? (String) value : def;
    }

    /** The permission texts of the shop's config. */
    public AppConfig getRemoteConfig() {
        return new AppConfig(getConfigObject());
    }

    public String getEnvironment() {
        return configString("environment", "");
    }

    public String getHttpAuthUsername() {
        return configString("http_auth_username", "");
    }

    public String getHttpAuthPassword() {
        return configString("http_auth_password", "");
    }

    /** The home background colour, or null. */
    public String getBackgroundColor() {
        return configString("background_color", null);
    }

    public boolean isViewSwitchEnabled() {
        return configBoolean("product_view_switch", true);
    }

    // endregion

    // region URLs

    /** API URL of an action: base/api/v2/action. */
    public String getApiUrl(String action) {
        // baseUrl has no trailing slash, so this yields exactly one "/" before "api".
        return baseUrl + "/api/v2/" + action;
    }

    /** URL of a page of the site, e.g. "tos". */
    public String getPageUrl(String path) {
        return resolveUrl(path);
    }

    /** Absolute URLs pass through; relative ones are resolved against the site base. */
    public String resolveUrl(String url) {
        // Null gives the site base itself.
        if (url == null) return baseUrl;
        // Anything with a scheme is returned unchanged, including non-web schemes.
        if (Uri.parse(url).getScheme() != null) return url;
        // A protocol-relative URL takes the site's own scheme.
        if (url.startsWith("//")) return Uri.parse(baseUrl).getScheme() + ":" + url;
        // "/tos" and "tos" both become base + "/tos".
        return baseUrl + "/" + url.replaceFirst("^/+", "");
    }

    /** The URL a panel loads: signed in through the autologin page when there is a session. */
    public String buildWebUrl(String url) {
        String target = resolveUrl(url);
        // Without a token there is no session to carry, so the plain target is used.
        return getToken().isEmpty() ? target : buildAutoLoginUrl(target);
    }

    /** The autologin page signs the session in, then redirects to target. */
    public String buildAutoLoginUrl(String target) {
        // The builder encodes each query value. The redirect is resolved again, which leaves an
        // absolute target unchanged.
        return Uri.parse(getApiUrl("autologin")).buildUpon()
                .appendQueryParameter("auth_username", getUsername())
                .appendQueryParameter("auth_token", getToken())
                .appendQueryParameter("redirect", resolveUrl(target))
                .build().toString();
    }

    /** Host of the site, lower case, without a leading "www.". */
    public String getDomain() {
        String host = Uri.parse(baseUrl).getHost();
        // A base without a host gives "", which no parsed host equals.
        return host == null ? "" : host.toLowerCase().replaceFirst("^www\\.", "");
    }

    // endregion

    // region Navigation

    /**
     * Opens a URL: a native screen for the site paths that have one, the site and the allowed
     * hosts in WebViewActivity, anything else in another app.
     */
    public void openUrl(String url) {
        // Null or empty opens nothing.
        if (url == null || url.isEmpty()) return;
        url = resolveUrl(url);
        Uri uri = Uri.parse(url);
        String host = uri.getHost() == null ? null : uri.getHost().toLowerCase().replaceFirst("^www\\.", "");
        Intent intent;
        if (host != null && (host.equals(getDomain()) || Arrays.asList(allowedHosts).contains(host))) {
            // resolveIntent expects a lower-case path.
            intent = resolveIntent(url, uri.getPath() == null ? "" : uri.getPath().toLowerCase());
            // Site pages that have no native screen open in the app's own WebView.
            if (intent == null) intent = new Intent(context, WebViewActivity.class).putExtra("url", url);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        // Needed because the context is the application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.error_message, Toast.LENGTH_SHORT).show();
        }
    }

    /** The native screen for a site path (lower case), or null. */
    public Intent resolveIntent(String url, String path) {
        // Trailing slashes are stripped so "/info/" matches "/info", and "/" becomes "", which
        // means home.
        String p = path.replaceAll("/+$", "");
        Matcher transaction = TRANSACTION_PATH.matcher(p);
        if (transaction.matches()) {
            return new Intent(context, TransactionDetailsActivity.class)
                    .putExtra("id", Integer.parseInt(transaction.group(1)));
        }
        Class<?> target;
        switch (p) {
            case "":
            case "/home":
                target = HomeActivity.class;
                break;
            case "/login":
                target = LoginActivity.class;
                break;
            case "/balance":
                target = BalanceActivity.class;
                break;
            case "/info":
                target = InfoActivity.class;
                break;
            case "/testimonial":
                target = TestimonialActivity.class;
                break;
            case "/transactions":
                target = TransactionsActivity.class;
                break;
            case "/notifications":
                target = NotificationActivity.class;
                break;
            case "/account":
                target = AccountActivity.class;
                break;
            default:
                return null;
        }
        return new Intent(context, target);
    }

    /** The shop's order page (OrderActivity); callers add product_id, provider_id, phone and customer_id. */
    public Intent getOrderIntent() {
        return new Intent(context, OrderActivity.class);
    }

    /** The shop's deposit page, used when the config has no deposit_url. */
    public Intent createDepositIntent() {
        return new Intent(context, WebViewActivity.class).putExtra("url", getPageUrl("deposit"));
    }

    // endregion

    // region WebView and views

    /** The settings every app WebView uses; a bridge is added as "w38s" and keeps its own page. */
    public void setupWebView(Activity activity, WebView webView, WebAppBridge bridge) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Replaces the whole user agent string, not just a suffix.
        settings.setUserAgentString("WebView");
        // Pages reach the bridge as window.w38s; a null bridge adds nothing.
        if (bridge != null) webView.addJavascriptInterface(bridge, "w38s");
    }

    public void loadWebView(Activity activity, WebView webView, String url, WebAppBridge bridge) {
        setupWebView(activity, webView, bridge);
        webView.loadUrl(resolveUrl(url));
    }

    /** Loads HTML with the site as its base, so its links and scripts behave as on the site. */
    public void loadHtml(Activity activity, WebView webView, String html, WebAppBridge bridge) {
        setupWebView(activity, webView, bridge);
        // The trailing "/" makes relative links in the HTML resolve under the site root.
        webView.loadDataWithBaseURL(baseUrl + "/", html, "text/html", "utf-8", null);
    }

    /** Character offset under a touch point of a TextView. */
    public int getTextOffset(TextView textView, float x, float y) {
        Layout layout = textView.getLayout();
        // A TextView that has not been laid out yet has no layout; 0 is returned then.
        if (layout == null) return 0;
        // The touch point is turned into layout coordinates by subtracting the padding and adding
        // the scroll.
        int line = layout.getLineForVertical((int) y - textView.getTotalPaddingTop() + textView.getScrollY());
        return layout.getOffsetForHorizontal(line, (int) x - textView.getTotalPaddingLeft() + textView.getScrollX());
    }

    /**
     * True only when every permission is granted; no permissions at all gives true.
     */
    public boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public boolean isDarkTheme() {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Server colours are ignored in the dark theme. */
    public boolean useDefaultColors() {
        return isDarkTheme();
    }

    public boolean isGridView() {
        return getPreferences().getBoolean("grid_view", false);
    }

    public void setGridView(boolean grid) {
        getPreferences().edit().putBoolean("grid_view", grid).apply();
    }

    public RecyclerView.LayoutManager createLayoutManager(boolean grid) {
        // A grid has two columns; otherwise items go in a single vertical list.
        return grid ? new GridLayoutManager(context, 2) : new LinearLayoutManager(context);
    }

    public boolean isSortById() {
        return getPreferences().getBoolean("sort_by_id", false);
    }

    public void setSortById(boolean sortById) {
        getPreferences().edit().putBoolean("sort_by_id", sortById).apply();
    }

    /** Receipt paper widths, the default first. */
    public String[] getPrintSizes() {
        // Index 0 is the default width.
        return new String[]{"58mm", "80mm"};
    }

    // endregion

    // region Caches

    public void saveMainPage(JSONArray sections) {
        getPreferences().edit().putString("main_page", sections.toString()).apply();
    }

    public String getMainPageCache() {
        return getPreferences().getString("main_page", "[]");
    }

    public void saveProducts(JSONArray products) {
        getPreferences().edit().putString("products", products.toString()).apply();
    }

    /** The saved products: categories with a title and their contents. */
    public JSONArray getHomeSections() {
        try {
            return new JSONArray(getPreferences().getString("products", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public ArrayList<ContentItem> getSavedItems() {
        try {
            // Any failure while reading or parsing gives an empty list rather than an error. The
            // list returned is mutable.
            return new ArrayList<>(ContentItem.parseItems(new JSONArray(getPreferences().getString("saved_items", "[]"))));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public void setSavedItems(JSONArray items) {
        getPreferences().edit().putString("saved_items", items.toString()).apply();
    }

    public void savePayments(JSONArray payments) {
        getPreferences().edit().putString("payments", payments.toString()).apply();
    }

    public void savePaymentGroups(JSONObject groups) {
        getPreferences().edit().putString("payment_groups", groups.toString()).apply();
    }

    /** Merges product id to description pairs into the stored ones. */
    public void saveProductDescriptions(Map<String, String> descriptions) {
        JSONObject stored;
        try {
            stored = new JSONObject(getPreferences().getString("product_descriptions", "{}"));
            for (Map.Entry<String, String> entry : descriptions.entrySet()) {
                stored.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            // When the stored value cannot be read or merged, only the new pairs are kept and the
            // old ones are lost.
            stored = new JSONObject(descriptions);
        }
        getPreferences().edit().putString("product_descriptions", stored.toString()).apply();
    }

    /** Time of the last payment, in epoch seconds. */
    public void setPaymentTime(long epochSeconds) {
        getPreferences().edit().putLong("payment_time", epochSeconds).apply();
    }

    /** The stored transaction of an id, or null. */
    public JSONObject getTransaction(int transactionId) {
        try {
            // A transaction never saved reads "", which fails to parse and so gives null.
            return new JSONObject(getPreferences().getString("transaction_" + transactionId, ""));
        } catch (JSONException e) {
            return null;
        }
    }

    public void saveTransaction(int transactionId, JSONObject item) {
        // One key per transaction id. Saving again overwrites the earlier copy.
        getPreferences().edit().putString("transaction_" + transactionId, item.toString()).apply();
    }

    // endregion
}
