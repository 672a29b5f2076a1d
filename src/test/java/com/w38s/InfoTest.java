/*
 * Drives the Info screen under Robolectric against the local test shop: each test reaches the
 * screen through open(), acts on its toolbar menu, notification list, dialogs or web tab, and
 * checks the result both on screen and through the shop's API via count(). The helpers share only
 * the main looper, which menu() and scrollToEnd() idle so that posted work runs before any
 * assertion. count() is called inside await() conditions, so each poll asks the shop again instead
 * of reusing an old number. The test that stops the server restarts it in finally, so later tests
 * can still reach it.
 */
package com.w38s;

import static com.w38s.Screens.get;
import static com.w38s.Screens.session;
import static com.w38s.Screens.show;
import static com.w38s.Screens.started;
import static com.w38s.WebPagesTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.home.NotificationAdapter;


@RunWith(RobolectricTestRunner.class)
public class InfoTest extends AppRun {

    /** Home's bottom bar opens the Info screen; its general tab has loaded its first page. */
    private static InfoActivity open() {
        HomeActivity home = Screens.home();
        home.findViewById(R.id.action_home).performClick();
        InfoActivity screen = show(InfoActivity.class);
        while (nextStarted() != null) ;
        // Loading counts as done when rows arrive or when the empty panel shows; waiting only for
        // rows would not end for an account that has no notifications.
        await(() -> list(screen).getAdapter().getItemCount() > 0 || screen.findViewById(R.id.no_results_container).isShown());
        return screen;
    }

    private static RecyclerView list(InfoActivity screen) {
        return screen.findViewById(R.id.notifications_list);
    }

    /** How many of budi's notifications of this status (0 unread, 1 read, 2 all) the shop has on its first two pages. */
    private static int count(String status) {
        try {
            String[] budi = session("budi", "rahasia1");
            // Sums the first and second result pages, so it counts at most two pages; with the ten
            // rows a page these tests expect, eleven notifications give 10 + 1 = 11.
            return get(budi, "requests[notifications][status]", status).getJSONObject("notifications").getJSONArray("results").length()
                    + get(budi, "requests[notifications][status]", status, "requests[notifications][page]", "2").getJSONObject("notifications").getJSONArray("results").length();
        } catch (Exception e) {
            // Checked exceptions are wrapped so count() can be used both inside await lambdas and
            // in plain asserts.
            throw new AssertionError(e);
        }
    }

