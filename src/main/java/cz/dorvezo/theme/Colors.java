package cz.dorvezo.theme;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

/**
 * Colours as the theme writes them: "#rgb", "#rrggbb", "#aarrggbb" or a colour name.
 */
public class Colors {
	/** The colour, or null if the text is not one. */
	@ColorInt
	@Nullable
	public static Integer parse(@Nullable String text) {
		if (text == null) return null;
		String color = text.trim();
		if (color.matches("#[0-9a-fA-F]{3}")) {
			// The short form is doubled out for parseColor, e.g. "#f0a" becomes "#ff00aa".
			color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
		}
		try {
			return Color.parseColor(color);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
