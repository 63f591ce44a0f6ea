package cz.dorvezo.libsoftphone.index;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A condition on the documents of a search index. A field's value is a list of words separated by white space;
 * {@link Prefix} and {@link Wildcard} match a document when one word of the field matches.
 */
public abstract class IndexQuery {
	public abstract boolean matches(@NonNull IndexDocument document);

	@NonNull
	static String[] words(@NonNull IndexDocument document, @NonNull String field) {
		IndexDocument.Field value = document.fields.get(field);
		// Trimming first keeps split from making an empty leading word; a missing or blank field
		// has no words, so no query on it matches. "  ab  cd " gives [ab, cd].
		return value == null || value.value.trim().isEmpty() ? new String[0] : value.value.trim().split("\\s+");
	}

	/** A word of the field starts with the prefix. */
	public static class Prefix extends IndexQuery {
		@NonNull private final String mField;
		@NonNull private final String mPrefix;

		public Prefix(@NonNull String field, @NonNull String prefix) {
			mField = field;
			mPrefix = prefix;
		}

		@Override
		public boolean matches(@NonNull IndexDocument document) {
			for (String word : words(document, mField)) {
				// An empty prefix matches any document whose field has at least one word.
				if (word.startsWith(mPrefix)) return true;
			}
			return false;
		}
	}

	/** A word of the field matches the pattern, where '*' stands for any text and '?' for one character. */
	public static class Wildcard extends IndexQuery {
		@NonNull private final String mField;
		@NonNull private final Pattern mPattern;

		public Wildcard(@NonNull String field, @NonNull String pattern) {
			mField = field;
			StringBuilder regex = new StringBuilder();
			// The lookarounds split before and after each '*' and '?', keeping them as parts:
			// "a*b?" gives [a, *, b, ?].
			for (String part : pattern.split("(?=[*?])|(?<=[*?])")) {
				// Literal parts are quoted so characters such as '.' match only themselves.
				regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
			}
			mPattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
		}

		@Override
		public boolean matches(@NonNull IndexDocument document) {
			for (String word : words(document, mField)) {
				// The whole word must fit: "jo*" matches "john" but not "ajo".
				if (mPattern.matcher(word).matches()) return true;
			}
			return false;
		}
	}

	/** Any of its queries matches. */
	public static class Or extends IndexQuery {
		@NonNull private final List<IndexQuery> mQueries = new ArrayList<>();

		public void add(@Nullable IndexQuery query) {
			// Null queries are skipped; an Or with no queries matches nothing.
			if (query != null) mQueries.add(query);
		}

		@Override
		public boolean matches(@NonNull IndexDocument document) {
			for (IndexQuery query : mQueries) {
				if (query.matches(document)) return true;
			}
			return false;
		}
	}
}
