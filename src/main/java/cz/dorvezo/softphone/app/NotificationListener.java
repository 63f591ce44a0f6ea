package cz.dorvezo.softphone.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.Event;

/**
 * Shows the notification of an event: a call in the state it reached, or a message.
 */
public interface NotificationListener {

    /**
     * callState may be null, as for a message.
     */
    void doNotification(@NonNull Event event, @Nullable Call.State callState);
}
