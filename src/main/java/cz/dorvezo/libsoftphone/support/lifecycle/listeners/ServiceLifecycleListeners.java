/*
 * Callbacks for four service lifecycle events; an implementation must supply all four, unlike the
 * activity listeners, where each event is chosen through its own subinterface.
 */
package cz.dorvezo.libsoftphone.support.lifecycle.listeners;

import android.app.Service;

import androidx.annotation.NonNull;

/**
 * Service lifecycle events, as {@link cz.dorvezo.libsoftphone.support.lifecycle.dispatcher.ServiceLifecycleListenersDispatcher}
 * hands them on.
 */
public interface ServiceLifecycleListeners {
	void onServiceCreated(@NonNull Service service);

	void onServiceBound(@NonNull Service service);

	void onServiceStarted(@NonNull Service service);

	void onServiceDestroyed(@NonNull Service service);
}
