package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ViewUtil;

/**
 * ImageView which clips the contact avatar to a circle and draws the status and smart contact
 * bubbles over it.
 */
public class ContactCircleView extends androidx.appcompat.widget.AppCompatImageView {

    /**
     * In case of smart contact this drawable icon is used
     * */
    private static Bitmap sSmartIcon;

    /**
     * The phone icon which is shown in the status bubble when a call is ringing or established.
     */
    private static Bitmap sPhoneIcon;

    private static Rect sRect = new Rect(); // auxiliary rect to be used when drawing bitmaps

    private boolean mIsSmartContact; // whether this contact is smart contact

    private int mCircleCenterX;
    private int mCircleCenterY;
    private int mBitmapRadius;
    private int mStatusRadius;
    private int mCutoutRadius;

    private int mStatusCenterX;
    private int mStatusCenterY;
    private int mStatusCenterBottomY; // in case of smart bubble this is used

    /** Whether the (probably costly) stuff associated with the mBitmap var was done already. */
    private boolean mBitmapUpdated;

    private boolean mReady;
    private boolean mSetupPending;

    private final RectF mDrawableRect = new RectF();
    private final Matrix mShaderMatrix = new Matrix();
    private final Paint mBitmapPaint = new Paint();
    private final Paint mHolePaint = new Paint();

    private final Paint mStatusPaint = new Paint();

    private BitmapShader mBitmapShader;
    private Bitmap mBitmap;
    private Bitmap mBgBitmap;
    private Canvas mCanvas;
    private BusyLampField mStatus = BusyLampField.Unknown;

    private static final float ICON_CIRCLE_SIZE_MULTIPLIER = 0.9f;
    /**
     * The amount of padding is set in relation to the circle's radius. Status bubble is rendered at
     * 45° - therefore the multiplier for x,y.
     */
    private static final float STATUS_DISTANCE_MULTIPLIER = 1.05f;
    /**
     * Distance multiplier used while a call is ringing or established.
     */
    private static final float STATUS_DISTANCE_MULTIPLIER_IN_CALL = 1.10f;
    /**
     * Radius of the status bubble in relation to the circle's radius.
     */
    private static final float STATUS_RADIUS_RATIO = 0.2f;
    /**
     * Cutout radius ratio used while a call is ringing or established.
     */
    private static final float CUTOUT_RADIUS_RATIO_IN_CALL = 0.27400002f;
    private static final float CUTOUT_RADIUS_RATIO = 0.3f;

    /** Empty constructor for code-generated views. */
    public ContactCircleView(Context context) {
        super(context);
        mReady = true;

        if (mSetupPending) {
            setup();
        }
    }

    public ContactCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mReady = true;

        if (mSetupPending) {
            setup();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // mCanvas exists only after setup() had a bitmap; until then only the plain image is
        // drawn.
        if (mCanvas != null) {
            // The buffer is reused between frames. Clearing it drops the previous frame's cutout
            // and bubble, which can sit elsewhere after a status or RTL change.
            mBgBitmap.eraseColor(Color.TRANSPARENT);

            // The avatar circle must go down first: the CLEAR cutouts below punch a ring out of
            // it, and the bubble is then painted inside that ring.
            mCanvas.drawCircle(mCircleCenterX, mCircleCenterY, mBitmapRadius, mBitmapPaint);

            if (mIsSmartContact) {
                drawSmartContact();
            }

            if (mStatus != BusyLampField.Unknown) {
                drawStatus();
            }
        }

        super.onDraw(canvas);
    }

    /**
     * Loads the avatar icon into the view.
     */
    public void setIconDrawable(Drawable drawable) {
        int circleSize = QuickDialUtil.getIconSize();

        Bitmap bitmap = AvatarDrawable.drawableToBitmap(drawable, circleSize, circleSize);
        setBitmap(bitmap);
    }

