/*
 * Checks for a stored session, then loads the account and the settings layout in one combined
 * "get" request before showing the screen's only fragment. Without a token or user id it finishes
 * and opens LoginActivity instead. A failed request, a false success flag or a parse error all
 * still end in showSettings with whatever was read so far. So the fragment appears once the
 * request returns, unless the activity is already going away.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.data.Account;
import app.fragment.PrinterSettingsFragment;
import app.webbridge.ApiClient;

/**
 * Account, security, PIN and print settings. The account (account_details) and the server's
 * settings layout are fetched here and handed to PrinterSettingsFragment; whatever could not be
 * fetched is passed as null, and the fragment then asks for it itself.
 */
public class AccountActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the token and the user id must be non-empty. finish() drops this screen, so Back
        // from the login screen does not return here.
        if (appPrefs.getToken().isEmpty() || appPrefs.getUserId().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        setContentView(R.layout.activity_fragment_host);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.account);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        Map<String, String> params = appPrefs.getParams();
        // The keys name two sub-requests, and the response carries one result object under each
        // name: "account_details" and "settings".
        params.put("requests[0]", "account_details");
        params.put("requests[settings][action]", "get");
        new ApiClient(this).post(appPrefs.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                Account account = null;
                String layout = null;
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject details = json.optJSONObject("account_details");
                    // The account counts only when both the outer and the account_details success
                    // flags are true. The layout is read only inside this branch, so a layout is
                    // never passed without an account.
                    if (json.getBoolean("success") && details != null && details.optBoolean("success")) {
                        account = Account.fromJson(details.getJSONObject("results"));
                        JSONObject settings = json.optJSONObject("settings");
                        if (settings != null && settings.optBoolean("success")) layout = settings.getJSONArray("results").toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showSettings(account, layout);
            }

            @Override
            public void onFailure(String message) {
                showSettings(null, null);
            }
        });
    }

    private void showSettings(Account account, String layout) {
        // The callback can arrive after the user has left, so the transaction is skipped on a
        // finishing or destroyed activity. commitAllowingStateLoss lets the commit run even after
        // the state was saved.
        if (isFinishing() || isDestroyed()) return;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new PrinterSettingsFragment(this, account, layout))
                .commitAllowingStateLoss();
    }
}
