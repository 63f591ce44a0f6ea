/*
 * AutoAdjustFontTextView whose onTheme callback accepts every rule without applying it, so theme
 * passes leave its appearance untouched.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.rule.Rule;

public class NoThemeTextView extends AutoAdjustFontTextView implements OnThemeListener {

    public NoThemeTextView(Context context) {
        super(context);
    }

    public NoThemeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoThemeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTheme(@NonNull Rule rule) {
        return true;
    }

}
