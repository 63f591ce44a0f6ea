package cz.dorvezo.softphone.graphics.drawable;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.widget.FloatActionButton;

/**
 * Bitmap and drawable helpers of the GUI: avatars, round and rounded crops, colouring and button backgrounds.
 */
public final class DrawableUtil {

    private DrawableUtil() {
    }

    /** The party's avatar: its picture cut to a circle, or its initials when it has none. */
    @NonNull
    public static Drawable applyAvatarFunctions(@NonNull StreamParty party, @Nullable Bitmap bitmap) {
        // Contact id first, then the address: the same key order as
        // AvatarDrawable.pickColor(StreamParty), so the colours match.
        String key = party.contactId != null ? party.contactId.toString() : party.getCurrentTransportUri();
        return AvatarDrawable.getDrawableFromBitmap(bitmap, party.displayName, key);
    }

    /** The initials avatar of a contact. */
    @NonNull
    public static Drawable getDefaultAvatarForContact(@Nullable Contact contact) {
        if (contact == null) return new AvatarDrawable(null, null);
        // Contact id, else the first phone's uri, else null, in which case the colour comes from
        // the display name.
        String key = contact.getContactId() != null ? contact.getContactId().toString()
                : contact.getFirstPhone() != null ? contact.getFirstPhone().uri : null;
        return new AvatarDrawable(contact.getDisplayName(), key);
    }

    /** Puts the icon on the button over a background of the colour; the icon is painted white when asked. */
    public static void decorateButton(@NonNull FloatActionButton button, @NonNull Drawable icon, int color, boolean whiteIcon) {
        // mutate() keeps the colour filter from reaching other drawables that share this one's
        // state, such as the same resource used elsewhere.
        Drawable drawable = icon.mutate();
        if (whiteIcon) setDrawableColor(drawable, Color.WHITE);
        button.setButtonBackground(color);
        button.setIconDrawable(drawable);
    }

    /** Makes the background of the button (not its content) translucent, 0 to 255. */
    public static void setButtonAlpha(@NonNull View button, int alpha) {
        Drawable background = button.getBackground();
        if (background != null) {
            // Mutated for the same reason, so other views with the same background keep their
            // alpha.
            background.mutate().setAlpha(alpha);
        }
    }

    /** Paints the drawable in the colour. */
    public static void setDrawableColor(@Nullable Drawable drawable, int color) {
        // SRC_IN keeps the drawable's shape and transparency and replaces its colours.
        if (drawable != null) drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** The drawable, turned to face the other way in right-to-left layouts. */
    @NonNull
    public static Drawable getRtlMirroredDrawable(@NonNull Drawable drawable) {
        // This changes the drawable passed in, and it turns only in right-to-left layouts.
        drawable.setAutoMirrored(true);
        return drawable;
    }

    /** A rectangle of the colour with corners of the radius. */
    @NonNull
    public static Drawable getRoundRect(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /** The app's icon as a bitmap, for the icon of its phone account. */
    @NonNull
    public static Bitmap getAppActionIconBitmap(@NonNull Context context) throws PackageManager.NameNotFoundException {
        Drawable icon = context.getPackageManager().getApplicationIcon(context.getPackageName());
        return AvatarDrawable.drawableToBitmap(icon);
    }

    /** A square of the colour. */
    @NonNull
    public static Bitmap getColorBitmap(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(size, 1), Math.max(size, 1), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @NonNull
    public static Bitmap getCircleCropBitmap(@NonNull Drawable drawable) {
        // A drawable without its own size becomes 1×1 first.
        return getCircleCropBitmap(AvatarDrawable.drawableToBitmap(drawable));
    }

    /** The middle square of the bitmap, cut to a circle. */
    @NonNull
    public static Bitmap getCircleCropBitmap(@NonNull Bitmap bitmap) {
        // The shorter side. For example, 640×480 gives 480, and the shift below is (-80, 0), which
        // centres the square.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP repeats the edge pixels where the circle's antialiased rim reaches past the
        // bitmap.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }

    /** The drawable with its top corners rounded by the first radius and its bottom ones by the second. */
    @NonNull
    public static Bitmap getRoundedCornerBitmap(@NonNull Drawable drawable, int topRadius, int bottomRadius) {
        Bitmap bitmap = AvatarDrawable.drawableToBitmap(drawable);
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Path path = new Path();
        // The radii go in x,y pairs: top-left, top-right, bottom-right, bottom-left.
        path.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new float[] {topRadius, topRadius, topRadius, topRadius, bottomRadius, bottomRadius, bottomRadius, bottomRadius},
                Path.Direction.CW);
        canvas.drawPath(path, paint);
        return result;
    }

    /** The image with the background and then the overlay drawn over its middle (a play button on a video). */
    @NonNull
    public static Bitmap mergeOverlayImage(@NonNull Bitmap image, @NonNull Bitmap background, @NonNull Bitmap overlay) {
        // The copy is mutable, as Canvas requires, and the image passed in is left untouched.
        Bitmap result = image.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        // Centred on the image. A layer larger than the image gets negative offsets and is cut at
        // the edges.
        canvas.drawBitmap(background, (result.getWidth() - background.getWidth()) / 2f,
                (result.getHeight() - background.getHeight()) / 2f, null);
        canvas.drawBitmap(overlay, (result.getWidth() - overlay.getWidth()) / 2f,
                (result.getHeight() - overlay.getHeight()) / 2f, null);
        return result;
    }
}
