package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.event.StreamParty;

/**
 * The avatar of someone without a picture: the initials of the name on a circle whose colour the person's key
 * (address, contact) picks, so that the same person always gets the same colour.
 */
public class AvatarDrawable extends Drawable {
    /** The colours to pick from (Material 600). */
    private static final int[] COLORS = {
            0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF5E35B1, 0xFF3949AB, 0xFF1E88E5, 0xFF039BE5, 0xFF00ACC1,
            0xFF00897B, 0xFF43A047, 0xFF7CB342, 0xFFC0CA33, 0xFFFDD835, 0xFFFB8C00, 0xFFF4511E, 0xFF6D4C41};

    @NonNull private final String mInitials;
    @NonNull private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @NonNull private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * @param name the name to take the initials from
     * @param key  what picks the colour; the name when null
     */
    public AvatarDrawable(@Nullable String name, @Nullable String key) {
        mInitials = getInitials(name);
        // With both the key and the name null, the hash is 0 and the first colour is used.
        mCirclePaint.setColor(pickColor(key != null ? key : name));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        // Half the shorter side, so the circle fits bounds that are not square. For example,
        // 100×60 gives a radius of 30.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mCirclePaint);
        // Without initials only the circle is drawn.
        if (mInitials.isEmpty()) return;
        // For example, a radius of 30 gives a text size of 24.
        mTextPaint.setTextSize(radius * 0.8f);
        // ascent is negative, so this puts the text's middle on the centre. For example, ascent
        // -18 and descent 5 move the baseline 6.5 below the centre.
        float baseline = bounds.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mInitials, bounds.exactCenterX(), baseline, mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mCirclePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        // Only the circle is filtered, so the initials stay white.
        mCirclePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The corners outside the circle are transparent.
        return PixelFormat.TRANSLUCENT;
    }

    /** Up to two initials: of the first and the last word of a name; none for names without letters (numbers). */
    @NonNull
    private static String getInitials(@Nullable String name) {
        if (TextUtils.isEmpty(name)) return "";
        // trim stops leading whitespace from making an empty first word. A whitespace-only name
        // gives [""], which yields no initial.
        String[] words = name.trim().split("\\s+");
        StringBuilder initials = new StringBuilder();
        // A one-word name gives one initial. "alpha beta gamma" gives "AG": the middle words are
        // skipped.
        for (String word : new String[] {words[0], words.length > 1 ? words[words.length - 1] : null}) {
            // Code points keep letters outside the BMP whole. Names such as "123 456" give no
            // initials.
            if (word != null && !word.isEmpty() && Character.isLetter(word.codePointAt(0))) {
                initials.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
            }
        }
        return initials.toString();
    }

    private static int pickColor(@Nullable String key) {
        // floorMod keeps negative hash codes in 0..15. String.hashCode is the same on every run,
        // so a key keeps its colour.
        return COLORS[Math.floorMod(key == null ? 0 : key.hashCode(), COLORS.length)];
    }

    /** The colour of the party's avatar: by its contact, else by its address. */
    public static int pickColor(@NonNull StreamParty party) {
        // The contact first, then the address: the same order DrawableUtil.applyAvatarFunctions
        // uses for its key, so both give the same colour.
        if (party.contactId != null) return pickColor(party.contactId.toString());
        return pickColor(party.getCurrentTransportUri());
    }

    /** The avatar as a round bitmap of the size, for notifications. */
    @NonNull
    public static Bitmap getDefaultNotificationBitmap(@Nullable String name, @Nullable String key, int size) {
        return drawableToBitmap(new AvatarDrawable(name, key), size, size);
    }

    /** The picture cut to a circle, or the initials avatar when there is no picture. */
    @NonNull
    public static Drawable getDrawableFromBitmap(@Nullable Bitmap bitmap, @Nullable String name, @Nullable String key) {
        if (bitmap == null) return new AvatarDrawable(name, key);
        return new BitmapDrawable(AndroidUtil.getResources(), DrawableUtil.getCircleCropBitmap(bitmap));
    }

    /** The avatar of a group conversation without a picture. */
    @NonNull
    public static Drawable getDefaultGroupImage(@Nullable String name, @Nullable String key) {
        return new AvatarDrawable(name, key);
    }

    /** The drawable drawn into a bitmap of its own size (1 pixel for drawables without one). */
    @NonNull
    public static Bitmap drawableToBitmap(@NonNull Drawable drawable) {
        // This is the very bitmap the drawable draws, not a new one.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return drawableToBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /** The drawable drawn into a bitmap of the size. */
    @NonNull
    public static Bitmap drawableToBitmap(@NonNull Drawable drawable, int width, int height) {
        // At least 1 pixel, because createBitmap rejects sizes of 0 or less and
        // getIntrinsicWidth/Height is -1 for drawables without a size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds are saved and restored afterwards, so a drawable also shown in a view keeps
        // its place there.
        Rect bounds = new Rect(drawable.getBounds());
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        drawable.setBounds(bounds);
        return bitmap;
    }
}
