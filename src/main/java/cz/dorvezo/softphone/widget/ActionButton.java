package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * A button of the call screen's bottom sheet (answer, reject, hang up …): a round icon with its title beneath,
 * which can stand at the start, in the middle or at the end of its place in the row.
 */
public class ActionButton extends LinearLayout {

	public enum Align {
		START, CENTER, END
	}

	private final FloatActionButton mButton;
	private final TextView mTitleView;

	public ActionButton(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setClickable(true);
		setFocusable(true);

		int size = AndroidUtil.getDimension(R.dimen.call_control_item_dim);
		mButton = new FloatActionButton(context);
		// The inner button takes no clicks, so taps reach this layout. Duplicating the parent's
		// state still shows it pressed while the whole button is pressed.
		mButton.setClickable(false);
		mButton.setDuplicateParentStateEnabled(true);
		addView(mButton, new LayoutParams(size, size));
		mTitleView = new TextView(context);
		mTitleView.setGravity(Gravity.CENTER);
		addView(mTitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionButton);
		mTitleView.setText(a.getString(R.styleable.ActionButton_actionTitle));
		// The title is also what accessibility services read for the button.
		setContentDescription(mTitleView.getText());
		int drawable = a.getResourceId(R.styleable.ActionButton_actionDrawable, 0);
		// Resource id 0 means the attribute is absent, and the button then gets no icon.
		if (drawable != 0) {
			setIcon(AndroidUtil.getDrawable(drawable));
		}
		mButton.setButtonBackground(a.getColor(R.styleable.ActionButton_actionBackgroundColor, AndroidUtil.getColor(R.color.call_control_item_bg)));
		a.recycle();
	}

	/** Gives the button its title, colour and icon. */
	public void decoreButton(String title, @ColorInt int color, @DrawableRes int drawable) {
		mTitleView.setText(title);
		setContentDescription(title);
		mButton.setButtonBackground(color);
		setIcon(AndroidUtil.getDrawable(drawable));
	}

	private void setIcon(Drawable icon) {
		// The icon is laid out at its intrinsic size. A drawable without one (-1) falls back to
		// wrap content in setLayoutDimensions.
		mButton.setLayoutDimensions(icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		mButton.setIconDrawable(icon);
	}

	/** Where the button stands in its place in the row. */
	public void adjustView(Align align) {
		// START and END align both the icon and the title. Any other value centres them.
		switch (align) {
			case START:
				setGravity(Gravity.START);
				break;
			case END:
				setGravity(Gravity.END);
				break;
			default:
				setGravity(Gravity.CENTER_HORIZONTAL);
				break;
		}
	}
}
