/*
 * Stores the raw string text from theme JSON once and resolves it through Theme.getString only
 * when get is called, else returns null.
 */
package cz.dorvezo.theme.loader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.theme.Theme;

/**
 * Loads a string from a theme value: { "string"=&lt;text or @key&gt; }.
 */
public class StringLoader {
	@Nullable private final String mString;

	public StringLoader(@NonNull Json json) {
		Json.Dict dict = json.asDict();
		// A value that is not a dictionary is read as the text itself.
		Json string = dict == null ? json : dict.get("string");
		mString = string == null ? null : string.asString();
	}

	@Nullable
	public String get() {
		return mString == null ? null : Theme.getString(mString);
	}
}
