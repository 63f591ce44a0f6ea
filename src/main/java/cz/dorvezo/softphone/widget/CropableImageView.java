package cz.dorvezo.softphone.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view whose picture the user zooms with two fingers (between the minimal and maximal zoom) and moves
 * with one; the picture never leaves the view's edges. At zoom 1 it fits the view.
 */
public class CropableImageView extends AppCompatImageView {
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private float mMinZoom = 1f;
	private float mMaxZoom = 3f;
	private float mZoom = 1f;
	private float mLastX;
	private float mLastY;

	public CropableImageView(Context context) {
		this(context, null);
	}

	public CropableImageView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		// With the matrix scale type, only the image matrix decides where the picture is drawn.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setMinZoom(float minZoom) {
		mMinZoom = minZoom;
	}

	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	@Override
	public void setImageDrawable(@Nullable Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	/** Fits the picture in the view, centred, at zoom 1. */
	private void resetMatrix() {
		if (mMatrix == null) return; // called by the super constructor, before the fields are set
		Drawable drawable = getDrawable();
		mZoom = 1f;
		mBaseMatrix.reset();
		// With no picture, an empty view or a picture without an intrinsic size, the base matrix
		// stays the identity.
		if (drawable != null && getWidth() > 0 && getHeight() > 0 && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			mBaseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		mMatrix.set(mBaseMatrix);
		setImageMatrix(mMatrix);
	}

	/** Zooms by the factor around the point, within the zoom limits. */
	private void zoomBy(float factor, float focusX, float focusY) {
		// The zoom is clamped, and mZoom keeps the total zoom over the base. E.g. zoom 2.5, factor
		// 1.5, max 3: the target is 3, so the matrix scales by 3 / 2.5 = 1.2.
		float zoom = Math.max(mMinZoom, Math.min(mMaxZoom, mZoom * factor));
		mMatrix.postScale(zoom / mZoom, zoom / mZoom, focusX, focusY);
		mZoom = zoom;
		keepInside();
	}

	/** Moves the picture back so that it covers the view where it can, or is centred where it is smaller. */
	private void keepInside() {
		Drawable drawable = getDrawable();
		if (drawable == null) return;
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		// A picture narrower than the view is centred. A wider one moves only by the gap it left
		// at an edge. E.g. view 100 wide, picture from 10 to 160: dx = min(0, -10) + max(0, -60) =
		// -10, so its left edge meets 0.
		float dx = rect.width() <= getWidth() ? getWidth() / 2f - rect.centerX() : Math.min(0, -rect.left) + Math.max(0, getWidth() - rect.right);
		float dy = rect.height() <= getHeight() ? getHeight() / 2f - rect.centerY() : Math.min(0, -rect.top) + Math.max(0, getHeight() - rect.bottom);
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// One finger drags only while no pinch runs; during a pinch the scale around the
				// focus already moves the picture.
				if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
					mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
					keepInside();
				}
				// The last point is updated on every move, dragged or not, so the next drag does
				// not jump.
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP: {
				// When a finger lifts, the drag continues from the other of the first two fingers,
				// not from where the lifted one was.
				int index = event.getActionIndex() == 0 ? 1 : 0;
				mLastX = event.getX(index);
				mLastY = event.getY(index);
				break;
			}
			default:
				break;
		}
		// Every event is consumed; a view that does not take ACTION_DOWN gets no moves.
		return true;
	}
}
