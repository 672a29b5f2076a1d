/*
 * Collects a PIN in a bottom sheet and reports through PinEntryListener either the submitted value
 * or a cancellation. Cancellation comes from the cancel button, a back press, an outside tap or a
 * successful forgot-PIN request. setListener must come before build or show, because build wires
 * the input, button and cancel handlers only when a listener is already set. show builds the sheet
 * once and reuses it afterwards. The forgot button opens ForgotPinDialog with PinForgotCallback,
 * which reads listener and activity through package access.
 */
package app.dialog;

import app.data.AppPrefs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;
import com.w38s.R;

public class PinEntryDialog {
    /**
     * This field is package-visible so PinForgotCallback can report a cancellation through it.
     */
    PinEntryListener listener;
    final Activity activity;
    private final AppPrefs prefs;
    private BottomSheetDialog dialog;

    public PinEntryDialog(Activity act) {
        this.activity = act;
        prefs = AppPrefs.getInstance(act);
    }

    /**
     * The button label doubles as the state. When it reads the hide label, ignoring case, masking
     * is removed and the label becomes show. Otherwise the mask character is restored and the
     * label becomes hide.
     */
    private void toggleMaskVisibility(MaterialButton showHideBtn, OtpView pinView, View v) {
        if (showHideBtn.getText().toString().equalsIgnoreCase(activity.getString(R.string.switcher_hide))) {
            pinView.setMaskingChar(null);

            showHideBtn.setText(R.string.switcher_show);
            return;
        }
        pinView.setMaskingChar("●");

        showHideBtn.setText(R.string.switcher_hide);
    }

    private void submitPin(String pin) {
        listener.onPinSubmitted(this, pin);
    }

    /**
     * Runs when every cell is filled and passes the completed value to the listener 300 ms later.
     */
    private void submitPinDelayed(String pin) {
        new Handler().postDelayed(() -> submitPin(pin), 300L);
    }

    private void submitFromView(OtpView pinView) {
        listener.onPinSubmitted(this, pinView.getText().toString());
    }

    /**
     * The Done key submits early once at least 4 characters are typed, for example 4 of 6 cells.
     * Returning true consumes the action, and false leaves the default handling. The text is read
     * again after the 300 ms delay, so input changed in between is what gets submitted.
     */
    private boolean onEditorAction(OtpView pinView, TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && pinView.getText() != null && pinView.getText().length() >= 4) {
            new Handler().postDelayed(() -> submitFromView(pinView), 300);
            return true;
        }
        return false;
    }

    private void onCancelClick(View v) {
        listener.onCancelled(this);
    }

    private void onForgotClick(View v) {
        new ForgotPinDialog(activity)
            .setListener(new PinForgotCallback(this))
            .show();
    }

    /**
     * A back press or outside tap reports the same onCancelled as the cancel button. A call to
     * dismiss() does not trigger this cancel listener.
     */
    private void onDismissed(DialogInterface dialogInterface) {
        listener.onCancelled(this);
    }

    /**
     * Removes the dim behind the sheet and keeps the keyboard visible, with the window resizing
     * above it. It also sets the peek height to the content height so the sheet opens to its full
     * content.
     */
    private static void adjustSheet(View view, DialogInterface dialogInterface) {
        BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
        if (d.getWindow() != null) {
            d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
    }

    /**
     * Each call creates a new sheet and view. show calls this only while no sheet exists yet.
     */
    public PinEntryDialog build() {
        dialog = new BottomSheetDialog(activity);
        final View view = View.inflate(activity, R.layout.layout_pin_entry, null);

        (view.findViewById(R.id.containerLoginOption)).setVisibility(View.GONE);
        (view.findViewById(R.id.pinStep1)).setVisibility(View.VISIBLE);

        TextView titleTextView = view.findViewById(R.id.txtTitle);
        titleTextView.setText(R.string.title_enter_pin);
        
        // A server config value can set the helper text, with the local hint as the fallback.
        String titleHelper = (String) prefs.getConfig("pin_helper", activity.getString(R.string.hint_type_pin));

        TextView helperTextView = view.findViewById(R.id.txtHelper);
        helperTextView.setText(titleHelper);
        helperTextView.setVisibility(View.VISIBLE);

        final OtpView pinView = view.findViewById(R.id.otp_view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pinView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        // The cell count follows the configured PIN length, so the completion listener fires once
        // that many digits are entered.
        pinView.setItemCount(prefs.getPinLength());
        pinView.requestFocus();

        final MaterialButton showHideBtn = view.findViewById(R.id.btnShowHide);
        showHideBtn.setOnClickListener((v) -> toggleMaskVisibility(showHideBtn, pinView, v));

        MaterialButton cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setText(R.string.cancel);

        MaterialButton forgotButton = view.findViewById(R.id.btnForgot);

        if (listener != null) {
            pinView.setOtpCompletionListener(this::submitPinDelayed);
            pinView.setOnEditorActionListener((v, actionId, event) -> onEditorAction(pinView, v, actionId, event));

            cancelButton.setOnClickListener(this::onCancelClick);
            forgotButton.setOnClickListener(this::onForgotClick);

            dialog.setOnCancelListener((DialogInterface dialogInterface) -> onDismissed(dialogInterface));
        }

        dialog.setCancelable(true);
        dialog.setContentView(view);

        dialog.setOnShowListener(dialogInterface -> adjustSheet(view, dialogInterface));

        return this;
    }

    /**
     * Does nothing when the sheet was never built or is not showing.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public PinEntryDialog setListener(PinEntryListener listener) {
        this.listener = listener;

        return this;
    }

    public void show() {
        if (dialog == null) {
            build();
        }

        dialog.show();
    }

    public interface PinEntryListener {
        void onPinSubmitted(PinEntryDialog dialog, String value);
        void onCancelled(PinEntryDialog dialog);
    }
}
