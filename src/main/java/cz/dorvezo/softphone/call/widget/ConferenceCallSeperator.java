package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Units;

/**
 * The line in the call list between the last call of a conference and the calls that follow it.
 */
public class ConferenceCallSeperator extends View {
	private final int mHeight = Units.dp(2.0f);

	public ConferenceCallSeperator(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(AndroidUtil.getColor(R.color.call_action_item_active_color));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is as the parent allows. Height is 2 dp, cut down by an AT_MOST limit and replaced
		// by an EXACTLY size (resolveSize).
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(mHeight, heightMeasureSpec));
	}
}
