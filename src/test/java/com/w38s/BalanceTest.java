/*
 * Robolectric tests for the balance screen, opened from the drawer against the test server started
 * by AppRun. The helpers history and loaded find each tab's list through its page fragment, while
 * budi and balance ask the server directly as the signed-in account, so the screen can be checked
 * against server data. Server answers arrive on the main looper, so each test clicks and then runs
 * await or shownDialog before it reads a view. The dialog helpers read the most recently shown
 * dialog, so each must run right after the click that opens it.
 */
package com.w38s;

import static com.w38s.Screens.alert;
import static com.w38s.Screens.fromDrawer;
import static com.w38s.Screens.get;
import static com.w38s.Screens.session;
import static com.w38s.Screens.show;
import static com.w38s.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BalanceTest extends AppRun {
    /**
     * Drawer menu item id that fromDrawer clicks to open the balance screen.
     */
    private static final int DRAWER_BALANCE = 2131296829;

    /**
     * ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, which is the
     * position by default, so tab 0 is "f0"; this throws if that page fragment has not been
     * created yet.
     */
    private static RecyclerView history(BalanceActivity screen, int tab) {
        View page = screen.getSupportFragmentManager().findFragmentByTag("f" + tab).getView();
        return page.findViewById(R.id.recyclerView);
    }

    /**
     * The tag check runs before history, which dereferences the fragment, and at least one row
     * must be bound before any row is read.
     */
    private static void loaded(BalanceActivity screen) {
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("f0") != null && history(screen, 0).getAdapter().getItemCount() > 0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Queries the server in a fresh session for the signed-in test account, independent of what
     * the screen shows; the request arguments come in name, value order, as in the calls below.
     */
    private static JSONObject budi(String... requests) throws Exception {
        return get(session("budi", "rahasia1"), requests);
    }

    /**
     * The balance as a number, so a transfer's exact deduction can be checked.
     */
    private static long balance() throws Exception {
        return budi("requests[0]", "balance").getJSONObject("balance").getJSONObject("results").getLong("balance");
    }

    @Test
    public void balanceAndHistoryTabsPageOnScroll() throws Exception {
        // Seeds eight incoming transfers so the history runs past its first page.
        Screens.sariSendsBudi(8);
        // Fetched before the screen opens: the server's balance and its credit-only history, which
        // the screen is checked against.
        JSONObject server = budi("requests[0]", "balance", "requests[balance_history][jenis]", "kredit");
        BalanceActivity screen = fromDrawer(BalanceActivity.class, DRAWER_BALANCE);
        TextView balance = screen.findViewById(R.id.tv_balance);
        // Waiting for exactly ten rows means the first page is in and no later page has loaded
        // yet.
        await(() -> history(screen, 0).getAdapter().getItemCount() == 10);
        // the tabs refresh the balance the screen shows
        assertEquals(server.getJSONObject("balance").getJSONObject("results").getString("balance_str"), balance.getText().toString());
        // The top row is the newest entry, the last seeded transfer.
        assertEquals("Transfer saldo dari Sari Wulandari (kiriman 7)", text(history(screen, 0).getChildAt(0), R.id.history_description));

        // Scrolling far beyond the end lands on the last row, which makes the list ask for the
        // next page.
        history(screen, 0).scrollBy(0, 100000);
        await(() -> history(screen, 0).getAdapter().getItemCount() > 10);
        // The progress bar must be gone, so the page request has finished before the tab changes.
        await(() -> !screen.findViewById(R.id.progressBar).isShown());

        ((ViewPager2) screen.findViewById(R.id.viewPager)).setCurrentItem(2);
        // Tab 2 is compared with the server's credit-only history; its fragment only exists after
        // the switch, so the wait checks its tag first.
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("f2") != null
                && history(screen, 2).getAdapter().getItemCount() > 0);
        assertEquals(server.getJSONObject("balance_history").getJSONArray("results").length(), history(screen, 2).getAdapter().getItemCount());
        // Credit rows show the amount with a leading plus sign.
        assertTrue(text(history(screen, 2).getChildAt(0), R.id.history_amount).startsWith("+ "));
    }

    @Test
    public void dateRangeFilterRestartsTheScreenAndThePickerShowsTheChosenDay() throws Exception {
        BalanceActivity screen = fromDrawer(BalanceActivity.class, DRAWER_BALANCE);
        View calendarAction = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView();
        // The marker on the calendar action only shows while a date filter is set, and none is set
        // at the start.
        assertFalse(calendarAction.findViewById(R.id.v_marker).isShown());
        calendarAction.performClick();
        Dialog sheet = shownDialog();
        sheet.findViewById(R.id.ed_date_from).performClick();
        // Day 5 of March 2024, shown in the field as dd-MM-yyyy.
        pickDay(5);
        assertEquals("05-03-2024", text(sheet.getWindow().getDecorView(), R.id.ed_date_from));
        sheet.findViewById(R.id.btn_apply).performClick();

        // Applying the filter does not reload in place: the screen restarts itself with the dates
        // as extras, so the filtered screen is built from that intent.
        Intent restart = started(BalanceActivity.class);
        assertEquals("05-03-2024", restart.getStringExtra("s_from_date"));
        BalanceActivity filtered = org.robolectric.Robolectric.buildActivity(BalanceActivity.class, restart).setup().get();
        loaded(filtered);
        RecyclerView rows = history(filtered, 0);
        // Each visible row must fall on or after the chosen day; both sides are parsed with the
        // same pattern, so a row dated 05-03-2024 compares equal.
        for (int i = 0; i < rows.getChildCount(); i++) {
            String date = text(rows.getChildAt(i), R.id.history_date);
            assertTrue(date, new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).parse(date).getTime() >= day(5));
        }
        View marker = ((Toolbar) filtered.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView();
        assertTrue(marker.findViewById(R.id.v_marker).isShown());

        // opening the From picker again starts at the day of the filter
        marker.performClick();
        shownDialog().findViewById(R.id.ed_date_from).performClick();
        // The calendar's date is in milliseconds, the same value day(5) gives.
        assertEquals(day(5), calendar().getDate());
    }

    @Test
    public void transferByPasswordMovesTheMoneyAndWritesBothHistories() throws Exception {
        // Read from the server before the transfer so the drop can be checked to the rupiah.
        long before = balance();
        BalanceActivity screen = fromDrawer(BalanceActivity.class, DRAWER_BALANCE);
        Dialog sheet = transferSheet(screen, "sari", "5000", "makan siang");
        // The amount field regroups typed digits with dots, so 5000 shows as 5.000.
        assertEquals("5.000", text(sheet.getWindow().getDecorView(), R.id.ed_amount));
        ((TextView) sheet.findViewById(R.id.ed_password)).setText("rahasia1");
        sheet.findViewById(R.id.btn_confirm).performClick();

        // A successful transfer closes the balance screen.
        await(screen::isFinishing);
        assertEquals("Transfer saldo Rp 5.000 ke Sari Wulandari berhasil.", Screens.toast());
        BalanceActivity again = show(BalanceActivity.class);
        loaded(again);
        // Expected text built from the server number: with 100000 before, 95000 formats in the
        // root locale as "Rp 95,000", and swapping commas for dots gives "Rp 95.000".
        assertEquals(String.format(Locale.ROOT, "Rp %,d", before - 5000).replace(',', '.'), text(again.getWindow().getDecorView(), R.id.tv_balance));
        assertEquals("Transfer saldo ke Sari Wulandari (makan siang)", text(history(again, 0).getChildAt(0), R.id.history_description));
        // The receiving account's first history page must start with the matching incoming entry
        // and the same note.
        JSONObject sari = get(session("sari", "rahasia2"), "requests[balance_history][page]", "1");
        assertEquals("Transfer saldo dari Budi Santoso (makan siang)",
                sari.getJSONObject("balance_history").getJSONArray("results").getJSONObject(0).getString("keterangan"));
    }

    @Test
    public void transferByPinRefusesAnEmptyAmountAndAWrongPin() throws Exception {
        // PIN mode is set in the home screen's config before the balance screen is opened from
        // that same home.
        HomeActivity home = Screens.home();
        Screens.config(home, "pin_login", true);
        long before = balance();
        BalanceActivity screen = fromDrawer(home, BalanceActivity.class, DRAWER_BALANCE);
        Dialog sheet = transferSheet(screen, "sari", "", "");
        // In PIN mode the sheet hides the password field.
        assertFalse(sheet.findViewById(R.id.ed_password).isShown());
        sheet.findViewById(R.id.btn_confirm).performClick();
        assertEquals(screen.getString(R.string.invalid_amount), Screens.toast());
        // The empty amount is refused with a toast and the sheet stays the latest dialog, open for
        // correction.
        assertTrue(ShadowDialog.getLatestDialog() == sheet);

        ((TextView) sheet.findViewById(R.id.ed_amount)).setText("2000");
        // A wrong PIN brings an alert and leaves the balance untouched.
        typePin(sheet, "111111");
        assertEquals("PIN salah.", alert());
        assertEquals(before, balance());

        // The same sheet with the right PIN goes through, and exactly 2000 is deducted.
        typePin(sheet, "123456");
        await(screen::isFinishing);
        assertEquals(before - 2000, balance());
    }

    @Test
    public void depositOpensTheConfiguredPage() {
        BalanceActivity screen = fromDrawer(BalanceActivity.class, DRAWER_BALANCE);
        screen.findViewById(R.id.btn_deposit).performClick();
        // The deposit URL is the configured site, the test server on port 8738, plus /deposit.
        assertEquals("http://127.0.0.1:8738/deposit", started(WebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void bottomBarOpensInfoAndAHiddenBarLeavesTheUpButton() throws Exception {
        HomeActivity home = Screens.home();
        BalanceActivity screen = fromDrawer(home, BalanceActivity.class, DRAWER_BALANCE);
        BottomNavigationView bar = screen.findViewById(R.id.bnv_menu);
        // The account item is checked here, and tapping it again keeps this screen open.
        assertTrue(bar.getMenu().findItem(R.id.menu_account).isChecked());
        bar.findViewById(R.id.menu_account).performClick();
        assertFalse(screen.isFinishing());
        // The home item opens the info screen with the left animation and closes this one.
        bar.findViewById(R.id.action_home).performClick();
        assertEquals("left", started(InfoActivity.class).getStringExtra("animation"));
        assertTrue(screen.isFinishing());

        // With hide_bottom_menu set the bar is hidden; clicking every ImageButton child of the
        // toolbar, the up button among them, must close the screen.
        Screens.config(home, "hide_bottom_menu", true);
        BalanceActivity plain = fromDrawer(home, BalanceActivity.class, DRAWER_BALANCE);
        assertFalse(plain.findViewById(R.id.bnv_menu).isShown());
        Toolbar toolbar = plain.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(plain.isFinishing());
    }

    /**
     * Runs pending main-looper work so the dialog a click opened is shown before the latest one is
     * read.
     */
    private static Dialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Midnight of the given March 2024 day in the default time zone, in milliseconds; day(5)
     * parses "05-03-2024".
     */
    private static long day(int day) throws Exception {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).parse(String.format(Locale.ROOT, "%02d-03-2024", day)).getTime();
    }

    /**
     * The date dialog's custom content holds the CalendarView as its first child.
     */
    private static CalendarView calendar() {
        return (CalendarView) ((android.view.ViewGroup) shownDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    /** Taps a day of March 2024 in the calendar dialog that is showing. */
    private static void pickDay(int day) {
        // The listener is read by reflection through the calendar's internal delegate and called
        // as a tap would; month 2 is March because months count from zero.
        CalendarView calendar = calendar();
        Object delegate = ReflectionHelpers.getField(calendar, "mDelegate");
        ((CalendarView.OnDateChangeListener) ReflectionHelpers.getField(delegate, "mOnDateChangeListener")).onSelectedDayChange(calendar, 2024, 2, day);
    }

    /**
     * Opens the transfer sheet and fills receiver, amount and note without confirming, so the
     * caller can check or change fields first.
     */
    private static Dialog transferSheet(BalanceActivity screen, String receiver, String amount, String note) {
        screen.findViewById(R.id.btn_transfer).performClick();
        Dialog sheet = shownDialog();
        ((TextView) sheet.findViewById(R.id.ed_receiver)).setText(receiver);
        ((TextView) sheet.findViewById(R.id.ed_amount)).setText(amount);
        ((TextView) sheet.findViewById(R.id.ed_note)).setText(note);
        return sheet;
    }

    /** Confirms the transfer sheet and types the PIN into the PIN sheet it opens. */
    private static void typePin(Dialog sheet, String pin) {
        // Each call confirms again, which opens a fresh PIN sheet.
        sheet.findViewById(R.id.btn_confirm).performClick();
        Dialog pinSheet = shownDialog();
        ((TextView) pinSheet.findViewById(R.id.otp_view)).setText(pin);
        // Moves the clock on 300 ms so work posted after the PIN is typed gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void aFailedLaterPageOfTheHistoryIsAskedAgain() throws Exception {
        // The same eight transfers as above, so a second page exists.
        Screens.sariSendsBudi(8);
        BalanceActivity screen = fromDrawer(BalanceActivity.class, DRAWER_BALANCE);
        await(() -> history(screen, 0).getAdapter().getItemCount() == 10);
        // Points the app at a port that refuses connections and keeps the old site to restore it
        // later.
        String site = TransactionsTest.site(screen, "http://127.0.0.1:1");
        history(screen, 0).scrollBy(0, 100000);
        // The next-page request fails and brings an alert, which alert() reads and clears.
        TransactionsTest.scrolled(history(screen, 0));
        alert();
        // After the site is restored, another scroll must ask for the same page again, so the
        // failed page is not skipped.
        TransactionsTest.site(screen, site);
        TransactionsTest.scrolled(history(screen, 0));
        await(() -> history(screen, 0).getAdapter().getItemCount() > 10);
    }
}
