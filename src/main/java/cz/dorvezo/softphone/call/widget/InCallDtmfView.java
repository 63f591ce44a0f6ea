/*
 * Hosts a RecyclerView grid of DTMF keys whose column count is fixed at construction from the
 * screen width, and always measures itself to a fixed panel height.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.call.adapter.InCallDtmfGridAdapter;

public class InCallDtmfView extends FrameLayout {

	private RecyclerView mDtmfRecyclerView;
	private int mMaxHeight;

	public InCallDtmfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxHeight = AndroidUtil.getDimension(R.dimen.in_call_dtmf_panel_height);
		mDtmfRecyclerView = new RecyclerView(context);
		// The third argument is the gravity, 1 being Gravity.CENTER_HORIZONTAL.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		addView(mDtmfRecyclerView, layoutParams);
		mDtmfRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), getColumnCount(), RecyclerView.VERTICAL, false));
	}

	public void setAdapter(InCallDtmfGridAdapter inCallDtmfGridAdapter) {
		mDtmfRecyclerView.setAdapter(inCallDtmfGridAdapter);
	}

	// Number of icon-sized cells that fit into the screen width
	private int getColumnCount() {
		// For example, an icon dimension of 48 px gives (int)(48 × 1.33 + 1) = 64, so a 1080 px
		// screen yields 16 columns; both steps truncate.
		int ciWidth = ((int) ((int) AndroidUtil.getResources().getDimension(R.dimen.dimen_ab_icon) * 1.33f + 1f));
		return AndroidUtil.getScreenWidth() / ciWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Whatever the parent offers, the height is forced to exactly mMaxHeight, while the width
		// spec passes through unchanged.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
