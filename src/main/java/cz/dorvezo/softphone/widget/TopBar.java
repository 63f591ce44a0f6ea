package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * The bar over the full-screen video: a back button, the other party's name, and either the call's time or,
 * before the call is up, the number and the call's state.
 */
public class TopBar extends LinearLayout {

	public interface OnBackClickListener {
		void onBackClicked();
	}

	private final ImageView mBackView;
	private final TextView mTitleView;
	private final TextView mNumberView;
	private final TextView mStateView;
	private final Chronometer mTimeView;

	public TopBar(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		mBackView = new ImageView(context);
		mBackView.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_arrow_back_24dp));
		mBackView.setContentDescription(context.getString(R.string.lbl_back));
		addView(mBackView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		// Width 0 with weight 1 lets the texts take the room the back button leaves.
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mTitleView = addText(texts, context);
		mNumberView = addText(texts, context);
		mStateView = addText(texts, context);
		mTimeView = new Chronometer(context);
		// The time sits under the texts and stays hidden until startCallElapsedTime.
		texts.addView(mTimeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mTimeView.setVisibility(GONE);
	}

	private static TextView addText(LinearLayout parent, Context context) {
		TextView view = new TextView(context);
		view.setSingleLine(true);
		parent.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return view;
	}

	public void setOnBackClickListener(@Nullable OnBackClickListener listener) {
		// A null listener removes the click handling.
		mBackView.setOnClickListener(listener == null ? null : v -> listener.onBackClicked());
	}

	public void setTitle(String title) {
		mTitleView.setText(title);
	}

	public void setNumber(String number) {
		mNumberView.setText(number);
		// Only null hides the number; an empty string still shows the view.
		mNumberView.setVisibility(number == null ? GONE : VISIBLE);
	}

	/** Starts the call's time at the base (on the {@link android.os.SystemClock#elapsedRealtime} clock). */
	public void startCallElapsedTime(long base) {
		// The chronometer shows elapsedRealtime minus the base. E.g. a base 65000 ms ago shows
		// 01:05.
		mTimeView.setBase(base);
		mTimeView.setVisibility(VISIBLE);
		mTimeView.start();
	}

	public void stopCallElapsedTime() {
		mTimeView.stop();
		mTimeView.setVisibility(GONE);
	}

	/**
	 * Shows the name, and the number and the state while the call is not up (null hides them).
	 *
	 * @param dismiss whether the call is not up, so that no time runs
	 */
	public void updateControlViews(String title, @Nullable String number, @Nullable String state, boolean dismiss) {
		setTitle(title);
		setNumber(number);
		mStateView.setText(state);
		// Only null hides the state; an empty string keeps the view shown.
		mStateView.setVisibility(state == null ? GONE : VISIBLE);
		// This method never starts the time. When dismiss is false, the time keeps running or
		// stays stopped as it was.
		if (dismiss) {
			stopCallElapsedTime();
		}
	}
}
