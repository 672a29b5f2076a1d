/*
 * Hosts a web view with accept and decline buttons. Clicks are routed to a TermsListener, which
 * must be set before the user taps either button. The buttons are wired in the show listener,
 * which also removes background dimming and opens the sheet at full content height. Links inside
 * the page are not followed, and a load error hides the web view.
 */
package app.dialog;

import app.data.AppPrefs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.R;

/**
 * Terms sheet, cancelable only in read-only mode. In read-only mode it hides the agreement section and loads
 * the "tos" content itself; otherwise the caller is expected to load a page into getView()'s web
 * view.
 */
public class TermsDialog extends BottomSheetDialog
{
    /**
     * Called from both button handlers without a null check.
     */
    TermsListener listener;
    View contentView;
    WebView webView;
    Activity activity;
    boolean readOnly;

    public TermsDialog(Activity context, boolean readonly)
    {
        super(context);
        activity = context;
        readOnly = readonly;
        setUp();
    }

    private void setUp()
    {
        contentView = View.inflate(activity, R.layout.dialog_acknowledge_terms, null);
        // Stays disabled until the terms page has finished loading.
        contentView.findViewById(R.id.b_decline).setEnabled(false);

        webView = contentView.findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true stops every navigation, so tapping a link keeps the terms page in
                // place.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                // A load error reported here hides the whole web view rather than showing an error
                // page.
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                contentView.findViewById(R.id.b_decline).setEnabled(true);
            }
        });
        // Shared web view settings come from AppPrefs; how they are applied is decided there.
        AppPrefs.getInstance(activity).setupWebView(activity, webView, null);

        if (readOnly)
        {
            contentView.findViewById(R.id.agreement).setVisibility(View.GONE);
            webView.setPadding(0, 0, 0, 0);
            webView.loadUrl(AppPrefs.getInstance(activity)
                    .getPageUrl("tos"));
        }

        super.setContentView(contentView);
        // In accept mode the sheet cannot be dismissed by Back or an outside tap, so the user must
        // press accept or decline.
        super.setCancelable(readOnly);
        super.setOnShowListener(dialog -> onSheetShown(dialog));
    }

    private void onAcceptClicked(DialogInterface dialog, View view)
    {
        // The sheet is dismissed before the listener runs, so the listener can safely open new
        // screens.
        dialog.dismiss();
        listener.onAccepted();
    }

    private void onDeclineClicked(DialogInterface dialog, View view)
    {
        dialog.dismiss();
        listener.onDeclined();
    }

    private void onSheetShown(DialogInterface dialog)
    {
        contentView.findViewById(R.id.b_accept).setOnClickListener((View v) ->
                onAcceptClicked(dialog, v));
        contentView.findViewById(R.id.b_decline).setOnClickListener((View v) ->
                onDeclineClicked(dialog, v));

        BottomSheetDialog d = (BottomSheetDialog) dialog;

        if (d.getWindow() != null)
        {
            // Removes background dimming, keeping the screen behind the sheet fully visible.
            d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null)
        {
            // The peek height matches the laid-out content height, so the sheet opens fully
            // expanded.
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
        }
    }

    /**
     * Returns this so it can be chained after the constructor, before show().
     */
    public TermsDialog setListener(TermsListener l)
    {
        listener = l;
        return this;
    }

    public View getView()
    {
        return contentView;
    }

    public interface TermsListener
    {
        void onAccepted();
        void onDeclined();
    }
}
