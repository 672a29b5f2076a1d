package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.data.AppPrefs;

/** J-F1: the transaction history from the drawer: tabs by status, paging, the filter, a tap that opens the details. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest extends AppRun {

    static TransactionsActivity start(Intent intent) {
        return Robolectric.buildActivity(TransactionsActivity.class, intent).setup().get();
    }

    /** The list of the tab shown, once its rows arrived. */
    static RecyclerView rows(TransactionsActivity a, int minimum) {
        ViewPager2 pager = a.findViewById(R.id.viewPager);
        RecyclerView[] list = new RecyclerView[1];
        await(() -> {
            View page = ((RecyclerView) pager.getChildAt(0)).getLayoutManager().findViewByPosition(pager.getCurrentItem());
            list[0] = page == null ? null : page.findViewById(R.id.recyclerView);
            return list[0] != null && list[0].getAdapter().getItemCount() >= minimum;
        });
        return list[0];
    }

    @Test
    public void historyPagesFiltersAndOpensDetails() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signIn("budi", "rahasia1")).setup().get();
        home.onNavigationItemSelected(new RoboMenuItem(2131296838));
        Intent opened = nextStarted();
        while (opened != null && !TransactionsActivity.class.getName().equals(opened.getComponent().getClassName())) opened = nextStarted();
        TransactionsActivity a = start(opened);

        // "all": budi's 11 transactions, 10 on page 1, the 11th after scrolling to the end.
        RecyclerView all = rows(a, 10);
        TransactionDetailsTest.layout(all);
        await(() -> all.getAdapter().getItemCount() == 11);
        TransactionDetailsTest.layout(all);
        TransactionDetailsTest.idle();
        assertEquals(11, all.getAdapter().getItemCount());

        // The "gagal" tab asks for failed ones only.
        ((ViewPager2) a.findViewById(R.id.viewPager)).setCurrentItem(3, false);
        RecyclerView failed = rows(a, 1);
        assertEquals(1, failed.getAdapter().getItemCount());

        // Filter: product "token" from 01-03-2024 reopens the history with only that row (105).
        a.showFilter();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.filter_product)).setText("token");
        ((TextView) sheet.findViewById(R.id.ed_date_from)).setText("1-3-2024");
        sheet.findViewById(R.id.btn_apply).performClick();
        assertTrue(sheet.isShowing());
        ((TextView) sheet.findViewById(R.id.ed_date_from)).setText("01-03-2024");
        sheet.findViewById(R.id.btn_apply).performClick();
        assertTrue(a.isFinishing());
        TransactionsActivity filtered = start(nextStarted());
        RecyclerView list = rows(filtered, 1);
        TransactionDetailsTest.layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Rp 21.000", ((TextView) list.getChildAt(0).findViewById(R.id.transaction_price)).getText().toString());

        // A tap opens the details of that transaction.
        list.getChildAt(0).performClick();
        Intent details = nextStarted();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(105, details.getIntExtra("id", 0));
    }

    /** Runs the list's scroll listeners, as a scroll of the list does. */
    @SuppressWarnings("unchecked")
    static void scrolled(RecyclerView list) throws Exception {
        Field listeners = RecyclerView.class.getDeclaredField("mScrollListeners");
        listeners.setAccessible(true);
        for (RecyclerView.OnScrollListener l : new ArrayList<>((List<RecyclerView.OnScrollListener>) listeners.get(list))) {
            l.onScrolled(list, 0, 1);
        }
    }

    /** A pull on the page of the list: the spinner shows and the page's refresh runs. */
    static void pull(View list) throws Exception {
        View view = list;
        while (!(view instanceof SwipeRefreshLayout)) view = (View) view.getParent();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view;
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Points the app at another site address (e.g. port 1, where nothing listens) and returns the one before. */
    static String site(Activity activity, String url) throws Exception {
        Field base = AppPrefs.class.getDeclaredField("baseUrl");
        base.setAccessible(true);
        String before = (String) base.get(AppPrefs.getInstance(activity));
        base.set(AppPrefs.getInstance(activity), url);
        return before;
    }

    @Test
    public void aFailedPageIsAskedAgainAndAPullDropsTheReplyForTheOldList() throws Exception {
        signIn("budi", "rahasia1");
        TransactionsActivity a = start(new Intent(RuntimeEnvironment.getApplication(), TransactionsActivity.class));
        RecyclerView all = rows(a, 10);
        // Page 2 fails on the network; the next scroll asks for it again.
        String site = site(a, "http://127.0.0.1:1");
        TransactionDetailsTest.layout(all);
        scrolled(all);
        Screens.alert();
        site(a, site);
        scrolled(all);
        await(() -> all.getAdapter().getItemCount() == 11);

        // A pull while page 2 is on its way: the new list holds page 1 alone.
        pull(all);
        await(() -> all.getAdapter().getItemCount() == 10);
        TransactionDetailsTest.layout(all);
        scrolled(all);
        pull(all);
        Thread.sleep(1000);
        TransactionDetailsTest.idle();
        assertEquals(10, all.getAdapter().getItemCount());
    }
}
