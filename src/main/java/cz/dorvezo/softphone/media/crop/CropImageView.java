/*
 * A square crop frame sits over a bitmap, and the user drags, pinch-zooms, rotates and
 * corner-resizes until the wanted region lies inside it; that region is then cut out of the
 * bitmap. Where the image sits is held in mImageMatrix, which maps bitmap pixels to view
 * coordinates. The frame is laid out once in onDraw, and each gesture post-multiplies the matrix
 * and clamps it against the stored mOriginalCropRect. onDraw builds both matrices lazily after
 * initialize or reset, and onTouchEvent ignores input until that has happened. getResult inverts
 * the matrix to map the frame back into bitmap pixels.
 */
package cz.dorvezo.softphone.media.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Units;

/**
 * Main crop image view.
 */
public class CropImageView extends View
{
    /**
     * Reports only the two matrix-initialisation failures in onDraw.
     */
    private static final Log LOG = new Log(CropImageView.class);

    /**
     * resizeCropRect rejects a corner drag that would make the frame narrower or shorter than a
     * quarter of its starting size; an 826.2 px frame stops shrinking near 206.55 px.
     */
    private static final float MAX_CROP_RECT_ZOOM = 4.f;

    /**
     * Padding value that is subtracted from each side when ImageRect is within CropRect
     * range. Value of 1/n (default n=6) means that there always has to be at least one
     * slot of size equal to 1/n from CropRect size
     **/
    private static final float TRANSLATE_TOLERANCE = 1.0f / 6.0f;

    /**
     * View is inset by a ratio specified here. Both vertically and horizontally.
     */
    private static final float VIEW_INSET_RATIO = 0.05f;

    /**
     * initCropMatrix sizes the frame's side to this fraction of the inset view width: a 1080 px
     * canvas loses 54 px per side to the inset, leaving 972 px, so the side is about 826.2 px.
     */
    private static final float CROP_SCREEN_RATIO = 0.85f;

    /**
     * Corner indices returned by getCropCorner and kept in mCorner; -1 there means no corner was
     * hit.
     */
    private static final int CORNER_TL = 0;
    private static final int CORNER_TR = 1;
    private static final int CORNER_BL = 2;
    private static final int CORNER_BR = 3;

    /**
     * Starting square for the frame before initCropMatrix scales it; the scale factor is computed
     * from this width, so only its equal sides affect the final frame, not its absolute size.
     */
    private static final int CROP_OUTPUT_X = Units.dp(100.0f);
    private static final int CROP_OUTPUT_Y = Units.dp(100.0f);

    /**
     * Source image; onDraw draws nothing while it is null.
     */
    private Bitmap           mBitmap;
    /**
     * Bitmap bounds in its own pixels (0, 0, width, height); it is mapped through mImageMatrix
     * whenever the on-screen image bounds are needed.
     */
    private RectF            mOriginalImageRect = new RectF();
    /**
     * Scratch rectangle for the image's current on-screen bounds; each method refills it from
     * mOriginalImageRect before reading it, since any earlier matrix change makes its contents
     * stale.
     */
    private RectF            mCurrentImageRect  = new RectF();
    /**
     * Frame in view coordinates. It changes only while a corner is dragged and is set back to
     * mOriginalCropRect when that finger lifts.
     */
    private RectF            mCropRect          = new RectF();
    /**
     * Frame as first laid out; zoom and translate clamp the image against it, and it is the
     * reference for the resize limit and the release-time zoom.
     */
    private RectF            mOriginalCropRect  = new RectF();
    /**
     * Candidate frame for resizeCropRect, copied into mCropRect only when it passes the size
     * limit.
     */
    private RectF            mTestCropRect      = new RectF();
    /**
     * Cached canvas size and the inset area that both the frame and the fitted image are centred
     * in.
     */
    private RectF            mCanvasRect        = new RectF();
    private RectF            mViewRect          = new RectF();
    private Paint            mBitmapPaint       = new Paint();
    private Paint            mCropRectPaint     = new Paint();
    private Paint            mShadowPaint       = new Paint();
    /**
     * Pinch ratio already applied on the previous move, so each move applies only the change since
     * then.
     */
    private float            mScale;
    /**
     * Finger distance when the second finger went down; the baseline for pinch ratios.
     */
    private float            mTouchDistance;
    /**
     * Sum of every angle passed to rotate, starting from the initial rotation.
     */
    private int              mRotation        = 0;
    private int              mInitialRotation = 0;
    private Drawable         mCropIndicator;
    private int              mIndicatorSize;
    /**
     * Null means the layout is pending; onDraw creates it and touch handling and getResult need it
     * non-null.
     */
    private Matrix           mImageMatrix        = null;
    private Matrix           mImageMatrixInverse = new Matrix();
    /**
     * Null also triggers a full layout rebuild on the next draw.
     */
    private Matrix           mCropMatrix         = null;
    /**
     * Last finger position, used to turn move events into drag deltas.
     */
    private float            mPrevX              = 0.0f;
    private float            mPrevY              = 0.0f;
    /**
     * Corner chosen by the current or most recent corner drag; resize, release handling and bounds
     * checks all branch on it.
     */
    private int              mCorner             = 1;

