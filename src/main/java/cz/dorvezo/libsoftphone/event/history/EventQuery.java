package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.Timestamp;

/**
 * Which events of the history to fetch; a field left null or 0 does not restrict.
 */
public class EventQuery {
	/** Only events of this stream. */
	@Nullable public String streamKey;
	/** Only events of these directions (bits of 1 << (direction - 1)); 0 for all. */
	public int directionMask;
	/** Only events of this class. */
	@Nullable public Class<? extends Event> eventType;
	/** Only events after this time. */
	@Nullable public Timestamp newerThan;
}
