/*
 * Stand-in for the OtpView library (com.mukesh), which no registry here serves: a plain one-line EditText that takes
 * at most "item count" characters, can mask them, and tells its listener when all of them are typed. It draws no
 * separate cells.
 */
package com.mukesh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class OtpView extends AppCompatEditText {
    private int itemCount = 4;
    private OnOtpCompletionListener completionListener;

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(itemCount)});
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (completionListener != null && s.length() == itemCount) {
                    completionListener.onOtpCompleted(s.toString());
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setItemCount(int count) {
        itemCount = count;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
    }

    /** Shows each character as {@code mask}, or in clear with null. */
    public void setMaskingChar(String mask) {
        setTransformationMethod(mask == null ? null : new MaskTransformation(mask.charAt(0)));
    }

    public void setItemBackground(Drawable background) {
        setBackground(background);
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        completionListener = listener;
    }

    private static class MaskTransformation extends PasswordTransformationMethod {
        private final char mask;

        MaskTransformation(char mask) {
            this.mask = mask;
        }

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new Masked(source, mask);
        }
    }

    /** The typed text, read through as the mask character. */
    private static class Masked implements CharSequence {
        private final CharSequence source;
        private final char mask;

        Masked(CharSequence source, char mask) {
            this.source = source;
            this.mask = mask;
        }

        public int length() {
            return source.length();
        }

        public char charAt(int index) {
            return mask;
        }

        public CharSequence subSequence(int start, int end) {
            return new Masked(source.subSequence(start, end), mask);
        }

        @Override
        public String toString() {
            return new String(new char[length()]).replace('\0', mask);
        }
    }
}
