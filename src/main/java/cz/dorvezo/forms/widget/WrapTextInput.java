/*
 * A Material text input that sizes its own layout params to fit its text on one line. The width
 * comes from the measured text plus padding, and the height from the font metrics plus padding. It
 * recalculates after every text change and every measure pass. When wrapping is off for an axis,
 * it restores the size that the layout params had when first seen. A background set before layout
 * params exist is held back until they do.
 */
package cz.dorvezo.forms.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;

public class WrapTextInput extends TextInputEditText {

    /**
     * -5 marks a size not yet captured; real values include MATCH_PARENT (-1) and WRAP_CONTENT
     * (-2), so those can't serve as the marker.
     */
    int mOriginalHeight = -5;
    int mOriginalWidth = -5;

    /**
     * Cached from the first call where getLayoutParams is non-null, then edited in place and set
     * again.
     */
    private ViewGroup.LayoutParams mLayoutParams;
    private boolean mWrapWidth = true;
    private boolean mWrapHeight = true;
    private Drawable mPendingBackGround;

    public WrapTextInput(@NonNull Context context) {
        super(context);
    }

    public WrapTextInput(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapTextInput(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        wrapTextContent();
    }

    /**
     * Does not resize by itself; the new flags apply on the next text change or measure pass.
     */
    public void setWrap(boolean wrapWidth, boolean wrapHeight) {
        mWrapWidth = wrapWidth;
        mWrapHeight = wrapHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Resizing after super.onMeasure calls setLayoutParams, which requests another layout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        wrapTextContent();
    }

    /**
     * A background that is not an {@link InsetDrawable} and arrives before the
     * layout params are known is kept pending and applied in wrapTextContent().
     *
     * @param background the new background to be assigned to the view.
     */
    @Override
    public void setBackground(Drawable background) {
        // An InsetDrawable is always applied at once; others wait only while no layout params are
        // known.
        if (background instanceof InsetDrawable || mLayoutParams != null) super.setBackground(background);
        else mPendingBackGround = background;
    }

    private void wrapTextContent() {
        if (mLayoutParams == null) mLayoutParams = getLayoutParams();

        // Before the view has layout params, for example before it is attached, nothing is
        // resized.
        if (mLayoutParams == null) return;

        // Captured once, so turning wrapping off later restores the size from the layout, not a
        // wrapped size.
        if (mOriginalWidth == -5) mOriginalWidth = mLayoutParams.width;
        if (mOriginalHeight == -5) mOriginalHeight = mLayoutParams.height;
        // Applied once and cleared, so a later call won't reapply it.
        if (mPendingBackGround != null) {
            super.setBackground(mPendingBackGround);
            mPendingBackGround = null;
        }

        if (mWrapWidth) {
            Paint paint = getPaint();
            // Measures the whole text as a single run, so line breaks don't narrow it: a width of
            // 40.2 rounds up to 41, and with padding 16 and 16 gives 73.
            float w = paint.measureText(getText().toString());
            int textWidth = (int) Math.ceil(w);
            int totalPadding = getTotalPaddingLeft() + getTotalPaddingRight();
            mLayoutParams.width = textWidth + totalPadding;
        } else {
            mLayoutParams.width = mOriginalWidth;
        }

        if (mWrapHeight) {
            Paint.FontMetrics metrics = getPaint().getFontMetrics();
            // One line's height: top -20.1 and bottom 5.3 give 25.4, which rounds up to 26, plus
            // top and bottom padding.
            mLayoutParams.height = (int) Math.ceil(metrics.bottom - metrics.top) + getTotalPaddingTop() + getTotalPaddingBottom();
        } else {
            mLayoutParams.height = mOriginalHeight;
        }
        setLayoutParams(mLayoutParams);
    }

}
