// Stand-in for Google Play services' com.google.android.gms.safetynet.SafetyNetClient (not served by the registry).
// Google's attestation service can't be reached from here, so the verdict is worked out on the device from what
// the client is given and what the device shows: without an API key the call fails as the real one does
// (DEVELOPER_ERROR); else the answer is a JWS whose payload echoes the nonce and package and says whether the build is
// signed with release keys and has no su binary (basicIntegrity), and is also a "user" build (ctsProfileMatch).
// The JWS carries no Google signature.
package com.google.android.gms.safetynet;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class SafetyNetClient {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/app/Superuser.apk"};

    @NonNull private final Context mContext;

    SafetyNetClient(@NonNull Context context) {
        mContext = context;
    }

    @NonNull
    public Task<SafetyNetApi.AttestationResponse> attest(@NonNull byte[] nonce, @Nullable String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "API key missing")));
        }
        boolean basicIntegrity = (Build.TAGS == null || !Build.TAGS.contains("test-keys")) && !hasSu();
        try {
            JSONObject payload = new JSONObject()
                    .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                    .put("timestampMs", System.currentTimeMillis())
                    .put("apkPackageName", mContext.getPackageName())
                    .put("basicIntegrity", basicIntegrity)
                    .put("ctsProfileMatch", basicIntegrity && "user".equals(Build.TYPE))
                    .put("evaluationType", "BASIC");
            String jws = encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + ".";
            return Tasks.forResult(new SafetyNetApi.AttestationResponse(jws));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    private static boolean hasSu() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    @NonNull
    private static String encode(@NonNull String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
