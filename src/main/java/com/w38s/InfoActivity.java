/*
 * Hosts a two-tab notifications screen with a toolbar, a bottom navigation bar and two overflow
 * menu actions. The first tab holds a NotificationsFragment kept in a field; the second holds an
 * InfoFragment. The "mark all as read" and "delete" menu items each post to the API, and on
 * success refresh that same kept fragment. Selecting the second tab hides both menu items. The
 * slide animation picked in onCreate from the "animation" extra is mirrored in reverse when the
 * user goes back.
 */
package com.w38s;

import app.webbridge.ApiClient;
import app.webbridge.MenuDispatcher;
import app.webbridge.ToastMaker;
import app.dialog.DialogHelper;
import app.widget.LoadingDialog;
import app.dialog.ThemedAlertBuilder;
import app.screens.NotificationsFragment;
import app.screens.InfoFragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends BaseActivity {
    /**
     * The fragment shown on the first tab, and the one refreshed after a successful delete or
     * mark-as-read; it must be the instance the pager actually displays.
     */
    NotificationsFragment generalInfoFragment;
    /**
     * Both menu items are assigned in onCreateOptionsMenu and read by the tab listener, so that
     * listener relies on the options menu having been created first.
     */
    MenuItem deleteItem;
    MenuItem markAllReadItem;

    /**
     * Holds "right", "left" or "none", and is never null after onCreate; onBackPressed reads it to
     * pick the reverse animation.
     */
    String transitionType;

    private void showDeleteOptionsDialog() {
        View dialogView = View.inflate(context, R.layout.dialog_delete_info, null);

        RadioGroup radioGroup = dialogView.findViewById(R.id.rgDeleteInfo);

        // Cancelling does nothing, and the dialog cannot be dismissed by tapping outside, so a
        // button must be pressed.
        new ThemedAlertBuilder(context)
                .setView(dialogView)
                .setCancelable(false)
                .setNegativeButton(R.string.btncancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setPositiveButton(R.string.btndelete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int selectedRadioButtonID = radioGroup.getCheckedRadioButtonId();
                        // Only the rbDeleteAll button maps to "all"; any other checked id,
                        // including -1 when nothing is checked, sends "already_read".
                        String type = (selectedRadioButtonID == R.id.rbDeleteAll) ? "all" : "already_read";
                        deleteNotifications(type);
                    }
                }).show();
    }

    private void deleteNotifications(String type) {
        final LoadingDialog progressDialog = new LoadingDialog.ProgressDialogBuilder(context).setMessage(getString(R.string.tunggusebentar)).setCancelable(false).build();
        progressDialog.show();

        // Carries the shared request parameters, with the chosen "type" added.
        Map<String, String> params = appPrefs.getParams();
        params.put("type", type);

        new ApiClient(this).post(appPrefs.getApiUrl("delete-notifications"), params, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(String result) {
                // The progress dialog is dismissed first in both callbacks, so it never stays on
                // screen after the request ends.
                progressDialog.dismiss();
                DialogHelper.showAlert(context, result, false);
            }

            @Override
            public void onSuccess(String result) {
                progressDialog.dismiss();

                try {
                    JSONObject response = new JSONObject(result);

                    // getBoolean throws JSONException if "success" is missing or is not a boolean,
                    // so a malformed reply ends in the catch below and its message is shown as an
                    // alert.
                    if (response.getBoolean("success")) {
                        ToastMaker.make(context, getString(R.string.notifsuccessdeleted), Toast.LENGTH_SHORT, ToastMaker.SUCCESS).show();
                        // Reloads the list so deleted items disappear without leaving the screen.
                        generalInfoFragment.refresh();
                    } else {
                        DialogHelper.showAlert(context, response.getString("message"), false);
                    }
                } catch (JSONException e) {
                    DialogHelper.showAlert(context, e.getMessage(), false);
                }
            }
        });
    }

    private void markAllAsRead() {
        final LoadingDialog progressDialog = new LoadingDialog.ProgressDialogBuilder(context).setMessage(getString(R.string.tunggusebentar)).setCancelable(false).build();
        progressDialog.show();

        // Unlike the delete request, this one sends only the shared parameters, with no extra
        // field.
        Map<String, String> params = appPrefs.getParams();

        new ApiClient(this).post(appPrefs.getApiUrl("notifications-mark-as-read"), params, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(String result) {
                progressDialog.dismiss();
                DialogHelper.showAlert(context, result, false);
            }

            @Override
            public void onSuccess(String result) {
                progressDialog.dismiss();

                try {
                    JSONObject response = new JSONObject(result);

                    // Same reply handling as the delete request: a missing "success" or "message"
                    // key falls through to the JSONException alert.
                    if (response.getBoolean("success")) {
                        ToastMaker.make(context, getString(R.string.notifsuccessmarkasread), Toast.LENGTH_SHORT, ToastMaker.SUCCESS).show();
                        generalInfoFragment.refresh();
                    } else {
                        DialogHelper.showAlert(context, response.getString("message"), false);
                    }
                } catch (JSONException e) {
                    DialogHelper.showAlert(context, e.getMessage(), false);
                }
            }
        });
    }

    public void menuClickListener(MenuItem item) {
        // The code below is specifically to detect the menu item in the current page.
        if (item.getItemId() == R.id.action_home) {
            return;
        }

        MenuDispatcher.dispatch(this, item);
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden after super.onBackPressed(), so it applies to the close
        // that super started.
        super.onBackPressed();

        int enterTransition;
        int exitTransition;
        boolean transitionToGo = true;

        // Reverses the opening slide: an activity that came in from the right leaves toward the
        // right, so the previous screen slides back in from the left.
        if (transitionType.equals("right")) { // To right
            enterTransition = R.anim.slide_from_left_open_activity;
            exitTransition = R.anim.slide_to_right_close_activity;
        } else if (transitionType.equals("left")) { // To left
            enterTransition = R.anim.slide_from_right_open_activity;
            exitTransition = R.anim.slide_to_left_close_activity;
        } else {
            transitionToGo = false;
            enterTransition = 0;
            exitTransition = 0;
        }

        if (transitionToGo) {
            overridePendingTransition(enterTransition, exitTransition);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Get animation
        transitionType = getIntent().getStringExtra("animation");
        // A missing extra becomes "none", so the equals calls here and in onBackPressed never see
        // null.
        if (transitionType == null)
            transitionType = "none";

        boolean transitionToGo = true;
        int enterTransition, exitTransition;

        // For example, "right" slides this screen in from the right while the caller leaves to the
        // left; any other value keeps the default transition.
        if (transitionType.equals("right")) { // To right
            enterTransition = R.anim.slide_from_right_open_activity;
            exitTransition = R.anim.slide_to_left_close_activity;
        } else if (transitionType.equals("left")) { // To left
            enterTransition = R.anim.slide_from_left_open_activity;
            exitTransition = R.anim.slide_to_right_close_activity;
        } else {
            transitionToGo = false;
            enterTransition = 0;
            exitTransition = 0;
        }

        if (transitionToGo) {
            overridePendingTransition(enterTransition, exitTransition);
        }

        ViewPager viewPager = findViewById(R.id.view_pager);
        TabLayout tabLayout = findViewById(R.id.tabs);

        // This instance is kept in a field so the menu actions can reload it later. After a
        // recreation the pager shows the general fragment that the manager restored, so that one is kept.
        Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<item id>", and the
        // item id defaults to the position, so this finds the first-tab fragment restored after
        // recreation. The adapter's getItem is not called for a position the manager already
        // holds, so a fresh instance would never be shown, and refresh() would act on a fragment
        // that is not displayed.
        generalInfoFragment = restored instanceof NotificationsFragment ? (NotificationsFragment) restored : new NotificationsFragment(this, 2);

        InfoPagerAdapter adapter = new InfoPagerAdapter(getSupportFragmentManager());
        // Order matters: the index passed to addFragment becomes the tab position, and the tab
        // listener treats position 1 as the second fragment.
        adapter.addFragment(generalInfoFragment, "Info Umum");
        adapter.addFragment(new InfoFragment(), "Info Terkini");

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // The title is set on each tab before the custom view is attached; getTabAt can return
        // null, hence the check.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                CharSequence title = adapter.getPageTitle(i);
                tab.setText(title);
                tab.setCustomView(R.layout.tab_layout);
            }
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Only position 1, the second tab, hides the menu actions; the first tab shows
                // them. Items added to a menu start visible, which matches the first tab being
                // selected initially.
                final boolean visible = position != 1;

                markAllReadItem.setVisible(visible);
                deleteItem.setVisible(visible);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

        });

        // Set bottom navigation bar
        BottomNavigationView bottomNavigation = findViewById(R.id.navigation);
        Menu navMenu = bottomNavigation.getMenu();
        // Unchecked so that home does not show as the selected destination on this screen.
        navMenu.findItem(R.id.action_home).setChecked(false);

        //region [[ Menu Colouring ]]
        for (int j = 0; j < navMenu.size(); j++) {
            MenuItem item = navMenu.getItem(j);
            SubMenu subMenu = item.getSubMenu();

            // Items inside a submenu are styled first, then the parent item itself is styled.
            if (subMenu != null && subMenu.size() > 0) {
                for (int k = 0; k < subMenu.size(); k++) {
                    MenuItem subMenuItem = subMenu.getItem(k);
                    styleMenuItem(subMenuItem);
                }
            }

            styleMenuItem(item);
        }
        //endregion
    }

    /**
     * Supplies the pager's pages from two parallel lists, where index i of each gives the fragment
     * and the title for tab i. All pages must be added before the adapter is set on the pager.
     */
    private static class InfoPagerAdapter extends FragmentPagerAdapter {
        private final List fragments = new ArrayList();
        private final List titles = new ArrayList();

        void addFragment(Fragment fragment, String title) {
            // Both lists are appended together, so their sizes and indices stay aligned.
            fragments.add(fragment);
            titles.add(title);
        }

        InfoPagerAdapter(FragmentManager fm) {
            // With this behaviour only the fragment on the visible page is moved to the resumed
            // state; the others stop at started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (CharSequence) titles.get(position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items are added in code rather than inflated, and SHOW_AS_ACTION_NEVER keeps them
        // in the overflow menu.
        markAllReadItem = menu.add(getString(R.string.markasread));

        markAllReadItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        markAllReadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                markAllAsRead();
                // Returning true consumes the click, so the activity's onOptionsItemSelected is
                // not called for this item.
                return true;
            }
        });

        deleteItem = menu.add(getString(R.string.deleteinfo));
        deleteItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showDeleteOptionsDialog();
                return true;
            }
        });

        return true;
    }
}
