package app.screens;

import com.w38s.R;
import app.data.AppPrefs;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;

/**
 * Shows a web page with a loading overlay and an error panel with retry. The view tree is built
 * once and reused.
 */
public class InfoFragment extends Fragment {
    com.google.android.material.bottomsheet.BottomSheetDialog bottomSheet;
    LinearLayout errorLayout;
    boolean hasError = false;
    LinearLayout loadingLayout;
    private final AppPrefs api;
    String infoUrl;
    private View rootView;
    private WebView webView;

    private class InfoWebViewClient extends WebViewClient {
        private InfoWebViewClient() {
        }

        @Override // android.webkit.WebViewClient
        public void onPageFinished(WebView webView, String str) {
            super.onPageFinished(webView, str);
            // hasError is reset on each page start and set by the error callbacks, so it reflects
            // only the current load.
            if (InfoFragment.this.hasError) {
                webView.setVisibility(View.GONE);
            }
            InfoFragment.this.hideLoading();
            // Only a load without error that follows a visible error panel swaps the panel back
            // for the page.
            if (InfoFragment.this.hasError || InfoFragment.this.errorLayout.getVisibility() != 0) {
                return;
            }
            InfoFragment.this.errorLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }

        @Override // android.webkit.WebViewClient
        public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
            super.onPageStarted(webView, str, bitmap);
            InfoFragment.this.hasError = false;
        }

        @Override // android.webkit.WebViewClient
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            // Only a failed page raises the error panel; a failed image or script is ignored. The
            // platform's error text is used on API 23 and later. Older versions get the generic
            // message.
            if (!webResourceRequest.isForMainFrame()) {
                return;
            }
            InfoFragment.this.hasError = true;
            ((TextView) InfoFragment.this.rootView.findViewById(R.id.message)).setText(Build.VERSION.SDK_INT >= 23 ? webResourceError.getDescription().toString() : InfoFragment.this.getString(R.string.error_message));
            InfoFragment.this.errorLayout.setVisibility(View.VISIBLE);
            InfoFragment.this.hideLoading();
        }

        @Override // android.webkit.WebViewClient
        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            // HTTP errors of an image or script, or while the WebView's current URL equals infoUrl,
            // raise no error panel. The loading overlay is hidden in both cases.
            if (webResourceRequest.isForMainFrame() && !webView.getUrl().equals(InfoFragment.this.infoUrl)) {
                InfoFragment.this.hasError = true;
                ((TextView) InfoFragment.this.rootView.findViewById(R.id.message)).setText(InfoFragment.this.getString(R.string.error_message));
                InfoFragment.this.errorLayout.setVisibility(View.VISIBLE);
            }
            InfoFragment.this.hideLoading();
        }

        @Override // android.webkit.WebViewClient
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // Paths starting with /autologin or /info stay in the WebView behind the loading
            // overlay. Any other URL, or one with no path (mailto:, tel:), is handed to openUrl and
            // not loaded here. The bottom sheet is dismissed in both cases.
            AppCompatDialog dialog = InfoFragment.this.bottomSheet;
            if (dialog != null) {
                dialog.dismiss();
            }
            String path = webResourceRequest.getUrl().getPath();

            if (path != null && (path.startsWith("/autologin") || path.startsWith("/info"))) {
                InfoFragment.this.loadingLayout.setVisibility(View.VISIBLE);
                return false;
            }

            InfoFragment.this.api.openUrl(webResourceRequest.getUrl().toString());
            return true;
        }
    }

    public InfoFragment() {
        AppPrefs prefs = AppPrefs.getInstance(getContext());
        this.api = prefs;
        // The info_url setting wins. The info page URL is the fallback.
        this.infoUrl = (String) api.getConfig("info_url", api.getPageUrl("info"));
    }

    private void loadUrl(String url) {
        // The client is set before loadUrl, so callbacks from the first load reach it.
        this.webView.setWebViewClient(new InfoWebViewClient());
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString("WebView");
        this.webView.loadUrl(url);
        // Retry hides the error panel, shows the overlay and reloads the current page.
        this.rootView.findViewById(R.id.try_again_button).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                InfoFragment.this.errorLayout.setVisibility(View.GONE);
                InfoFragment.this.loadingLayout.setVisibility(View.VISIBLE);
                InfoFragment.this.webView.reload();
            }
        });
    }

    private void hideLoading() {
        this.loadingLayout.setVisibility(View.GONE);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = this.rootView;
        if (view != null) {
            return view;
        }
        View inflate = layoutInflater.inflate(R.layout.fragment_info, viewGroup, false);
        this.rootView = inflate;
        this.webView = (WebView) inflate.findViewById(R.id.webview);
        // the loading layout is the parent of the progress bar
        this.loadingLayout = (LinearLayout) this.rootView.findViewById(R.id.progress_paging).getParent();
        this.errorLayout = (LinearLayout) this.rootView.findViewById(R.id.info_error_layout);
        loadUrl(this.infoUrl);
        return this.rootView;
    }
}
