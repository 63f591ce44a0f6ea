// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging (not served by the
// registry). A token comes from Google's push service, which the host can't reach: asking for one fails the way the
// real client fails without Google Play services.
package com.google.firebase.messaging;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    @NonNull
    public static FirebaseMessaging getInstance() {
        // Unlike Firebase, works without an initialized default FirebaseApp.
        return INSTANCE;
    }

    /** The device's registration token; fails with SERVICE_NOT_AVAILABLE, as there is no push service here. */
    @NonNull
    public Task<String> getToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
