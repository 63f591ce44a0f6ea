// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService (not served by the
// registry): the service that push messages and new tokens are delivered to. Here nothing delivers them but a test
// or a run that starts the service's callbacks itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FirebaseMessagingService extends Service {

    /** A push message arrived. */
    public void onMessageReceived(@NonNull RemoteMessage message) {
    }

    /** The device got a new registration token. */
    public void onNewToken(@NonNull String token) {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
