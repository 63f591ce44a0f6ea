package cz.dorvezo.libsoftphone.event.history;

/**
 * Tells that events were added, changed or removed in the history; the observers fetch what they show again.
 */
public class ChangedEvents {
}
