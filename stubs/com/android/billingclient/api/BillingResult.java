// Stand-in for Play Billing's com.android.billingclient.api.BillingResult (see BillingClient): a response code and
// its debug message.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public final class BillingResult {
    private final int mResponseCode;
    @NonNull private final String mDebugMessage;

    BillingResult(int responseCode, @NonNull String debugMessage) {
        mResponseCode = responseCode;
        mDebugMessage = debugMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    @NonNull
    public String getDebugMessage() {
        return mDebugMessage;
    }
}
