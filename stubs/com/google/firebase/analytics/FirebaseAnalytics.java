// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics (the served firebase-analytics
// needs a long chain of Play services measurement libraries): it collects and sends nothing, so turning collection
// on or off changes nothing.
package com.google.firebase.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    @NonNull
    public static FirebaseAnalytics getInstance(@NonNull Context context) {
        return INSTANCE;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }
}
