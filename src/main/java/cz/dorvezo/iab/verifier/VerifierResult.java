/*
 * Holds the outcome of one purchase check: the response status, validity, expiry time in
 * milliseconds and the auto-renew flag, all set once in the constructor.
 */
package cz.dorvezo.iab.verifier;

import androidx.annotation.IntDef;
import androidx.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Keep
public class VerifierResult {

    /**
     * One of the three STATUS constants; the IntDef has source retention, so it only guides lint
     * checks.
     */
    @ResponseStatus
    private int mResponseStatus;
    private boolean mPurchaseValid;
    /**
     * Milliseconds since the epoch; failure results built by PurchaseVerifier carry 0.
     */
    private long mExpireTime;
    private boolean mAutoRenew;

    public VerifierResult(@ResponseStatus int responseStatus,
                          boolean purchaseValid,
                          long expireTime,
                          boolean autoRenew) {
        mResponseStatus = responseStatus;
        mPurchaseValid = purchaseValid;
        mExpireTime = expireTime;
        mAutoRenew = autoRenew;
    }

    @ResponseStatus
    public int getResponseStatus() {
        return mResponseStatus;
    }

    public boolean isPurchaseValid() {
        return mPurchaseValid;
    }

    public long getExpireTime() {
        return mExpireTime;
    }

    public boolean isAutoRenew() {
        return mAutoRenew;
    }

    @IntDef({
        STATUS_OK,
        STATUS_HTTP_ERROR,
        STATUS_RESPONSE_ERROR,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResponseStatus {
    }

    /**
     * OK means the server returned a well-formed answer; HTTP_ERROR covers a non-200 reply or an
     * I/O failure; RESPONSE_ERROR covers a body lacking a usable valid or expiryTime.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_HTTP_ERROR = 1;
    public static final int STATUS_RESPONSE_ERROR = 2;
}
