package cz.dorvezo.libsoftphone.index;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;

/**
 * A contact document that a search matched, with where the searched text stands in the contact's name (character
 * positions of the words it starts) and in each of its entries (entry id: array of positions).
 */
public class IndexMatch {
	@NonNull public final IndexDocument document;
	@Nullable public final Integer[] contactNameMatches;
	@Nullable public final Json.Dict contactEntryMatches;

	/**
	 * Stored as given; both match fields may be null. Example: "jo" searched in "Anna Johnson"
	 * gives name position 5.
	 */
	public IndexMatch(@NonNull IndexDocument document, @Nullable Integer[] contactNameMatches, @Nullable Json.Dict contactEntryMatches) {
		this.document = document;
		this.contactNameMatches = contactNameMatches;
		this.contactEntryMatches = contactEntryMatches;
	}
}
