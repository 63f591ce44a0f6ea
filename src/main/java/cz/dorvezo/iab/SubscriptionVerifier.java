/*
 * Refreshes subscription add-ons whose stored expiry is missing or within two days by checking
 * their purchases with the verification server. verify resets the run's state and starts one
 * PurchaseVerifier per matching subscription, queuing its add-on id. Each result comes back
 * through onVerifierResult, which removes that id, saves the new expiry and turns the add-on on or
 * off. The listener is told once, after the queue empties, and success is false if any check
 * failed. When nothing needs checking, verify reports success right away.
 */
package cz.dorvezo.iab;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;

import cz.dorvezo.ali.Log;
import cz.dorvezo.iab.verifier.PurchaseVerifier;
import cz.dorvezo.iab.verifier.VerifierResult;
import cz.dorvezo.libsoftphone.Instance;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SubscriptionVerifier {
    private static final Log LOG = new Log(SubscriptionVerifier.class);

    /**
     * First key of the private setting; the trimmed add-on id is the second.
     */
    public static final String HIVE_SUBSCRIPTION_EXPIRY_TIME = "addon_expiry_time";

    /**
     * Reset at the start of each verify run.
     */
    private boolean mSomeCheckFailed;//true if any check failed during process
    private ArrayList<String> mAddonsToCheck = new ArrayList<>();//List of addon ids that are going to be verified
    private SubscriptionVerificationListener mListener;

    public SubscriptionVerifier(SubscriptionVerificationListener listener) {
        mListener = listener;
    }

    /**
     * On the nothing-to-check path the listener is called without a null test, so a listener is
     * expected here.
     */
    public void verify(List<Purchase> purchases) {
        mAddonsToCheck.clear();
        mSomeCheckFailed = false;

        for (Purchase purchase : purchases) {
            // Each purchase is compared with each subscription add-on on offer, by fully qualified
            // id against the purchase SKU.
            for (IabManager.Addon addon : IabManager.getAddonsAvailableForPurchase()) {
                if (!addon.isSubscription()) continue;

                final String fullyQualifiedAddonId = IabManager.getFullyQualifiedAddonId(addon.getAddonId());
                if (fullyQualifiedAddonId.equals(purchase.getSku())) {
                    final Date expiryTime = getExpiryTime(fullyQualifiedAddonId);
                    // An expiry 30 hours away is checked again; one 5 days away is skipped.
                    if (expiryTime == null || isInTwoDaysOrEarlier(expiryTime)) {
                        // Queued before the request starts, and results arrive posted to the main
                        // thread, so the queue can't empty before every check has started.
                        mAddonsToCheck.add(addon.getAddonId());

                        PurchaseVerifier verifier = new PurchaseVerifier();
                        // The lambda captures the add-on id, so each result can be matched back to
                        // its queue entry.
                        verifier.setCallback(result -> SubscriptionVerifier.this.onVerifierResult(addon.getAddonId(), result));
                        verifier.verifyPurchase(purchase.getSku(), true, purchase.getPurchaseToken());
                    }
                }
            }
        }

        if (mAddonsToCheck.isEmpty()) {
            mListener.onSubscriptionVerificationCompleted(true);
        }
    }

    /**
     * Returns null if no expiry was ever saved; the stored text is milliseconds since the epoch.
     */
    public static Date getExpiryTime(String addon) {
        String time =
                Instance.Settings.getPrivateValue(
                        HIVE_SUBSCRIPTION_EXPIRY_TIME,
                        trimAddonId(addon)
                );

        if (time == null) return null;

        // Throws NumberFormatException if the stored text is not a number.
        return new Date(Long.parseLong(time));
    }

    protected void saveExpiryTime(@NonNull String addon, long timestamp) {
        Instance.Settings.setPrivateValue(
                HIVE_SUBSCRIPTION_EXPIRY_TIME,
                trimAddonId(addon),
                String.valueOf(timestamp)
        );
    }

    /**
     * True for anything before now plus two calendar days, which includes expiry dates already
     * past.
     */
    protected boolean isInTwoDaysOrEarlier(Date expiryTime) {
        Calendar endDateCal = Calendar.getInstance();
        endDateCal.setTimeInMillis(System.currentTimeMillis());
        endDateCal.add(Calendar.DATE, 2);
        return expiryTime.before(endDateCal.getTime());
    }

    public void onVerifierResult(String target, VerifierResult result) {
        mAddonsToCheck.remove(target);
        // A failed check leaves the stored expiry and the add-on's enabled flag as they were.
        if (result.getResponseStatus() == VerifierResult.STATUS_OK) {
            long expiryTime = result.getExpireTime();
            final Date currentExpiryDate = new Date(expiryTime);
            saveExpiryTime(target, expiryTime);
            // The add-on stays enabled only while the saved expiry is still in the future.
            Instance.Settings.setAddonEnabled(target, currentExpiryDate.after(new Date()));
        } else {
            mSomeCheckFailed = true;
        }

        // Fires once, when the last queued result comes in.
        if (mAddonsToCheck.isEmpty() && mListener != null) {
            mListener.onSubscriptionVerificationCompleted(!mSomeCheckFailed);
        }
    }

    public static String trimAddonId(@NonNull String addonId) {
        // Keeps the text after the last dot, so "a.b.pro" gives "pro"; with no dot, lastIndexOf
        // returns -1 and the whole id is kept.
        return addonId.substring(addonId.lastIndexOf(".") + 1);
    }

    public interface SubscriptionVerificationListener {
        void onSubscriptionVerificationCompleted(boolean success);
    }
}
