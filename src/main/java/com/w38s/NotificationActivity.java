/*
 * Sets up the toolbar, then a ViewPager2 with two NotificationsFragment pages built with status 0
 * and 1, and links those pages to the tabs. TabLayoutMediator takes each tab's text from the
 * adapter's page title, so the order of the addPage calls fixes both the tab order and the labels.
 */
package com.w38s;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.fragment.NotificationsFragment;
import app.home.SlidePagerAdapter;

/**
 * The account's notifications in two tabs: unread (status 0) and read (status 1).
 */
public class NotificationActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.notifications);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        ViewPager2 viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        SlidePagerAdapter pagerAdapter = new SlidePagerAdapter(this);
        pagerAdapter.addPage(new NotificationsFragment(this, 0), null, getString(R.string.unread));
        pagerAdapter.addPage(new NotificationsFragment(this, 1), null, getString(R.string.read));
        viewPager.setAdapter(pagerAdapter);
        // attach() must run after setAdapter, because the mediator builds its tabs from the
        // adapter it finds on the pager.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(pagerAdapter.getPageTitle(position))).attach();
    }
}