    // current state of crop view
    private enum Mode
    {
        /**
         * NONE is idle, MOVE drags the image, CORNER resizes the frame from one corner, ZOOM is a
         * two-finger pinch; a first finger chooses MOVE or CORNER only from NONE.
         */
        NONE,
        MOVE,
        CORNER,
        ZOOM
    }

    /**
     * Besides steering touch handling, any state other than NONE makes onDraw show the thirds
     * grid.
     */
    private Mode mState = Mode.NONE;

    /**
     * Each constructor ends in setup, so paints and the indicator drawable exist before the first
     * draw.
     */
    public CropImageView(Context context)
    {
        super(context);
        setup();
    }

    public CropImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup();
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * Reset crop view - remove crop rectangle and draw default image.
     */
    public void reset()
    {
        // With both matrices cleared, the next onDraw lays the frame and image out again from
        // mInitialRotation, dropping every pan, zoom and rotation.
        mImageMatrix = null;
        mCropMatrix = null;
        invalidate();
    }

    /**
     * Initialize paints to draw bitmap, crop rectangle and shadow around crop rectangle.
     */
    private void setup()
    {
        // The indicator size also sets the touch hit boxes in getCropCorner, which are twice this
        // size on each axis.
        mCropIndicator = AndroidUtil.getDrawable(R.drawable.camera_crop);
        mIndicatorSize = AndroidUtil.getDimension(R.dimen.crop_indicator_size);

        mCropRectPaint.setStyle(Paint.Style.STROKE);
        mCropRectPaint.setColor(Color.WHITE);
        // The same paint draws the frame and the grid lines, so both share this stroke width.
        mCropRectPaint.setStrokeWidth(6.0f);

        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setFilterBitmap(true);

        mShadowPaint.setStyle(Paint.Style.FILL);
        mShadowPaint.setColor(0x88000000);
    }

    /**
     * Initialize crop view with bitmap from external picture or camera preview
     * @param bitmap bitmap to be cropped
     * @param initialRotation rotation of a preview or picture in degrees
     */
    public void initialize(Bitmap bitmap, int initialRotation)
    {
        // The matrices are left as they are, so an earlier layout is kept for a new bitmap unless
        // reset clears it.
        mBitmap = bitmap;
        mOriginalImageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mCurrentImageRect.set(mOriginalImageRect);
        mInitialRotation = initialRotation;
        mRotation = initialRotation;
        invalidate();
    }

