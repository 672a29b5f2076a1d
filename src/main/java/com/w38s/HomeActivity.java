/*
 * Drives the home screen. onCreate wires the drawer, bottom navigation, toolbar colours and an
 * optional background image from preferences and remote config, asks for notification then
 * location permission, acts on launch extras and builds the section list through setupMainPage.
 * Sections come from the cached main page when it has entries, followed by an account request;
 * otherwise the full home request runs first. Both replies store menu JSON in preferences, and
 * loadTopMenu rebuilds section 0 from those keys. pendingRequest ties each permission or settings
 * result back to the request that caused it.
 */
package com.w38s;

import core.ActionData;
import core.AppConfig;

import app.webbridge.ApiClient;
import app.webbridge.MenuDispatcher;
import app.webbridge.BottomMenuHelper;
import app.webbridge.ToastMaker;
import app.webbridge.WebAppBridge;

import app.dialog.DialogHelper;
import app.dialog.ProductDialog;
import app.dialog.PolicyDialog;
import app.dialog.TermsDialog;
import app.dialog.ThemedAlertBuilder;

import app.home.HomeSectionBuilder;

import header.BalanceHeader;
import app.ui.home.BannerCarousel;
import app.ui.home.PromoCard;
import header.TopMenu;
import header.TopMenuV5;

