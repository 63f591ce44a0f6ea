/*
 * Builds an Android GradientDrawable from a theme json dict. The constructor reads the "colors"
 * array into an int array and the "angle" number into a GradientDrawable orientation, and get()
 * produces a GradientDrawable from whichever of the two was loaded. A colors or angle entry that
 * fails to load is logged and leaves its field null. get() then skips that setting, so a bad entry
 * yields a drawable with GradientDrawable's own defaults for it.
 */
package cz.dorvezo.theme.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.Colors;
import cz.dorvezo.theme.Theme;

/**
 * Handler for gradient drawable from json.
 *
 * Usage in the json theme:
 *
 * "@"="grad",      // required
 * "angle"="45",    // (only multiple of 45 works), angle of the gradient 0=left->right, 45=bottom left -> top right, ...
 * "colors"=["#7fcdff", "#00acc1"], // array of one or more colors, in the order of the gradient.
 */
public class GradientJsonDrawable extends JsonDrawable {
    private static final String KEY_GRADIENT_ANGLE = "angle";
    private static final String KEY_GRADIENT_COLORS = "colors";

    private static final Log LOG = Theme.createLog(GradientJsonDrawable.class);

    /**
     * Both fields stay null until loading succeeds, and get() treats null as leaving the
     * GradientDrawable default.
     */
    private GradientDrawable.Orientation mOrientation;
    private int[] mColors;

    /**
     * With a null json both fields stay null. Orientation is loaded only after a valid colors
     * array is found.
     */
    protected GradientJsonDrawable(@Nullable Json.Dict json) {
        if (json == null) {
            return;
        }

        final Json colors = json.get(KEY_GRADIENT_COLORS);
        if (colors == null || !colors.isArray()) {
            LOG.error("Cannot load empty colors array");
            // Returning here also skips the angle, so a dict without a colors array yields a
            // drawable with neither colors nor orientation.
            return;
        }

        loadColors(colors.asArray());
        loadOrientation(parseInt(json.get(KEY_GRADIENT_ANGLE)));
    }

    /**
     * Fills a fresh array in json order and assigns mColors only after every entry has parsed. One
     * unparsable color, e.g. the second of three, abandons the whole array and leaves mColors
     * unset.
     */
    private void loadColors(Json.Array array) {
        int[] colors = new int[array.size()];
        int i = 0;

        for (Json json : array) {
            Integer parsedColor = Colors.parse(json.asString());
            if (parsedColor == null) {
                LOG.error("Failed to parse color");
                return;
            }

            colors[i++] = parsedColor;
        }

        mColors = colors;
    }

    private void loadOrientation(@Nullable Integer angle) {
        if (angle == null) {
            LOG.fail("Cannot set orientation from null angle.");
            return;
        }

        // Reduces the angle to one turn, so 405 maps like 45. Java's % keeps the sign, so -45
        // stays -45 and reaches the default branch.
        final int gradientStart = (angle % 360);

        switch (gradientStart) {
            case 0:
                mOrientation = GradientDrawable.Orientation.LEFT_RIGHT;
                break;
            case 45:
                mOrientation = GradientDrawable.Orientation.BL_TR;
                break;
            case 90:
                mOrientation = GradientDrawable.Orientation.BOTTOM_TOP;
                break;
            case 135:
                mOrientation = GradientDrawable.Orientation.BR_TL;
                break;
            case 180:
                mOrientation = GradientDrawable.Orientation.RIGHT_LEFT;
                break;
            case 225:
                mOrientation = GradientDrawable.Orientation.TR_BL;
                break;
            case 270:
                mOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
                break;
            case 315:
                mOrientation = GradientDrawable.Orientation.TL_BR;
                break;
            // Any value that is not one of the eight listed steps, such as 30, leaves mOrientation
            // unset.
            default:
                LOG.fail("Gradient angle must be multiple of 45");
                break;
        }
    }

    @Override
    @Nullable
    public Drawable get() {
        // Each call builds a new GradientDrawable, so callers never share one instance.
        GradientDrawable base = new GradientDrawable();

        if (mColors != null) {
            // A one-entry array becomes a solid fill through setColor. Two or more entries become
            // the gradient stops in array order.
            if (mColors.length == 1) {
                base.setColor(mColors[0]);
            } else {
                base.setColors(mColors);
            }
        }

        if (mOrientation != null) {
            base.setOrientation(mOrientation);
        }

        return base;
    }
}
