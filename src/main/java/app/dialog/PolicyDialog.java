/*
 * Shows a privacy-policy web page in a bottom sheet, either read-only or with reject and agree
 * buttons that report through PolicyListener. setupView runs once from the constructor. It builds
 * the layout, wires the WebView callbacks and, in read-only mode, loads the page. Button handlers
 * and the peek height are applied in onShown, once the dialog interface exists. setListener must
 * be called before either button can be tapped, because both handlers call the listener directly.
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
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.R;

/**
 * Sheet showing the privacy policy page; the agree button is enabled only after the page
 * finishes loading.
 */
public class PolicyDialog extends BottomSheetDialog {
    /**
     * The listener is package-visible and set by setListener. view holds the inflated layout that
     * the WebView client and onShown look up.
     */
    PolicyListener listener;
    View view;
    Activity activity;
    WebView webView;
    boolean policyOnly;

    /**
     * isPolicyOnly=true hides the buttons, removes the padding, loads the page here and lets back
     * press or an outside tap close the sheet.
     */
    public PolicyDialog(Activity activity, boolean isPolicyOnly) {
        super(activity);

        this.activity = activity;
        policyOnly = isPolicyOnly;

        setupView();
    }

    private void setupView() {
        view = View.inflate(activity, R.layout.layout_term_and_condition, null);

        TextView titleTextView = view.findViewById(R.id.txtTitle);
        titleTextView.setText(R.string.privacy_policy);

        View agreeButton = view.findViewById(R.id.btnAgree);

        // Disable until page loaded
        agreeButton.setEnabled(false);

        webView = view.findViewById(R.id.webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The button is looked up through the outer view field because the parameter named
                // view shadows it.
                PolicyDialog.this.view.findViewById(R.id.btnAgree).setEnabled(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // block navigation away from the loaded page

                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // hide the page on load error
                webView.setVisibility(View.GONE);
            }
        });

        // The shared WebView setup is applied before any loadUrl, so the first request already
        // uses it.
        AppPrefs.getInstance(activity).setupWebView(activity, webView, null);

        if (policyOnly) {
            view.findViewById(R.id.buttonsArea).setVisibility(View.GONE);

            // The padding is cleared because no button area sits below the page in this mode.
            webView.setPadding(0, 0, 0, 0);

            webView.loadUrl(AppPrefs.getInstance(activity).getPageUrl("privacy-policy"));
        }

        super.setContentView(view);
        // Unless the buttons are hidden, back press and outside taps are blocked, so the reject and
        // agree buttons are the only ways out.
        super.setCancelable(policyOnly);
        super.setOnShowListener(dialogInterface -> onShown(dialogInterface));
    }

    /**
     * Dismissal is requested before the listener is told, and the same order is used for accept.
     */
    private void onRejectClick(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
        listener.onRejected();
    }

    private void onAcceptClick(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
        listener.onAccepted();
    }

    private void onShown(DialogInterface dialogInterface) {
        // The handlers are bound here so they close the sheet through the interface it was shown
        // with.
        view.findViewById(R.id.btnReject).setOnClickListener((View view) -> onRejectClick(dialogInterface, view));
        view.findViewById(R.id.btnAgree).setOnClickListener((View view) -> onAcceptClick(dialogInterface, view));

        BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

        if (d.getWindow() != null) {
            d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null) {
            // A peek height equal to the content height opens the sheet showing all of its
            // content.
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
    }        

    public PolicyDialog setListener(PolicyListener listener) {
        this.listener = listener;

        return this;
    }

    public interface PolicyListener {
        void onAccepted();
        void onRejected();
    }
}
