package cz.dorvezo.libsoftphone.event.history;

/**
 * How many events to fetch, and in which order: {@link #ASCENDING} oldest first, {@link #DESCENDING} newest first.
 */
public class EventPaging {
	public static final int ASCENDING = 0;
	public static final int DESCENDING = 1;

	/** The most events to return; 0 for all. */
	public int limit;
	/**
	 * Unless changed, fetches return the newest events first.
	 */
	public int order = DESCENDING;
}
