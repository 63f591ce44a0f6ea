// Stand-in for Play Billing's com.android.billingclient.api.BillingClient (billing 4.0.0 is served but its Purchase
// lacks getSku(), so the whole client stands in here). There is no Play Store on this host: the client connects at
// once and answers unpaid, i.e. it owns no purchase. Only a test's own call to setPurchasesForTest() gives it some.
// Listeners are called on the main thread, as Play Billing calls them.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public interface SkuType {
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
    }

    private static final Map<String, List<Purchase>> sPurchases = new HashMap<>();

    @NonNull private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;

    private BillingClient() {
    }

    /** For tests only: the purchases of the type that the client owns from now on (none until a test sets them). */
    public static void setPurchasesForTest(@NonNull String skuType, @NonNull List<Purchase> purchases) {
        synchronized (sPurchases) {
            sPurchases.put(skuType, new ArrayList<>(purchases));
        }
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder();
    }

    public void startConnection(@NonNull BillingClientStateListener listener) {
        mHandler.post(() -> {
            mReady = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void queryPurchasesAsync(@NonNull String skuType, @NonNull PurchasesResponseListener listener) {
        mHandler.post(() -> {
            if (!mReady) {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED,
                        "Not connected"), Collections.emptyList());
                return;
            }
            List<Purchase> purchases;
            synchronized (sPurchases) {
                List<Purchase> owned = sPurchases.get(skuType);
                purchases = owned == null ? new ArrayList<>() : new ArrayList<>(owned);
            }
            listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
        });
    }

    public static final class Builder {
        @Nullable private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        @NonNull
        public Builder enablePendingPurchases() {
            // Nothing is recorded here, and this stub's build() never checks for it. Play
            // Billing's build() throws when enablePendingPurchases() was not called.
            return this;
        }

        @NonNull
        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient();
        }
    }
}
