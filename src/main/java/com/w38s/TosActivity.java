/*
 * Shows the terms of service. It requests the "tos" entry from the "get" API and renders the
 * returned HTML in a WebView. Links tapped in the page open through appPrefs. When the page
 * finishes loading, the loading layout slides away and the WebView appears. Empty content, a
 * literal "null" or a failed request instead opens the terms page URL through appPrefs and closes
 * this screen. A refused request, a JSON error or a WebView error hides the loading layout and
 * shows an alert.
 */
package com.w38s;

import app.dialog.DialogHelper;
import app.webbridge.ApiClient;
import app.webbridge.WebAppBridge;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class TosActivity extends BaseActivity {

    private void goBack(View view) { onBackPressed(); }

    private void reload() {
        Intent intent = getIntent();
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bridge is created here because loadHtml receives it when the content is rendered.
        webBridge = new WebAppBridge(this);

        setContentView(R.layout.activity_tos);

        Toolbar topBar = findViewById(R.id.toolbar);
        setSupportActionBar(topBar);
        topBar.setNavigationOnClickListener(this::goBack);

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SwipeRefreshLayout swipeLayout = findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this::reload);

        RelativeLayout loadingLayout = findViewById(R.id.loadingMore);
        WebView webView = findViewById(R.id.tosView);

        var body = appPrefs.getParams();
        // The single request entry asks the server for the terms of service.
        body.put("requests[0]", "tos");

        var http = new ApiClient(this);
        http.post(appPrefs.getApiUrl("get"), body, new ApiClient.ApiCallback() {
            @Override public void onSuccess(String responseBody) {
                try {
                    var tosObjectJson = new JSONObject(responseBody);
                    if (tosObjectJson.getBoolean("success")) {
                        var tosContent = tosObjectJson.getJSONObject("tos").getString("content");

                        // The text "null" is treated like empty content, so both fall back to the
                        // terms page URL.
                        if (!tosContent.isEmpty() && !tosContent.equals("null")) {
                            webView.setWebViewClient(new WebViewClient() {
                                // The loading layout slides down by its own height over 600 ms;
                                // only when that animation ends does the WebView become visible
                                // and the layout gone.
                                public void onPageFinished(WebView view, String url) {
                                    loadingLayout.animate()
                                            .translationY(loadingLayout.getHeight())
                                            .alpha(1.0f)
                                            .setDuration(600)
                                            .setListener(new Animator.AnimatorListener() {
                                                @Override public void onAnimationStart(Animator animation) {}
                                                @Override public void onAnimationEnd(Animator animation) {
                                                    webView.setVisibility(View.VISIBLE);
                                                    loadingLayout.setVisibility(View.GONE);
                                                }
                                                @Override public void onAnimationCancel(Animator animation) {}
                                                @Override public void onAnimationRepeat(Animator animation) {}
                                            });
                                }
                                // Returning true stops the WebView from loading the link itself;
                                // every link goes through appPrefs.openUrl instead.
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    appPrefs.openUrl(url);
                                    return true;
                                }

                                // Resource and HTTP errors hide the loading layout and show the
                                // generic "oops" alert.
                                @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                    loadingLayout.setVisibility(View.GONE);
                                    DialogHelper.showAlert(context, getString(R.string.oops), false);
                                }
                                @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                                    loadingLayout.setVisibility(View.GONE);
                                    DialogHelper.showAlert(context, getString(R.string.oops), false);
                                }
                            });

                            // The user agent is replaced before the HTML is loaded, so every
                            // request from this WebView sends "WebView".
                            webView.getSettings().setUserAgentString("WebView");
                            appPrefs.loadHtml(TosActivity.this, webView, tosContent, webBridge);
                        } else {
                            appPrefs.openUrl(appPrefs.getPageUrl("tos"));
                            finish();
                        }
                    } else {
                        loadingLayout.setVisibility(View.GONE);
                        DialogHelper.showAlert(context, tosObjectJson.getString("message"), true);
                    }
                } catch (JSONException e) {
                    loadingLayout.setVisibility(View.GONE);
                    DialogHelper.showAlert(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            // A failed request falls back to opening the terms page URL and closes this screen.
            @Override public void onFailure(String error) {
                appPrefs.openUrl(appPrefs.getPageUrl("tos"));
                finish();
            }
        });
    }
}
