/*
 * Caps the width this LinearLayout measures itself at to a share of the screen width, which the
 * maxWidthSize attribute can lower further. The cap is computed once in the attribute-aware
 * constructor and applied on every measure pass by shrinking the incoming width spec.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cz.dorvezo.gui.R;
import cz.dorvezo.util.Units;

public class FixedWidthLinearLayout extends LinearLayout {

    public static final int SCREEN_WIDTH_DP = 411;
    public static final float MAX_WIDTH_PERCENTAGE = 0.46F;
    public static final float WIDTH_PERCENTAGE = 0.4167F;
    /**
     * Width cap in pixels; zero means no cap, because onMeasure only applies a positive value.
     */
    private final int mMaxWidth;

    public FixedWidthLinearLayout(Context context) {
        super(context);
        // Without attributes no cap is computed, so this layout measures like a plain
        // LinearLayout.
        mMaxWidth = 0;
    }

    public FixedWidthLinearLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedWidthLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray theme = null;
        try {
            theme = context.obtainStyledAttributes(attrs, R.styleable.FixedWidthLinearLayout, defStyleAttr, 0);
            int dpWidth = context.getResources().getConfiguration().screenWidthDp;
            // Screens at least SCREEN_WIDTH_DP wide get the larger share: at 411dp the product is
            // 0.46 * 411 = 189.06, and at 360dp it is 0.4167 * 360 = 150.012. That figure is
            // handed to Units.dp before the comparison.
            final float screenPercentageWidth = dpWidth >= SCREEN_WIDTH_DP ? MAX_WIDTH_PERCENTAGE : WIDTH_PERCENTAGE;
            // With Integer.MAX_VALUE as the default, the attribute loses every min() when it is
            // not set.
            int maxWidth = theme.getDimensionPixelSize(R.styleable.FixedWidthLinearLayout_maxWidthSize, Integer.MAX_VALUE);
            mMaxWidth = Math.min(Units.dp(screenPercentageWidth * dpWidth), maxWidth);
        } finally {
            if (theme != null) {
                theme.recycle();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only a narrower width replaces the spec, and the spec keeps its mode. When the parent
        // offers 0 or a width below the cap, the spec passes through unchanged.
        if (mMaxWidth > 0 && mMaxWidth < width) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
