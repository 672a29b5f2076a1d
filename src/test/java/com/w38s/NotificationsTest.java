/*
 * Drives the notifications screen, whose pager keeps unread items in the fragment tagged "f0" and
 * read ones in "f1", the tags a ViewPager2 fragment adapter gives by position. list() reaches a
 * tab's RecyclerView through that tag and fails if the fragment or its view is not there yet,
 * which is why shown() checks both first. Each test signs in as a fixed account whose shop data
 * sets the counts it expects, and await() polls until server answers land.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.home.NotificationAdapter;

/** J-F2: the notification list, unread and read apart, paged, an opened one marked read. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppRun {

    @Test
    public void pagesOpensOneAsReadAndShowsTheReadOnesApart() {
        signIn("rina", "rahasia4");
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView unread = list(activity, "f0");
        // Ten rows are the first unread page.
        await(() -> unread.getAdapter().getItemCount() == 10);

        NestedScrollView scroll = (NestedScrollView) activity.getSupportFragmentManager().findFragmentByTag("f0").getView().findViewById(R.id.scrollView);
        // Scrolls again on every poll, because heights may not be measured yet on the first try;
        // the eleventh row proves the second page arrived.
        await(() -> {
            scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
            return unread.getAdapter().getItemCount() == 11;
        });

        unread.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the first row opens its detail dialog.
        unread.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Promo 11", ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.Title)).getText().toString());

        // The opened one is read on the stand-in now: the read tab lists it beside the one read before.
        ShadowDialog.getLatestDialog().dismiss();
        // Waits until row 0 of the unread tab is marked read, which happens only after the shop
        // answers.
        await(() -> false == activity.isFinishing() && marked(activity));
        ((ViewPager2) activity.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView read = list(activity, "f1");
        await(() -> read.getAdapter().getItemCount() == 2);
    }

    /**
     * Reads row 0 of the unread tab, the row the test opened.
     */
    private static boolean marked(NotificationActivity activity) {
        return ((app.home.NotificationAdapter) list(activity, "f0").getAdapter()).getItem(0).isRead();
    }

    private static RecyclerView list(NotificationActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        View root = fragment.getView();
        return root.findViewById(R.id.recyclerView);
    }

    @Test
    public void theReadTabStillListsTheReadOnesAfterTheScreenIsRecreated() {
        signIn("rina", "rahasia4");
        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class).setup();
        ((ViewPager2) controller.get().findViewById(R.id.viewPager)).setCurrentItem(1, false);
        await(() -> shown(controller.get(), "f1"));
        // Recreating rebuilds the pager and fragments, as a rotation would.
        controller.recreate();
        NotificationActivity again = controller.get();
        await(() -> shown(again, "f1"));
        NotificationAdapter read = (NotificationAdapter) list(again, "f1").getAdapter();
        // Every row in the rebuilt read tab must be read, so the recreated tab did not fall back
        // to the unread list.
        for (int i = 0; i < read.getItemCount(); i++) assertTrue(read.getItem(i).isRead());
    }

    @Test
    public void aRefreshBeforeTheReadMarkArrivesMarksNoOtherRow() throws Exception {
        signIn("budi", "rahasia1");
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView unread = list(activity, "f0");
        // This account has two unread items to start with.
        await(() -> unread.getAdapter().getItemCount() == 2);
        NotificationAdapter rows = (NotificationAdapter) unread.getAdapter();
        int opened = rows.getItem(0).getId();
        unread.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        unread.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowDialog.getLatestDialog().dismiss();
        // A pull-to-refresh starts while the read mark for the opened row may still be pending.
        TransactionsTest.pull(unread);
        // The pause lets the pending read answer arrive after the refresh has replaced the rows.
        Thread.sleep(1000);
        await(() -> rows.getItemCount() > 0);
        // No row but the opened one may be read; the opened one may be either.
        for (int i = 0; i < rows.getItemCount(); i++) assertFalse(rows.getItem(i).isRead() && rows.getItem(i).getId() != opened);
    }

    /**
     * True only once the tab's fragment has a view and its list holds rows, so list() can be
     * called without failing.
     */
    private static boolean shown(NotificationActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getView() != null && list(activity, tag).getAdapter().getItemCount() > 0;
    }
}
