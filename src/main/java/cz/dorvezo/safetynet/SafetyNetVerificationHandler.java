package cz.dorvezo.safetynet;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.safetynet.SafetyNet;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Checks the device's integrity with a SafetyNet attestation. A device that fails it (rooted, tampered build) gets
 * a message and the app ends; an attestation that can't be made leaves the app running.
 */
public class SafetyNetVerificationHandler {
	private static final Log LOG = new Log(SafetyNetVerificationHandler.class);
	private static final int NONCE_LENGTH = 24;

	@NonNull private final Context mContext;

	public SafetyNetVerificationHandler(@NonNull Context context) {
		mContext = context;
	}

	public void checkDeviceSafetyNetAttestation() {
		byte[] nonce = new byte[NONCE_LENGTH];
		new SecureRandom().nextBytes(nonce);
		SafetyNet.getClient(mContext)
				.attest(nonce, mContext.getString(R.string.safetynet_api_key))
				.addOnSuccessListener(response -> onVerdict(isIntact(response.getJwsResult(), nonce)))
				.addOnFailureListener(e -> LOG.warning("Device integrity could not be checked: %s", e));
	}

	/** Whether the attestation answers this request (its nonce) and says the device is intact. */
	private static boolean isIntact(@Nullable String jws, @NonNull byte[] nonce) {
		String[] parts = jws == null ? new String[0] : jws.split("\\.");
		if (parts.length < 2) return false;
		try {
			JSONObject payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
			byte[] answered = Base64.decode(payload.optString("nonce"), Base64.DEFAULT);
			return Arrays.equals(answered, nonce)
					&& payload.optBoolean("basicIntegrity")
					&& payload.optBoolean("ctsProfileMatch");
		} catch (JSONException | IllegalArgumentException e) {
			LOG.warning("Unreadable attestation: %s", e);
			return false;
		}
	}

	private void onVerdict(boolean intact) {
		if (intact) {
			LOG.info("Device integrity verified");
			return;
		}
		LOG.error("Device failed the integrity check");
		AndroidUtil.toast(true, R.string.device_integrity_failed);
		Application.terminator.execute();
	}
}
