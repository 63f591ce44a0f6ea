package cz.dorvezo.theme.rule;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Json;
import cz.dorvezo.theme.loader.StringLoader;

/**
 * Text rule.
 *
 * Applies result of {@link #get()} to target view {@link TextView#setText(CharSequence)}. Several
 * different types are convertible to different outputs, see subclasses for documentation. Json
 * usage: { "@"="text", <configuration_based_on_the_value_type>, ... }
 */
public final class TextRule extends StringLoader implements Rule {

    public TextRule(@NonNull Json json) {
        super(json);
    }

    @Override
    public void apply(@NonNull View view) {
        // Only TextView and its subclasses, such as EditText and Button, are changed. Other views
        // are skipped silently.
        if (!(view instanceof TextView)) {
            return;
        }

        ((TextView) view).setText(get());
    }
}
