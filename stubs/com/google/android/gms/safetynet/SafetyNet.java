// Stand-in for Google Play services' com.google.android.gms.safetynet.SafetyNet (play-services-safetynet is not
// served by the registry): the entry to the device integrity check (see SafetyNetClient).
package com.google.android.gms.safetynet;

import android.content.Context;

import androidx.annotation.NonNull;

public final class SafetyNet {
    private SafetyNet() {
    }

    @NonNull
    public static SafetyNetClient getClient(@NonNull Context context) {
        return new SafetyNetClient(context);
    }
}
