// A small working replacement for com.mukesh.OtpView (mukeshsolanki/android-otpview-pinview), which no registry here serves.
package com.mukesh;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText for a fixed number of characters (the item count). Its text can be shown masked by
 * one character, and a listener hears when the text reaches the item count.
 */
public class OtpView extends AppCompatEditText {
    private int itemCount = 4;
    private OnOtpCompletionListener completionListener;

    public OtpView(Context context) {
        this(context, null);
    }

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the library, which reads its item count and other styling from the XML
        // attributes, this ignores attrs, so the count stays 4 until setItemCount. It also draws
        // no per-item boxes.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(itemCount)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (completionListener != null && s.length() == itemCount) {
                    completionListener.onOtpCompleted(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /** Sets how many characters the view takes; longer input is cut off. */
    public void setItemCount(int count) {
        itemCount = count;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
    }

    /** Shows every character as the first character of mask; null shows the text itself. */
    public void setMaskingChar(String mask) {
        if (mask == null || mask.isEmpty()) {
            setTransformationMethod(null);
        } else {
            setTransformationMethod(new MaskTransformation(mask.charAt(0)));
        }
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        completionListener = listener;
    }

    private static class MaskTransformation implements TransformationMethod {
        private final char mask;

        MaskTransformation(char mask) {
            this.mask = mask;
        }

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new Masked(source, mask);
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        }
    }

    /** The text with every character replaced by the mask; its length follows the text as it changes. */
    private static class Masked implements CharSequence {
        private final CharSequence source;
        private final char mask;

        Masked(CharSequence source, char mask) {
            this.source = source;
            this.mask = mask;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public char charAt(int index) {
            return mask;
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            char[] chars = new char[end - start];
            java.util.Arrays.fill(chars, mask);
            return new String(chars);
        }

        @Override
        public String toString() {
            return subSequence(0, length()).toString();
        }
    }
}
