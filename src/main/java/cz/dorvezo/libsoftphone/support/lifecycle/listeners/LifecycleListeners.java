package cz.dorvezo.libsoftphone.support.lifecycle.listeners;

import android.app.Activity;

/**
 * Activity lifecycle events that {@link cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker} hands on; a
 * listener implements the ones it wants.
 */
public interface LifecycleListeners {
	/**
	 * A listener may implement both sub-interfaces; the tracker checks each one separately with
	 * instanceof.
	 */
	interface OnActivityResumed extends LifecycleListeners {
		void onActivityResumed(Activity activity);
	}

	interface OnActivityPaused extends LifecycleListeners {
		void onActivityPaused(Activity activity);
	}
}
