package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;

/**
 * The lock of one media stream in the call header: its icon (locked, unlocked, PBX trusted or not) and the key
 * exchange that secures it.
 */
public class SecurityLockView extends LinearLayout {
	private final ImageView mImageView;
	private final TextView mTextView;

	public SecurityLockView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mImageView = new ImageView(context);
		addView(mImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mTextView = new TextView(context);
		addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setSecurityText(String text) {
		mTextView.setText(text);
	}

	public void setSecureImage(@DrawableRes int drawable) {
		// 0 clears the icon instead of being looked up, since 0 is never a valid resource id
		// (Resources.ID_NULL).
		mImageView.setImageDrawable(drawable == 0 ? null : AndroidUtil.getDrawable(drawable));
	}
}
