// Stand-in for Google Play services' com.google.android.gms.safetynet.SafetyNetApi (not served by the registry):
// the answer of an attestation, a JWS whose payload holds the verdict.
package com.google.android.gms.safetynet;

import androidx.annotation.NonNull;

public interface SafetyNetApi {

    abstract class AttestationResponse {
        @NonNull
        public abstract String getJwsResult();
    }
}
