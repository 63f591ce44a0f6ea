package cz.dorvezo.iab.verifier;

import androidx.annotation.Keep;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Conversions;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Has a store purchase verified by the verification server (resource {@code purchase_verification_url}): it posts the
 * product, the kind and the token as JSON and reads back {@code valid}, {@code expiryTime} (ms) and
 * {@code autoRenewing}. The result reaches the callback on the main thread.
 */
@Keep
public class PurchaseVerifier extends Pointer {
    private static final Log LOG = new Log(PurchaseVerifier.class);

    private VerifierCallback mCallback;
    private String mServerUrl;

    public PurchaseVerifier() {
        construct();
    }

    // Called from native code with the verification result
    @Keep
    private void onVerificationComplete(VerifierResult result) {
        // With no callback set, the result is dropped.
        if (mCallback != null) {
            mCallback.onVerifierResult(result);
        }
    }

    public void setCallback(VerifierCallback callback) {
        mCallback = callback;
    }

    /**
     * Verifies a purchase; the result is delivered to the callback.
     *
     * @param skuId         product identifier.
     * @param isSubscription true if its a subscription.
     * @param token         token used for purchase verification.
     */
    public void verifyPurchase(String skuId, boolean isSubscription, String token) {
        // Read once on the caller's thread, so the worker never touches the field.
        final String url = mServerUrl;
        // Every call starts its own thread and cannot be cancelled. The instance stays reachable
        // until the result is posted.
        new Thread(() -> {
            VerifierResult result = ask(url, skuId, isSubscription, token);
            AndroidUtil.handler.post(() -> onVerificationComplete(result));
        }, "PurchaseVerifier").start();
    }

    // Creates the native object
    private void construct() {
        // Read once per instance from resources.
        mServerUrl = AndroidUtil.getString(R.string.purchase_verification_url);
    }

    private static VerifierResult ask(String serverUrl, String skuId, boolean isSubscription, String token) {
        Json.Dict request = new Json.Dict()
                .put("packageName", AndroidUtil.getApplicationId())
                .put("productId", skuId)
                .put("subscription", isSubscription)
                .put("token", token);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            // Connect and read each allow 15 s, so an unresponsive server can take about 30 s to
            // report.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString(false).getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any status but 200, including other 2xx codes, counts as an HTTP error.
            if (status != HttpURLConnection.HTTP_OK) {
                LOG.warning("Verification of %s refused: HTTP %d", skuId, status);
                return new VerifierResult(VerifierResult.STATUS_HTTP_ERROR, false, 0, false);
            }
            Json response = Json.parse(Conversions.toString(connection.getInputStream()));
            Json.Dict dict = response == null ? null : response.asDict();
            Json valid = dict == null ? null : dict.get("valid");
            Json expiry = dict == null ? null : dict.get("expiryTime");
            // valid must be a boolean and expiryTime a number. Otherwise the result is a response
            // error even though HTTP succeeded.
            if (valid == null || valid.asBool() == null || expiry == null || expiry.asDouble() == null) {
                LOG.warning("Unexpected verification response for %s: %s", skuId, response);
                return new VerifierResult(VerifierResult.STATUS_RESPONSE_ERROR, false, 0, false);
            }
            Json autoRenew = dict.get("autoRenewing");
            // expiryTime is read as a double and truncated, e.g. 1.7e12 becomes 1700000000000. A
            // missing or non-boolean autoRenewing counts as false.
            return new VerifierResult(VerifierResult.STATUS_OK, valid.asBool(), expiry.asDouble().longValue(),
                    autoRenew != null && Boolean.TRUE.equals(autoRenew.asBool()));
        } catch (IOException e) {
            // MalformedURLException and timeouts are IOExceptions too, so they land here as HTTP
            // errors.
            LOG.warning("Verification of %s failed: %s", skuId, e);
            return new VerifierResult(VerifierResult.STATUS_HTTP_ERROR, false, 0, false);
        } finally {
            // Runs on every path, including the early returns.
            if (connection != null) connection.disconnect();
        }
    }

    public interface VerifierCallback {
        void onVerifierResult(VerifierResult verifierResult);
    }
}