    /**
     * Draws a status bubble for a smart contact
     */
    private void drawSmartContact() {
        // With the default ratios this gives 0.36 of the avatar radius for the cutout against 0.26
        // for the bubble, leaving a transparent ring. For a radius of 45: cutout 16.2, bubble
        // 11.7.
        float cutoutRadius = mCutoutRadius * 1.2f; // 20% larger than the original bubble
        float bubbleRadius = mStatusRadius * 1.3f; // 30% larger than the original bubble

        mCanvas.drawCircle(mStatusCenterX, mStatusCenterBottomY, cutoutRadius, mHolePaint);

        mStatusPaint.setColor(Theme.getColorInt("@contact_smart"));
        mCanvas.drawCircle(mStatusCenterX, mStatusCenterBottomY, bubbleRadius, mStatusPaint);

        if (sSmartIcon != null) {
            // The icon half-size is a quarter of the radius projected on one axis. For a radius of
            // 45: (int)(45 / 1.414) = 31, then 31 / 4 = 7, giving a 14 px square.
            int offset = (int) (mBitmapRadius / Math.sqrt(2)) / 4;
            int l = mStatusCenterX - offset;
            int t = mStatusCenterBottomY - offset;
            int r = mStatusCenterX + offset;
            int b = mStatusCenterBottomY + offset;
            sRect.set(l, t, r, b);
            mCanvas.drawBitmap(sSmartIcon, null, sRect, null);
        }
    }

