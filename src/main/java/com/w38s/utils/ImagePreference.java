/*
 * Holds a text and a bitmap, each with its own visibility flag, and paints them into views from a
 * custom widget layout. The setters only store values and ask for a rebind. onBindViewHolder is
 * the one place the values reach the views, so the views show whatever was set last.
 */
package com.w38s.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.w38s.R;

/**
 * A preference that shows a line of text and an image (the chosen printer logo) under its title.
 */
public class ImagePreference extends Preference {
    private CharSequence text;
    private boolean textVisible;
    private Bitmap image;
    private boolean imageVisible;

    public ImagePreference(Context context) {
        this(context, null);
    }

    public ImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The widget layout must contain image_text and image_preview for anything to be shown.
        setWidgetLayoutResource(R.layout.preference_image);
    }

    public void setText(CharSequence text, boolean visible) {
        this.text = text;
        this.textVisible = visible;
        // notifyChanged makes the list rebind this row, and only onBindViewHolder copies the
        // values into the views.
        notifyChanged();
    }

    public void setImage(Bitmap image, boolean visible) {
        this.image = image;
        this.imageVisible = visible;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView textView = (TextView) holder.findViewById(R.id.image_text);
        ImageView imageView = (ImageView) holder.findViewById(R.id.image_preview);
        // A row bound without these views is skipped instead of failing with a null dereference.
        if (textView != null) {
            textView.setText(text);
            // Shown only when flagged visible and non-null, so setText(null, true) collapses the
            // line instead of leaving an empty gap.
            textView.setVisibility(textVisible && text != null ? View.VISIBLE : View.GONE);
        }
        if (imageView != null) {
            imageView.setImageBitmap(image);
            imageView.setVisibility(imageVisible && image != null ? View.VISIBLE : View.GONE);
        }
    }
}
