// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage (not served by the registry):
// a push message and its data.
package com.google.firebase.messaging;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    @NonNull private final Map<String, String> mData;

    public RemoteMessage(@NonNull Map<String, String> data) {
        // Firebase's RemoteMessage is made from a Bundle.
        mData = new HashMap<>(data);
    }

    @NonNull
    public Map<String, String> getData() {
        return mData;
    }
}
