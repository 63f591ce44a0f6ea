/*
 * Vertical composite button that pairs a FloatActionButton with a title TextView, both inflated
 * from call_control_button and set up from the CallControlButton XML attributes. Changing the
 * background colour and stopping an animation both reapply the fixed 80% alpha. Click routing
 * depends on whether TalkBack is on when the listener is set. adjustDimenssions rescales the
 * button, its icon and the title in place.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.widget.FloatActionButton;
import cz.dorvezo.util.Util;

/**
 * Call control button
 * A button containing a drawable and a title
 *
 */
public class CallControlButton extends LinearLayout {

	public static final int BUTTON_ALPHA = 204; // 255 * 80%

	private FloatActionButton mActionButton;
	private TextView mActionTitleView;


	/**
	 * Background colour read from XML, defaulting to white; getColor returns it unchanged even
	 * after later setButtonBackground calls.
	 */
	private int mColor;

	public CallControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(LinearLayout.VERTICAL);
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.call_control_button, this);

		mActionButton = (FloatActionButton) findViewById(R.id._action_btn);

		mActionTitleView = (TextView) findViewById(R.id._action_title);

		setClickable(true);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.CallControlButton);
		mColor = a.getColor(R.styleable.CallControlButton_actionBackgroundColor,
				AndroidUtil.getColor(R.color.white_color));

		// Without an actionDrawable attribute the pause icon is used; a missing actionTitle gives
		// a null title.
		setActionDrawable(AndroidUtil.getDrawable(a.getResourceId(R.styleable.CallControlButton_actionDrawable, R.drawable.ic_pause_48dp)));
		setButtonBackground(mColor);
		setActionTitle(a.getString(R.styleable.CallControlButton_actionTitle));
		// The TypedArray is recycled only after all three attributes are read.
		a.recycle();
	}

	public void setActionDrawable(Drawable drawable) {
		mActionButton.setLayoutDimensions(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mActionButton.setIconDrawable(drawable);
	}

	/**
	 * Alpha is reapplied after the colour, since setting a new background could otherwise leave it
	 * fully opaque.
	 */
	public void setButtonBackground(int color) {
		mActionButton.setButtonBackground(color);
		DrawableUtil.setButtonAlpha(mActionButton, BUTTON_ALPHA);
	}

	public void setActionTitle(String text) {
		mActionTitleView.setText(text);
	}

	@Override
	public void setOnClickListener(View.OnClickListener onClickListener) {
		// Only one view gets the listener: with TalkBack on, the whole layout (icon plus title) is
		// the click target; otherwise only the round button is. The state is read when this is
		// called, so a later TalkBack change takes effect only when a listener is set again.
		final boolean isTalkbackOn = Util.isTalkBackEnabled();

		super.setOnClickListener(isTalkbackOn ? onClickListener : null);
		mActionButton.setOnClickListener(isTalkbackOn ? null : onClickListener);
	}

	public void playBackgroundAnimation() {
		mActionButton.playBackgroundAnimation();
	}

	public void playBackgroundAnimation(int ovalId) {
		mActionButton.playBackgroundAnimation(ovalId);
	}

	public void stopBackgroundAnimation() {
		mActionButton.stopBackgroundAnimation();
		// Restores the 80% alpha after the animation ends.
		DrawableUtil.setButtonAlpha(mActionButton, BUTTON_ALPHA);
	}

	public int getPressedColor() {
		return mActionButton.makePressedColor();
	}

	public void adjustDimenssions(float scaleFactor) {
		final LinearLayout.LayoutParams params = (LayoutParams) mActionButton.getLayoutParams();

		// The new size is based on the current layout width, so repeated calls compound: width 100
		// px scaled by 1.5 gives a 150×150 px button, and a second call gives 225. This assumes
		// the width is an exact pixel size.
		final int maxSize = (int) (params.width * scaleFactor);

		mActionButton.adjustIconDimensions(scaleFactor);

		params.width = maxSize;
		params.height = maxSize;
		// The compound assignment truncates to int, so a 10 px margin scaled by 1.25 becomes 12
		// px.
		params.topMargin *= scaleFactor;

		mActionButton.setLayoutParams(params);

		// getTextSize returns pixels, so the size is set back in pixel units to scale it without
		// converting.
		mActionTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActionTitleView.getTextSize() * scaleFactor);
	}

	public int getColor() {
		return mColor;
	}
}
