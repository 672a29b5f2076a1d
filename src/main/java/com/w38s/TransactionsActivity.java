/*
 * Builds the transaction history screen: it sends logged-out users to login, then sets up the
 * toolbar and an optional bottom menu, and turns the intent extras into one TransactionFilter that
 * all four status tabs share. The filter never changes in place. Applying or resetting it starts a
 * fresh copy of this activity with new extras. Only the first tab's responses feed
 * applyBottomMenu, which keeps the cached menu in step with the server.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

import app.data.TransactionFilter;
import app.fragment.TransactionHistoryFragment;
import app.home.SlidePagerAdapter;
import app.webbridge.BottomMenuHelper;

/**
 * The transaction history: one tab per status, each a TransactionHistoryFragment sharing one
 * filter (extras "produk", "sid", "dari_tanggal", "ke_tanggal"; the filter sheet reopens the screen
 * with them). A row opens TransactionDetailsActivity.
 */
public class TransactionsActivity extends BaseActivity {
    /**
     * Checks shape only: "12-34-5678" matches, so an impossible day or month is not rejected here.
     */
    static final Pattern DATE = Pattern.compile("\\d{2}-\\d{2}-\\d{4}");
    TransactionFilter filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);
        // With no token or user id, the screen hands off to login, and the return skips all view
        // setup on the finishing activity.
        if (appPrefs.getToken().isEmpty() || appPrefs.getUserId().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.transactions);
        setSupportActionBar(toolbar);

        BottomNavigationView bottomMenu = findViewById(R.id.bottomMenu);
        // The config defaults to false, so the menu shows unless hidden. The menu cached from an
        // earlier response is applied before any new one arrives. Malformed cached JSON is
        // ignored, which leaves the layout's own menu.
        if (!(Boolean) appPrefs.getConfig("hide_bottom_menu", Boolean.FALSE)) {
            String cached = appPrefs.getPreferences().getString("custom_bottom_menu", null);
            if (cached != null) {
                try {
                    BottomMenuHelper.applyBottomMenu(context, bottomMenu, new JSONObject(cached));
                } catch (JSONException ignored) {
                }
            }
            // Styles every item, including any the cached menu just added.
            Menu menu = bottomMenu.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                styleMenuItem(menu.getItem(i));
            }
        } else {
            // With the bottom menu hidden, a back arrow in the toolbar is the way out of the
            // screen.
            toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
            bottomMenu.setVisibility(View.GONE);
        }

        filter = new TransactionFilter();
        filter.setProduct(getIntent().getStringExtra("produk"));
        filter.setSid(getIntent().getStringExtra("sid"));
        filter.setFromDate(getIntent().getStringExtra("dari_tanggal"));
        filter.setToDate(getIntent().getStringExtra("ke_tanggal"));
        // isEmpty is called directly on each getter, so they are expected to return non-null
        // strings even when getStringExtra found no extra. The subtitle appears only if at least
        // one field is set.
        if (!filter.getProduct().isEmpty() || !filter.getSid().isEmpty() || !filter.getFromDate().isEmpty() || !filter.getToDate().isEmpty()) {
            toolbar.setSubtitle(getString(R.string.filter) + ": " + describeFilter());
        }
        ViewPager2 viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        SlidePagerAdapter pagerAdapter = new SlidePagerAdapter(this);
        // Only the first tab asks for the bottom menu and re-applies it.
        pagerAdapter.addPage(new TransactionHistoryFragment("all", filter,
                response -> applyBottomMenu(bottomMenu, response), this::openTransaction), null, getString(R.string.all));
        pagerAdapter.addPage(new TransactionHistoryFragment("sukses", filter, null, this::openTransaction), null, getString(R.string.status_success));
        pagerAdapter.addPage(new TransactionHistoryFragment("pending", filter, null, this::openTransaction), null, getString(R.string.status_pending));
        pagerAdapter.addPage(new TransactionHistoryFragment("gagal", filter, null, this::openTransaction), null, getString(R.string.status_failed));
        // Keeps one neighbouring tab alive on each side of the visible one.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        // Each tab's label is the title given to addPage for the same position.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(pagerAdapter.getPageTitle(position))).attach();
    }

    /**
     * Joins product, sid and date range with ", " and skips empty parts. The range shows if either
     * date is set, with a blank side left empty. For example, product "X", no sid, from "A" and no
     * to gives "X, A – ".
     */
    private String describeFilter() {
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{filter.getProduct(), filter.getSid(),
                filter.getFromDate().isEmpty() && filter.getToDate().isEmpty() ? "" : filter.getFromDate() + " – " + filter.getToDate()}) {
            if (!part.isEmpty()) text.append(text.length() > 0 ? ", " : "").append(part);
        }
        return text.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The filter action is added in code and shows as an icon when the toolbar has room.
        menu.add(Menu.NONE, R.id.action_filter, Menu.NONE, R.string.filter)
                .setIcon(R.drawable.ic_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            showFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The filter sheet; applying or resetting reopens the history with the new filter. */
    void showFilter() {
        // The sheet's fields start from the current filter, so editing one field keeps the others.
        View view = View.inflate(this, R.layout.sheet_transaction_filter, null);
        TextView product = view.findViewById(R.id.filter_product);
        TextView sid = view.findViewById(R.id.filter_sid);
        TextView from = view.findViewById(R.id.ed_date_from);
        TextView to = view.findViewById(R.id.ed_date_to);
        product.setText(filter.getProduct());
        sid.setText(filter.getSid());
        from.setText(filter.getFromDate());
        to.setText(filter.getToDate());
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        sheet.setContentView(view);
        // Reset launches with no extras, so every filter field comes back empty.
        view.findViewById(R.id.btn_reset).setOnClickListener(v -> {
            sheet.dismiss();
            reopen(new Intent(this, TransactionsActivity.class));
        });
        view.findViewById(R.id.btn_apply).setOnClickListener(v -> {
            // Both dates are optional, but a non-empty one must match DATE. The first bad field
            // gets an error, and the return keeps the sheet open without reopening.
            for (TextView date : new TextView[]{from, to}) {
                String text = date.getText().toString().trim();
                if (!text.isEmpty() && !DATE.matcher(text).matches()) {
                    date.setError(getString(R.string.date_hint));
                    return;
                }
            }
            sheet.dismiss();
            // Values are trimmed, and empty fields are still passed as empty-string extras.
            reopen(new Intent(this, TransactionsActivity.class)
                    .putExtra("produk", product.getText().toString().trim())
                    .putExtra("sid", sid.getText().toString().trim())
                    .putExtra("dari_tanggal", from.getText().toString().trim())
                    .putExtra("ke_tanggal", to.getText().toString().trim()));
        });
        sheet.show();
    }

    /**
     * Starts the new copy with no animation, then finishes this one, so filtering does not stack
     * screens on the back stack.
     */
    private void reopen(Intent intent) {
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void openTransaction(int transactionId) {
        startActivity(new Intent(this, TransactionDetailsActivity.class).putExtra("id", transactionId));
    }

    /**
     * Stores and shows the bottom_menu block of a history response; without one the cached menu
     * is dropped.
     */
    private void applyBottomMenu(BottomNavigationView bottomMenu, String response) {
        // An unsuccessful response leaves the cache and the menu untouched. Malformed JSON or a
        // missing key throws before anything is written and is ignored.
        try {
            JSONObject json = new JSONObject(response);
            if (!json.getBoolean("success")) return;
            if (json.has("bottom_menu") && json.getJSONObject("bottom_menu").getBoolean("success")) {
                JSONObject results = json.getJSONObject("bottom_menu").getJSONObject("results");
                appPrefs.getPreferences().edit().putString("custom_bottom_menu", results.toString()).apply();
                BottomMenuHelper.applyBottomMenu(context, bottomMenu, results);
            } else {
                // A success without a usable bottom_menu only clears the cache. The menu already
                // shown stays until the screen is opened again.
                appPrefs.getPreferences().edit().remove("custom_bottom_menu").apply();
            }
        } catch (JSONException ignored) {
        }
    }
}
