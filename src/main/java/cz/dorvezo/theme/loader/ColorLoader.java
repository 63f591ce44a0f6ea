/*
 * Stores the raw colour text once at construction and resolves it through Theme.getColor only when
 * get is called.
 */
package cz.dorvezo.theme.loader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.theme.Theme;

/**
 * Loads a colour from a theme value: { "color"=&lt;colour or @key&gt; }.
 */
public class ColorLoader {
	@Nullable private final String mColor;

	public ColorLoader(@NonNull Json json) {
		Json.Dict dict = json.asDict();
		// A value that is not a dictionary is read as the colour itself; otherwise only its
		// "color" entry counts.
		Json color = dict == null ? json : dict.get("color");
		mColor = color == null ? null : color.asString();
	}

	@Nullable
	public Integer get() {
		return mColor == null ? null : Theme.getColor(mColor);
	}
}
