package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * The call screen's DTMF keypad: twelve keys, each tagged with its character, and a key that hides the pad.
 */
public class KeypadView extends LinearLayout {
	/**
	 * Rows go from top to bottom, twelve characters in all to match mKeys: more would overflow the
	 * array, and fewer would leave nulls for the listener setters to hit.
	 */
	private static final String[] ROWS = {"123", "456", "789", "*0#"};

	private final TextView[] mKeys = new TextView[12];
	private final ImageView mDismissView;

	public KeypadView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundColor(AndroidUtil.getColor(R.color.call_screen_bg));
		int n = 0;
		for (String row : ROWS) {
			LinearLayout line = new LinearLayout(context);
			line.setOrientation(HORIZONTAL);
			addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			for (char c : row.toCharArray()) {
				TextView key = new TextView(context);
				key.setText(String.valueOf(c));
				// Click handlers read the character from the tag, not from the shown text.
				key.setTag(String.valueOf(c));
				key.setGravity(Gravity.CENTER);
				key.setTextSize(28);
				key.setTextColor(AndroidUtil.getColor(R.color.white_color));
				key.setMinHeight(AndroidUtil.getDimension(R.dimen.call_control_item_dim));
				// Zero width with weight 1 gives the three keys of a row equal widths.
				line.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
				mKeys[n++] = key;
			}
		}
		mDismissView = new ImageView(context);
		mDismissView.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_close_24dp));
		mDismissView.setContentDescription(context.getString(R.string.lbl_hide_keypad));
		addView(mDismissView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** The key that hides the pad. */
	public void setOnDismissClickedListener(@Nullable View.OnClickListener listener) {
		mDismissView.setOnClickListener(listener);
	}

	/** A click on a key; the key's tag is its character. */
	public void setOnDigitsClickListener(@Nullable View.OnClickListener listener) {
		// A null listener removes click handling from every key.
		for (TextView key : mKeys) {
			key.setOnClickListener(listener);
		}
	}

	/** Touches of the keys (to play a key's tone while it is held); null for none. */
	public void setOnDigitsTouchListener(@Nullable View.OnTouchListener listener) {
		for (TextView key : mKeys) {
			key.setOnTouchListener(listener);
		}
	}
}
