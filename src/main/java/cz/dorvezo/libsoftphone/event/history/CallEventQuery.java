package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * Which calls of the history to fetch.
 */
public class CallEventQuery extends EventQuery {
	/** Only calls with these results (bits of {@link CallEvent.Result}); 0 for all. */
	public int resultMask;
	/** Only calls that have a recording. */
	public boolean withRecording;
	/** Only calls whose remote user's address contains this text. */
	@Nullable public String remoteUserPattern;

	public CallEventQuery() {
		// Sets the inherited type filter to calls, so a fetch with this query returns call events
		// only.
		eventType = CallEvent.class;
	}
}