    /**
     * Main touch handler. Handles translation, zooming and resizing touch events.
     * @param event The motion event.
     * @return {@code true} always.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        final float x = event.getX();
        final float y = event.getY();
        // Until onDraw has created mImageMatrix, events are consumed but change nothing.
        if (mImageMatrix != null && mImageMatrixInverse != null)
        {
            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    // A first finger picks a mode only when idle; its position becomes the origin
                    // for drag deltas.
                    if (mState == Mode.NONE)
                    {
                        mPrevX = event.getX();
                        mPrevY = event.getY();

                        // A touch inside a corner's hit box resizes the frame; a touch anywhere
                        // else drags the image.
                        mCorner = getCropCorner(event.getX(), event.getY());

                        if (mCorner != -1)
                        {
                            mState = Mode.CORNER;
                        }
                        else
                        {
                            mState = Mode.MOVE;
                        }
                    }
                    break;
                // A second finger starts a pinch from any mode; mScale starts at 1 so the first
                // move applies the whole ratio against the starting distance.
                case MotionEvent.ACTION_POINTER_DOWN:
                    mState = Mode.ZOOM;
                    mTouchDistance = getDistance(event);
                    mScale = 1.0f;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mState == Mode.MOVE)
                    {
                        translate(x - mPrevX, y - mPrevY);
                        mPrevX = x;
                        mPrevY = y;
                        invalidate();
                    }
                    else if (mState == Mode.ZOOM)
                    {
                        // Incremental pinch: start 200 px apart, last move at 300 (mScale 1.5),
                        // now 330 gives newScale 1.65, so only 1.65 / 1.5 = 1.1 is applied on top.
                        float newDistance = getDistance(event);
                        float newScale = newDistance / mTouchDistance;
                        float scale = newScale / mScale;
                        PointF point = new PointF();
                        // The pivot is the midpoint of the last recorded first-finger position and
                        // pointer 1's current position.
                        getEventCenter(point, event);
                        zoom(scale, point);
                        mScale = newScale;
                    }
                    else if (mState == Mode.CORNER)
                    {
                        // Growing the frame past its starting width instead zooms the image out by
                        // original/current width, e.g. 826.2 / 900 ≈ 0.918, so more image fits;
                        // zoom may decline when the image already matches the frame.
                        resizeCropRect(x - mPrevX, y - mPrevY);
                        if (mCropRect.width() > mOriginalCropRect.width())
                        {
                            float xCenter = mCropRect.centerX();
                            float yCenter = mCropRect.centerY();
                            // The pivot is the corner opposite the dragged one, which
                            // resizeCropRect never moves, so that corner stays fixed while the
                            // image scales.
                            switch (mCorner)
                            {
                                case CORNER_TL:
                                    xCenter = mCropRect.right;
                                    yCenter = mCropRect.bottom;
                                    break;
                                case CORNER_TR:
                                    xCenter = mCropRect.left;
                                    yCenter = mCropRect.bottom;
                                    break;
                                case CORNER_BL:
                                    xCenter = mCropRect.right;
                                    yCenter = mCropRect.top;
                                    break;
                                case CORNER_BR:
                                    xCenter = mCropRect.left;
                                    yCenter = mCropRect.top;
                                    break;
                            }
                            zoom(mOriginalCropRect.width() / mCropRect.width(), new PointF(xCenter,
                                                                                           yCenter));
                        }
                        invalidate();
                        mPrevX = x;
                        mPrevY = y;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting either pinch finger ends the gesture; the remaining finger does
                    // nothing until a fresh first-finger down.
                    mState = Mode.NONE;
                    break;
                case MotionEvent.ACTION_UP:
                    if (mState == Mode.MOVE)
                    {
                        // translate let image edges sit up to a sixth inside the frame while
                        // dragging; on release fixTranslation snaps the image back to cover the
                        // frame.
                        fixTranslation();
                        invalidate();
                    }
                    else if (mState == Mode.CORNER)
                    {
                        // A frame shrunk to, say, 413.1 of 826.2 px gives zoom 2, so the image is
                        // magnified by that ratio around the frame centre and the frame returns to
                        // its starting size.
                        if (mCropRect.width() < mOriginalCropRect.width())
                        {
                            float zoom = 1 / (mCropRect.width() / mOriginalCropRect.width());
                            float diffx = 0, diffy = 0;
                            switch (mCorner)
                            {
                                case CORNER_TL:
                                    // Each shift is half the dragged corner's horizontal travel,
                                    // with the vertical sign following that corner's direction;
                                    // translate still applies its edge limits.
                                    diffx = (mOriginalCropRect.left - mCropRect.left) / 2;
                                    diffy = diffx;
                                    break;
                                case CORNER_TR:
                                    diffx = (mOriginalCropRect.right - mCropRect.right) / 2;
                                    diffy = -diffx;
                                    break;
                                case CORNER_BL:
                                    diffx = (mOriginalCropRect.left - mCropRect.left) / 2;
                                    diffy = -diffx;
                                    break;
                                case CORNER_BR:
                                    diffx = (mOriginalCropRect.right - mCropRect.right) / 2;
                                    diffy = diffx;
                                    break;
                            }
                            // This scale goes straight onto the matrix, bypassing zoom's limits;
                            // only translate's clamp follows.
                            mImageMatrix.postScale(zoom, zoom, mCropRect.centerX(), mCropRect.centerY());
                            translate(diffx, diffy);
                        }
                        // The frame is put back to its starting size before the bounds check reads
                        // it.
                        mCropRect.set(mOriginalCropRect);
                        checkCropRectOutOfBounds();
                        invalidate();
                    }
                    // Every last-finger lift returns to idle, which also hides the grid.
                    mState = Mode.NONE;
                    break;
            }
            // Redraw after every handled event, including those that changed no state.
            invalidate();
        }
        // Returning true for every event keeps the view receiving the rest of each gesture.
        return true;
    }

    /**
     * Crop rectangle should never go out of view bounds, make sure it fits within image bounds.
     */
    private void checkCropRectOutOfBounds()
    {
        // For the last-dragged corner, only the two edges that corner moves are compared with the
        // image's on-screen bounds. The first edge found outside sets one amount, which moves that
        // corner along both axes so the frame stays square.
        float translate = 0.0f;
        // The matrix was just scaled or shifted, so the image bounds are measured again here.
        mCurrentImageRect.set(mOriginalImageRect);
        mImageMatrix.mapRect(mCurrentImageRect);

        switch (mCorner)
        {
            case CORNER_TL:
                if (mCropRect.top < mCurrentImageRect.top)
                {
                    translate = mCurrentImageRect.top - mCropRect.top;
                }
                else if (mCropRect.left < mCurrentImageRect.left)
                {
                    translate = mCurrentImageRect.left - mCropRect.left;
                }
                mCropRect.top += translate;
                mCropRect.left += translate;
                break;
            case CORNER_TR:
                if (mCropRect.top < mCurrentImageRect.top)
                {
                    translate = mCurrentImageRect.top - mCropRect.top;
                }
                else if (mCropRect.right > mCurrentImageRect.right)
                {
                    translate = mCropRect.right - mCurrentImageRect.right;
                }
                mCropRect.top += translate;
                mCropRect.right -= translate;
                break;
            case CORNER_BL:
                if (mCropRect.bottom > mCurrentImageRect.bottom)
                {
                    translate = mCurrentImageRect.bottom - mCropRect.bottom;
                }
                else if (mCropRect.left < mCurrentImageRect.left)
                {
                    translate = mCropRect.left - mCurrentImageRect.left;
                }
                mCropRect.bottom += translate;
                mCropRect.left -= translate;
                break;
            case CORNER_BR:
                if (mCropRect.bottom > mCurrentImageRect.bottom)
                {
                    translate = mCurrentImageRect.bottom - mCropRect.bottom;
                }
                else if (mCropRect.right > mCurrentImageRect.right)
                {
                    translate = mCurrentImageRect.right - mCropRect.right;
                }
                mCropRect.bottom += translate;
                mCropRect.right += translate;
                break;
        }
    }

