package cz.dorvezo.theme.rule;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Json;
import cz.dorvezo.theme.loader.ColorLoader;

/**
 * Colour rule: sets the loaded colour as the text colour of TextViews.
 *
 * JSON usage: { "@"="color", <type>=<value> }
 */
public final class ColorRule extends ColorLoader implements Rule {
	public ColorRule(@NonNull Json json) {
		super(json);
	}

	@Override
	public void apply(@NonNull View view) {
		Integer color = get();
		// Views that are not TextViews, and values that resolve to no colour, are left unchanged.
		if (color != null && view instanceof TextView) {
			((TextView) view).setTextColor(color);
		}
	}
}
