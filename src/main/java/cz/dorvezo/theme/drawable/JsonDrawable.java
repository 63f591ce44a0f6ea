package cz.dorvezo.theme.drawable;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.reflect.Inflater;
import cz.dorvezo.reflect.JsonInflater;
import cz.dorvezo.theme.Theme;

/**
 * Base class for Json based Drawables. Do not confuse with custom drawables (versions which are
 * instantiated in theme using java class path). JsonDrawables are purely configured by json and
 * are made to simplify the style. <br/>
 * <br/>
 * Usage in the theme:
 * <br/>
 * "&lt;key&gt;"= {<br/>
 *     "@" = &lt;drawable_type_identifier&gt; // see each subclass for details<br/>
 *     &lt;subclass_attributes&gt;<br/>
 * }<br/>
 */
public abstract class JsonDrawable {
    private static final Log LOG = Theme.createLog(JsonDrawable.class);

    /** Parameters for the implementations of this class. */
    private static final Class<?>[] INFLATION_PARAMS = new Class[] { Json.Dict.class };

    /** Inflater to instance the drawables. */
    private static Inflater<JsonDrawable> INFLATER =
            new JsonInflater<>(JsonDrawable.class, INFLATION_PARAMS);

    /**
     * Internal helper that returns pure int parsed from the values json.
     *
     * @param json which contains a number.
     * @return parsed int or null if the json is null.
     */
    @Nullable
    protected static Integer parseInt(Json json) {
        // Only a missing value maps to null. Every present value is parsed from its string form.
        if (json == null) {
            return null;
        }

        // Non-numeric text such as "45deg" makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(json.asString());
    }

    /**
     * Internal helper that returns pure float parsed from the json value.
     *
     * @param json which contains a number.
     * @return parsed float or null if json is null.
     */
    @Nullable
    protected static Float parseFloat(Json json) {
        if (json == null) {
            return null;
        }

        // "0.5" gives 0.5f. Non-numeric text makes Float.parseFloat throw NumberFormatException.
        return Float.parseFloat(json.asString());
    }

    /**
     * Used to instance the JsonDrawable. This method takes the drawable type from the json and
     * delegates the creation to it.
     *
     * @param json dict that represents the theme value. Must contain the type indicator as specified
     *   in the subclasses.
     * @return newly instanced drawable.
     */
    public static JsonDrawable inflate(Json.Dict json) {
        // The "@" value selects the subclass, for example "grad" or "styled". A missing or
        // non-string type returns null.
        Json type = json.get("@");
        if (type == null || !type.isString()) {
            LOG.fail("JSON Drawable without a type?");
            return null;
        }

        // The whole dict, including "@", is handed to the selected subclass constructor.
        return INFLATER.inflate(type.getString(), json);
    }

    /**
     * Export the inflated representation.
     *
     * @return newly created drawable. Can do linking if needed.
     */
    @Nullable
    public abstract Drawable get();
}
