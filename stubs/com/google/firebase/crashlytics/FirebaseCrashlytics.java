// Stand-in for Firebase Crashlytics' com.google.firebase.crashlytics.FirebaseCrashlytics (not served by the
// registry): crash reporting is a service the host can't reach, so nothing is collected or reported and turning
// collection on or off changes nothing.
package com.google.firebase.crashlytics;

import androidx.annotation.NonNull;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    @NonNull
    public static FirebaseCrashlytics getInstance() {
        // Needs no initialized FirebaseApp, unlike Firebase, which throws.
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }

    /** Would add the message to the next crash report; nothing is reported from here. */
    public void log(@NonNull String message) {
    }
}
