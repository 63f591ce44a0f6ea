package cz.dorvezo.libsoftphone.event.history;

/**
 * Ids of the events that were added, changed or removed in the history.
 */
public class ChangedEvents {
	public final long[] eventIds;

	public ChangedEvents(long... eventIds) {
		this.eventIds = eventIds;
	}
}
