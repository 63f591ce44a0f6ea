package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.NonNull;

/**
 * Fetches the conversations (event streams) of the history.
 */
public class StreamQuery {
	/** The key of the stream that holds the call history. */
	@NonNull
	public static String legacyCallHistoryStreamKey() {
		// Always the same constant key, never null.
		return "callHistory";
	}
}
