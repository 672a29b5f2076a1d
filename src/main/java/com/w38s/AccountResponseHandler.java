/*
 * Handles the reply to the combined account request that HomeActivity.fetchAccountData sends. It
 * parses the JSON and acts only when its success flag is true. It then fills the drawer header,
 * caches config, user fields, notification count and menu JSON in the activity's preferences, and
 * hands menus, popups and the privacy policy back to the activity. All steps run inside one try
 * block, in order, so a missing required field such as account.results.name or email stops every
 * step after it. The refresh flag decides whether a Play review prompt may appear.
 */
package com.w38s;

import core.ActionData;

import app.webbridge.ApiClient;
import app.webbridge.BottomMenuHelper;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

class AccountResponseHandler implements ApiClient.ApiCallback {
    /**
     * True when the request is the silent auto-refresh sent from onResume, and false when it is
     * the first load from setupMainPage; only a false value allows the review flow.
     */
    final boolean refresh;
    final HomeActivity homeActivity;

    AccountResponseHandler(HomeActivity activity, boolean isRefresh) {
        this.homeActivity = activity;
        this.refresh = isRefresh;
    }

    @Override
    public void onSuccess(String response) {
        try {
            JSONObject result = new JSONObject(response);
            // A false success flag skips every step, so nothing is shown and no cached value
            // changes.
            if (result.getBoolean("success")) {
                homeActivity.appPrefs.saveConfig(result);
                JSONObject account = result.getJSONObject("account").getJSONObject("results");
                homeActivity.userNameView.setText(account.getString("name"));
                homeActivity.userEmailView.setText(account.getString("phone"));
                // The greeting title is built from the account name, so a name X gives "Hai, X".
                // It is passed with an empty post body to ActionData.update, and refreshHeader
                // then redraws the header from it.
                JSONObject data = new JSONObject().put("title", "Hai, " + account.getString("name"));
                JSONObject postData = new JSONObject();
                ActionData.update(homeActivity.context, data, postData);
                homeActivity.refreshHeader();
                if (result.has("unread_notification_count")) {
                    // The unread count is cached as notification_count, which loadBalanceHeader
                    // reads back for the balance header.
                    homeActivity.appPrefs.getPreferences().edit().putInt("notification_count", result.getJSONObject("unread_notification_count").getInt("result")).apply();
                }

                if (result.has("bottom_menu") && result.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject bottomMenu = result.getJSONObject("bottom_menu").getJSONObject("results");
                    // The bottom navigation is rebuilt only when the serialized JSON differs from
                    // the cached string, so an unchanged menu is not redrawn on every reply.
                    if (!homeActivity.appPrefs.getPreferences().getString("custom_bottom_menu", "").equals(bottomMenu.toString())) {
                        homeActivity.appPrefs.getPreferences().edit().putString("custom_bottom_menu", bottomMenu.toString()).apply();
                        BottomMenuHelper.applyBottomMenu(homeActivity.context, homeActivity.bottomNavigation, bottomMenu);
                    }
                } else {
                    // A missing or failed bottom_menu section only clears the cache; the menu
                    // already shown stays until onCreate runs again without a cached value.
                    homeActivity.appPrefs.getPreferences().edit().remove("custom_bottom_menu").apply();
                }

                // The instanceof check lets a popup value that is not an object be skipped, where
                // getJSONObject would throw and abort the steps that follow.
                if (result.has("popup") && result.get("popup") instanceof JSONObject && result.getJSONObject("popup").getBoolean("success")) {
                    homeActivity.showPopup(result.getJSONObject("popup").getJSONObject("results"));
                }

                // These keys are what onCreate and loadBalanceHeader fall back to before the next
                // reply arrives. Any of the four missing fields throws and stops everything below.
                homeActivity.appPrefs.getPreferences().edit().putString("balance_str", account.getString("balance_str")).putString("user_name", account.getString("name")).putString("user_email", account.getString("email")).putString("user_phone", account.getString("phone")).apply();
                // top_menu_v5 is cached for loadTopMenu, which tries it before custom_top_menu;
                // the older v2 to v4 keys are removed on every successful reply.
                if (result.has("top_menu_v5") && result.getJSONObject("top_menu_v5").getBoolean("success")) {
                    homeActivity.appPrefs.getPreferences().edit().putString("custom_top_menu_v5", result.getJSONObject("top_menu_v5").getJSONObject("results").toString()).apply();
                } else {
                    homeActivity.appPrefs.getPreferences().edit().remove("custom_top_menu_v5").apply();
                }

                homeActivity.appPrefs.getPreferences().edit().remove("custom_top_menu_v4").apply();
                homeActivity.appPrefs.getPreferences().edit().remove("custom_top_menu_v3").apply();
                homeActivity.appPrefs.getPreferences().edit().remove("custom_top_menu_v2").apply();

                if (result.has("top_menu") && result.getJSONObject("top_menu").getBoolean("success")) {
                    JSONObject topMenu = result.getJSONObject("top_menu").getJSONObject("results");
                    homeActivity.appPrefs.getPreferences().edit().putString("custom_top_menu", topMenu.toString()).apply();
                } else {
                    homeActivity.appPrefs.getPreferences().edit().remove("custom_top_menu").apply();
                }

                if (result.has("navigation_menu") && result.getJSONObject("navigation_menu").getBoolean("success")) {
                    boolean override = result.getJSONObject("navigation_menu").has("override");
                    if (override) {
                        result.getJSONObject("navigation_menu").getBoolean("override");
                    }

                    // buildNavigationMenu replaces the dynamic drawer group only when this array
                    // has entries.
                    homeActivity.buildNavigationMenu(result.getJSONObject("navigation_menu").getJSONArray("results"));
                }

                if (result.has("payments")) {
                    homeActivity.appPrefs.savePayments(result.getJSONObject("payments").getJSONArray("results"));
                }

                if (result.has("payment_group")) {
                    homeActivity.appPrefs.savePaymentGroups(result.getJSONObject("payment_group").getJSONObject("results"));
                }

                // privacy_policy is only requested on a non-silent fetch while show_privacy_policy
                // is true. When present it opens the sheet with both buttons and takes the place
                // of the review prompt for this reply.
                if (result.has("privacy_policy")) {
                    homeActivity.showHtmlDialog(result.getJSONObject("privacy_policy").getString("content"), true);
                } else if (!refresh && account.getLong("balance") > 0L) {
                    ReviewManager reviewManager = ReviewManagerFactory.create(homeActivity);
                    reviewManager.requestReviewFlow().addOnSuccessListener(reviewInfo -> launchReview(reviewManager,reviewInfo));
                }

                // Passing true replaces section 0, so the header picks up the menus and balance
                // cached above.
                homeActivity.loadTopMenu(true);
            }

        } catch (JSONException e) {
        }
    }

    private static void ignoreVoid(Void __) {
    }

    /**
     * Runs once requestReviewFlow has produced a ReviewInfo; the completion result of the launched
     * flow is passed to ignoreVoid and not used.
     */
    private void launchReview(ReviewManager reviewManager, ReviewInfo reviewInfo)  {
        reviewManager.launchReviewFlow(homeActivity,reviewInfo).addOnSuccessListener((r) -> ignoreVoid(r));
    }

    @Override
    public void onFailure(String error) {
    }


}
