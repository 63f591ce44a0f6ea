/*
 * Pairs the events and the streams that one history fetch produced; the constructor stores the
 * caller's arrays as they are, without copying them.
 */
package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;

/**
 * The events or streams that a fetch found.
 */
public class EventFetchResult {
	@NonNull public final Event[] events;
	@NonNull public final EventStream[] streams;

	public EventFetchResult(@NonNull Event[] events, @NonNull EventStream[] streams) {
		this.events = events;
		this.streams = streams;
	}
}
