/*
 * Draws a horizontal track with a round thumb and maps touches along it to a float progress from 0
 * to mMax. Every change, from code or touch, goes through the private setProgress, which clamps,
 * redraws and notifies the listener with a fromUser flag. A gesture reports onStartTracking on
 * down and onStopTracking on up or cancel.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Units;

/**
 * A horizontal slider from 0 to its maximum: the user drags the thumb along the track; each change is told to
 * the listener.
 */
public abstract class BaseSlider extends View {

	public interface OnProgressChangeListener {
		void onStopTracking(BaseSlider slider);

		void onStartTracking(BaseSlider slider);

		void onProgressChanged(BaseSlider slider, float progress, boolean fromUser);
	}

	private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mThumbRadius = Units.dp(10.0f);
	private int mMax = 100;
	private float mProgress;
	@Nullable private OnProgressChangeListener mListener;

	public BaseSlider(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		mTrackPaint.setColor(AndroidUtil.getColor(R.color.white_color));
		mTrackPaint.setStrokeWidth(Units.dp(2.0f));
		mThumbPaint.setColor(AndroidUtil.getColor(R.color.white_color));
	}

	public void setMax(int max) {
		mMax = max;
		// Pulls the current progress down to the new maximum; the listener hears of it with
		// fromUser false.
		setProgress(Math.min(mProgress, max));
	}

	public void setProgress(float progress) {
		setProgress(progress, false);
	}

	private void setProgress(float progress, boolean fromUser) {
		// Clamps to 0..mMax; an unchanged value returns early, so repeated touches at one spot
		// neither redraw nor notify.
		float value = Math.max(0, Math.min(mMax, progress));
		if (value == mProgress) return;
		mProgress = value;
		invalidate();
		if (mListener != null) mListener.onProgressChanged(this, value, fromUser);
	}

	public void setOnProgressChangeListener(@Nullable OnProgressChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height fits the thumb's diameter plus vertical padding unless the parent's spec
		// overrides it.
		int height = resolveSize(mThumbRadius * 2 + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float start = getPaddingStart() + mThumbRadius;
		float end = getWidth() - getPaddingEnd() - mThumbRadius;
		float y = getHeight() / 2f;
		canvas.drawLine(start, y, end, y, mTrackPaint);
		// With start 20, end 220 and progress 25 of 100, x = 20 + 200 * 0.25 = 70; a zero maximum
		// keeps the thumb at start.
		float x = start + (end - start) * (mMax == 0 ? 0 : mProgress / mMax);
		canvas.drawCircle(x, y, mThumbRadius, mThumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		float start = getPaddingStart() + mThumbRadius;
		float width = getWidth() - getPaddingEnd() - mThumbRadius - start;
		// Uses the same track bounds as onDraw: with start 20, width 200, mMax 100 and touch x
		// 120, position is 50.
		float position = width <= 0 ? 0 : (event.getX() - start) / width * mMax;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps parents from intercepting the rest of this gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
				if (mListener != null) mListener.onStartTracking(this);
				setProgress(position, true);
				return true;
			case MotionEvent.ACTION_MOVE:
				setProgress(position, true);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setProgress(position, true);
				if (mListener != null) mListener.onStopTracking(this);
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}
}
