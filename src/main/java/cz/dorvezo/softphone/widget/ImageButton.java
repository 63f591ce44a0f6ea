package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

/**
 * A clickable icon with a ripple of a given colour behind it.
 */
public class ImageButton extends FrameLayout {
	/** The ripple's shape that is a circle within the view; any other shape is the whole view. */
	private static final int SHAPE_OVAL = 1;

	private final ImageView mIconView;

	public ImageButton(Context context) {
		this(context, null);
	}

	public ImageButton(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		mIconView = new ImageView(context);
		addView(mIconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setClickable(true);
		setFocusable(true);
	}

	public void setIconDrawable(@Nullable Drawable drawable) {
		mIconView.setImageDrawable(drawable);
	}

	/** A ripple of the colour shows where the button is pressed; {@code shape} 1 is a circle. */
	public void setBackgroundRippleColor(@ColorInt int color, int shape) {
		// A ShapeDrawable without a shape fills its bounds, so the ripple covers the whole view.
		Drawable mask = shape == SHAPE_OVAL ? new ShapeDrawable(new OvalShape()) : new ShapeDrawable();
		// The ripple has no content layer, so nothing is drawn until it is pressed. The icon is a
		// child view over it.
		setBackground(new RippleDrawable(ColorStateList.valueOf(color), null, mask));
	}
}
