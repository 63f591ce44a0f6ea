/*
 * Turns on uniform text autosizing with the library's default bounds, so the text size scales with
 * the view's space.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * A text view whose text shrinks to fit its size.
 */
public class AutoAdjustFontTextView extends AppCompatTextView {
    public AutoAdjustFontTextView(Context context) {
        this(context, null, 0);
    }

    public AutoAdjustFontTextView(Context context, AttributeSet attrs) {
        // Inflation from XML uses the platform's text view style attribute, so standard text view
        // styling still applies.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoAdjustFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs after super in the constructor that all others chain to, so every instance gets
        // autosizing.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
