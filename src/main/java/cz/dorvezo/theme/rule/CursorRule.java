package cz.dorvezo.theme.rule;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Json;
import cz.dorvezo.theme.loader.ColorLoader;
import cz.dorvezo.util.Util;

/**
 * Cursor color rule.
 *
 * Sets the loaded color as the cursor color of EditText views.
 *
 * JSON Usage:
 * {
 *   "@"="cursor",
 *   <type>=<value>
 * }
 */
public final class CursorRule extends ColorLoader implements Rule {

    public CursorRule(@NonNull Json json) {
        super(json);
    }


    @Override
    public void apply(@NonNull View view) {
        Integer color = get();
        // A color that could not be loaded leaves the cursor untouched.
        if (color == null) {
            return;
        }

        // Views other than EditText and its subclasses are ignored.
        if (view instanceof EditText) {
            Util.setEditTextCursorColor(((EditText) view), color);
        }
    }
}
