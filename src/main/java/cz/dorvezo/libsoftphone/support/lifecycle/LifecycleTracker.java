/*
 * Keeps one shared tracker that records the activity in front and passes activity resume and pause
 * events on to listeners registered with it. Listeners sit in a copy-on-write list, so a listener
 * may register or unregister itself while an event is being dispatched without disturbing the loop
 * in progress. The callback handed to AndroidUtil.onNewApplication empties the list and forgets
 * the front activity, so nothing carries over into a new application. Only resume and pause reach
 * listeners; the other lifecycle callbacks do nothing.
 */
package cz.dorvezo.libsoftphone.support.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the application's activities (registered with the application when the library loads) and hands their
 * resume and pause to the registered listeners.
 */
public final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
	private static final LifecycleTracker sInstance = new LifecycleTracker();

	/**
	 * Copy-on-write: each dispatch loop walks a snapshot taken when the loop starts, so changes
	 * made during dispatch take effect from the next event.
	 */
	private final List<LifecycleListeners> mListeners = new CopyOnWriteArrayList<>();
	@Nullable private Activity mResumed;

	static {
		AndroidUtil.onNewApplication(() -> {
			sInstance.mListeners.clear();
			sInstance.mResumed = null;
		});
	}

	@NonNull
	public static LifecycleTracker getInstance() {
		return sInstance;
	}

	/** The activity in front, or null. */
	@Nullable
	public Activity getResumedActivity() {
		return mResumed;
	}

	public void registerLifecycleListener(@NonNull LifecycleListeners listener) {
		// Duplicates are skipped, so a listener registered twice still gets each event once and
		// one unregister call removes it.
		if (!mListeners.contains(listener)) mListeners.add(listener);
	}

	public void unregisterLifecycleListener(@NonNull LifecycleListeners listener) {
		mListeners.remove(listener);
	}

	public boolean isAlreadyRegistered(@NonNull LifecycleListeners listener) {
		return mListeners.contains(listener);
	}

	@Override
	public void onActivityResumed(@NonNull Activity activity) {
		mResumed = activity;
		for (LifecycleListeners listener : mListeners) {
			// Listeners get only the events whose subinterface they implement; a listener
			// implementing neither is kept but never called.
			if (listener instanceof LifecycleListeners.OnActivityResumed) {
				((LifecycleListeners.OnActivityResumed) listener).onActivityResumed(activity);
			}
		}
	}

	@Override
	public void onActivityPaused(@NonNull Activity activity) {
		// Compared by identity, so a pause for some other activity leaves the recorded front
		// activity in place.
		if (mResumed == activity) mResumed = null;
		for (LifecycleListeners listener : mListeners) {
			if (listener instanceof LifecycleListeners.OnActivityPaused) {
				((LifecycleListeners.OnActivityPaused) listener).onActivityPaused(activity);
			}
		}
	}

	@Override
	public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(@NonNull Activity activity) {
	}

	@Override
	public void onActivityStopped(@NonNull Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(@NonNull Activity activity) {
	}
}
