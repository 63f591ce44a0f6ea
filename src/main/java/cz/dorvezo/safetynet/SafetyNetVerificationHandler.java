/*
 * Runs a SafetyNet attestation for the device and ends the app when the signed verdict says the
 * device is not intact. A random nonce goes out with the request, and the success listener checks
 * the returned JWS in three steps: the certificate chain and signature, then that the payload
 * echoes the same nonce, then both integrity flags. Any decode, JSON or certificate error counts
 * as not intact. A request that fails outright is only logged, so the app keeps running.
 */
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the device's integrity with a SafetyNet attestation. A device that fails it (rooted, tampered build) gets
 * a message and the app ends; an attestation that can't be made leaves the app running.
 */
public class SafetyNetVerificationHandler {
	private static final Log LOG = new Log(SafetyNetVerificationHandler.class);
	/**
	 * 24 random bytes per request; the payload must echo exactly these bytes.
	 */
	private static final int NONCE_LENGTH = 24;

	@NonNull private final Context mContext;

	public SafetyNetVerificationHandler(@NonNull Context context) {
		mContext = context;
	}

	public void checkDeviceSafetyNetAttestation() {
		byte[] nonce = new byte[NONCE_LENGTH];
		new SecureRandom().nextBytes(nonce);
		// attest runs asynchronously; the lambda captures this call's nonce, so a verdict is only
		// accepted for the request that produced it.
		SafetyNet.getClient(mContext)
				.attest(nonce, mContext.getString(R.string.safetynet_api_key))
				.addOnSuccessListener(response -> onVerdict(isIntact(response.getJwsResult(), nonce)))
				.addOnFailureListener(e -> LOG.warning("Device integrity could not be checked: %s", e));
	}

	/** Whether the attestation is signed by Google's attestation service, answers this request (its nonce) and says the device is intact. */
	private static boolean isIntact(@Nullable String jws, @NonNull byte[] nonce) {
		// A compact JWS is header.payload.signature; a null result becomes an empty array and
		// fails the length check below.
		String[] parts = jws == null ? new String[0] : jws.split("\\.");
		if (parts.length < 3) return false;
		try {
			// The signature is checked before the payload is read, so the flags are only trusted
			// from a verified token.
			if (!isSignedByAttestationService(parts)) return false;
			// The JWS segments use URL-safe Base64, while the nonce inside the payload is decoded
			// with the default alphabet.
			JSONObject payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
			byte[] answered = Base64.decode(payload.optString("nonce"), Base64.DEFAULT);
			// optBoolean returns false for a missing flag, so a payload lacking basicIntegrity or
			// ctsProfileMatch counts as failed.
			return Arrays.equals(answered, nonce)
					&& payload.optBoolean("basicIntegrity")
					&& payload.optBoolean("ctsProfileMatch");
		} catch (JSONException | IllegalArgumentException | GeneralSecurityException e) {
			// Malformed Base64 throws IllegalArgumentException, and a chain the trust manager
			// rejects throws a CertificateException, which is a GeneralSecurityException; all of
			// these end as not intact.
			LOG.warning("Unreadable attestation: %s", e);
			return false;
		}
	}

	/** Whether the header's certificate chain is trusted, names attest.android.com and signed the header and payload. */
	private static boolean isSignedByAttestationService(@NonNull String[] parts) throws JSONException, GeneralSecurityException {
		// x5c holds standard-Base64 DER certificates with the signer first, which is why chain[0]
		// is the one checked for the host name and the signature.
		JSONArray x5c = new JSONObject(new String(Base64.decode(parts[0], Base64.URL_SAFE), StandardCharsets.UTF_8)).getJSONArray("x5c");
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		X509Certificate[] chain = new X509Certificate[x5c.length()];
		for (int i = 0; i < chain.length; i++) {
			chain[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decode(x5c.getString(i), Base64.DEFAULT)));
		}
		// Initialising with a null KeyStore loads the platform's default trusted roots;
		// checkServerTrusted throws rather than returning false when the chain does not lead to
		// one of them.
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init((KeyStore) null);
		((X509TrustManager) trust.getTrustManagers()[0]).checkServerTrusted(chain, "RSA");
		Collection<List<?>> names = chain[0].getSubjectAlternativeNames();
		// Each alternative name is a two-element list of type and value, and type 2 is a DNS name,
		// so List.equals only matches an exact attest.android.com entry.
		if (names == null || !names.contains(Arrays.asList(2, "attest.android.com"))) return false;
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(chain[0]);
		// The signed input is the still-encoded header and payload joined by a dot, not their
		// decoded bytes.
		signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
		return signature.verify(Base64.decode(parts[2], Base64.URL_SAFE));
	}

	/**
	 * A failing device is logged, shown a toast and then the app is terminated; the toast comes
	 * before termination so the user sees why.
	 */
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