    private static void menu(InfoActivity screen, int title) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            MenuItem item = toolbar.getMenu().getItem(i);
            // Matches items by their localized title and invokes the item directly, which runs the
            // activity's menu handler without a view click; if no title matches, nothing happens.
            if (screen.getString(title).contentEquals(item.getTitle())) ((MenuItemImpl) item).invoke();
        }
        // Runs the work the handler posted, such as starting the request or showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void scrollToEnd(InfoActivity screen) {
        NestedScrollView scroll = screen.findViewById(R.id.notifications_scrollview);
        // Child height minus viewport height is the largest scroll offset, which brings the bottom
        // of the list into view and triggers the next page load.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void generalInfoListsTheNotificationsAndPagesOnScroll() throws Exception {
        // Eleven new items are more than one page, so the first load shows ten and only scrolling
        // can fetch the rest.
        Screens.sariSendsBudi(11);
        InfoActivity screen = open();
        // AppTheme.Info shows the general-info subtree of fragment_notifications
        assertTrue(screen.findViewById(R.id.swipe_refresh_layout).isShown());
        assertFalse(screen.findViewById(R.id.swipeRefreshLayout).isShown());
        assertEquals(10, list(screen).getAdapter().getItemCount());
        assertEquals("Saldo masuk", ((TextView) list(screen).getChildAt(0).findViewById(R.id.notification_title)).getText().toString());

        scrollToEnd(screen);
        // Status "2" means all notifications, so the list must grow to the shop's total over two
        // pages, and after that the paging bar is hidden again.
        await(() -> list(screen).getAdapter().getItemCount() == count("2"));
        assertFalse(screen.findViewById(R.id.progress_paging).isShown());
    }

    @Test
    public void aFailedPageRestoresThePagingBar() throws Exception {
        Screens.sariSendsBudi(11);
        InfoActivity screen = open();
        // With the server down, the next-page request fails instead of returning rows.
        stopServer();
        try {
            scrollToEnd(screen);
            Screens.alert();
            // The failed page hides the paging bar again and keeps the ten rows that were already
            // loaded.
            assertFalse(screen.findViewById(R.id.progress_paging).isShown());
            assertEquals(10, list(screen).getAdapter().getItemCount());
        } finally {
            // Restarting in finally keeps the server up for the tests that follow, even when an
            // assertion here fails.
            startServer();
        }
    }

    @Test
    public void markAllAsReadMarksThemOnTheShop() throws Exception {
        InfoActivity screen = open();
        menu(screen, R.string.markasread);
        // The success toast shows only after the shop has answered.
        await(() -> screen.getString(R.string.notifsuccessmarkasread).equals(Screens.toast()));
        // The shop now reports no unread items, and the list reloads until it matches the shop's
        // read count.
        assertEquals(0, count("0"));
        await(() -> list(screen).getAdapter().getItemCount() == count("1"));
    }

    @Test
    public void deleteRemovesTheReadOnesThenAll() throws Exception {
        // One new notification means at least one item is unread when the screen opens.
        Screens.sariSendsBudi(1);
        InfoActivity screen = open();
        // Captured before deleting, since the shop's counts change afterwards.
        int unread = count("0");
        menu(screen, R.string.deleteinfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // button1 is the dialog's positive button; with the default choice only read items go, as
        // the checks below show.
        dialog.findViewById(android.R.id.button1).performClick();
        await(() -> screen.getString(R.string.notifsuccessdeleted).equals(Screens.toast()));
        // Only unread items are left, shown up to one page: 3 unread give 3 rows, 14 give 10.
        await(() -> list(screen).getAdapter().getItemCount() == Math.min(unread, 10));
        assertEquals(0, count("1"));

        menu(screen, R.string.deleteinfo);
        Dialog all = ShadowDialog.getLatestDialog();
        // Picks the delete-all option before confirming, so unread items go too and the empty
        // panel shows.
        all.findViewById(R.id.rbDeleteAll).performClick();
        all.findViewById(android.R.id.button1).performClick();
        await(() -> screen.findViewById(R.id.no_results_container).isShown());
        assertEquals(0, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void openingAnUnreadNotificationMarksItReadAndDetailsOpensItsLink() throws Exception {
        Screens.sariSendsBudi(1);
        InfoActivity screen = open();
        // The unread count before the tap is the baseline for the drop checked below.
        int unread = count("0");
        View row = list(screen).getChildAt(0);
        String title = ((TextView) row.findViewById(R.id.notification_title)).getText().toString();
        row.performClick();
        // Runs the posted click work so the detail dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // Opening the row marks it read on the shop, so the unread count falls by exactly one.
        await(() -> count("0") == unread - 1);
        dialog.findViewById(R.id.details_button).performClick();
        // The details button starts a web screen whose url points into the shop's notifications
        // pages.
        assertTrue(started(WebViewActivity.class).getStringExtra("url").startsWith("http://127.0.0.1:8738/notifications/"));
    }

    @Test
    public void latestInfoTabShowsTheInfoPageAndKeepsOnlyInfoLinks() {
        InfoActivity screen = open();
        ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = screen.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1:8738/info", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // false means the web view itself loads pages under the info path; true means the client
        // handed the link to a new web screen, as the next check shows.
        assertFalse(client.shouldOverrideUrlLoading(page, request("http://127.0.0.1:8738/info/2")));
        assertTrue(client.shouldOverrideUrlLoading(page, request("http://127.0.0.1:8738/faq")));
        assertEquals("http://127.0.0.1:8738/faq", started(WebViewActivity.class).getStringExtra("url"));

    }

    @Test
    public void bottomBarIgnoresInfoOpensBalanceAndBackSlidesBack() {
        InfoActivity screen = open();
        BottomNavigationView bar = screen.findViewById(R.id.navigation);
        bar.findViewById(R.id.action_home).performClick();
        // Tapping the tab that is already shown starts nothing and leaves the screen open.
        assertNull(nextStarted());
        assertFalse(screen.isFinishing());
        bar.findViewById(R.id.menu_account).performClick();
        // Going to the balance tab asks for a slide from the right and finishes this screen.
        assertEquals("right", started(BalanceActivity.class).getStringExtra("animation"));
        assertTrue(screen.isFinishing());

        InfoActivity other = open();
        // Back on a fresh screen sets the left-to-right slide pair as the pending transition.
        other.onBackPressed();
        assertEquals(R.anim.slide_from_left_open_activity, shadowOf(other).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_to_right_close_activity, shadowOf(other).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void recreatedTheScreenStillReloadsTheListItShows() throws Exception {
        Screens.sariSendsBudi(1);
        Screens.home().findViewById(R.id.action_home).performClick();
        // Built from the intent Home started, so the screen and its recreation carry the same
        // extras.
        org.robolectric.android.controller.ActivityController<InfoActivity> first = org.robolectric.Robolectric.buildActivity(InfoActivity.class, started(InfoActivity.class)).setup();
        await(() -> list(first.get()).getAdapter().getItemCount() > 0);
        // as after a rotation: the manager restores the general list, and the screen reloads that one
        InfoActivity screen = first.recreate().get();
        await(() -> list(screen).getAdapter().getItemCount() > 0);
        // Mark-all-read must still refresh the list the recreated screen shows, which then matches
        // the shop's read count.
        menu(screen, R.string.markasread);
        await(() -> screen.getString(R.string.notifsuccessmarkasread).equals(Screens.toast()));
        await(() -> list(screen).getAdapter().getItemCount() == count("1"));
    }

    /** A refresh before the read answer arrives: the answer marks the tapped item by its id, wherever it now is. */
    @Test
    public void aRefreshBeforeTheReadAnswerMarksTheTappedItem() throws Exception {
        Screens.sariSendsBudi(1);
        InfoActivity screen = open();
        NotificationAdapter adapter = (NotificationAdapter) list(screen).getAdapter();
        // The id and row count are taken before the tap, since the refresh moves rows.
        int tapped = adapter.getItem(0).getId(), rows = adapter.getItemCount();
        list(screen).getChildAt(0).performClick();
        Screens.sariSendsBudi(1); // a newer item moves the tapped one down a row
        // The refresh starts right after the tap, so it can land before the read answer.
        screen.generalInfoFragment.refresh();
        // Waits for both the extra row and the read mark; the tapped item now sits at row 1.
        await(() -> adapter.getItemCount() == rows + 1 && adapter.getItem(1).isRead());
        assertEquals(tapped, adapter.getItem(1).getId());
        // Row 0 is the new item and stays unread, which shows the mark followed the id and not the
        // old position.
        assertFalse(adapter.getItem(0).isRead());
    }

    /** Links handed out (a mail link has no path) leave no overlay; a failed image or icon raises no error panel. */
    @Test
    public void latestInfoLinksOutLeaveThePageShownAndAFailedPartRaisesNoErrorPanel() {
        InfoActivity screen = open();
        ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = screen.findViewById(R.id.webview);
        // Child 1 of the web view's parent acts as the loading overlay, as the visibility checks
        // show.
        View overlay = ((ViewGroup) page.getParent()).getChildAt(1), error = screen.findViewById(R.id.info_error_layout);
        WebViewClient client = shadowOf(page).getWebViewClient();
        String site = "http://127.0.0.1:8738";
        // Simulates one page load during which an image and an icon fail; both requests are built
        // with the false flag, unlike the final failure for the page itself.
        page.loadUrl(site + "/info/2");
        client.onPageStarted(page, site + "/info/2", null);
        client.onReceivedError(page, request(site + "/images/x.png", false), failure());
        client.onReceivedHttpError(page, request(site + "/favicon.ico", false), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        client.onPageFinished(page, site + "/info/2");
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, overlay.getVisibility());

        assertTrue(client.shouldOverrideUrlLoading(page, request("mailto:cs@toko.id")));
        assertEquals("mailto:cs@toko.id", nextStarted().getDataString());
        // A link handed to another screen returns true and keeps the overlay hidden.
        assertTrue(client.shouldOverrideUrlLoading(page, request(site + "/faq")));
        assertEquals(View.GONE, overlay.getVisibility());
        // A page under the info path stays in the view, so loading it raises the overlay.
        assertFalse(client.shouldOverrideUrlLoading(page, request(site + "/info/3")));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A failure of the page itself, unlike a failed part, shows the error panel.
        client.onReceivedError(page, request(site + "/info/3"), failure());
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    /**
     * Builds an error that reports a failed host lookup; the same value serves part and page
     * failures, so only the request decides whether the panel shows.
     */
    private static WebResourceError failure() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
