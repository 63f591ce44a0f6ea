package cz.dorvezo.theme.drawable;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.Colors;
import cz.dorvezo.theme.Theme;

/**
 * Wrapper driven by the json used to set styles to the drawables. All styles are optional. If none
 * are given the original drawable will be returned untouched.<br/>
 * <br/>
 * Usage in the json theme<br/>
 * "&lt;key&gt;"= {<br/>
 *     "@"="styled", // required<br/>
 *     "drawable" = &lt;drawable_identifier&gt;, // required<br/>
 *     "tint" = &lt;color&gt;, // optional integer color tint for the resource. Fully opaque if no alpha is specified.<br/>
 *     "alpha" = &lt;float&gt; // optional alpha. float in range 0 to 1<br/>
 * }<br/>
 */
public class StyledJsonDrawable extends JsonDrawable {
    private static final String KEY_DRAWABLE = "drawable";

    private static final String KEY_ALPHA = "alpha";
    private static final String KEY_TINT = "tint";

    private static final Log LOG = Theme.createLog(StyledJsonDrawable.class);

    private Json mDrawableJson;
    private Integer mAlpha;
    private Integer mTint;

    protected StyledJsonDrawable(@NonNull Json.Dict json) {
        if (json == null) {
            LOG.error("Invalid Json");
            return;
        }

        // A missing "drawable" key is only logged. It reaches Theme.getDrawable as null when get()
        // runs.
        mDrawableJson = json.get(KEY_DRAWABLE);
        if (mDrawableJson == null) {
            LOG.debug("JSON does not contain base Drawable?");
        }

        Float alpha = parseFloat(json.get(KEY_ALPHA));
        if (alpha != null) {
            // Alpha 0..1 is scaled to 0..255 by truncation, so 0.5 gives 127 and 1.0 gives 255.
            // Values outside the range are not clamped here.
            mAlpha = (int) (alpha * 255f);
        }

        Json tint = json.get(KEY_TINT);
        if (tint != null) {
            // A tint that Colors.parse cannot read leaves mTint null, and no color filter is
            // applied.
            mTint = Colors.parse(tint.asString());
        }
    }

    @Override
    @Nullable
    public Drawable get() {
        // Alpha and tint are applied to the drawable returned here, not to a copy made in this
        // method.
        Drawable base = Theme.getDrawable(mDrawableJson);
        if (base == null) {
            return null;
        }

        if (mAlpha != null) {
            base.setAlpha(mAlpha);
        }

        if (mTint != null) {
            // SRC_IN keeps the drawable's own alpha shape and replaces its colors with the tint.
            base.setColorFilter(mTint, PorterDuff.Mode.SRC_IN);
        }

        return base;
    }
}
