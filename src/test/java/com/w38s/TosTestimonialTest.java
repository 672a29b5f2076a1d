/*
 * Tests the Terms and Testimonial screens, opened from Home's drawer, against the local server.
 * The terms test checks the HTML loaded into the WebView, the page-finished handling, and that
 * links open in WebViewActivity. Another test stops the server, and the screen then opens the
 * terms URL instead. The testimonial tests scroll, or call scroll callbacks by hand, so the list
 * asks for its second page, which takes the row count from 10 to 11. pullRestarts is shared by
 * both screens: it fires the swipe layout's refresh listener and expects the screen to start
 * itself again.
 */
package com.w38s;

import static com.w38s.Screens.fromDrawer;
import static com.w38s.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TosTestimonialTest extends AppRun {
    /**
     * Drawer menu item ids for the two screens, passed to fromDrawer.
     */
    private static final int DRAWER_TESTIMONIAL = 2131296836, DRAWER_TOS = 2131296837;

    /** A pull on the screen's swipe layout restarts the screen. */
    private static void pullRestarts(Activity screen) {
        // The refresh listener is read from SwipeRefreshLayout's private mListener field, so the
        // refresh runs without a simulated drag.
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // started() must find an intent for the screen's own class that equals the screen's
        // intent, and the screen must then be finishing.
        assertEquals(screen.getIntent(), started(screen.getClass()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void termsComeFromTheShopAndLinksOpenOutside() {
        TosActivity screen = fromDrawer(TosActivity.class, DRAWER_TOS);
        WebView page = screen.findViewById(R.id.tosView);
        // The terms reach the page through loadDataWithBaseURL once the server answers, so the
        // test polls for that call.
        await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Saldo tidak dapat diuangkan kembali."));
        assertNotNull(shadowOf(page).getJavascriptInterface("w38s"));

        // onPageFinished is called by hand, and 700 ms of simulated time pass before the page must
        // be shown and the loading view hidden.
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageFinished(page, "http://127.0.0.1:8738/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(page.isShown());
        assertFalse(screen.findViewById(R.id.loadingMore).isShown());
        // true means the client handles the link itself by starting WebViewActivity with the link
        // in its url extra.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://127.0.0.1:8738/faq"));
        assertEquals("http://127.0.0.1:8738/faq", started(WebViewActivity.class).getStringExtra("url"));

        pullRestarts(screen);
    }

    @Test
    public void withoutAnAnswerTheTermsPageOpens() {
        HomeActivity home = Screens.home();
        // With the server stopped the terms request gets no answer. The finally block starts it
        // again so later tests still reach it.
        stopServer();
        try {
            TosActivity screen = fromDrawer(home, TosActivity.class, DRAWER_TOS);
            await(screen::isFinishing);
            // Without an answer the screen finishes and opens the server's /tos page instead.
            assertEquals("http://127.0.0.1:8738/tos", started(WebViewActivity.class).getStringExtra("url"));
        } finally {
            startServer();
        }
    }

    @Test
    public void testimonialsLoadPageByPage() {
        TestimonialActivity screen = fromDrawer(TestimonialActivity.class, DRAWER_TESTIMONIAL);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The first page holds at least 10 rows, and the first row's name comes from the server
        // data.
        await(() -> list.getAdapter().getItemCount() >= 10);
        assertEquals("Agus", ((TextView) list.getChildAt(0).findViewById(R.id.testimonial_name)).getText().toString());

        NestedScrollView scroll = screen.findViewById(R.id.scrollView);
        // Scrolling the NestedScrollView to its bottom, child height minus viewport height, is
        // what asks for the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        // Eleven rows with the progress bar hidden means a second page of one row was appended.
        await(() -> list.getAdapter().getItemCount() == 11 && !screen.findViewById(R.id.progressBar).isShown());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, list.getAdapter().getItemCount());
        // RecyclerView lays out only the rows in view, so row 10 is scrolled into view before
        // findViewByPosition can return it.
        list.scrollToPosition(10);
        shadowOf(Looper.getMainLooper()).idle();
        View last = list.getLayoutManager().findViewByPosition(10);
        // The signed-in user's own testimonial shows the testimonial_you string in brackets after
        // the name.
        assertEquals("Budi Santoso (" + screen.getString(R.string.testimonial_you) + ")",
                ((TextView) last.findViewById(R.id.testimonial_name)).getText().toString());

        pullRestarts(screen);
    }

    @Test
    public void aListShorterThanTheScreenAsksForTheNextPageOnce() {
        TestimonialActivity screen = fromDrawer(TestimonialActivity.class, DRAWER_TESTIMONIAL);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter().getItemCount() >= 10);
        // the list is shorter than the screen and two scroll callbacks come before the next page is asked for
        list.setBottom(list.getTop());
        // The listeners are read from RecyclerView's private mScrollListeners, and index 0 is
        // taken to be the screen's listener.
        java.util.List<RecyclerView.OnScrollListener> listeners = ReflectionHelpers.getField(list, "mScrollListeners");
        listeners.get(0).onScrolled(list, 0, 0);
        listeners.get(0).onScrolled(list, 0, 0);
        await(() -> list.getAdapter().getItemCount() == 11 && !screen.findViewById(R.id.progressBar).isShown());
        // currentPage is 2 after extra idle time, so the second page was asked for once and no
        // third page followed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, screen.currentPage);
        assertEquals(11, list.getAdapter().getItemCount());
    }
}