    /**
     * Scale bitmap image around given center point
     * @param scale scale factor
     * @param p scaling center point
     */
    private void zoom(float scale, PointF p)
    {
        Matrix m = new Matrix();
        float[] v = new float[9];
        mImageMatrix.getValues(v);
        m.set(mImageMatrix);
        m.postScale(scale, scale, p.x, p.y);

        mCurrentImageRect.set(mOriginalImageRect);
        mImageMatrix.mapRect(mCurrentImageRect);
        // A zoom-out is ignored once the image already matches the frame in height or width. Both
        // sides are rounded up first, so 826.1 and 826.2 count as equal.
        if (scale < 1.0f &&
            (Math.ceil(mCurrentImageRect.height()) == Math.ceil(mOriginalCropRect.height()) ||
                     Math.ceil(mCurrentImageRect.width()) ==
                     Math.ceil(mOriginalCropRect.width())))
        {
            return;
        }

        // The scale is applied first and corrected afterwards; the steps below repair a zoom-out
        // that went too far and any exposed edge.
        mImageMatrix.postScale(scale, scale, p.x, p.y);
        mCurrentImageRect.set(mOriginalImageRect);
        mImageMatrix.mapRect(mCurrentImageRect);

        // After zooming out, an image smaller than the frame is scaled back up by the larger
        // shortfall ratio: 700 px wide against 826.2 gives about 1.18 on both axes.
        if (scale < 1.0f)
        {
            // make sure that image can't be zoomed out below crop rect size
            float modifyScale = 1;
            float widthModifyScale = 1;
            if (mCurrentImageRect.height() < mOriginalCropRect.height())
            {
                modifyScale = mOriginalCropRect.height() / mCurrentImageRect.height();
            }
            if (mCurrentImageRect.width() < mOriginalCropRect.width())
            {
                widthModifyScale = mOriginalCropRect.width() / mCurrentImageRect.width();
            }
            if (widthModifyScale > modifyScale)
            {
                modifyScale = widthModifyScale;
            }
            if (modifyScale != 1)
            {
                // With no pivot this scales about the view origin, which moves the image; the edge
                // shift below puts it back over the frame.
                mImageMatrix.postScale(modifyScale, modifyScale);
                mCurrentImageRect.set(mOriginalImageRect);
                mImageMatrix.mapRect(mCurrentImageRect);
            }
        }

        // One correction per axis moves the first edge found inside the frame back to the frame
        // edge, so the image covers the frame again.
        float diffx = 0;
        float diffy = 0;
        if (mCurrentImageRect.left > mOriginalCropRect.left)
        {
            diffx = mOriginalCropRect.left - mCurrentImageRect.left;
        }
        else if (mCurrentImageRect.right < mOriginalCropRect.right)
        {
            diffx = mOriginalCropRect.right - mCurrentImageRect.right;
        }

        if (mCurrentImageRect.top > mOriginalCropRect.top)
        {
            diffy = mOriginalCropRect.top - mCurrentImageRect.top;
        }
        else if (mCurrentImageRect.bottom < mOriginalCropRect.bottom)
        {
            diffy = mOriginalCropRect.bottom - mCurrentImageRect.bottom;
        }

        if (diffx != 0 || diffy != 0)
        {
            mImageMatrix.postTranslate(diffx, diffy);
        }
    }

