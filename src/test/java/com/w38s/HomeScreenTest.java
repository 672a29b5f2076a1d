/*
 * Drives HomeActivity through Robolectric against a local server after signing in. It checks how
 * the body LinearLayout fills with its seven sections and how the drawer, bottom menu, permission
 * prompts, launch extras and sheets respond. It also binds some section classes on their own. Most
 * tests start with home(), which sets up the activity and waits until the drawer shows the account
 * name and the body holds SECTIONS children. shownDialog polls until the latest dialog is showing
 * and contains a given view. Started intents are read one at a time in order, with permission
 * requests skipped.
 */
package com.w38s;

import static com.w38s.WebPagesTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import app.data.AppPrefs;
import app.data.ProductItem;
import app.home.HomeSectionBuilder;
import app.home.ItemCountAdapter;
import app.ui.home.PromoCard;
import app.ui.home.TabbedChipsHolder;
import app.webbridge.WebAppBridge;

/** The home screen (jobs J-H1…J-H23), signed in against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppRun {
    /** Header, running text, banner, product card, web panel, tabs, categories. */
    private static final int SECTIONS = 7;

    /**
     * The container for the home sections. By the SECTIONS order, the header is child 0, the
     * running text child 1, the banner child 2, the product card child 3, the web panel child 4,
     * the tabs child 5 and the categories child 6.
     */
    private static LinearLayout body(Activity home) {
        return home.findViewById(R.id.body);
    }

    /** Signs in and shows Home once the account answer has filled the drawer. */
    private static HomeActivity home(String user, String password, String name) {
        // setup() runs the full create, start and resume cycle before shown waits for the account
        // answer.
        return shown(Robolectric.buildActivity(HomeActivity.class, signIn(user, password)).setup(), name);
    }

    private static HomeActivity shown(ActivityController<HomeActivity> controller, String name) {
        HomeActivity home = controller.get();
        TextView drawerName = home.findViewById(R.id.nav_header_name);
        // Both conditions are needed. The drawer name shows that the account answer has arrived,
        // and the child count shows that the page sections have been built. Either one alone could
        // hold while the other is still pending.
        await(() -> name.contentEquals(drawerName.getText()) && body(home).getChildCount() == SECTIONS);
        return home;
    }

    private static Dialog shownDialog(int viewId) {
        // An earlier dialog may still be the latest one and still showing. The presence of viewId
        // is what identifies the dialog the caller expects.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The class (or action) of the next started intent, skipping the permission requests. */
    private static String started() {
        Intent intent = startedIntent();
        // Returns null when nothing was started. Implicit intents such as the settings screen
        // return their action. Otherwise the result is the short class name, for example
        // .InfoActivity.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName();
    }

    private static Intent startedIntent() {
        Intent intent = nextStarted();
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) intent = nextStarted();
        return intent;
    }

    /** Alert buttons act through a message on the main looper. */
    private static void click(View button) {
        button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The sheet's page finishes loading, as the WebView reports it; only then is "Setuju" enabled and tapped. */
    private static void acceptPrivacyPolicy() {
        Dialog sheet = shownDialog(R.id.btn_agree);
        WebView page = sheet.findViewById(R.id.webView);
        // Robolectric's WebView never reports a finished page by itself, so the sheet's own client
        // is told the page is done. The assert then checks that this enabled the agree button.
        shadowOf(page).getWebViewClient().onPageFinished(page, "");
        assertTrue(sheet.findViewById(R.id.btn_agree).isEnabled());
        sheet.findViewById(R.id.btn_agree).performClick();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void layout(View view) {
        // A width of exactly 1080 px and a height of up to 4000 px give lists and text room to lay
        // out their children and lines before clicks or layout queries.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, 4000);
    }

    private static boolean reviewRequested() {
        // A review request shows up only as a log line under the PlayCore tag that contains
        // requestInAppReview.
        return ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(l -> l.msg.contains("requestInAppReview"));
    }

    @Test
    public void homeShowsTheHeaderAtTheTopAndTheServersSectionsBelowIt() {
        // Only create() runs here, so the body is read before any answer arrives. Its first child
        // is the balance header.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signIn("budi", "rahasia1")).create().get();
        // nothing cached yet: the balance header until the server answers
        assertNotNull(body(home).getChildAt(0).findViewById(R.id.header_balance));
        await(() -> body(home).getChildCount() == SECTIONS);
        View header = body(home).getChildAt(0);
        assertNotNull(header.findViewById(R.id.header_top));
        assertTrue(((TextView) body(home).getChildAt(1).findViewById(R.id.text_marquee)).getText().toString().startsWith("Selamat datang"));
        // the v5 toolbar replaces the app bar; its icon button opens the notifications
        assertEquals(View.GONE, home.findViewById(R.id.appbar).getVisibility());
        View toolbar = home.findViewById(R.id.header_layout);
        assertEquals("Toko Pulsa", ((TextView) toolbar.findViewById(R.id.title)).getText().toString());
        // promo_1 is the toolbar's icon button, and tapping it starts NotificationActivity.
        toolbar.findViewById(R.id.promo_1).performClick();
        assertEquals(".NotificationActivity", started());
        // headline rows: the label in the label colour, the masked value revealed by a tap
        LinearLayout first = header.findViewById(R.id.header_row_first);
        TextView label = first.findViewById(R.id.label), value = first.findViewById(R.id.value);
        assertEquals(Color.parseColor("#212121"), label.getCurrentTextColor());
        assertEquals(Color.parseColor("#1565C0"), value.getCurrentTextColor());
        // The value starts masked as six asterisks, and one tap reveals the server's value.
        assertEquals("******", value.getText().toString());
        value.performClick();
        assertEquals("HEMAT10", value.getText().toString());
        ((LinearLayout) header.findViewById(R.id.header_row_second)).performClick();
        assertEquals(".InfoActivity", started());
    }

    @Test
    public void theCachedPageShowsFirstAndTheAccountAnswerReplacesItsHeaderInPlace() {
        Intent intent = signIn("budi", "rahasia1");
        // The cache holds a main_page with one running_text item and a custom_top_menu summary.
        // show_privacy_policy is set to false so no consent sheet is asked. This lets create()
        // build Home from the cache before any network answer.
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putString("main_page", "[{\"id\":\"running_text\",\"text\":\"Dari cache\"}]")
                .putString("custom_top_menu", "{\"summary\":[{\"label\":\"Layanan\",\"value\":\"24 jam\"}],\"menu\":[]}")
                .putBoolean("show_privacy_policy", false).apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).create().get();
        // The header plus the single cached section gives two children. The cached header is the
        // header_menu variant, which has no header_top.
        assertEquals(2, body(home).getChildCount());
        assertNotNull(body(home).getChildAt(0).findViewById(R.id.header_menu));
        assertNull(body(home).getChildAt(0).findViewById(R.id.header_top));
        View text = body(home).getChildAt(1);
        // When the account answer arrives, only the header is swapped. The count stays at 2 and
        // the running text view is still the same object.
        await(() -> body(home).getChildAt(0).findViewById(R.id.header_top) != null);
        assertEquals(2, body(home).getChildCount());
        assertSame(text, body(home).getChildAt(1));
    }

    @Test
    public void pullingDownFetchesThePageAgainAndStopsTheSpinner() throws Exception {
        HomeActivity home = home("budi", "rahasia1", "Budi Santoso");
        View before = body(home).getChildAt(1);
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeRefreshLayout);
        swipe.setRefreshing(true);
        // The refresh listener is read by reflection from the private mListener field and called
        // directly. This runs the handler that a pull gesture would call, without replaying the
        // gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Once the spinner stops, the body has been rebuilt. The section at index 1 is a new view
        // even though the count is unchanged.
        await(() -> !swipe.isRefreshing());
        assertEquals(SECTIONS, body(home).getChildCount());
        assertNotSame(before, body(home).getChildAt(1));
    }

    @Test
    public void returningToHomeRefreshesTheAccountSilentlyWhenTheShopSaysSo() {
        home("budi", "rahasia1", "Budi Santoso");
        acceptPrivacyPolicy();
        // the shop's config is stored now; the next start reads it
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = shown(controller, "Budi Santoso");
        // The test waits for the first start's review request and then clears the log, so the
        // final check sees only what happens after the restart.
        await(HomeScreenTest::reviewRequested);
        ShadowLog.clear();
        View header = body(home).getChildAt(0);
        // the first resume after start did not fetch again
        assertSame(header, body(home).getChildAt(0));
        // A full pause, stop, restart, start and resume cycle must fetch the account again,
        // because the header object is replaced. It must do so without asking for a review.
        controller.pause().stop().restart().start().resume();
        await(() -> body(home).getChildAt(0) != header);
        assertFalse(reviewRequested());
    }

    @Test
    public void accountAnswerFillsTheDrawerAndThePrivacySheetIsAskedUntilAccepted() {
        HomeActivity home = home("budi", "rahasia1", "Budi Santoso");
        assertEquals("081234567890", ((TextView) home.findViewById(R.id.nav_header_email)).getText().toString());
        // appPrefs belongs to the activity. Its preferences now hold the email, the formatted
        // balance and the payment list from the account answer.
        android.content.SharedPreferences prefs = home.appPrefs.getPreferences();
        assertEquals("budi@example.com", prefs.getString("user_email", null));
        assertEquals("Rp 150.000", prefs.getString("balance_str", null));
        assertTrue(prefs.getString("payments", "").contains("QRIS"));
        // the server's drawer items; its "Hubungi Kami" re-targets the fixed item
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertEquals("FAQ", firstCustom(nav));
        // performIdentifierAction runs the item's handler as a tap would. The fixed contact item
        // now opens WebViewActivity on /contact.
        nav.getMenu().performIdentifierAction(R.id.nav_contact, 0);
        Intent contact = startedIntent();
        assertEquals(WebViewActivity.class.getName(), contact.getComponent().getClassName());
        assertTrue(contact.getStringExtra("url").endsWith("/contact"));

        // the consent sheet: no review while it is asked; accepting stores it
        assertFalse(reviewRequested());
        acceptPrivacyPolicy();
        assertFalse(prefs.getBoolean("show_privacy_policy", true));
        // next start: no sheet, and with a positive balance Play's review service is asked
        Dialog sheet = ShadowDialog.getLatestDialog();
        shown(Robolectric.buildActivity(HomeActivity.class).setup(), "Budi Santoso");
        await(HomeScreenTest::reviewRequested);
        assertSame(sheet, ShadowDialog.getLatestDialog());
    }

    /**
     * Returns the title of the first item in group_custom_menu, in menu order, or null when the
     * server added none.
     */
    private static String firstCustom(NavigationView nav) {
        for (int i = 0; i < nav.getMenu().size(); i++) {
            if (nav.getMenu().getItem(i).getGroupId() == R.id.group_custom_menu) return nav.getMenu().getItem(i).getTitle().toString();
        }
        return null;
    }

    @Test
    public void decliningThePrivacyPolicyLeavesTheApp() {
        home("budi", "rahasia1", "Budi Santoso");
        // Tapping disagree on the consent sheet starts ExitActivity.
        shownDialog(R.id.btn_disagree).findViewById(R.id.btn_disagree).performClick();
        assertEquals(".ExitActivity", started());
    }

    @Test
    public void aZeroBalanceAsksNoReviewAndTheShopsPopupShows() {
        // This account has a zero balance. After accepting the policy, the second start shows the
        // shop's popup instead of asking for a review.
        home("dewi", "rahasia3", "Dewi Lestari");
        acceptPrivacyPolicy();
        shown(Robolectric.buildActivity(HomeActivity.class).setup(), "Dewi Lestari");
        Dialog popup = shownDialog(android.R.id.message);
        assertEquals("Isi saldo pertama kamu dan dapatkan bonus.", message(popup).trim());
        // button1 is the positive button, and here it opens the /deposit page.
        click(popup.findViewById(android.R.id.button1));
        Intent deposit = startedIntent();
        assertTrue(deposit.getStringExtra("url").endsWith("/deposit"));
        assertFalse(reviewRequested());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        HomeActivity home = home("budi", "rahasia1", "Budi Santoso");
        acceptPrivacyPolicy();
        // Discards one pending intent so that the loop below pairs each menu item with its own
        // screen.
        nextStarted();
        NavigationView nav = home.findViewById(R.id.nav_view);
        // The two arrays run in parallel: item i must start screens[i].
        int[] items = {R.id.nav_account, R.id.nav_testimonial, R.id.nav_balance, R.id.nav_notification, R.id.nav_faq};
        String[] screens = {".AccountActivity", ".TestimonialActivity", ".BalanceActivity", ".NotificationActivity", ".FaqActivity"};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i], started());
        }
        // the privacy policy from the drawer: the shop's text in a sheet with only a close button
        nav.getMenu().performIdentifierAction(R.id.nav_privacy, 0);
        // From the drawer, the same sheet layout appears with disagree hidden and the agree button
        // relabelled as a close button.
        Dialog sheet = shownDialog(R.id.btn_agree);
        assertEquals(View.GONE, sheet.findViewById(R.id.btn_disagree).getVisibility());
        assertEquals("Tutup", ((TextView) sheet.findViewById(R.id.btn_agree)).getText().toString());
        // a server item opens its page
        for (int i = 0; i < nav.getMenu().size(); i++) {
            // The server's Blog item has no fixed id, so it is found by title and run through
            // MenuBuilder.performItemAction.
            if ("Blog".contentEquals(nav.getMenu().getItem(i).getTitle())) ((androidx.appcompat.view.menu.MenuBuilder) nav.getMenu()).performItemAction(nav.getMenu().getItem(i), 0);
        }
        assertTrue(startedIntent().getStringExtra("url").endsWith("/blog"));
    }

    @Test
    public void bottomMenuOpensOtherScreensAndBackTwiceLeaves() {
        HomeActivity home = home("budi", "rahasia1", "Budi Santoso");
        acceptPrivacyPolicy();
        View bottom = home.findViewById(R.id.navigation);
        // Tapping home starts nothing. action_home starts InfoActivity.
        bottom.findViewById(R.id.home).performClick();
        assertNull(started());
        bottom.findViewById(R.id.action_home).performClick();
        assertEquals(".InfoActivity", started());

        // The first back press only shows the toast and starts nothing. A second press starts
        // ExitActivity.
        home.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Tekan sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        home.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(".ExitActivity", started());
    }

    @Test
    public void launchExtrasOpenAPageAPopupOrTheShareSheet() {
        Intent intent = signIn("budi", "rahasia1");
        // Each extra gets its own fresh activity with only create(). webview opens a page,
        // popup_webview shows a web sheet, popup shows HTML content, and share_message starts a
        // chooser.
        Robolectric.buildActivity(HomeActivity.class, new Intent(intent).putExtra("webview", "/faq")).create();
        Intent page = startedIntent();
        assertTrue(page.getStringExtra("url").endsWith("/faq"));

        Robolectric.buildActivity(HomeActivity.class, new Intent(intent).putExtra("popup_webview", "/promo")).create();
        Dialog sheet = shownDialog(R.id.webView);
        assertTrue(shadowOf((WebView) sheet.findViewById(R.id.webView)).getLastLoadedUrl().contains("promo"));
        // In this sheet btn_agree closes it.
        sheet.findViewById(R.id.btn_agree).performClick();
        assertFalse(sheet.isShowing());

        Robolectric.buildActivity(HomeActivity.class, new Intent(intent).putExtra("popup", "{\"title\":\"Promo\",\"content\":\"<b>Diskon</b>\"}")).create();
        Dialog popup = shownDialog(android.R.id.message);
        // The popup's HTML content is rendered, so the message reads the text without the bold
        // tags.
        assertEquals("Diskon", message(popup));

        Robolectric.buildActivity(HomeActivity.class, new Intent(intent).putExtra("share_message", "Ayo belanja").putExtra("share_title", "Bagikan")).create();
        Intent chooser = nextStarted();
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = nextStarted();
        // The chooser wraps the share intent as EXTRA_INTENT, and that intent carries the message
        // as EXTRA_TEXT.
        assertEquals("Ayo belanja", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void permissionsNotificationThenLocationWithTheGpsPromptAndThePosition() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, signIn("budi", "rahasia1")).setup();
        HomeActivity home = controller.get();
        // The first permission asked at setup is POST_NOTIFICATIONS. Delivering a denial shows an
        // alert titled Izin Notifikasi, and its negative button closes it.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog denied = shownDialog(android.R.id.button1);
        assertEquals("Izin Notifikasi", ((TextView) denied.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        click(denied.findViewById(android.R.id.button2));

        // then the position: GPS off asks to turn it on
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        LocationManager location = (LocationManager) home.getSystemService(LocationManager.class);
        // GPS is switched off and the permission granted before the result is delivered, so the
        // handler finds the permission but no provider. It then shows the prompt to turn location
        // on.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Dialog gps = shownDialog(R.id.msg);
        assertEquals("Layanan Lokasi Tidak Aktif", ((TextView) gps.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button opens the system location settings.
        click(gps.findViewById(android.R.id.button1));
        Intent settings = startedIntent();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // back from the settings with GPS on: the hidden page reports the position through the bridge
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // receiveResult replays the return from the settings screen. With GPS now on, the hidden
        // webView gets HTML whose script reads the coordinates and passes them on.
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);
        WebView geo = home.findViewById(R.id.webView);
        assertTrue(shadowOf(geo).getLastLoadDataWithBaseURL().data.contains("String(e.coords.latitude)"));
        ((WebAppBridge) shadowOf(geo).getJavascriptInterface("w38s")).setLatLong("-6.175392", "106.827153");
        assertEquals("106.827153", home.appPrefs.getPreferences().getString("longitude", null));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onAPhoneTheHeaderCardKeepsItsNaturalHeight() {
        // On a 360 dp, xhdpi phone with native graphics, the toolbar title must fit on one line
        // and the header must stay under 300 px high.
        HomeActivity home = home("sari", "rahasia2", "Sari Wulandari");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View header = home.findViewById(R.id.header_layout);
        assertEquals(1, ((TextView) header.findViewById(R.id.title)).getLineCount());
        // The height is passed as the failure message, so a failing run shows the measured value.
        assertTrue(String.valueOf(header.getHeight()), header.getHeight() < 300);
    }

    @Test
    public void sectionsProductCardWebPanelAndTabs() {
        HomeActivity home = home("budi", "rahasia1", "Budi Santoso");
        acceptPrivacyPolicy();
        // web panel and the panel inside the first tab both carry the bridge
        WebView panel = body(home).getChildAt(4).findViewById(R.id.webView);
        assertNotNull(shadowOf(panel).getJavascriptInterface("w38s"));
        assertTrue(shadowOf(panel).getLastLoadedUrl().contains("panel"));
        WebView tabPanel = body(home).getChildAt(5).findViewById(R.id.webView);
        assertNotNull(shadowOf(tabPanel).getJavascriptInterface("w38s"));
        // product card: the shop's products, the order form from a card
        RecyclerView products = body(home).getChildAt(3).findViewById(R.id.recyclerView);
        // The product adapter fills asynchronously, and the card is expected to end up with four
        // products.
        await(() -> products.getAdapter().getItemCount() == 4);
        layout(products);
        // The first card's order button opens the order form, titled after that product.
        products.getChildAt(0).findViewById(R.id.product_order).performClick();
        Dialog order = shownDialog(R.id.order_title);
        assertEquals("Pulsa 5.000", ((TextView) order.findViewById(R.id.order_title)).getText().toString());
        // the order goes through: its transaction opens and Home finishes
        ((TextView) order.findViewById(R.id.order_second_field)).setText("081234567890");
        order.findViewById(R.id.order_submit).performClick();
        await(home::isFinishing);
        Intent details = startedIntent();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getIntExtra("id", 0) > 0);
    }

    @Test
    public void homeRequestFailuresShowTheErrorOrTheShopsMessage() {
        Intent intent = signIn("budi", "rahasia1");
        // With the server stopped, the home requests fail. The finally block starts it again even
        // when an assert fails, so the rest of the test can reach it.
        stopServer();
        Dialog offline;
        try {
            Robolectric.buildActivity(HomeActivity.class, intent).setup();
            offline = shownDialog(android.R.id.message);
            assertTrue(message(offline).startsWith("Failed to connect"));
            // A connection failure shows the error text with no positive button.
            assertEquals(View.GONE, offline.findViewById(android.R.id.button1).getVisibility());
        } finally {
            startServer();
        }
        // the restarted shop forgot the session: its message; "Login Ulang" opens the login
        Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // Waiting for a dialog other than offline keeps shownDialog from returning the old error
        // alert while it is still the latest.
        await(() -> ShadowDialog.getLatestDialog() != offline);
        Dialog expired = shownDialog(android.R.id.message);
        assertEquals("Sesi login tidak valid, silakan login kembali.", message(expired));
        click(expired.findViewById(android.R.id.button1));
        assertEquals(".LoginActivity", started());
    }

    /** Touches the text at the link to url (null: its first character). */
    private static void touch(TextView text, String url) {
        // Layout is forced only when the view has none yet, because getLayout needs a measured
        // view.
        if (text.getWidth() == 0) layout(text);
        Spanned spanned = (Spanned) text.getText();
        int at = 0;
        // at is one past the start of the matching span, so the touch lands inside the link. With
        // url null no span matches, and at stays 0, the first character.
        for (URLSpan span : spanned.getSpans(0, spanned.length(), URLSpan.class)) if (span.getURL().equals(url)) at = spanned.getSpanStart(span) + 1;
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(at);
        // x is the character's horizontal position plus the left padding. y is the middle of its
        // line plus the top padding. Both are in the TextView's own coordinates.
        float x = layout.getPrimaryHorizontal(at) + text.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
        // Only a down event is dispatched. The idle afterwards runs anything the text posted in
        // response.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void linksInTheGpsPromptOpenTheTermsAndThePolicy() {
        // Granting notifications up front keeps that prompt from coming first, so the last
        // permission request can be answered as the location one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        HomeActivity home = home("budi", "rahasia1", "Budi Santoso");
        acceptPrivacyPolicy();
        shadowOf((LocationManager) home.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Dialog gps = shownDialog(R.id.msg);
        TextView message = gps.findViewById(R.id.msg);
        // A touch on plain text, away from any link, must open nothing: the GPS prompt stays the
        // latest dialog.
        touch(message, null);
        assertSame(gps, ShadowDialog.getLatestDialog());
        // The tos link opens a dialog whose web_view loads /tos. The privacy-policy link opens the
        // policy sheet, which is recognised by its buttonsArea.
        touch(message, "tos");
        assertTrue(shadowOf((WebView) shownDialog(R.id.web_view).findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("/tos"));
        touch(message, "privacy-policy");
        assertTrue(shadowOf((WebView) shownDialog(R.id.buttonsArea).findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/privacy-policy"));
    }

    @Test
    public void categoryGridShowsTheRestInASheetAndTilesOpenTheirPages() {
        HomeActivity home = home("budi", "rahasia1", "Budi Santoso");
        acceptPrivacyPolicy();
        View card = body(home).getChildAt(6);
        RecyclerView grid = card.findViewById(R.id.content_grid);
        // The home card shows 32 tiles. Its content_more button opens the full list of 33 in a
        // sheet.
        assertEquals(32, grid.getAdapter().getItemCount());
        layout(grid);
        grid.getChildAt(0).performClick();
        assertTrue(startedIntent().getStringExtra("url").endsWith("/produk/pulsa"));
        card.findViewById(R.id.content_more).performClick(); // the 33rd tile is only in the sheet
        Dialog sheet = shownDialog(R.id.listGrid);
        RecyclerView all = sheet.findViewById(R.id.listGrid);
        assertEquals(33, all.getAdapter().getItemCount());
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the tiles answer once it has shown
        layout(all);
        // Position 32, the 33rd tile, must close the sheet and open /produk/voucher-wifi.
        all.findViewHolderForAdapterPosition(32).itemView.performClick();
        assertFalse(sheet.isShowing());
        assertTrue(startedIntent().getStringExtra("url").endsWith("/produk/voucher-wifi"));
    }

    @Test
    public void productCardSwitchesListAndGridAndShowsAllItsProducts() {
        Intent intent = signIn("budi", "rahasia1");
        // The cached main_page holds one vertical product section with eleven ids, so the product
        // card is body child 1, right after the header.
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putString("main_page", "[{\"id\":\"product\",\"title\":\"Pulsa\",\"orientation\":\"vertical\",\"data\":[1,2,3,4,5,6,7,8,9,10,11]}]").apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        View card = body(home).getChildAt(1);
        RecyclerView products = card.findViewById(R.id.recyclerView);
        // the first ten ids are asked; the shop has five of them
        await(() -> products.getAdapter().getItemCount() == 5);
        // Each tap of btn_view_mode switches between grid and list. It swaps the layout manager,
        // stores the choice in appPrefs and shows a toast naming the new mode.
        card.findViewById(R.id.btn_view_mode).performClick();
        assertEquals("Tampilan grid", ShadowToast.getTextOfLatestToast());
        assertTrue(products.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(home.appPrefs.isGridView());
        card.findViewById(R.id.btn_view_mode).performClick();
        assertEquals("Tampilan daftar", ShadowToast.getTextOfLatestToast());
        assertFalse(home.appPrefs.isGridView());
        TextView showAll = card.findViewById(R.id.btn_view_all);
        assertTrue(showAll.getText().toString().contains("pulsa"));
        showAll.performClick();
        Intent choices = startedIntent();
        assertEquals(ProductChoicesActivity.class.getName(), choices.getComponent().getClassName());
        assertEquals("Pulsa", choices.getStringExtra("title"));
        // The full list of eleven ids, not only the ten asked, is passed on as the product extra
        // in bracketed, comma-separated form.
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11]", choices.getStringExtra("product"));
    }

    @Test
    public void bannerImagesComeBackWhenHomeIsRecreatedAndOneWithoutALinkShows() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, signIn("budi", "rahasia1")).setup();
        shown(controller, "Budi Santoso");
        // recreate() rebuilds the activity. The banner's ImageFragments found afterwards must have
        // views, and each must have a click listener.
        controller.recreate();
        HomeActivity home = shown(controller, "Budi Santoso");
        int images = 0;
        for (androidx.fragment.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof app.fragment.ImageFragment) || f.getView() == null) continue;
            images++;
            // the banner items of the stand-in all have a link
            assertTrue(f.getView().hasOnClickListeners());
        }
        assertTrue(images > 0);

        // A hand-built item with an imagePath and no link: the fragment must apply the fitXY scale
        // and set no click listener.
        app.fragment.ImageFragment.ImageGroup.ImageItem item = new app.fragment.ImageFragment.ImageGroup.ImageItem();
        item.imagePath = "/images/banner1.png";
        app.fragment.ImageFragment image = new app.fragment.ImageFragment(home, "fitXY", item);
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, image).commitNow();
        assertEquals(android.widget.ImageView.ScaleType.FIT_XY, ((android.widget.ImageView) image.requireView()).getScaleType());
        assertFalse(image.requireView().hasOnClickListeners());
    }

    /** A failed image or script (plain error or HTTP 404) keeps the web panel; a failed page hides it. */
    @Test
    public void webPanelKeepsItsPageWhenAPartFailsAndOpensLinksAsTheyAre() {
        HomeActivity home = home("budi", "rahasia1", "Budi Santoso");
        acceptPrivacyPolicy();
        View card = body(home).getChildAt(4);
        WebView panel = card.findViewById(R.id.webView);
        WebViewClient client = shadowOf(panel).getWebViewClient();
        // The false passed to request marks a part of the page: a failed image, then a 404 for the
        // favicon. Neither may hide the card.
        client.onReceivedError(panel, request(WebPagesTest.SITE + "/images/x.png", false), null);
        client.onReceivedHttpError(panel, request(WebPagesTest.SITE + "/favicon.ico", false), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(View.VISIBLE, card.getVisibility());
        // a link keeps its query and gets no slash added
        assertTrue(client.shouldOverrideUrlLoading(panel, WebPagesTest.SITE + "/produk/pulsa?ref=home"));
        assertEquals(WebPagesTest.SITE + "/produk/pulsa?ref=home", startedIntent().getStringExtra("url"));
        // With true the failure is for the panel's own page, and the whole card is hidden.
        client.onReceivedError(panel, request(WebPagesTest.SITE + "/panel", true), null);
        assertEquals(View.GONE, card.getVisibility());
    }

    /** Picasso holds its callbacks weakly: a collection during the downloads loses no image; a rebind shows a new subtitle. */
    @Test
    public void promoCardImagesSurviveACollectionAndARebindShowsItsSubtitle() {
        HomeActivity home = home("budi", "rahasia1", "Budi Santoso");
        PromoCard.PromoData promo = new PromoCard.PromoData();
        // item_header_toolbar is inflated into a fresh RelativeLayout stored as promo.root, so
        // bind writes into views the test holds.
        View root = View.inflate(home, R.layout.item_header_toolbar, promo.root = new RelativeLayout(home));
        // A path unique to each run keeps Picasso from answering from its memory cache, so both
        // downloads are pending during the collection.
        String name = "/images/gc-" + System.nanoTime();
        // Empty strings leave the colours and texts unset. With an empty subtitle the subtitle
        // view stays hidden.
        promo.backgroundColor = "";
        promo.imageUrl = name + "-logo.png";
        promo.titleStyle.text = "Toko";
        promo.titleStyle.color = "";
        promo.subtitleStyle.text = "";
        promo.subtitleStyle.color = "";
        PromoCard.PromoData.ButtonData button = new PromoCard.PromoData.ButtonData();
        button.iconUrl = name + "-bell.png";
        button.link = "";
        button.backgroundTint = "";
        button.badgeTint = "";
        promo.buttons.add(button);
        // The builder gets a spare LinearLayout and null. The card writes into promo.root, not
        // into that layout.
        HomeSectionBuilder host = new HomeSectionBuilder(home, new LinearLayout(home), null);
        new PromoCard(host, promo).bind();
        TextView subtitle = root.findViewById(R.id.subtitle);
        assertEquals(View.GONE, subtitle.getVisibility());
        // the answers wait on the main looper until the collection has run
        for (int i = 0; i < 2; i++) {
            // Each pass waits until a fresh, weakly held object has been cleared, which shows that
            // a collection has run.
            java.lang.ref.WeakReference<Object> probe = new java.lang.ref.WeakReference<>(new Object());
            while (probe.get() != null) System.gc();
        }
        ImageView image = root.findViewById(R.id.image);
        MaterialButton first = root.findViewById(R.id.promo_1);
        // Picasso hands its answers over in batches, on a delay of the looper clock
        await(() -> {
            // Each poll advances the looper clock by 300 ms so that delayed batches are delivered.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            return image.getDrawable() instanceof BitmapDrawable && first.getIcon() instanceof BitmapDrawable;
        });

        promo.subtitleStyle.text = "Isi ulang 24 jam";
        // A second bind on the same root must show the subtitle now that it has text.
        new PromoCard(host, promo).bind();
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        assertEquals("Isi ulang 24 jam", subtitle.getText().toString());
    }

    /** Tabs whose chip colours were never set bind with the default colours. */
    @Test
    public void tabsWithUnsetChipColorsBind() throws Exception {
        HomeActivity home = home("budi", "rahasia1", "Budi Santoso");
        TabbedChipsHolder.TabsModel model = new TabbedChipsHolder.TabsModel();
        // Two tabs with a title, empty contents and no colour fields. Binding must still build two
        // chip tabs in order.
        model.tabs = new JSONArray("[{\"title\":\"Pulsa\",\"contents\":[]},{\"title\":\"Data\",\"contents\":[]}]");
        TabbedChipsHolder tabs = new TabbedChipsHolder(new HomeSectionBuilder(home, new LinearLayout(home), null), model).bind();
        TabLayout layout = tabs.root.findViewById(R.id.tab_layout);
        assertEquals(2, layout.getTabCount());
        assertEquals("Data", ((Chip) layout.getTabAt(1).getCustomView()).getText().toString());
    }

    /** A recycled count card shows only what its new position has: the header at 0, the "more" button at 9. */
    @Test
    public void recycledCountCardsDropTheHeaderAndTheMoreButton() {
        HomeActivity home = home("budi", "rahasia1", "Budi Santoso");
        ItemCountAdapter adapter = new ItemCountAdapter(home);
        // Ten empty products against a total count of 25.
        for (int i = 0; i < 10; i++) adapter.addItem(ProductItem.fromJson(home, new JSONObject()));
        adapter.setCount(25);
        RecyclerView list = new RecyclerView(home);
        list.setLayoutManager(new LinearLayoutManager(home));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        View header = holder.itemView.findViewById(R.id.header), more = holder.itemView.findViewById(R.id.more);
        // Binding 0 and then 9 on the same holder models recycling. The header shown at 0 must be
        // hidden at 9, and the more button shown at 9 must be hidden again when the holder is
        // bound back to 0.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 9);
        assertEquals(View.GONE, header.getVisibility());
        assertEquals(View.VISIBLE, more.getVisibility());
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(View.GONE, more.getVisibility());
    }
}
