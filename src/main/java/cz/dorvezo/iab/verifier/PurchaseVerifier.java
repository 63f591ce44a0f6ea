package cz.dorvezo.iab.verifier;

import androidx.annotation.Keep;

import cz.dorvezo.ali.Pointer;

@Keep
public class PurchaseVerifier extends Pointer {
    private VerifierCallback mCallback;

    public PurchaseVerifier() {
        construct();
    }

    // Called from native code with the verification result
    @Keep
    private void onVerificationComplete(VerifierResult result) {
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
    public native void verifyPurchase(String skuId, boolean isSubscription, String token);

    // Creates the native object
    private native void construct();

    public interface VerifierCallback {
        void onVerifierResult(VerifierResult verifierResult);
    }
}
