package cz.dorvezo.softphone.widget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

/**
 * A round button with an icon in its middle. Its background is two ovals on top of each other (0 the outer, 1 the
 * inner), each with its own colour and a colour it takes while the button is pressed; either can pulse to another
 * colour (e.g. while a call records).
 */
public class FloatActionButton extends FrameLayout {
	private static final int OVALS = 2;

	private final ImageView mIconView;
	private final int[] mColors = new int[OVALS];
	private final int[] mRippleColors = new int[OVALS];
	private int mIconWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int mIconHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	@Nullable private ValueAnimator mAnimator;

	public FloatActionButton(Context context) {
		this(context, null);
	}

	public FloatActionButton(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		GradientDrawable[] ovals = new GradientDrawable[OVALS];
		for (int i = 0; i < OVALS; i++) {
			ovals[i] = new GradientDrawable();
			ovals[i].setShape(GradientDrawable.OVAL);
			ovals[i].setColor(Color.TRANSPARENT);
		}
		// LayerDrawable draws in array order, so oval 1 is drawn over oval 0.
		setBackground(new LayerDrawable(ovals));
		mIconView = new ImageView(context);
		// The icon shows the pressed state of the button.
		mIconView.setDuplicateParentStateEnabled(true);
		addView(mIconView, new LayoutParams(mIconWidth, mIconHeight, Gravity.CENTER));
		setClickable(true);
		setFocusable(true);
	}

	public void setIconDrawable(@Nullable Drawable drawable) {
		mIconView.setImageDrawable(drawable);
	}

	/** The size of the icon; a size that is not positive lets the icon take its own. */
	public void setLayoutDimensions(int width, int height) {
		// A size that is not positive (e.g. -1, the intrinsic size of a drawable without one)
		// becomes wrap content.
		mIconWidth = width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT;
		mIconHeight = height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
		applyIconSize();
	}

	/** Scales the icon (when it has a size of its own). */
	public void adjustIconDimensions(float scaleFactor) {
		// WRAP_CONTENT is negative, so a wrapped size is not scaled. E.g. 48 × 0.75 = 36;
		// fractions are cut off.
		if (mIconWidth > 0) mIconWidth = (int) (mIconWidth * scaleFactor);
		if (mIconHeight > 0) mIconHeight = (int) (mIconHeight * scaleFactor);
		applyIconSize();
	}

	private void applyIconSize() {
		// The cast holds because the icon was added with FrameLayout params.
		LayoutParams params = (LayoutParams) mIconView.getLayoutParams();
		params.width = mIconWidth;
		params.height = mIconHeight;
		mIconView.setLayoutParams(params);
	}

	/** The colour of the outer oval. */
	public void setButtonBackground(@ColorInt int color) {
		setButtonBackground(color, 0);
	}

	public void setButtonBackground(@ColorInt int color, int ovalId) {
		mColors[ovalId] = color;
		// While a pulse runs, the animator sets oval 0's colour. The new colour shows when the
		// pulse stops, and the next pulse starts from it.
		if (mAnimator == null) updateOvals();
	}

	/** The colour the outer oval takes while the button is pressed. */
	public void setBackgroundRippleColor(@ColorInt int color) {
		setBackgroundRippleColor(color, 0);
	}

	public void setBackgroundRippleColor(@ColorInt int color, int ovalId) {
		// 0, the default, means no pressed colour, and updateOvals keeps the normal one. A fully
		// transparent pressed colour therefore cannot be set.
		mRippleColors[ovalId] = color;
	}

	/** The outer oval's colour darkened, as it looks pressed. */
	@ColorInt
	public int makePressedColor() {
		int color = mColors[0];
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Brightness is halved, e.g. 0.8 becomes 0.4. A fully transparent colour is made opaque so
		// that the pressed colour shows.
		hsv[2] *= 0.5f;
		return Color.HSVToColor(Color.alpha(color) == 0 ? 0xFF : Color.alpha(color), hsv);
	}

	/** Pulses the outer oval between the pressed colour and its own. */
	public void playBackgroundAnimation() {
		playBackgroundAnimation(makePressedColor());
	}

	/** Pulses the outer oval between the given colour and its own. */
	public void playBackgroundAnimation(@ColorInt int color) {
		// Only one pulse runs at a time; the previous one is cancelled.
		stopAnimator();
		// The pulse goes from the current colour to the given one in 800 ms, then back, until it
		// is stopped.
		mAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), mColors[0], color);
		mAnimator.setDuration(800);
		mAnimator.setRepeatMode(ValueAnimator.REVERSE);
		mAnimator.setRepeatCount(ValueAnimator.INFINITE);
		mAnimator.addUpdateListener(animation -> oval(0).setColor((Integer) animation.getAnimatedValue()));
		mAnimator.start();
	}

	public void stopBackgroundAnimation() {
		stopAnimator();
		// The colours are restored, the pressed one if the button is still pressed.
		updateOvals();
	}

	private void stopAnimator() {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// While a pulse runs, pressing does not interrupt it. The instanceof check skips a
		// background that is not the layered ovals, e.g. before the constructor sets it.
		if (getBackground() instanceof LayerDrawable && mAnimator == null) updateOvals();
	}

	private void updateOvals() {
		boolean pressed = isPressed();
		for (int i = 0; i < OVALS; i++) {
			oval(i).setColor(pressed && mRippleColors[i] != 0 ? mRippleColors[i] : mColors[i]);
		}
	}

	/** The oval that the background draws (a mutated background, its alpha set, holds copies of the first ones). */
	private GradientDrawable oval(int i) {
		return (GradientDrawable) ((LayerDrawable) getBackground()).getDrawable(i);
	}
}
