// Stand-in for Firebase Crashlytics' com.google.firebase.crashlytics.FirebaseCrashlytics (not served by the
// registry): it keeps whether collection is enabled; crash reporting is a service the host can't reach, so log
// messages go nowhere.
package com.google.firebase.crashlytics;

import androidx.annotation.NonNull;

public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics sInstance;

    private boolean mCollectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    @NonNull
    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) sInstance = new FirebaseCrashlytics();
        return sInstance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    /** Would add the message to the next crash report; nothing is reported from here. */
    public void log(@NonNull String message) {
    }
}