    private void drawStatus() {
        float cutoutRadius = mCutoutRadius * 1.2f; // 20% larger than the original bubble
        mCanvas.drawCircle(mStatusCenterX, mStatusCenterY, cutoutRadius, mHolePaint);

        mStatusPaint.setColor(getStatusColor());
        float bubbleRadius = mStatusRadius * 1.3f; // 30% larger than the original bubble
        mCanvas.drawCircle(mStatusCenterX, mStatusCenterY, bubbleRadius, mStatusPaint);

        // Only the in-call states get the phone glyph. Idle and Error show just the coloured
        // bubble.
        if (mStatus == BusyLampField.Established || mStatus == BusyLampField.Ringing) {
            int offset = (int) (mBitmapRadius / Math.sqrt(2)) / 4;
            int l = mStatusCenterX - offset;
            int t = mStatusCenterY - offset;
            int r = mStatusCenterX + offset;
            int b = mStatusCenterY + offset;
            sRect.set(l, t, r, b);
            mCanvas.drawBitmap(sPhoneIcon, null, sRect, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // All geometry derives from the view width, so it has to be recomputed whenever the size
        // changes.
        setup();
    }

    /**
     * Sets a bitmap as contact avatar which will be clipped in onDraw
     */
    public void setBitmap(Bitmap bitmap) {
        // A null bitmap is ignored and the previous avatar stays.
        if (bitmap != null) {
            mBitmap = bitmap;
            mBitmapUpdated = true;
            setup();
        }
    }

    /**
     * Initialize the view with all the elements which are needed by onDraw.
     */
    private void setup() {
        // While the constructor's super call runs, mReady is still false. A setup requested then,
        // or before layout gives a size, is only recorded, and the constructor or onSizeChanged
        // runs it later.
        if (!mReady || getWidth() == 0 || getHeight() == 0) {
            mSetupPending = true;
            return;
        }

        if (mBitmap == null) {
            mSetupPending = false;
            return;
        }

        mCircleCenterX = getWidth() / 2;
        mCircleCenterY = getWidth() / 2;
        // The avatar diameter is 90% of the width, leaving margin for the status bubble at the
        // corner. For a width of 100 the radius is 45.
        mBitmapRadius = (int) ((ICON_CIRCLE_SIZE_MULTIPLIER * getWidth()) / 2);

        // The shader and buffer are rebuilt only after a new bitmap. A size change alone keeps the
        // existing shader and buffer.
        if (mBitmapUpdated) {
            mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            mBitmapPaint.setAntiAlias(true);
            mBitmapPaint.setShader(mBitmapShader);

            mHolePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mHolePaint.setAntiAlias(true);

            // The offscreen buffer is reallocated only when the size differs. It is handed to the
            // ImageView once, and later frames draw into the same bitmap.
            if (mBgBitmap == null
                    || mCanvas == null
                    || mBgBitmap.getWidth() != getWidth()
                    || mBgBitmap.getHeight() != getHeight()) {
                mBgBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBgBitmap);
                setImageBitmap(mBgBitmap);
            }
        }

        // The icons are static, so they are loaded once and shared by all instances. If the theme
        // has no smart icon, loading is retried on every setup.
        if (sSmartIcon == null) {
            Drawable drawable = Theme.getDrawable("@contact_smart_icon");
            if (drawable != null) {
                sSmartIcon = AvatarDrawable.drawableToBitmap(drawable);
            }
        }

        if (sPhoneIcon == null) {
            Drawable phoneDrawable = AndroidUtil.getDrawable(R.drawable.ic_phone_material_white);
            sPhoneIcon = AvatarDrawable.drawableToBitmap(phoneDrawable);
        }

        mDrawableRect.set(0, 0, getWidth(), getHeight());

        updateShaderMatrix();
        updateStatusPlacement();
        invalidate();

        mSetupPending = false;
        mBitmapUpdated = false;
    }

    /**
     * In-call states push the bubble slightly further out and shrink the cutout, giving a tighter
     * ring around the larger-looking phone bubble.
     */
    private float getBubbleDistanceMultiplier() {
        return mStatus == BusyLampField.Established || mStatus == BusyLampField.Ringing
                ? STATUS_DISTANCE_MULTIPLIER_IN_CALL
                : STATUS_DISTANCE_MULTIPLIER;
    }

    private float getCutoutRadiusRatio() {
        return mStatus == BusyLampField.Established || mStatus == BusyLampField.Ringing
                ? CUTOUT_RADIUS_RATIO_IN_CALL
                : CUTOUT_RADIUS_RATIO;
    }

    /** Sets the current contact status */
    public void setStatus(BusyLampField status) {
        mStatus = status;
        // Placement depends on the status, so it is recomputed before redraw. Before the first
        // setup the radius is 0 and every value here is 0.
        updateStatusPlacement();
        invalidate();
    }

    private void updateStatusPlacement() {
        float distanceMultiplier = getBubbleDistanceMultiplier();
        float cutoutRadiusRatio = getCutoutRadiusRatio();

        // The bubble sits on the 45° diagonal, so each axis gets distance/√2, keeping its centre
        // exactly radius × multiplier from the avatar centre. For radius 45 and 1.05 this is
        // (int)(47.25 / 1.414) = 33. RTL mirrors it to the left.
        mStatusCenterX =
                mCircleCenterX
                        + (ViewUtil.API.isRtl() ? -1 : 1)
                                * (int) (mBitmapRadius * distanceMultiplier / Math.sqrt(2));
        mStatusCenterY =
                mCircleCenterY - (int) (mBitmapRadius * distanceMultiplier / Math.sqrt(2));

        // The smart contact bubble uses the same diagonal, but below the centre.
        mStatusCenterBottomY =
                mCircleCenterY + (int) (mBitmapRadius * distanceMultiplier / Math.sqrt(2));

        mStatusRadius = (int) (mBitmapRadius * STATUS_RADIUS_RATIO);
        mCutoutRadius = (int) (mBitmapRadius * cutoutRadiusRatio);
    }

    private void updateShaderMatrix() {
        if (mBitmap == null) {
            return;
        }

        float scale;
        float dx = 0;
        float dy = 0;

        // Reset to identity so repeated setups don't compound the scale.
        mShaderMatrix.set(null);

        // This compares aspect ratios by cross-multiplying. A wider-than-view bitmap is scaled to
        // the height and centred horizontally, otherwise to the width. The result is a centre
        // crop. For a 200×100 bitmap in 100×100: scale 1, dx = -50.
        if (mBitmap.getWidth() * mDrawableRect.height()
                > mDrawableRect.width() * mBitmap.getHeight()) {
            scale = mDrawableRect.height() / (float) mBitmap.getHeight();
            dx = (mDrawableRect.width() - mBitmap.getWidth() * scale) * 0.5f;
        } else {
            scale = mDrawableRect.width() / (float) mBitmap.getWidth();
            dy = (mDrawableRect.height() - mBitmap.getHeight() * scale) * 0.5f;
        }

        mShaderMatrix.setScale(scale, scale);
        // The offset is rounded to whole pixels, so the crop does not sample between pixels.
        mShaderMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

        mBitmapShader.setLocalMatrix(mShaderMatrix);
    }

    /**
     * Returns the status color relative to the current status.
     * */
    private int getStatusColor() {
        switch (mStatus) {
            case Idle:
                return Theme.getColorInt("@busy_lamp_available");

            case Established:
                return Theme.getColorInt("@busy_lamp_busy");

            case Ringing:
                return Theme.getColorInt("@busy_lamp_ringing");

            case Error:
                return Theme.getColorInt("@busy_lamp_error");

            // This covers Unknown and any other state. Unknown is never drawn anyway.
            default:
                return Color.TRANSPARENT;
        }
    }

    /**
     * Sets up current contact to be display as smart contact bubble
     * */
    public void setSmartContact(boolean smartContact) {
        // No invalidate here; the change shows on the next redraw.
        mIsSmartContact = smartContact;
    }
}
