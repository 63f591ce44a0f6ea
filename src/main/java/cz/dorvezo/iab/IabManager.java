package cz.dorvezo.iab;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The add-ons the application sells through Play Billing (resources {@code iab_addons} and {@code iab_subscriptions}),
 * and the check of the owned subscriptions: each is verified by {@link SubscriptionVerifier}, which turns its add-on on
 * or off.
 */
public class IabManager {
    private static final Log LOG = new Log(IabManager.class);

    /**
     * Dropped when a new application starts, so no instance outlives its application's billing
     * client.
     */
    @Nullable private static IabManager sInstance;
    static {
        AndroidUtil.onNewApplication(() -> sInstance = null);
    }

    @Nullable private BillingClient mBillingClient;
    /**
     * Kept from the last verifySubscriptions call, for purchases the store reports later.
     */
    @Nullable private SubscriptionVerifier.SubscriptionVerificationListener mListener;

    /** An add-on for sale: its id (without the application id) and whether it is a subscription. */
    public static class Addon {
        @NonNull private final String mAddonId;
        private final boolean mSubscription;

        Addon(@NonNull String addonId, boolean subscription) {
            mAddonId = addonId;
            mSubscription = subscription;
        }

        @NonNull
        public String getAddonId() {
            return mAddonId;
        }

        public boolean isSubscription() {
            return mSubscription;
        }
    }

    @MainThread
    @NonNull
    public static IabManager getInstance() {
        if (sInstance == null) {
            sInstance = new IabManager();
        }
        return sInstance;
    }

    @NonNull
    public static List<Addon> getAddonsAvailableForPurchase() {
        List<Addon> addons = new ArrayList<>();
        // One-time add-ons come first, then subscriptions.
        for (String id : AndroidUtil.getStringArray(R.array.iab_addons)) {
            addons.add(new Addon(id, false));
        }
        for (String id : AndroidUtil.getStringArray(R.array.iab_subscriptions)) {
            addons.add(new Addon(id, true));
        }
        return addons;
    }

    /** The product id of the add-on in the store: the application id and the add-on id. */
    @NonNull
    public static String getFullyQualifiedAddonId(@NonNull String addonId) {
        // E.g. add-on "pro" in application a.b is sold as "a.b.pro".
        return AndroidUtil.getApplicationId() + '.' + addonId;
    }

    /**
     * Asks the store for the owned subscriptions and has them verified; the listener hears whether every check
     * succeeded (true when there was nothing to check).
     */
    @MainThread
    public void verifySubscriptions(@NonNull SubscriptionVerifier.SubscriptionVerificationListener listener) {
        // Set before connecting, so purchases reported while connecting already have a listener.
        mListener = listener;
        final BillingClient client = getBillingClient();
        // Connects on each call; the listener hears false if the store or its query fails.
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    LOG.warning("Billing unavailable: %s", billingResult.getDebugMessage());
                    listener.onSubscriptionVerificationCompleted(false);
                    return;
                }
                // Only subscriptions are queried; one-time add-ons are not checked here.
                client.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchases) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        LOG.warning("Failed to query subscriptions: %s", result.getDebugMessage());
                        listener.onSubscriptionVerificationCompleted(false);
                        return;
                    }
                    LOG.debug("%d subscription(s) owned", purchases.size());
                    new SubscriptionVerifier(listener).verify(purchases);
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged: the listener is not told, and the next
                // verifySubscriptions call connects again.
                LOG.warning("Billing service disconnected");
            }
        });
    }

    @NonNull
    private BillingClient getBillingClient() {
        if (mBillingClient == null) {
            // Built once, on the application's context, so it holds no activity.
            mBillingClient = BillingClient.newBuilder(AndroidUtil.getApplicationContext())
                    .setListener(this::onPurchasesUpdated)
                    .enablePendingPurchases()
                    .build();
        }
        return mBillingClient;
    }

    /** Purchases the store reports later are verified as the owned ones are. */
    private void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        // Before any verifySubscriptions call there is no listener, and updates are not verified.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && mListener != null) {
            new SubscriptionVerifier(mListener).verify(purchases);
        }
    }
}