    /**
     * Translate image on crop view, this should be called when user is dragging 
     * image around.
     * @param diffx difference on x axis
     * @param diffy difference on y axis
     */
    private void translate(float diffx, float diffy)
    {
        // checking currentImageRect and testCropRect edges collision
        mCurrentImageRect.set(mOriginalImageRect);
        mImageMatrix.mapRect(mCurrentImageRect);
        // Edges may sit up to a sixth of the frame size inside the frame during a drag; an 826.2
        // px frame gives about 137.7 px.
        float tx = mOriginalCropRect.width() * TRANSLATE_TOLERANCE;
        float ty = mOriginalCropRect.height() * TRANSLATE_TOLERANCE;
        // A move that would pass the left limit is cut to the remaining distance, or dropped when
        // the edge is already at the limit rounded up.
        if (mCurrentImageRect.left + diffx > mOriginalCropRect.left + tx)
        {
            if (mCurrentImageRect.left >= Math.ceil(mOriginalCropRect.left + tx))
            {
                diffx = 0;
            }
            else
            {
                diffx = mOriginalCropRect.left + tx - mCurrentImageRect.left;
            }
        }
        else if (mCurrentImageRect.right + diffx < mOriginalCropRect.right - tx)
        {
            // The right edge is tested against its limit rounded down, so a boundary already
            // reached within a pixel stops the horizontal move.
            if (mCurrentImageRect.right >= Math.floor(mOriginalCropRect.right - tx))
            {
                diffx = 0;
            }
            else
            {
                diffx = mCurrentImageRect.right - (mOriginalCropRect.right - tx);
            }
        }
        // The vertical axis follows the same limits with ty, independent of the horizontal result.
        if (mCurrentImageRect.top + diffy > mOriginalCropRect.top + ty)
        {
            if (mCurrentImageRect.top >= Math.ceil(mOriginalCropRect.top + ty))
            {
                diffy = 0;
            }
            else
            {
                diffy = mOriginalCropRect.top + ty - mCurrentImageRect.top;
            }
        }
        else if (mCurrentImageRect.bottom + diffy < mOriginalCropRect.bottom - ty)
        {
            if (mCurrentImageRect.bottom >= Math.floor(mOriginalCropRect.bottom - ty))
            {
                diffy = 0;
            }
            else
            {
                diffy = mCurrentImageRect.bottom - (mOriginalCropRect.bottom - ty);
            }
        }
        // The shift is in view coordinates, so drags follow the finger whatever the image's
        // rotation.
        mImageMatrix.postTranslate(diffx, diffy);
    }

    private void fixTranslation()
    {
        // Unlike translate, no tolerance is allowed: per axis, the first image edge inside
        // mCropRect is moved out to meet it, left before right and top before bottom.
        mCurrentImageRect.set(mOriginalImageRect);
        mImageMatrix.mapRect(mCurrentImageRect);
        float tempx = 0, tempy = 0;
        if (mCurrentImageRect.left > mCropRect.left)
        {
            tempx = mCropRect.left - mCurrentImageRect.left;
        }
        else if (mCurrentImageRect.right < mCropRect.right)
        {
            tempx = mCropRect.right - mCurrentImageRect.right;
        }
        if (mCurrentImageRect.top > mCropRect.top)
        {
            tempy = mCropRect.top - mCurrentImageRect.top;
        }
        else if (mCurrentImageRect.bottom < mCropRect.bottom)
        {
            tempy = mCropRect.bottom - mCurrentImageRect.bottom;
        }
        mImageMatrix.postTranslate(tempx, tempy);
    }

