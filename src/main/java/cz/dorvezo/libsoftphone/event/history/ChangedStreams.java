package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.NonNull;

/**
 * Keys of the streams that were added, changed or removed in the history.
 */
public class ChangedStreams {
	@NonNull public final String[] streamKeys;

	public ChangedStreams(@NonNull String... streamKeys) {
		// Keeps the caller's array itself; with no keys the array is empty.
		this.streamKeys = streamKeys;
	}
}
