/*
 * Matches a view by comparing the current value of a named preference with a value given in the
 * theme json; the view itself is never inspected. The constructor resolves the key through the
 * global Instance.preferences and converts the expected json value into a Boolean, String, Double
 * or Integer. match() compares the preference's current value on every call, so its result follows
 * preference changes. If the key name is empty or Preferences is not initialized at construction,
 * mPrefkey stays null and match() returns false.
 */
package cz.dorvezo.theme.matcher;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

/**
 * Matches view against prefkey value.
 *
 * JSON usage:
 * { "@"="prefkey",
 *   "key"=<name_of_the_prefkey>,
 *   "value"=<expected_value_of_the_prefkey_to_match>
 * }
 */
public class PrefKeyMatcher implements Matcher {
    private static final Log LOG = Theme.createLog(PrefKeyMatcher.class);

    /**
     * The boxed type of mValue must equal that of the preference value for equals to succeed; e.g.
     * an Integer 1 is not equal to a Double 1.0.
     */
    protected Preferences.Key<?> mPrefkey;
    protected Object mValue;

    public PrefKeyMatcher(@NonNull Json json) {
        if (json == null) {
            LOG.error("Invalid dict");
            return;
        }

        // When the json is not a dict, asDict gives null and the matcher is left with no key.
        Json.Dict dict = json.asDict();
        if (dict == null) {
            return;
        }

        String key = Types.getString(dict.get(Attributes.KEY));
        if (TextUtils.isEmpty(key)) {
            LOG.error("Invalid prefkey name");
            return;
        }

        // The key is resolved once, here, so a matcher built before SDK initialization keeps a
        // null key for its whole life.
        mPrefkey = tryLoadPrefkey(key);
        mValue = getValue(dict.get(Attributes.VALUE));
        if (mValue == null) {
            LOG.error("Invalid matcher value: " + dict.get(Attributes.VALUE));
        }
    }

    /**
     * Checks bool first, then string, double and int. If a value satisfies both isDouble and
     * isInt, the Double branch wins, which decides the boxed type used by equals in match().
     */
    protected Object getValue(@Nullable Json json) {
        if (json == null) {
            return null;
        } else if (json.isBool()) {
            return json.asBool();
        } if (json.isString()) {
            return json.asString();
        } else if (json.isDouble()) {
            return json.asDouble();
        } else if (json.isInt()) {
            return json.asInt();
        } else {
            return null;
        }
    }

    /**
     * Try to load prefkey.
     * @param key of the prefkey to load.
     * @return loaded prefkey or null if the key is empty or Instance is not yet initialized.
     */
    @Nullable
    private Preferences.Key tryLoadPrefkey(@NonNull String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        // Make sure that the instance Preferences exist else this is not possible.
        if (Instance.preferences == null) {
            LOG.debug("Cannot load prefkeys before SDK initialization.");
            return null;
        }

        return Instance.preferences.new Key(key);
    }

    @Override
    public boolean match(@NonNull View view) {
        // Short-circuits on a null key. A null mValue makes equals return false.
        return mPrefkey != null && mPrefkey.get().equals(mValue);
    }

    public static class Attributes extends Condition.Attributes {
        public static final String KEY = "key";
        public static final String VALUE = "value";
    }
}
