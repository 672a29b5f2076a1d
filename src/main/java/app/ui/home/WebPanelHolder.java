package app.ui.home;

import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.home.HomeSectionBuilder;

public class WebPanelHolder {
    public final HomeSectionBuilder host;
    public final WebPanelModel model;
    public final View root;
    private final ProgressBar progressBar;
    private final WebView webView;

    public WebPanelHolder(HomeSectionBuilder host, WebPanelModel model) {
        this.host = host;
        this.model = model;
        this.root = View.inflate(host.activity, 2131493018, null);

        progressBar = root.findViewById(2131296938);
        webView = root.findViewById(2131297254);
    }

    public WebPanelHolder bind() {
        // The client is set before loadUrl so the first load already goes through these callbacks.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            /**
             * Hides the webView card on failure to load the page itself; a failed image or
             * script leaves it shown
             */
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError webResourceError) {
                if (request.isForMainFrame()) root.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                String panelHost = Uri.parse(WebPanelHolder.this.host.dataStore.buildWebUrl(model.url)).getHost();
                if (panelHost != null && panelHost.equalsIgnoreCase(host)) {
                    handler.proceed(WebPanelHolder.this.host.dataStore.getHttpAuthUsername(), WebPanelHolder.this.host.dataStore.getHttpAuthPassword());
                } else {
                    handler.cancel();
                }
            }

            /**
             * Hides the webView card when the page itself answers with an HTTP error; a missing
             * image or script leaves it shown
             */
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) root.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // the panel's own URL loads in the WebView,
                // any other URL is handed to the data store

                String current_url = host.dataStore.resolveUrl(model.url).toLowerCase();

                if (! current_url.endsWith("/")) {
                    current_url += "/";
                }

                // the slash is added only for the comparison; the link opens as it is
                String next_url = url;
                if (! next_url.endsWith("/")) {
                    next_url += "/";
                }

                if (next_url.toLowerCase().equals(current_url)) {
                    return false;
                }

                host.dataStore.openUrl(url);
                return true;
            }
        });

        host.dataStore.setupWebView(host.activity, webView, host.callback);
        // Loading starts only after setupWebView, so any settings it applies are already in place
        // for the first request.
        webView.loadUrl(host.dataStore.buildWebUrl(model.url));

        return this;
    }

    public static class WebPanelModel {
        public String url; // the url to fetch contents from
    }
}
