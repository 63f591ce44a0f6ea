// Stand-in for Google Play services' com.google.android.gms.safetynet.SafetyNetApi (not served by the registry):
// the answer of an attestation, a JWS whose payload holds the verdict.
package com.google.android.gms.safetynet;

import androidx.annotation.NonNull;

public interface SafetyNetApi {

    class AttestationResponse {
        @NonNull private final String mJwsResult;

        public AttestationResponse(@NonNull String jwsResult) {
            mJwsResult = jwsResult;
        }

        @NonNull
        public String getJwsResult() {
            return mJwsResult;
        }
    }
}
