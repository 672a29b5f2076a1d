/*
 * Wraps MaterialAlertDialogBuilder with the app's alert dialog style fixed in the constructor. The
 * overridden setters return ThemedAlertBuilder, so a chain keeps this type and can still reach the
 * with* methods. Neutral buttons and the dismiss listener are set through the with*-named methods,
 * which delegate to the parent setters and return this.
 */
package app.dialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.w38s.R;

public class ThemedAlertBuilder extends MaterialAlertDialogBuilder
{
    public ThemedAlertBuilder(Context context)
    {
        // The style is always applied, so callers cannot pass their own theme.
        super(context, R.style.AppTheme_MaterialAlertDialog);
    }

    @Override
    public ThemedAlertBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener)
    {
        super.setAdapter(adapter, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setCancelable(boolean cancellable)
    {
        super.setCancelable(cancellable);
        return this;
    }

    @Override
    public ThemedAlertBuilder setView(View layoutView)
    {
        super.setView(layoutView);
        return this;
    }

    @Override
    public ThemedAlertBuilder setIcon(Drawable drawable)
    {
        super.setIcon(drawable);
        return this;
    }

    @Override
    public ThemedAlertBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener)
    {
        super.setItems(items, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setMessage(CharSequence message)
    {
        super.setMessage(message);
        return this;
    }

    /**
     * Delegates unchanged, returning the parent's dialog.
     */
    @Override
    public AlertDialog create()
    {
        return super.create();
    }

    @Override
    public ThemedAlertBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checked, DialogInterface.OnMultiChoiceClickListener listener)
    {
        super.setMultiChoiceItems(items, checked, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
    {
        super.setNegativeButton(textId, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener)
    {
        super.setNegativeButton(text, listener);
        return this;
    }

    /**
     * Uses a new name instead of overriding. The parent's setNeutralButton still returns the
     * parent type, so calling that one ends access to the with* methods in the chain.
     */
    public ThemedAlertBuilder withNeutralButton(int textId, DialogInterface.OnClickListener listener)
    {
        super.setNeutralButton(textId, listener);
        return this;
    }

    /**
     * Same as the resource variant, but takes the label as text.
     */
    public ThemedAlertBuilder withNeutralButton(CharSequence text, DialogInterface.OnClickListener listener)
    {
        super.setNeutralButton(text, listener);
        return this;
    }

    /**
     * Installs a listener on the dialog the builder creates; it is called however that dialog is
     * dismissed.
     */
    public ThemedAlertBuilder withDismissListener(DialogInterface.OnDismissListener listener)
    {
        super.setOnDismissListener(listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setOnKeyListener(DialogInterface.OnKeyListener listener)
    {
        super.setOnKeyListener(listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
    {
        super.setPositiveButton(textId, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener)
    {
        super.setPositiveButton(text, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener)
    {
        super.setSingleChoiceItems(adapter, checkedItem, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener)
    {
        super.setSingleChoiceItems(items, checkedItem, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setTitle(int resId)
    {
        super.setTitle(resId);
        return this;
    }

    @Override
    public ThemedAlertBuilder setTitle(CharSequence title)
    {
        super.setTitle(title);
        return this;
    }

    /**
     * A custom title view replaces the standard title area; setTitle text is not shown alongside
     * it.
     */
    @Override
    public ThemedAlertBuilder setCustomTitle(View customTitleView)
    {
        super.setCustomTitle(customTitleView);
        return this;
    }
}
