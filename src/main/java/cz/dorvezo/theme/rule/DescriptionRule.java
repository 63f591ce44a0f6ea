package cz.dorvezo.theme.rule;

import android.view.View;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Json;
import cz.dorvezo.theme.loader.StringLoader;

/**
 * Description rule.
 *
 * Applies result of {@link #get()} to target view {@link View#setContentDescription(CharSequence)}.
 * Several different types are convertible to different outputs, see subclasses for documentation.
 * Json usage: { "@"="desc", <configuration_based_on_the_value_type>, ... }
 */
public class DescriptionRule extends StringLoader implements Rule {

    public DescriptionRule(@NonNull Json json) {
        super(json);
    }

    @Override
    public void apply(@NonNull View view) {
        // This is applied to any View. A null result from get() clears an existing content
        // description.
        view.setContentDescription(get());
    }
}
