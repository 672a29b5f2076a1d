/*
 * Creates a dialog with no title that holds a spinner and an optional message, built in code
 * without a layout resource. The builder collects the message and the cancel setting, and build()
 * applies them.
 */
package app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A blocking progress dialog: a spinner with a message. Build it with ProgressDialogBuilder.
 */
public class LoadingDialog extends Dialog {
    /**
     * Private, so the builder is the only way to create one.
     */
    private LoadingDialog(Context context) {
        super(context);
    }

    public static class ProgressDialogBuilder {
        private final Context context;
        private String message;
        /**
         * Defaults to true, so Back and a touch outside both dismiss the dialog unless this is
         * turned off.
         */
        private boolean cancelable = true;

        public ProgressDialogBuilder(Context context) {
            this.context = context;
        }

        public ProgressDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ProgressDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog build() {
            LoadingDialog dialog = new LoadingDialog(context);
            // The no-title feature must be requested before setContentView, or the platform
            // throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // 20dp in pixels, used as the padding and also as the gap between spinner and text.
            int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(android.view.Gravity.CENTER_VERTICAL);
            layout.setPadding(pad, pad, pad, pad);

            layout.addView(new ProgressBar(context));
            // A null or empty message leaves just the spinner.
            if (message != null && !message.isEmpty()) {
                TextView text = new TextView(context);
                text.setText(message);
                text.setPadding(pad, 0, 0, 0);
                layout.addView(text);
            }

            dialog.setContentView(layout);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            return dialog;
        }
    }
}
