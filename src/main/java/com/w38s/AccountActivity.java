package com.w38s;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.fragment.PrinterSettingsFragment;

/**
 * Account, security, PIN and print settings. The fragment loads the account (account_details)
 * and the server's settings layout itself.
 */
public class AccountActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new PrinterSettingsFragment(this, null, null))
                .commit();
    }
}
