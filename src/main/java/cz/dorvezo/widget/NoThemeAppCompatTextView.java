/*
 * Plain AppCompatTextView that receives theme callbacks but ignores them. onTheme accepts every
 * rule and changes nothing, so the text keeps the color and content its owner sets directly.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.rule.Rule;

/**
 * Super simple implementation of ({@link AppCompatTextView}) which do not apply a theme changes.
 */
public class NoThemeAppCompatTextView extends AppCompatTextView implements OnThemeListener {

    public NoThemeAppCompatTextView(Context context) {
        super(context);
    }

    public NoThemeAppCompatTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoThemeAppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTheme(@NonNull Rule rule) {
        return true;
    }

}