    /**
     * Rotate image around crop view center
     * @param rotateNum rotation degrees
     */
    public void rotate(int rotateNum)
    {
        mCurrentImageRect.set(mOriginalImageRect);
        mImageMatrix.mapRect(mCurrentImageRect);
        // The rotation pivots on the frame centre with no bounds correction afterwards;
        // mImageMatrix must already exist, so this works only after the first draw.
        mImageMatrix.postRotate(rotateNum, mCropRect.centerX(), mCropRect.centerY());
        mRotation += rotateNum;
        invalidate();
    }

    /**
     * @param event touch event
     * @return distance between fingers
     */
    private float getDistance(MotionEvent event)
    {

        // Needs at least two pointers; returns the straight-line distance, e.g. dx 120 and dy 160
        // give 200.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Put middle point coordinates of two fingers into PointF instance point.
     */
    private void getEventCenter(PointF point, MotionEvent event)
    {
        // Averages the stored first-finger position with pointer 1's current position rather than
        // reading pointer 0.
        float x = (mPrevX + event.getX(1)) / 2;
        float y = (mPrevY + event.getY(1)) / 2;
        point.set(x, y);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Nothing is drawn before initialize supplies a bitmap.
        if (mBitmap == null)
        {
            return;
        }

        // The cached rects are recomputed when both canvas dimensions differ from the cache. The
        // inset is a width fraction on both axes, so a 1080 px canvas gets a 54 px margin on every
        // side.
        if (mCanvasRect.width() != canvas.getWidth() &&
            mCanvasRect.height() != canvas.getHeight())
        {
            mCanvasRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
            mViewRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
            mViewRect.inset(canvas.getWidth() * VIEW_INSET_RATIO,
                            canvas.getWidth() * VIEW_INSET_RATIO);
        }

        // initialize crop rectangle, draw bitmap and set crop rectangle into center 
        // of view
        if (mImageMatrix == null || mCropMatrix == null)
        {
            // The frame starts as the dp square at the origin; the crop matrix then maps it to a
            // centred square, and a copy is saved as the starting frame.
            mCropRect.set(0, 0, CROP_OUTPUT_X, CROP_OUTPUT_Y);
            mCropMatrix = new Matrix();
            mCropMatrix.reset();

            // On either failure mImageMatrix stays null, so touches remain ignored and the next
            // draw retries the layout.
            if (!initCropMatrix(mCropMatrix, mCropRect, mViewRect))
            {
                LOG.error("Failed to initialize crop matrix");
                mImageMatrix = null;
                return;
            }
            mCropMatrix.mapRect(mCropRect);
            mOriginalCropRect.set(mCropRect);
            mImageMatrix = new Matrix();
            mImageMatrix.reset();
            // The image is fitted under the new frame using the initial rotation.
            if (!initImageMatrix(mImageMatrix, mOriginalImageRect, mViewRect, mCropRect,
                                 mInitialRotation))
            {
                LOG.error("Failed to initialize image matrix");
                mImageMatrix = null;
                return;
            }
        }
        // Drawing order matters: bitmap, frame outline, shadow over everything outside the frame,
        // grid only during a gesture, then the corner indicators on top.
        canvas.drawBitmap(mBitmap, mImageMatrix, mBitmapPaint);
        canvas.drawRect(mCropRect, mCropRectPaint);

        // darken everything except inside crop rect
        drawShadow(canvas);

        if (mState != Mode.NONE)
        {
            drawGrid(canvas);
        }
        drawIndicators(canvas);
    }

    public boolean initImageMatrix(Matrix matrix,
                                   RectF originalImageRect,
                                   RectF originalScreenRect,
                                   RectF originalCropRect,
                                   int initialRotation)
    {
        // The bitmap bounds are rotated first to learn the rotated box; Math.abs moves its
        // negative offsets back to the origin before scaling.
        RectF imageRect = new RectF();
        matrix.setRotate(initialRotation);
        matrix.mapRect(imageRect, originalImageRect);
        float translateX = Math.abs(imageRect.left);

        // Both ratios use the frame width because the frame is square; the larger one lets the
        // image cover it. For a 4000×3000 bitmap at 90°, the box is 3000×4000, so 826.2 / 3000 ≈
        // 0.2754 gives about 826.2×1101.6, centred in the view.
        float minScale = Math.max(originalCropRect.width() / imageRect.width(),
                                  originalCropRect.width() / imageRect.height());
        float translateY =
                originalScreenRect.top + (originalScreenRect.height() - imageRect.height() * minScale) * 0.5f;
        float translateX2 =
                originalScreenRect.left + (originalScreenRect.width() - imageRect.width() * minScale) * 0.5f;
        matrix.setRotate(initialRotation);
        matrix.postTranslate(translateX, Math.abs(imageRect.top));
        boolean scaled = matrix.postScale(minScale, minScale);
        boolean translated = matrix.postTranslate(translateX2, translateY);
        return scaled && translated;
    }

    /**
     * The frame's side becomes the set fraction of the screen rect's width, and the frame is
     * centred in that rect; a 972×1700 rect at (54, 54) gives a side of 826.2 and offsets of 126.9
     * and 490.9.
     */
    public boolean initCropMatrix(Matrix matrix,
                                  RectF originalCropRect,
                                  RectF originalScreenRect)
    {
        // The frame width serves for both axes, including the vertical centring, which relies on
        // the frame being square.
        float minScale = originalScreenRect.width() * CROP_SCREEN_RATIO /
                         originalCropRect.width();
        float translateY =
                originalScreenRect.top + (originalScreenRect.height() - originalCropRect.width() * minScale) *
                                         0.5f;
        float translateX =
                originalScreenRect.left + (originalScreenRect.width() - originalCropRect.width() * minScale) *
                                          0.5f;
        matrix.setScale(minScale, minScale);
        return matrix.postTranslate(translateX, translateY);
    }

    /**
     * Use current cropping parameters and return cropped Bitmap instance.
     * @return cropped bitmap image
     */
    public Bitmap getResult()
    {
        // Needs the layout from the first draw; the inverse matrix carries the on-screen frame
        // back into bitmap pixel coordinates.
        mCurrentImageRect.set(mOriginalImageRect);
        mImageMatrix.mapRect(mCurrentImageRect);
        Matrix tempImageMatrixInverse = new Matrix();
        tempImageMatrixInverse.reset();
        mImageMatrix.invert(tempImageMatrixInverse);
        RectF cropImageRect = new RectF(mCropRect);
        tempImageMatrixInverse.mapRect(cropImageRect);
        // The origin is rounded up and the size rounded down, so the pixel rectangle stays within
        // the mapped frame.
        int top = (int) Math.ceil(cropImageRect.top);
        int left = (int) Math.ceil(cropImageRect.left);
        int width = (int) Math.floor(cropImageRect.width());
        int height = (int) Math.floor(cropImageRect.height());
        // sanity
        if (left + width > mBitmap.getWidth()) left = 0;
        if (top + height > mBitmap.getHeight()) top = 0;
        // createBitmap applies the scale and rotation of mImageMatrix to the cut-out, so a frame
        // 826.2 px wide over an image scaled by 0.2754 takes about 3000 source pixels and yields
        // roughly 826 px.
        return Bitmap.createBitmap(mBitmap, left, top, width, height, mImageMatrix, true);
    }

    /**
     * Darken everything except inside the crop rectangle.
     * @param canvas current canvas
     */
    public void drawShadow(Canvas canvas)
    {
        // Four strips cover everything outside the frame without overlapping (left full height,
        // top, right below the top, bottom between the sides), so the tint is never applied twice.
        canvas.drawRect(0, 0, mCropRect.left, canvas.getHeight(), mShadowPaint);
        canvas.drawRect(mCropRect.left,
                        0,
                        canvas.getWidth(),
                        mCropRect.top,
                        mShadowPaint);
        canvas.drawRect(mCropRect.right,
                        mCropRect.top,
                        canvas.getWidth(),
                        canvas.getHeight(),
                        mShadowPaint);
        canvas.drawRect(mCropRect.left,
                        mCropRect.bottom,
                        mCropRect.right,
                        canvas.getHeight(),
                        mShadowPaint);
    }

    /**
     * Draw grid to help user position image around crop rectangle.
     * @param canvas current canvas
     */
    public void drawGrid(Canvas canvas)
    {
        float height = mCropRect.height();
        float width = mCropRect.width();
        // Lines at one and two thirds of each side; an 826.2 px width puts them 275.4 and 550.8 px
        // from the left edge.
        float linePosX1 = mCropRect.left + width * (1.0f / 3.0f);
        float linePosX2 = mCropRect.left + width * (2.0f / 3.0f);
        float linePosY1 = mCropRect.top + height * (1.0f / 3.0f);
        float linePosY2 = mCropRect.top + height * (2.0f / 3.0f);

        canvas.drawLine(mCropRect.left, linePosY1, mCropRect.right, linePosY1, mCropRectPaint);
        canvas.drawLine(mCropRect.left, linePosY2, mCropRect.right, linePosY2, mCropRectPaint);
        canvas.drawLine(linePosX1, mCropRect.top, linePosX1, mCropRect.bottom, mCropRectPaint);
        canvas.drawLine(linePosX2, mCropRect.top, linePosX2, mCropRect.bottom, mCropRectPaint);
    }

    /**
     * Draw indicators around crop rectangle, those indicators can be held and resize
     * crop rectangle.
     * @param canvas current canvas
     */
    public void drawIndicators(Canvas canvas)
    {
        drawIndicator(canvas, mCropRect.left, mCropRect.top);
        drawIndicator(canvas, mCropRect.right, mCropRect.top);
        drawIndicator(canvas, mCropRect.left, mCropRect.bottom);
        drawIndicator(canvas, mCropRect.right, mCropRect.bottom);
    }

    public void drawIndicator(Canvas canvas, float centerx, float centery)
    {
        // The corner coordinates are truncated to whole pixels, then the drawable is centred on
        // the corner.
        int left = (int) centerx - mIndicatorSize / 2;
        int top = (int) centery - mIndicatorSize / 2;
        mCropIndicator.setBounds(left,
                                 top,
                                 left + mIndicatorSize,
                                 top + mIndicatorSize);
        mCropIndicator.draw(canvas);
    }

    /**
     * Check if touch event point is on one of crop rectangle corners.
     * @param x touch x coordinate
     * @param y touch y coordinate
     * @return clicked corner index, -1 if none of corner clicked
     */
    public int getCropCorner(float x, float y)
    {
        // Each hit box is a square of twice the indicator size centred on a corner. They are
        // tested TL, BL, TR, BR, so when boxes overlap on a small frame the earlier corner wins.
        RectF r = new RectF();
        r.set(mCropRect.left - mIndicatorSize,
              mCropRect.top - mIndicatorSize,
              mCropRect.left + mIndicatorSize,
              mCropRect.top + mIndicatorSize);
        if (r.contains(x, y))
        {
            return CORNER_TL;
        }

        r.set(mCropRect.left - mIndicatorSize,
              mCropRect.bottom - mIndicatorSize,
              mCropRect.left + mIndicatorSize,
              mCropRect.bottom + mIndicatorSize);
        if (r.contains(x, y))
        {
            return CORNER_BL;
        }

        r.set(mCropRect.right - mIndicatorSize,
              mCropRect.top - mIndicatorSize,
              mCropRect.right + mIndicatorSize,
              mCropRect.top + mIndicatorSize);
        if (r.contains(x, y))
        {
            return CORNER_TR;
        }

        r.set(mCropRect.right - mIndicatorSize,
              mCropRect.bottom - mIndicatorSize,
              mCropRect.right + mIndicatorSize,
              mCropRect.bottom + mIndicatorSize);
        if (r.contains(x, y))
        {
            return CORNER_BR;
        }

        return -1;
    }

    /**
     * Resize crop rectangle if possible.
     * @param diffx difference to resize crop on x axis
     * @param diffy difference to resize crop on y axis
     */
    private void resizeCropRect(float diffx, float diffy)
    {
        // The larger of the two axis moves, signed so that positive means inward, goes to both
        // edges of the dragged corner, keeping the frame square and the opposite corner fixed. TL
        // with dx 10 and dy −4 shrinks by 10; BR with dx 5 and dy 12 takes max(−5, −12) = −5 and
        // grows by 5.
        mTestCropRect.set(mCropRect);
        float diff = 0;
        switch (mCorner)
        {
            case CORNER_TL:
                diff = Math.max(diffx, diffy);
                mTestCropRect.top += diff;
                mTestCropRect.left += diff;
                break;
            case CORNER_TR:
                diff = Math.max(-diffx, diffy);
                mTestCropRect.top += diff;
                mTestCropRect.right -= diff;
                break;
            case CORNER_BL:
                diff = Math.max(diffx, -diffy);
                mTestCropRect.bottom -= diff;
                mTestCropRect.left += diff;
                break;
            case CORNER_BR:
                diff = Math.max(-diffx, -diffy);
                mTestCropRect.bottom -= diff;
                mTestCropRect.right -= diff;
                break;
        }
        // A step below a quarter of the starting size is dropped whole, leaving the previous
        // frame; growth is not limited here but is handled by the image zoom in onTouchEvent.
        if (mTestCropRect.width() < mOriginalCropRect.width() / MAX_CROP_RECT_ZOOM ||
            mTestCropRect.height() < mOriginalCropRect.height() / MAX_CROP_RECT_ZOOM)
        {
            return;
        }
        mCropRect.set(mTestCropRect);
    }
}
