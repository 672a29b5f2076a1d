package app.webbridge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts in the app's message styles. The style numbers are also what the server sends in a
 * "message" array (text, style).
 */
public class ToastMaker {
    /**
     * These numbers are read from the server's messages, so they must not be renumbered.
     */
    public static final int STYLE_DEFAULT = 0;
    public static final int SUCCESS = 1;
    public static final int WARNING = 2;
    public static final int STYLE_ERROR = 3;
    public static final int INFO = 4;

    /**
     * Returns a toast with the message on a rounded background coloured by style; the default
     * style, and any unknown number, gives the platform's plain toast.
     */
    public static Toast make(Context context, CharSequence message, int duration, int style) {
        int color;
        switch (style) {
            case SUCCESS: color = Color.parseColor("#2E7D32"); break;
            case WARNING: color = Color.parseColor("#EF6C00"); break;
            case STYLE_ERROR: color = Color.parseColor("#C62828"); break;
            case INFO: color = Color.parseColor("#1565C0"); break;
            // STYLE_DEFAULT and any unknown style end here with no custom background.
            default: return Toast.makeText(context, message, duration);
        }

        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        // An 8 dp radius in pixels, e.g. 24 px at density 3.0.
        background.setCornerRadius(8 * density);

        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        // SP, so the text follows the user's font scale.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setGravity(Gravity.CENTER);
        int padH = (int) (16 * density), padV = (int) (10 * density);
        text.setPadding(padH, padV, padH, padV);
        text.setBackground(background);

        Toast toast = new Toast(context);
        toast.setDuration(duration);
        // From Android 11, a toast with a custom view is shown only while the app is in the
        // foreground.
        toast.setView(text);
        return toast;
    }
}
