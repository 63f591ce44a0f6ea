/*
 * A search-index document holds an id and a map from field name to a value wrapper, filled by put
 * calls that can be chained.
 */
package cz.dorvezo.libsoftphone.index;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * A document of a search index: an id and named text fields.
 */
public class IndexDocument {
	public static class Field {
		@NonNull public final String value;

		public Field(@NonNull String value) {
			this.value = value;
		}
	}

	@NonNull public final String id;
	@NonNull public final Map<String, Field> fields = new HashMap<>();

	public IndexDocument(@NonNull String id) {
		this.id = id;
	}

	@NonNull
	public IndexDocument put(@NonNull String field, @NonNull String value) {
		// Putting a name again replaces its earlier value, because the map keeps one entry per
		// field name.
		fields.put(field, new Field(value));
		return this;
	}
}
