package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.TransactionFilter;
import app.fragment.TransactionHistoryFragment;
import app.home.SlidePagerAdapter;
import app.webbridge.BottomMenuHelper;

/**
 * The transaction history: one tab per status, each a TransactionHistoryFragment sharing one
 * filter. A row opens TransactionDetailsActivity.
 */
public class TransactionsActivity extends BaseActivity {
    TransactionFilter filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);
        if (appPrefs.getToken().isEmpty() || appPrefs.getUserId().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.transactions);
        setSupportActionBar(toolbar);

        BottomNavigationView bottomMenu = findViewById(R.id.bottomMenu);
        if (!(Boolean) appPrefs.getConfig("hide_bottom_menu", Boolean.FALSE)) {
            String cached = appPrefs.getPreferences().getString("custom_bottom_menu", null);
            if (cached != null) {
                try {
                    BottomMenuHelper.applyBottomMenu(context, bottomMenu, new JSONObject(cached));
                } catch (JSONException ignored) {
                }
            }
            Menu menu = bottomMenu.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                styleMenuItem(menu.getItem(i));
            }
        } else {
            toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
            bottomMenu.setVisibility(View.GONE);
        }

        filter = new TransactionFilter();
        ViewPager2 viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        SlidePagerAdapter pagerAdapter = new SlidePagerAdapter(this);
        // Only the first tab asks for the bottom menu and re-applies it.
        pagerAdapter.addPage(new TransactionHistoryFragment("all", filter,
                response -> applyBottomMenu(bottomMenu, response), this::openTransaction), null, getString(R.string.all));
        pagerAdapter.addPage(new TransactionHistoryFragment("sukses", filter, null, this::openTransaction), null, getString(R.string.status_success));
        pagerAdapter.addPage(new TransactionHistoryFragment("pending", filter, null, this::openTransaction), null, getString(R.string.status_pending));
        pagerAdapter.addPage(new TransactionHistoryFragment("gagal", filter, null, this::openTransaction), null, getString(R.string.status_failed));
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(pagerAdapter.getPageTitle(position))).attach();
    }

    private void openTransaction(int transactionId) {
        startActivity(new Intent(this, TransactionDetailsActivity.class).putExtra("id", transactionId));
    }

    /**
     * Stores and shows the bottom_menu block of a history response; without one the cached menu
     * is dropped.
     */
    private void applyBottomMenu(BottomNavigationView bottomMenu, String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (!json.getBoolean("success")) return;
            if (json.has("bottom_menu") && json.getJSONObject("bottom_menu").getBoolean("success")) {
                JSONObject results = json.getJSONObject("bottom_menu").getJSONObject("results");
                appPrefs.getPreferences().edit().putString("custom_bottom_menu", results.toString()).apply();
                BottomMenuHelper.applyBottomMenu(context, bottomMenu, results);
            } else {
                appPrefs.getPreferences().edit().remove("custom_bottom_menu").apply();
            }
        } catch (JSONException ignored) {
        }
    }
}