import app.widget.LoadingDialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Tells the launcher callbacks which request is outstanding. It holds permissionRequestCode
     * during the notification request, locationSettingsCode after location settings are opened,
     * and -1 once location permission is being asked.
     */
    int pendingRequest = -1;
    /**
     * Compared with pendingRequest in handlePermissionResults to tell the notification result
     * apart from the location result.
     */
    static int permissionRequestCode;
    /**
     * Stored in pendingRequest by openLocationSettings; onSettingsResult re-checks GPS only for
     * this value.
     */
    final int locationSettingsCode = 21;
    final int appSettingsCode = 22;
    /**
     * Remote-config texts for the GPS and denied dialogs, plus the isRequired rule. When location
     * is required, declining any location step exits the app.
     */
    AppConfig.PermissionMessages permissionHelper;
    /**
     * Registered in onCreate with RequestMultiplePermissions; its map of permission to granted
     * flag goes to handlePermissionResults.
     */
    ActivityResultLauncher permissionLauncher;
    ActivityResultLauncher settingsLauncher;

    BottomNavigationView bottomNavigation;
    MenuItem toolbarItem;
    TextView userNameView;
    SwipeRefreshLayout swipeRefresh;

    ApiClient apiClient;
    Menu navigationMenu;
    TextView userEmailView;
    AppBarLayout appBarLayout;
    RelativeLayout headerLayout;
    /**
     * Set in onCreate when a home background image is stored; the v1 and balance headers copy it
     * into their data.
     */
    boolean hasBackground = false;
    /**
     * Armed by the first back press for two seconds; a second press while it is true exits. See
     * handleBackPress.
     */
    boolean backPressedOnce = false;
    Toolbar toolbar;
    HomeSectionBuilder sectionsAdapter;
    /**
     * True only from onCreate until the first onResume, so the resume right after creation does
     * not send a second account request.
     */
    boolean skipNextRefresh;
    /**
     * home_auto_refresh config value; when true, every resume after the first sends a silent
     * account fetch.
     */
    boolean autoRefresh;

    private void initHeader() {
    }

    /**
     * Rebuilds the section list from scratch. It clears the container, creates a new
     * HomeSectionBuilder whose callback opens transactions, contact pickers and alerts, adds the
     * header, and then shows cached sections or fetches them.
     */
    private void setupMainPage() {
        LinearLayout layoutBody = findViewById(2131296894);
        layoutBody.removeAllViews();

        sectionsAdapter = new HomeSectionBuilder(this, layoutBody, new ProductDialog.Callback(){
            @Override
            public void openTransaction(int id, String data) {
                // The home activity finishes right after starting the details screen, so it leaves
                // the back stack.
                Intent i = new Intent(context, TransactionDetailsActivity.class);
                i.putExtra("id", id);
                if (data != null) {
                    i.putExtra("data", data);
                }
                startActivity(i);
                finish();
            }

            @Override
            public void applyConstraints(ProductDialog form, Map constraints) {
                form.setConstraints(constraints);
            }

            // Each picker result writes only the picked number into the field; the name and
            // contact id are not used.
            private void onSecondField(TextInputEditText field, String number, String name, String contactId) {
                setPickedValue(field, number);
            }
            @Override
            public void onSecondFieldClick(TextInputEditText field) {
                openPicker(field, (number, name, contactId) -> onSecondField(field, number, name, contactId));
            }

            private void onFirstField(TextInputEditText field, String number, String name, String contactId) {
                setPickedValue(field, number);
            }

            @Override
            public void onFirstFieldClick(TextInputEditText field) {
                openPicker(field, (number, name, contactId) -> onFirstField(field, number, name, contactId));
            }

            @Override
            public void showMessage(String message) {
                DialogHelper.showAlert(HomeActivity.this.context, message, false);
            }
        });

        // webBridge is created in onCreate before setupMainPage first runs, so the builder
        // receives the bridge object.
        sectionsAdapter.setCallback(webBridge);
        // With false, the header is appended to the freshly cleared builder, so it becomes index
        // 0, which later loadTopMenu(true) calls replace.
        loadTopMenu(false);

        String currentData = appPrefs.getMainPageCache();
        try {
            JSONArray cachedResults = new JSONArray(currentData);
            // A non-empty cache is shown at once and only account data is refreshed. An empty
            // array such as "[]" or unparsable text falls back to the full home request.
            if (cachedResults.length() != 0) {
                sectionsAdapter.addSections(cachedResults);
                fetchAccountData(false);
            } else {
                fetchHomeData();
            }
        } catch (JSONException e) {
            fetchHomeData();
        }
    }

    /**
     * Runs after location permission is granted and again on return from location settings. With
     * GPS off it shows a non-cancelable dialog built from the remote GPS message; with GPS on it
     * loads the geolocation page.
     */
    private void checkGpsEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without a location service the check ends with no dialog and no geolocation page.
        if (locationManager == null) {
            return;
        }
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            String message = permissionHelper.getGpsMessage();
            View dialogView = View.inflate(context, 2131492932, null);
            TextView messageView = dialogView.findViewById(2131296782);
            // The two-argument fromHtml needs API 24 (N), so older systems use the one-argument
            // form.
            messageView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
            // The touch listener lets links inside the message open the terms, the policy or a
            // URL; see createLinkTouchListener.
            messageView.setOnTouchListener(createLinkTouchListener(messageView));

            new ThemedAlertBuilder(context)
                    .setCancelable(false)
                    .setTitle(2131886410)
                    .setView(dialogView)
                    .setNegativeButton(2131886168, this::exitIfAllowed)
                    .setPositiveButton(2131886547, this::openLocationSettings)
                    .show();
        } else {
            setupGeolocationWebView();
        }
    }

    /**
     * Sends the full home request: products, main page, config and the three menu sections. On
     * success it caches them and, when main_page has entries, rebuilds the page through
     * setupMainPage.
     */
    private void fetchHomeData() {
        Map params = appPrefs.getParams();
        params.put("requests[0]", "products");
        params.put("requests[1]", "main_page");
        params.put("requests[3]", "top_menu");
        params.put("requests[4]", "bottom_menu");
        params.put("requests[7]", "top_menu_v5");
        params.put("requests[8]", "config");

        apiClient.post(appPrefs.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(String html) {
                // The refresh spinner is stopped first on both outcomes, so a pull-to-refresh does
                // not keep spinning.
                swipeRefresh.setRefreshing(false);
                // A null failure body falls back to a generic string resource.
                DialogHelper.showAlert(context, html == null ? getString(2131886293) : html, false);
            }

            @Override
            public void onSuccess(String html) {

                swipeRefresh.setRefreshing(false);
                try {
                    JSONObject result = new JSONObject(html);
                    if (result.getBoolean("success")) {
                        appPrefs.saveConfig(result);
                        // products.results is required; if it is missing the catch below shows the
                        // exception message and no menus or sections are updated.
                        appPrefs.saveProducts(result.getJSONObject("products").getJSONArray("results"));

                        if (result.has("other_menu")) {
                            appPrefs.getPreferences().edit().putString("other_menu", result.getJSONObject("other_menu").getJSONArray("results").toString()).apply();
                        }

                        // Same top-menu caching as AccountResponseHandler: v5 and the plain top
                        // menu are stored or cleared, and the v2 to v4 keys are always removed.
                        if (result.has("top_menu_v5") && result.getJSONObject("top_menu_v5").getBoolean("success")) {
                            appPrefs.getPreferences().edit().putString("custom_top_menu_v5", result.getJSONObject("top_menu_v5").getJSONObject("results").toString()).apply();
                        } else {
                            appPrefs.getPreferences().edit().remove("custom_top_menu_v5").apply();
                        }

                        appPrefs.getPreferences().edit().remove("custom_top_menu_v4").apply();
                        appPrefs.getPreferences().edit().remove("custom_top_menu_v3").apply();
                        appPrefs.getPreferences().edit().remove("custom_top_menu_v2").apply();

                        if (result.has("top_menu") && result.getJSONObject("top_menu").getBoolean("success")) {
                            JSONObject topMenu = result.getJSONObject("top_menu").getJSONObject("results");
                            appPrefs.getPreferences().edit().putString("custom_top_menu", topMenu.toString()).apply();
                        } else {
                            appPrefs.getPreferences().edit().remove("custom_top_menu").apply();
                        }

                        // The bottom menu is applied only when its JSON differs from the cached
                        // string, as in AccountResponseHandler.
                        if (result.has("bottom_menu") && result.getJSONObject("bottom_menu").getBoolean("success")) {
                            JSONObject bottomMenu = result.getJSONObject("bottom_menu").getJSONObject("results");
                            if (!appPrefs.getPreferences().getString("custom_bottom_menu", "").equals(bottomMenu.toString())) {
                                appPrefs.getPreferences().edit().putString("custom_bottom_menu", bottomMenu.toString()).apply();
                                BottomMenuHelper.applyBottomMenu(context, findViewById(2131296845), bottomMenu);
                            }
                        } else {
                            appPrefs.getPreferences().edit().remove("custom_bottom_menu").apply();
                        }

                        JSONArray mainPage = result.getJSONObject("main_page").getJSONArray("results");
                        // An empty main_page leaves the current sections and the cached page
                        // untouched.
                        if (mainPage.length() > 0) {
                            appPrefs.saveMainPage(result.getJSONObject("main_page").getJSONArray("results"));
                            // setupMainPage now reads the page just saved, takes the non-empty
                            // cache branch and sends fetchAccountData(false). So a successful home
                            // fetch is always followed by an account fetch.
                            setupMainPage();
                        }
                    } else {
                        // A false success flag shows the server's message in an alert instead of
                        // changing anything.
                        DialogHelper.showAlert(context, result.getString("message"), true);
                    }
                } catch (JSONException e) {
                    DialogHelper.showAlert(context, e.getMessage() != null ? e.getMessage() : getString(2131886293), false);
                }
            }
        });
    }

    /**
     * Builds a non-cancelable bottom sheet. Its buttons and peek height are set in the show
     * listener, so the content height read there comes from the shown layout.
     */
    private BottomSheetDialog createSheetDialog(View contentView) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(contentView);
        dialog.setCancelable(false);
        dialog.setOnShowListener((current_dialog) -> {
            setupSheetButtons(contentView,current_dialog);
        });
        return dialog;
    }

    /**
     * Fetches only the privacy policy behind a non-cancelable loading dialog. On a network
     * failure, a missing section or bad JSON it opens the privacy_url config value (default
     * "privacy-policy") instead. A false success flag only closes the loader.
     */
    private void showPrivacyPolicy() {
        Map params = appPrefs.getParams();
        final LoadingDialog loadingDialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(2131886409))
                .setCancelable(false)
                .build();

        params.put("requests[0]", "privacy_policy");

        loadingDialog.show();

        apiClient.post(appPrefs.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(String html) {
                loadingDialog.dismiss();
                appPrefs.openUrl(appPrefs.getConfig("privacy_url", "privacy-policy").toString());
            }

            @Override
            public void onSuccess(String html) {

                loadingDialog.dismiss();
                try {
                    JSONObject result = new JSONObject(html);
                    if (result.getBoolean("success")) {
                        if (result.has("privacy_policy")) {
                            // false hides one button and turns the other into a full-width close
                            // button.
                            showHtmlDialog(result.getJSONObject("privacy_policy").getString("content"), false);
                        } else {
                            appPrefs.openUrl(appPrefs.getConfig("privacy_url", "privacy-policy").toString());
                        }
                    }
                } catch (JSONException e) {
                    appPrefs.openUrl(appPrefs.getConfig("privacy_url", "privacy-policy").toString());
                }
            }
        });
    }


    /**
     * Records the pending code so onSettingsResult re-checks GPS when the user returns from
     * location settings.
     */
    private void openLocationSettings(DialogInterface dialog, int which) {
        pendingRequest = locationSettingsCode;
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        settingsLauncher.launch(intent);
    }

    /**
     * Declining the GPS dialog exits only when location is required; otherwise the dialog closes
     * and the geolocation page is not loaded.
     */
    private void exitIfAllowed(DialogInterface dialog, int which) {
        if (permissionHelper.getRequirement().isRequired()) {
            ExitActivity.exitApp(context);
        }
    }

    /**
     * Bound to one sheet button: it closes the sheet and then exits the app.
     */
    private void exitOnDismiss(DialogInterface current_dialog, View view) {
        current_dialog.dismiss();
        ExitActivity.exitApp(context);
    }

    /**
     * The other button stores show_privacy_policy as false, so later fetchAccountData calls stop
     * requesting privacy_policy and payments.
     */
    private void disablePrivacyPrompt(DialogInterface current_dialog, View view) {
        current_dialog.dismiss();
        appPrefs.getPreferences().edit().putBoolean("show_privacy_policy", false).apply();
    }

    /**
     * Called from the show listener, so current_dialog is the BottomSheetDialog from
     * createSheetDialog, which the cast relies on. Both buttons act on that dialog. Setting the
     * peek height to the content height lets the sheet show all its content at first.
     */
    private void setupSheetButtons(View contentView, DialogInterface current_dialog) {
        contentView.findViewById(2131296529).setOnClickListener((view) -> {
            exitOnDismiss(current_dialog,view);
        });
        contentView.findViewById(2131296342).setOnClickListener((view) -> {
            disablePrivacyPrompt(current_dialog,view);
        });
        BottomSheetDialog dialog = (BottomSheetDialog) current_dialog;
        if (dialog.getWindow() != null) {
            // Clearing FLAG_DIM_BEHIND removes the background dim.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        FrameLayout bottomSheet = dialog.findViewById(2131296514);
        // When the sheet container is not found, the default peek height is kept.
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(contentView.getHeight());
        }
    }

    /**
     * Posted 2000 ms after the first back press; it disarms the exit.
     */
    private void resetBackPressed() {
        backPressedOnce = false;
    }



    /**
     * Handles the settingsLauncher result, and it only acts after a
     * location-settings visit.
     */
    private void onSettingsResult(ActivityResult result) {
        // Any other pending value, such as -1 after a location request, ignores the result.
        if (pendingRequest == locationSettingsCode) {
            checkGpsEnabled();
        }
    }

    /**
     * The intent carries the package under both the app_package/app_uid extras and the
     * EXTRA_APP_PACKAGE key, which different system versions read for the app notification
     * settings screen.
     */
    private void openNotificationSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("app_package", getPackageName());
        intent.putExtra("app_uid", getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
        startActivity(intent);
    }


    /**
     * Button handler with no action; the button still closes the dialog.
     */
    private static void doNothing(DialogInterface dialog, int which) {
    }

    /**
     * Runs when the notification alert is shown: it keeps the screen on and sets full brightness
     * for that dialog's window. requireNonNull throws if the dialog has no window.
     */
    private static void keepScreenOnBright(AlertDialog alertDialog, DialogInterface current_dialog) {
        Window window = alertDialog.getWindow();
        Objects.requireNonNull(window).addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        alertDialog.getWindow().setAttributes(lp);
    }

    /**
     * Used by the location-denied dialog's negative button; it exits only when location is
     * required.
     */
    private void exitIfAllowedDenied(DialogInterface dialog, int which) {
        if (permissionHelper.getRequirement().isRequired()) {
            ExitActivity.exitApp(context);
        }
    }

    /**
     * Opens this app's details settings without history or a recents entry. When location is
     * required, the app exits right after starting that screen.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);

        boolean shouldExit = permissionHelper.getRequirement().isRequired();
        if (shouldExit) {
            ExitActivity.exitApp(context);
        }
    }

    /**
     * Handles both permission requests. While pendingRequest equals permissionRequestCode, the map
     * is the notification result. Otherwise only the ACCESS_FINE_LOCATION entry is acted on.
     */
    private void handlePermissionResults(Map result) {
        if (pendingRequest == permissionRequestCode) {
            // Boolean.FALSE.equals treats a missing entry as not denied, so a result map without
            // the key shows no alert.
            boolean notifDenied = Boolean.FALSE.equals(result.get("android.permission.POST_NOTIFICATIONS"));
            if (notifDenied) {
                ThemedAlertBuilder builder = new ThemedAlertBuilder(context);
                builder.setTitle(getString(2131886397));
                builder.setCancelable(false);
                // The {APP_NAME} placeholder in the message is replaced with another string
                // resource.
                String notifMsg = getString(2131886541).replace("{APP_NAME}", getString(2131886142));
                builder.setMessage(notifMsg);
                builder.setNegativeButton(2131886547, this::openNotificationSettings);
                builder.setPositiveButton(2131886187, HomeActivity::doNothing);
                AlertDialog alertDialog = builder.create();
                alertDialog.setOnShowListener((current_dialog) -> {
                    keepScreenOnBright(alertDialog,current_dialog);
                });
                alertDialog.show();
            }
            // The location request follows whether or not notifications were granted and while the
            // alert is still open.
            requestLocation();
        } else {
            for (Map.Entry entry : (Set<Map.Entry>) result.entrySet()) {
                if (((String) entry.getKey()).equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // The value is cast to Boolean; granted leads to the GPS check.
                    boolean locationAllowed = (Boolean) entry.getValue();
                    if (locationAllowed) {
                        checkGpsEnabled();
                    } else {
                        String deniedMessage = permissionHelper.getDeniedMessage();
                        // An empty denied message skips the dialog; the app then exits at once if
                        // location is required, or carries on without location.
                        if (!deniedMessage.isEmpty()) {
                            View dialogView = View.inflate(context, 2131492932, null);
                            TextView messageView = dialogView.findViewById(2131296782);
                            messageView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(deniedMessage, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(deniedMessage));
                            messageView.setOnTouchListener(createLinkTouchListener(messageView));

                            new ThemedAlertBuilder(context)
                                    .setCancelable(false)
                                    .setTitle(2131886580)
                                    .setView(dialogView)
                                    .setNegativeButton(2131886168, this::exitIfAllowedDenied)
                                    .setPositiveButton(2131886546, this::openAppSettings)
                                    .show();
                        } else {
                            if (permissionHelper.getRequirement().isRequired()) {
                                ExitActivity.exitApp(context);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the server URL through resolveUrl and closes the drawer. Returning true consumes the
     * click, so onNavigationItemSelected does not run for this item.
     */
    private boolean onTopMenuItemClick(String url, MenuItem item) {
        appPrefs.openUrl(appPrefs.resolveUrl(url));
        ((DrawerLayout) findViewById(2131296543)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Same as onTopMenuItemClick, for items added to the dynamic group.
     */
    private boolean onNavMenuItemClick(String url, MenuItem item) {
        appPrefs.openUrl(appPrefs.resolveUrl(url));
        ((DrawerLayout) findViewById(2131296543)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shows server HTML in a bottom-sheet web view. With showAcceptBtn false, one button is hidden
     * and the other is relabelled and stretched to full width. That button stays disabled until
     * onPageFinished enables it. A load error hides the web view, and every link navigation is
     * cancelled because shouldOverrideUrlLoading returns true.
     */
    final void showHtmlDialog(String html, boolean showAcceptBtn) {
        View contentView = View.inflate(context, 2131493211,null);
        TextView titleView = contentView.findViewById(2131297147);
        titleView.setText(2131886607);

        WebView webView = contentView.findViewById(2131297254);
        if (!showAcceptBtn) {
            contentView.findViewById(2131296529).setVisibility(View.GONE);
            MaterialButton closeBtn = contentView.findViewById(2131296342);
            closeBtn.setText(2131886187);
            closeBtn.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        contentView.findViewById(2131296940).setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                contentView.findViewById(2131296342).setEnabled(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });

        webView.getSettings().setUserAgentString("WebView");
        appPrefs.loadHtml(this, webView, html, webBridge);
        contentView.findViewById(2131296342).setEnabled(false);

        BottomSheetDialog dialog = createSheetDialog(contentView);
        dialog.show();
    }

    /**
     * Replaces the dynamic drawer group with server items, each opening its url through
     * resolveUrl. An empty array keeps the existing group as it is. A JSON error in any item stops
     * the loop, and items added before it stay.
     */
    final void buildNavigationMenu(JSONArray menuItems) {
        if (menuItems.length() > 0) {
            navigationMenu.removeGroup(2131296486);

            try {
                BottomMenuHelper iconHelper = new BottomMenuHelper(context);
                for (int i = 0; i < menuItems.length(); i++) {
                    JSONObject item = menuItems.getJSONObject(i);
                    String itemUrl = item.getString("url");
                    String itemLabel = item.getString("label");

                    // An item whose label equals this string resource is not added. Instead it
                    // rebinds the fixed item that onNavigationItemSelected maps to
                    // ContactUsActivity, so the server URL opens in place of that screen.
                    if (itemLabel.equals(getString(2131886217))) {
                        MenuItem navItem = navigationMenu.findItem(2131296831);
                        navItem.setOnMenuItemClickListener((mItem) -> onTopMenuItemClick(itemUrl,mItem));

                        styleMenuItem(navItem);
                        continue;
                    }

                    MenuItem newItem = navigationMenu.add(2131296486, Menu.NONE, Menu.NONE, itemLabel);
                    newItem.setIcon(iconHelper.getIcon(itemLabel));
                    newItem.setOnMenuItemClickListener((mItem) -> onNavMenuItemClick(itemUrl,mItem));

                    styleMenuItem(newItem);
                }
            } catch (JSONException ignored) {
            }
        }
    }

    final void refreshHeader() {
        ActionData.refresh(context);
    }

    /**
     * Picks the header for section 0 by priority: the cached v5 top menu, else the v1 top menu,
     * else the balance header. isUpdate true replaces index 0, and false appends. false is used
     * only by setupMainPage on a freshly built list.
     */
    final void loadTopMenu(boolean isUpdate) {
        boolean menuLoaded = loadCustomTopMenuV5(isUpdate);
        if (!menuLoaded) {
            menuLoaded = loadCustomTopMenuV1(isUpdate);
        }
        if (!menuLoaded) {
            loadBalanceHeader(isUpdate);
        }
    }

    /**
     * Builds the v1 header from custom_top_menu; menu is required and flash_info is optional. It
     * returns false when the key is absent or parsing fails, the latter after an error toast, and
     * the balance header then takes over.
     */
    private boolean loadCustomTopMenuV1(boolean isUpdate) {
        if (!appPrefs.getPreferences().contains("custom_top_menu")) {
            return false;
        }
        try {
            JSONObject headerJson = new JSONObject(appPrefs.getPreferences().getString("custom_top_menu", "{}"));
            TopMenu.Data headerData = new TopMenu.Data();
            if (headerJson.has("background_color")) {
                headerData.backgroundColor = headerJson.getString("background_color");
            }

            if (headerJson.has("divider_color")) {
                headerData.dividerColor = headerJson.getString("divider_color");
            }

            headerData.summary = TopMenu.Summary.Parser.fromJson(headerJson);
            headerData.menu = TopMenu.MenuGrid.Parser.fromJson(headerJson.get("menu"));

            if (headerJson.has("flash_info")) {
                headerData.flashInfo = TopMenu.FlashInfo.Parser.fromJson(headerJson.getJSONObject("flash_info"));
            } else {
                headerData.flashInfo = null;
            }

            headerData.hasBackground = hasBackground;
            if (isUpdate) {
                sectionsAdapter.replaceView(0, headerData);
            } else {
                sectionsAdapter.addView(headerData);
            }
            return true;
        } catch (JSONException e) {
            ToastMaker.make(context, "Top Menu V1 Error!", Toast.LENGTH_SHORT, ToastMaker.STYLE_ERROR).show();
            return false;
        }
    }

    /**
     * Builds the v5 header from custom_top_menu_v5. It first restores the standard app bar and
     * hides the custom header layout, so every false return leaves that default state. It returns
     * false silently when the key is absent or content.menu is missing or not an object, and the
     * v1 or balance header is tried next.
     */
    private boolean loadCustomTopMenuV5(boolean isUpdate) {
        appBarLayout.setVisibility(View.VISIBLE);
        headerLayout.setVisibility(View.GONE);
        if (!appPrefs.getPreferences().contains("custom_top_menu_v5")) {
            return false;
        }
        try {
            JSONObject headerJson = new JSONObject(appPrefs.getPreferences().getString("custom_top_menu_v5", "{}"));
            TopMenuV5.Data headerData = new TopMenuV5.Data();

            JSONObject contentJson = headerJson.getJSONObject("content");

            if (!contentJson.has("menu")) {
                return false;
            }

            if (!(contentJson.get("menu") instanceof JSONObject)) {
                return false;
            }
            headerData.content.menu = TopMenu.MenuGrid.Parser.fromJson(contentJson.get("menu"));

            // With a toolbar object, the custom header layout replaces the app bar. Its
            // background, logo, title and subtitle fields are all required, and any missing one
            // throws into the catch below.
            if (headerJson.has("toolbar") && headerJson.get("toolbar") instanceof JSONObject) {
                JSONObject toolbarJson = headerJson.getJSONObject("toolbar");
                headerData.toolbar.container = headerLayout;
                headerData.toolbar.backgroundColor = toolbarJson.getString("background_color");
                headerData.toolbar.logo = toolbarJson.getString("logo");
                headerData.toolbar.title.text = toolbarJson.getJSONObject("title").getString("text");
                headerData.toolbar.title.textColor = toolbarJson.getJSONObject("title").getString("text_color");
                headerData.toolbar.subtitle.text = toolbarJson.getJSONObject("subtitle").getString("text");
                headerData.toolbar.subtitle.textColor = toolbarJson.getJSONObject("subtitle").getString("text_color");

                // An array gives a list of icon buttons and clears the single button. An object
                // fills the single labelled button and clears the list. Any other value clears
                // both. Without a button key only the list is cleared.
                if (toolbarJson.has("button")) {
                    if (toolbarJson.get("button") instanceof JSONArray) {
                        JSONArray buttons = toolbarJson.getJSONArray("button");
                        for (int i = 0; i < buttons.length(); i++) {
                            PromoCard.PromoData.ButtonData button = new PromoCard.PromoData.ButtonData();
                            button.iconUrl = buttons.getJSONObject(i).getString("icon");
                            button.link = buttons.getJSONObject(i).getString("url");
                            button.showBadge = buttons.getJSONObject(i).getBoolean("show_badge");
                            button.backgroundTint = buttons.getJSONObject(i).getString("background_color");
                            button.badgeTint = buttons.getJSONObject(i).getString("badge_color");
                            headerData.toolbar.buttons.add(button);
                        }

                        headerData.toolbar.button = null;
                    } else if (toolbarJson.get("button") instanceof JSONObject) {
                        headerData.toolbar.buttons = null;
                        JSONObject buttonJson = toolbarJson.getJSONObject("button");
                        headerData.toolbar.button.label = buttonJson.getString("label");
                        headerData.toolbar.button.url = buttonJson.getString("url");
                        headerData.toolbar.button.icon = buttonJson.getString("icon");
                        headerData.toolbar.button.iconPosition = buttonJson.getString("icon_position");
                        if (buttonJson.has("colors")) {
                            JSONObject colorsJson = buttonJson.getJSONObject("colors");
                            // Missing colour keys become empty strings.
                            headerData.toolbar.button.colors.background = colorsJson.has("background") ? colorsJson.getString("background") : "";
                            headerData.toolbar.button.colors.stroke = colorsJson.has("stroke") ? colorsJson.getString("stroke") : "";
                            headerData.toolbar.button.colors.text = colorsJson.has("text") ? colorsJson.getString("text") : "";
                        }
                    } else {
                        headerData.toolbar.buttons = null;
                        headerData.toolbar.button = null;
                    }
                } else {
                    headerData.toolbar.buttons = null;
                }

                appBarLayout.setVisibility(View.GONE);
                headerLayout.setVisibility(View.VISIBLE);
            } else {
                headerData.toolbar = null;
            }

            // A top-level banner takes precedence over top_content and clears the top menu.
            // Otherwise top_content may supply a background colour, banner and menu, each null
            // when absent or not an object.
            if (headerJson.has("banner")) {
                headerData.topContent.banner = BannerCarousel.BannerData.fromJson(headerJson.getJSONObject("banner"));
                headerData.topContent.menu = null;
            } else if (headerJson.has("top_content") && headerJson.get("top_content") instanceof JSONObject) {
                JSONObject topContentJson = headerJson.getJSONObject("top_content");
                if (topContentJson.has("background_color")) {
                    headerData.topContent.backgroundColor = topContentJson.getString("background_color");
                }

                headerData.topContent.banner = topContentJson.has("banner") && topContentJson.get("banner") instanceof JSONObject ? BannerCarousel.BannerData.fromJson(topContentJson.getJSONObject("banner")) : null;

                headerData.topContent.menu = topContentJson.has("menu") && topContentJson.get("menu") instanceof JSONObject ? TopMenu.MenuGrid.Parser.fromJson(topContentJson.get("menu")) : null;
            } else {
                headerData.topContent.banner = null;
                headerData.topContent.menu = null;
            }

            if (contentJson.has("background_color")) {
                headerData.content.backgroundColor = contentJson.getString("background_color");
            }

            if (contentJson.has("border_color")) {
                headerData.content.borderColor = contentJson.getString("border_color");
            }

            if (contentJson.has("divider_color")) {
                headerData.content.dividerColor = contentJson.getString("divider_color");
            }

            // The headline comes from the first object found among headline, top_menu and
            // headline_menu, in that order. For example, content holding only headline_menu uses
            // it, and content holding none of them gets a null headline.
            JSONObject headlineJson = contentJson.has("headline") && contentJson.get("headline") instanceof JSONObject ? contentJson.getJSONObject("headline") : (contentJson.has("top_menu") && contentJson.get("top_menu") instanceof JSONObject ? contentJson.getJSONObject("top_menu") : (contentJson.has("headline_menu") && contentJson.get("headline_menu") instanceof JSONObject ? contentJson.getJSONObject("headline_menu") : null));

            if (headlineJson != null) {
                headerData.content.headline = TopMenuV5.Data.Headline.Parser.fromJson(headlineJson);
            } else {
                headerData.content.headline = null;
            }

            if (contentJson.has("flash_info") && contentJson.get("flash_info") instanceof JSONObject) {
                headerData.content.flashInfo = TopMenu.FlashInfo.Parser.fromJson(contentJson.getJSONObject("flash_info"));
            } else {
                headerData.content.flashInfo = null;
            }

            if (isUpdate) {
                sectionsAdapter.replaceView(0, headerData);
            } else {
                sectionsAdapter.addView(headerData);
            }
            return true;
        } catch (JSONException e) {
            // Any JSON error restores the standard app bar before the v1 fallback runs.
            appBarLayout.setVisibility(View.VISIBLE);
            headerLayout.setVisibility(View.GONE);
            ToastMaker.make(context, "Top Menu V5 Error!", Toast.LENGTH_SHORT, ToastMaker.STYLE_ERROR).show();
            return false;
        }
    }

    /**
     * Fallback header built from balance_str and notification_count, which AccountResponseHandler
     * caches. Before the first account reply it shows a default string resource and a count of 0.
     */
    private void loadBalanceHeader(boolean isUpdate) {
        BalanceHeader.Data headerData = new BalanceHeader.Data();
        headerData.hasBackground = hasBackground;
        headerData.balanceText = appPrefs.getPreferences().getString("balance_str", getString(2131886262));
        headerData.notificationCount = appPrefs.getPreferences().getInt("notification_count", 0);

        if (isUpdate)
            sectionsAdapter.replaceView(0, headerData);
        else
            sectionsAdapter.addView(headerData);
    }

    /**
     * Maps a touch to the character offset under it and looks for a URLSpan there; the text must
     * be Spanned, as Html.fromHtml output is. The link "tos" opens the terms dialog and
     * "privacy-policy" the policy dialog, where declining exits if location is required. Any other
     * link opens through openUrl. Touches outside links return true and are consumed, while link
     * touches return false.
     */
    private View.OnTouchListener createLinkTouchListener(TextView textView) {
        return
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        CharSequence text = textView.getText();
                        int offset = appPrefs.getTextOffset(
                                textView,
                                event.getX(),
                                event.getY()
                        );
                        URLSpan[] urlSpans = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
                        if (urlSpans.length > 0) {
                            Dialog dialog = null;

                            if(urlSpans[0].getURL().equals("tos")) {
                                dialog = new TermsDialog(HomeActivity.this, true)
                                        .setListener(new TermsDialog.TermsListener() {
                                            @Override
                                            public void onAccepted() {
                                            }

                                            @Override
                                            public void onDeclined() {
                                                if (permissionHelper.getRequirement().isRequired()) {
                                                    ExitActivity.exitApp(context);
                                                }
                                            }
                                        });
                            } else if (urlSpans[0].getURL().equals("privacy-policy")) {
                                dialog = new PolicyDialog(HomeActivity.this, true)
                                        .setListener(new PolicyDialog.PolicyListener() {
                                            @Override
                                            public void onAccepted() {
                                            }

                                            @Override
                                            public void onRejected() {
                                                if (permissionHelper.getRequirement().isRequired()) {
                                                    ExitActivity.exitApp(context);
                                                }
                                            }
                                        });
                            } else {
                                appPrefs.openUrl(urlSpans[0].getURL());
                                return false;
                            }

                            dialog.show();
                        } else {
                            return true;
                        }

                        return false;
                    }
                };
    }

    /**
     * Makes the web view visible and loads a small page. The page reads the position through the
     * browser geolocation API and passes latitude and longitude as strings to the bridge's
     * setLatLong method; a position error is ignored.
     */
    private void setupGeolocationWebView() {
        WebView geoWebView = findViewById(2131297254);
        geoWebView.setVisibility(View.VISIBLE);
        appPrefs.setupWebView(this, geoWebView, webBridge);

        // Every geolocation prompt is allowed without being retained, and every web permission
        // request is granted for all resources it names, so no web prompt appears.
        geoWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, false);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(request.getResources());
            }
        });

        String script = "<script>\n" +
                "        if (navigator.geolocation) {\n" +
                "            navigator.geolocation.getCurrentPosition(function (e) {\n" +
                "                w38s.setLatLong(String(e.coords.latitude), String(e.coords.longitude));\n" +
                "            }, function (e) {});\n" +
                "        }\n" +
                "    </script>";
        appPrefs.loadHtml(this, geoWebView, script, webBridge);
    }


    /** Shows a page of the shop in a sheet over the home screen, with one button that closes it. */
    private void openPopupWebview(String url) {
        View contentView = View.inflate(context, R.layout.bottom_sheet_html, null);
        contentView.findViewById(R.id.title).setVisibility(View.GONE);
        contentView.findViewById(R.id.btn_disagree).setVisibility(View.GONE);
        contentView.findViewById(R.id.sheet_progress).setVisibility(View.GONE);
        MaterialButton closeBtn = contentView.findViewById(R.id.btn_agree);
        closeBtn.setText(2131886187);
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(contentView);
        // Unlike createSheetDialog, this sheet stays cancelable and its close button is bound
        // straight away.
        closeBtn.setOnClickListener(view -> dialog.dismiss());
        appPrefs.loadWebView(this, contentView.findViewById(R.id.webView), appPrefs.buildWebUrl(url), webBridge);
        dialog.show();
    }

    /**
     * The shop's message {title, content (HTML), url}: an alert; with a url, its second button
     * opens it.
     */
    final void showPopup(JSONObject popupData) {
        // optString reads a missing url as empty, so then only the close button is shown.
        String url = popupData.optString("url");
        ThemedAlertBuilder builder = new ThemedAlertBuilder(context);
        builder.setTitle(popupData.optString("title"));
        builder.setMessage(Html.fromHtml(popupData.optString("content"), Html.FROM_HTML_MODE_LEGACY));
        builder.setNegativeButton(2131886187, HomeActivity::doNothing);
        if (!url.isEmpty()) {
            builder.setPositiveButton(R.string.button_read, (dialog, which) -> appPrefs.openUrl(url));
        }
        builder.show();
    }

    /** Asks for the position next; its result goes down the location branch of handlePermissionResults. */
    private void requestLocation() {
        // pendingRequest must change before the launch. If it stayed at permissionRequestCode, the
        // location result would be read as a notification result and would request location again.
        pendingRequest = -1;
        permissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
    }

    /**
     * Sends the account bundle that AccountResponseHandler applies. privacy_policy and payments
     * are added only on a non-silent fetch while show_privacy_policy is true, so the onResume
     * refresh (isSilentFetch true) never requests them. The same flag becomes the handler's
     * refresh flag, which blocks the review prompt.
     */
    private void fetchAccountData(boolean isSilentFetch) {
        Map params = appPrefs.getParams();
        params.put("requests[0]", "account");
        params.put("requests[1]", "navigation_menu");
        params.put("requests[2]", "unread_notification_count");
        params.put("requests[3]", "popup");
        params.put("requests[4]", "config");
        if (!isSilentFetch) {
            if (appPrefs.getPreferences().getBoolean("show_privacy_policy", true)) {
                params.put("requests[5]", "privacy_policy");
                params.put("requests[6]", "payments");
            }
        }
        params.put("requests[10]", "top_menu");
        params.put("requests[11]", "bottom_menu");
        params.put("requests[15]", "top_menu_v5");
        apiClient.post(appPrefs.getApiUrl("get"), params,  new AccountResponseHandler(this, isSilentFetch));
    }

    /**
     * Maps each fixed drawer id to its screen; the privacy item fetches the policy instead of
     * starting an activity. Any other id only closes the drawer, and every click returns true.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        if (itemId == 2131296835) {
            intent = new Intent(this, AccountActivity.class);
            startActivity(intent);
        } else if (itemId == 2131296836) {
            intent = new Intent(this, TestimonialActivity.class);
            startActivity(intent);
        } else if (itemId == 2131296830) {
            intent = new Intent(this, BlogActivity.class);
            startActivity(intent);
        } else if (itemId == 2131296837) {
            intent = new Intent(this, TosActivity.class);
            startActivity(intent);
        } else if (itemId == 2131296834) {
            showPrivacyPolicy();
        } else if (itemId == 2131296832) {
            intent = new Intent(this, FaqActivity.class);
            startActivity(intent);
        } else if (itemId == 2131296831) {
            intent = new Intent(this, ContactUsActivity.class);
            startActivity(intent);
        } else if (itemId == 2131296838) {
            intent = new Intent(this, TransactionsActivity.class);
            startActivity(intent);
        } else if (itemId == 2131296829) {
            intent = new Intent(this, BalanceActivity.class);
            startActivity(intent);
        } else if (itemId == 2131296833) {
            intent = new Intent(this, NotificationActivity.class);
            startActivity(intent);
        }

        ((DrawerLayout) findViewById(2131296543)).closeDrawer(GravityCompat.START);
        return true;

    }


    /**
     * Back closes an open drawer first. Otherwise the first press shows a toast and arms
     * backPressedOnce for 2000 ms, and a second press within that time exits. For example, presses
     * at 0 s and 1.5 s exit, while at 0 s and 2.5 s the second press only re-arms.
     */
    public void handleBackPress() {
        DrawerLayout drawer = findViewById(2131296543);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (backPressedOnce) {
            ExitActivity.exitApp(context);
        } else {
            backPressedOnce = true;
            Toast.makeText(this, getString(2131886186), Toast.LENGTH_SHORT).show();
            // A Handler built without a looper uses the current thread's looper, here the main
            // thread.
            new Handler().postDelayed(this::resetBackPressed, 2000L);
        }
    }
    /**
     * Ignores the bottom item that onCreate marks as checked for this screen and hands every other
     * item to MenuDispatcher.
     */
    public void menuClickListener(MenuItem item) {
        if (item.getItemId() == 2131296826)
            return;

        MenuDispatcher.dispatch(this,item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else, so the onResume that follows creation skips the auto refresh;
        // setupMainPage already fetches data on this path.
        skipNextRefresh = true;
        super.onCreate(savedInstanceState);
        // webBridge and apiClient must exist before setupMainPage and the fetches, which use both.
        webBridge = new WebAppBridge(this);
        autoRefresh = (Boolean) appPrefs.getConfig("home_auto_refresh", false);
        apiClient = new ApiClient(this);
        setContentView(2131493002);

        // Zero for both animations turns off the transition into this screen.
        overridePendingTransition(0, 0);
        toolbar = findViewById(2131297156);
        appBarLayout = findViewById(2131296362);
        headerLayout = findViewById(2131297190);

        String homeBgImage = appPrefs.getPreferences().getString("home_bg_image", "");
        // The background image is stored as Base64 in preferences. When present, the app bar and
        // toolbar backgrounds are cleared so the image shows through, and hasBackground is passed
        // on to the headers.
        if (!homeBgImage.isEmpty()) {
            hasBackground = true;
            byte[] bgBytes = Base64.decode(homeBgImage, Base64.DEFAULT);

            Bitmap bitmapImg = BitmapFactory.decodeByteArray(bgBytes, 0, bgBytes.length);
            findViewById(2131296472).setBackground(new BitmapDrawable(getResources(), bitmapImg));

            appBarLayout.setBackground(null);
            toolbar.setBackground(null);
        }

        permissionHelper = appPrefs.getRemoteConfig().getLocationMessages();
        // Both launchers are registered here because the Activity Result API requires registration
        // before the activity is started.
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSettingsResult);
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::handlePermissionResults);

        // POST_NOTIFICATIONS exists from API 33 (TIRAMISU). On older systems, or when it is
        // already granted, location is requested directly; otherwise the notification result
        // chains to requestLocation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !appPrefs.hasPermissions(Manifest.permission.POST_NOTIFICATIONS)) {
            pendingRequest = permissionRequestCode;
            permissionLauncher.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
        } else {
            requestLocation();
        }


        swipeRefresh = findViewById(2131297108);
        String bgColor = appPrefs.getBackgroundColor();
        // A configured background colour is used only in the light theme; the dark theme gets a
        // transparent background.
        if (bgColor != null) {
            if (!appPrefs.isDarkTheme()) {
                swipeRefresh.setBackgroundColor(Color.parseColor(bgColor));
            } else {
                swipeRefresh.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        refreshHeader();
        setSupportActionBar(toolbar);

        DrawerLayout drawerLayout = findViewById(2131296543);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, 2131886526, 2131886525);

        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(2131296823);
        MenuItem testimonialItem = navigationView.getMenu().findItem(2131296836);
        // hide_testimonial hides that drawer item.
        testimonialItem.setVisible(!(Boolean)appPrefs.getConfig("hide_testimonial",false));

        navigationView.setNavigationItemSelectedListener(this);
        navigationMenu = navigationView.getMenu();

        for (int j = 0; j < navigationMenu.size(); j++) {
            styleMenuItem(navigationMenu.getItem(j));
        }

        // hide_sidebar_menu removes the toolbar's navigation icon.
        if ((Boolean) appPrefs.getConfig("hide_sidebar_menu", false)) {
            toolbar.setNavigationIcon(null);
        }

        bottomNavigation = findViewById(2131296845);
        if (!(Boolean) appPrefs.getConfig("hide_bottom_menu", false)) {
            Menu bottomMenu = bottomNavigation.getMenu();
            // The bottom menu cached from the last reply is applied before any network answer; bad
            // JSON keeps the menu from the layout.
            if (appPrefs.getPreferences().getString("custom_bottom_menu", null) != null)
                try {
                    BottomMenuHelper.applyBottomMenu(context, bottomNavigation, new JSONObject(appPrefs.getPreferences().getString("custom_bottom_menu", "{}")));
                } catch (JSONException ignored) {
                }

            bottomMenu.findItem(2131296826).setChecked(true);
            for (int j = 0; j < bottomMenu.size(); j++) {
                styleMenuItem(bottomMenu.getItem(j));
            }
        } else {
            bottomNavigation.setVisibility(View.GONE);
        }

        View headerView = navigationView.getHeaderView(0);
        userNameView = headerView.findViewById(2131296822);
        userEmailView = headerView.findViewById(2131296821);

        // Cached values fill the drawer header until a reply arrives. This view shows user_email
        // here, but AccountResponseHandler later writes the phone number into the same view.
        userNameView.setText(appPrefs.getPreferences().getString("user_name", getString(2131886262)));
        userEmailView.setText(appPrefs.getPreferences().getString("user_email", getString(2131886262)));

        String tbColor = (String)appPrefs.getConfig("toolbar_color", "");
        // Toolbar colours apply only in the light theme and only when configured; an empty config
        // value leaves the layout colours.
        if (!appPrefs.isDarkTheme() && !tbColor.isEmpty()) {
            int tbColorInt = Color.parseColor(tbColor);
            getWindow().setStatusBarColor(tbColorInt);
            toolbar.setBackgroundColor(tbColorInt);
        }

        String tbTextColor = (String)appPrefs.getConfig("toolbar_text_color","");
        if (!appPrefs.isDarkTheme() && !tbTextColor.isEmpty()) {
            int tbTextColorInt = Color.parseColor(tbTextColor);
            toolbar.setTitleTextColor(tbTextColorInt);
            toggle.getDrawerArrowDrawable().setColor(tbTextColorInt);
        }

        String popupData;
        // Only the first launch extra found is handled, in this order: webview URL, popup_webview
        // sheet, popup JSON, share_message. Each is removed from the intent after use, so a later
        // check of the same intent does not find it again.
        if (getIntent().hasExtra("webview")) {
            appPrefs.openUrl(getIntent().getStringExtra("webview"));
            getIntent().removeExtra("webview");
        } else if (getIntent().hasExtra("popup_webview")) {
            openPopupWebview(getIntent().getStringExtra("popup_webview"));
            getIntent().removeExtra("popup_webview");
        } else if (getIntent().hasExtra("popup")) {
            try {
                popupData = getIntent().getStringExtra("popup");
                if (popupData != null) {
                    showPopup(new JSONObject(popupData));
                }
            } catch (JSONException ignored) {
            }
            getIntent().removeExtra("popup");
        } else if (getIntent().hasExtra("share_message")) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("share_message"));
            shareIntent.setType("text/plain");

            // share_title is optional; without it the chooser gets a null title.
            String title = getIntent().hasExtra("share_title") ? getIntent().getStringExtra("share_title") : null;
            Intent chooserIntent = Intent.createChooser(shareIntent, title);
            getIntent().removeExtra("share_message");
            if (getIntent().hasExtra("share_title")) {
                getIntent().removeExtra("share_title");
            }

            startActivity(chooserIntent);
        }

        initHeader();
        // setupMainPage needs the views, webBridge and apiClient set up above. sectionsAdapter
        // exists only after this call, so eventName is set right after it.
        setupMainPage();
        sectionsAdapter.eventName="onCreate";

        // Pull-to-refresh always sends the full home request, which rebuilds the page and then
        // fetches account data when main_page has entries.
        swipeRefresh.setOnRefreshListener(() -> {
            fetchHomeData();
        });

        // Registered with the back dispatcher so every back press goes through handleBackPress.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPress();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a toolbar item with a custom action view that starts hidden; it is kept in
        // toolbarItem.
        toolbarItem = menu.add(2131886262);
        toolbarItem.setActionView(2131493209);
        toolbarItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbarItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lifecycle callbacks record their name on the builder only when it exists, which it
        // does once setupMainPage has run in onCreate.
        if (sectionsAdapter!=null) {
            sectionsAdapter.eventName="onDestroy";
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sectionsAdapter!=null) {
            sectionsAdapter.eventName="onPause";
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (sectionsAdapter!=null) {
            sectionsAdapter.eventName="onRestart";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sectionsAdapter!=null) {
            sectionsAdapter.eventName="onResume";
        }
        // Every resume after the first sends a silent account fetch when auto refresh is on. The
        // first resume is skipped through skipNextRefresh, and clearing the flag here lets later
        // resumes refresh.
        if (!skipNextRefresh && autoRefresh) {
            fetchAccountData(true);
        }
        skipNextRefresh = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sectionsAdapter!=null) {
            sectionsAdapter.eventName="onStop";
        }
    }
}
