package alert;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Material alert builder whose setters keep returning AlertBuilder, so chains reach the resource
 * shortcuts below. setButtonRes is the negative button and setSecondButtonRes the positive one.
 */
public class AlertBuilder extends MaterialAlertDialogBuilder {
    public AlertBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public AlertBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    @Override
    public AlertBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(text, listener);
        return this;
    }

    public AlertBuilder setTitleRes(int titleId) {
        super.setTitle(titleId);
        return this;
    }

    public AlertBuilder setTitleText(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    public AlertBuilder setMessageText(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    public AlertBuilder setButtonRes(int textId, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, listener);
        return this;
    }

    public AlertBuilder setSecondButtonRes(int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, listener);
        return this;
    }
}
