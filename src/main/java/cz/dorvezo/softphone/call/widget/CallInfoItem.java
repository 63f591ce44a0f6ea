/*
 * Builds a horizontal row in code: a title that takes the free width, then a text value and a
 * hidden picture value. Only one value shows at a time, because setInfoText and setInfoDrawable
 * each show their own view and hide the other. The title is read once, from the layout attributes.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * A line of the call-info dialog: its title (the "infoTitle" attribute) and the value, as text or as a picture.
 */
public class CallInfoItem extends LinearLayout {
	private final TextView mInfoView;
	private final ImageView mInfoImageView;

	public CallInfoItem(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		TextView titleView = new TextView(context);
		// Zero width with weight 1 lets the title take all the space the value leaves, which
		// pushes the value to the right end of the row.
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mInfoView = new TextView(context);
		addView(mInfoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mInfoImageView = new ImageView(context);
		// Starts hidden, so the row shows its text value until a picture is set.
		mInfoImageView.setVisibility(GONE);
		addView(mInfoImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CallInfoItem);
		titleView.setText(a.getString(R.styleable.CallInfoItem_infoTitle));
		// The attribute array is recycled only after the title has been read from it.
		a.recycle();
	}

	public void setInfoText(String text) {
		mInfoView.setText(text);
		mInfoView.setContentDescription(text);
		mInfoView.setVisibility(VISIBLE);
		mInfoImageView.setVisibility(GONE);
	}

	/**
	 * Changes only what accessibility reads for the text value; a later setInfoText replaces it
	 * with the text itself.
	 */
	public void setInfoContentDescription(String description) {
		mInfoView.setContentDescription(description);
	}

	/** Shows the value as a picture, described for accessibility. */
	public void setInfoDrawable(@DrawableRes int drawable, String description) {
		mInfoImageView.setImageDrawable(AndroidUtil.getDrawable(drawable));
		mInfoImageView.setContentDescription(description);
		mInfoImageView.setVisibility(VISIBLE);
		mInfoView.setVisibility(GONE);
	}
}
