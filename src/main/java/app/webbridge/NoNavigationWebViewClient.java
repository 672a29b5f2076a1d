package app.webbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps every link inside the bottom sheet page from loading. */
class NoNavigationWebViewClient extends WebViewClient {

    final WebAppBridge bridge;

    NoNavigationWebViewClient(WebAppBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Returning true cancels every navigation, so only the initially loaded page is ever shown.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return true;
    }
}
