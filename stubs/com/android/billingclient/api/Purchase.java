// Stand-in for Play Billing's com.android.billingclient.api.Purchase: the served billing 4.0.0 has no getSku(),
// which the code calls, and older versions are not served. A purchase is made from the purchase's JSON (as Play
// returns it) and its signature; no purchase comes from Play here, only from a test's own call.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final JSONObject mParsedJson;

    public Purchase(@NonNull String jsonPurchaseInfo, @NonNull String signature) throws JSONException {
        // The signature is dropped; Play Billing's Purchase keeps it.
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    /** The product id ("productId" in the JSON). */
    @NonNull
    public String getSku() {
        return mParsedJson.optString("productId");
    }

    /** The token that identifies the purchase ("purchaseToken" in the JSON). */
    @NonNull
    public String getPurchaseToken() {
        return mParsedJson.optString("purchaseToken");
    }
}
