/*
 * Builds the login form, checks both fields, posts them to the "login" action and routes on the
 * reply. With the "landing" extra and a stored token and user id, it skips the form and goes
 * straight to openHome. login() shows a blocking progress dialog, and both callbacks dismiss it
 * before anything else. On success, the user name, user id and tokens are stored in AppPrefs
 * before openHome, so HomeActivity starts with the new session.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.DialogHelper;
import app.dialog.ShareCodeDialog;
import app.webbridge.ApiClient;
import app.widget.LoadingDialog;

/**
 * Native login: sends user name and password to the API action "login"; on success stores the
 * session and opens HomeActivity; an account not activated yet gets the activation-code sheet;
 * otherwise the server's message shows. Started with "landing"
 * (from the intro) it goes straight home when a session is stored already.
 */
public class LoginActivity extends BaseActivity {
    TextInputEditText usernameInput;
    TextInputEditText passwordInput;
    TextInputLayout usernameLayout;
    TextInputLayout passwordLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three conditions must hold. A start without "landing" shows the form even when a
        // session is already stored.
        if (getIntent().getBooleanExtra("landing", false) && !appPrefs.getToken().isEmpty() && !appPrefs.getUserId().isEmpty()) {
            openHome();
            return;
        }

        setContentView(R.layout.activity_login);
        usernameLayout = findViewById(R.id.til_login_username);
        passwordLayout = findViewById(R.id.til_login_password);
        usernameInput = findViewById(R.id.login_username);
        passwordInput = findViewById(R.id.login_password);
        // Prefills the last stored user name.
        if (!appPrefs.getUsername().isEmpty()) usernameInput.setText(appPrefs.getUsername());

        findViewById(R.id.login_button).setOnClickListener(v -> login());
        // The Done action on the password keyboard submits the form. Any other action returns
        // false and gets the default handling.
        passwordInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            login();
            return true;
        });
    }

    private void login() {
        // getText may be null, and Objects.toString turns that into "". Only the user name is
        // trimmed, so spaces in a password are sent as typed.
        String username = Objects.toString(usernameInput.getText(), "").trim();
        String password = Objects.toString(passwordInput.getText(), "");
        // Both errors are set, or cleared with null, before the check returns, so two empty fields
        // are marked at the same time.
        usernameLayout.setError(username.isEmpty() ? getString(R.string.login_username_required) : null);
        passwordLayout.setError(password.isEmpty() ? getString(R.string.login_password_required) : null);
        if (username.isEmpty() || password.isEmpty()) return;

        LoadingDialog loadingDialog = new LoadingDialog.ProgressDialogBuilder(this)
                .setMessage(getString(R.string.login_in_progress))
                .setCancelable(false)
                .build();
        loadingDialog.show();

        // The credentials are added next to the fields getParams supplies.
        Map<String, String> params = appPrefs.getParams();
        params.put("username", username);
        params.put("password", password);
        new ApiClient(this).post(appPrefs.getApiUrl("login"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject root = new JSONObject(response);
                    if (root.getBoolean("success")) {
                        JSONObject results = root.getJSONObject("results");
                        // Falls back to the typed user name when the server sends none.
                        appPrefs.setUsername(results.optString("username", username));
                        // user_id and access_token are required. If either is missing, getString
                        // throws and the catch shows its message; by then the user name may
                        // already be stored.
                        appPrefs.setUserId(results.getString("user_id"));
                        appPrefs.setAccessToken(results.getString("access_token"));
                        // refresh_token is optional, and an empty string is stored when it is
                        // absent.
                        appPrefs.setRefreshToken(results.optString("refresh_token", ""));
                        openHome();
                    } else if (root.has("activation")) {
                        showActivationCode(root.getJSONObject("activation"));
                    } else {
                        DialogHelper.showAlert(context, root.getString("message"), false);
                    }
                } catch (JSONException e) {
                    DialogHelper.showAlert(context, Objects.toString(e.getMessage(), ""), false);
                }
            }

            @Override
            public void onFailure(String error) {
                loadingDialog.dismiss();
                // A null error falls back to the generic connection text.
                DialogHelper.showAlert(context, error != null ? error : getString(R.string.connection_problem), false);
            }
        });
    }

    /** The account is not activated yet: the sheet with the code to send to the shop. */
    private void showActivationCode(JSONObject activation) throws JSONException {
        ShareCodeDialog.ShareContent content = new ShareCodeDialog.ShareContent();
        content.heading = activation.optString("heading");
        content.note = activation.optString("note");
        // Keeps the ShareContent default when "expiry" is absent.
        content.expiryMinutes = activation.optInt("expiry", content.expiryMinutes);
        content.state = activation.optInt("state");
        // phone, channel and message are required. A missing one throws, and login's catch shows
        // the message.
        content.phone = activation.getString("phone");
        content.channel = activation.getString("channel");
        content.message = activation.getString("message");
        new ShareCodeDialog(this, content).show();
    }

    private void openHome() {
        // finish() removes the login screen, so Back from home does not return to it.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
