// Stand-in for Google Play services' com.google.android.gms.safetynet.SafetyNetClient (not served by the registry).
// An attestation is made by Google Play services and Google's attestation service, neither of which the host has:
// attesting fails the way the real client fails without them (API_NOT_CONNECTED).
package com.google.android.gms.safetynet;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SafetyNetClient {
    SafetyNetClient(@NonNull Context context) {
    }

    @NonNull
    public Task<SafetyNetApi.AttestationResponse> attest(@NonNull byte[] nonce, @Nullable String apiKey) {
        // Nonce and key are ignored; the real client sends both.
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED,
                "Google Play services are not available")));
    }
}
