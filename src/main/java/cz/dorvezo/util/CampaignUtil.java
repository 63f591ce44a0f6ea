/*
 * Obtains the install referrer string once, keeps it in shared preferences and in a static field,
 * and passes it to the engine through Instance.Settings. fetchReferrerInfo checks memory first,
 * then preferences, and only opens an InstallReferrerClient when neither holds a value, no
 * connection is in progress, and no earlier attempt has reached a final result. The listener
 * stores a successful result and ends the connection. It then clears the client, which lets a
 * later call connect again. The static state is reset by the callback passed to
 * AndroidUtil.onNewApplication.
 */
package cz.dorvezo.util;

import android.content.SharedPreferences;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;

public class CampaignUtil {
    /**
     * Name of the preferences file holding the saved referrer; CAMPAIGN_URL is its key.
     */
    public static final String CAMPAIGN_RECEIVER_PREFERENCES = "CAMPAIGN_RECEIVER_PREFERENCES";
    public static final String CAMPAIGN_URL = "campaign_url";
    private static final Log LOG = new Log(CampaignUtil.class);

    /**
     * Cached referrer string; null until it is loaded from preferences or fetched.
     */
    private static String sCampaignTrackingUrl;
    /**
     * Non-null only while a connection is in progress, which stops a second concurrent fetch.
     */
    private static InstallReferrerClient sReferrerClient;
    /**
     * Cleared once an attempt reaches a final answer, so later calls do not reconnect.
     */
    private static boolean shouldFetchUrl = true;
    static {
        // Drops all cached state so the next fetch starts over for the new application.
        AndroidUtil.onNewApplication(() -> {
            sCampaignTrackingUrl = null;
            sReferrerClient = null;
            shouldFetchUrl = true;
        });
    }

    public static String getCampaignTrackingUrl() {
        return sCampaignTrackingUrl;
    }

    /** Hands the campaign tracking URL to the engine, which keeps it among its private values. */
    public static void native_setCampaignTrackingUrl(@NonNull final String url) {
        Instance.Settings.setPrivateValue("campaign", "trackingUrl", url);
    }

    private static void setCampaignTrackingUrl(@NonNull final String campaignTrackingUrl) {
        // Updates the memory cache and the engine together so they never disagree.
        sCampaignTrackingUrl = campaignTrackingUrl;
        native_setCampaignTrackingUrl(campaignTrackingUrl);
    }

    private static void saveCampaignTrackingUrl(@NonNull final String url) {
        SharedPreferences sharedPreferences = AndroidUtil.getApplicationContext().getSharedPreferences(CAMPAIGN_RECEIVER_PREFERENCES, 0);
        // An empty string is not written, so the stored value stays as it was or absent.
        if(!TextUtils.isEmpty(url)) {
            sharedPreferences.edit().putString(CAMPAIGN_URL, url).apply();
        }
    }

    @Nullable
    private static String loadReferrer() {
        SharedPreferences sharedPreferences = AndroidUtil.getApplicationContext().getSharedPreferences(CAMPAIGN_RECEIVER_PREFERENCES, 0);
        // Returns null when no referrer was ever saved.
        return sharedPreferences.getString(CAMPAIGN_URL, null);
    }

    public static void fetchReferrerInfo() {
        // if we already have the referrer url, then we don't need to do anything
        if (sCampaignTrackingUrl == null) {
            // Preferences are read only while the memory cache is empty.
            sCampaignTrackingUrl = loadReferrer();
        }
        if (sCampaignTrackingUrl != null) {
            LOG.debug("Already have referrer info, returning.");
            // Pushes the cached value to the engine on every call, including a first call whose
            // value came from preferences.
            setCampaignTrackingUrl(sCampaignTrackingUrl);
            return;
        }

        // we are already trying to fetch the info. don't need
        // to restart the process.
        if (sReferrerClient !=null) {
            LOG.debug("Already fetching referrer info, returning.");
            return;
        }

        // a fetch was already attempted, no need to try again.
        if (!shouldFetchUrl) {
            LOG.debug("We already attempted to fetch referrer info, returning.");
            return;
        }

        // fetch the referrer info
        sReferrerClient = InstallReferrerClient.newBuilder(AndroidUtil.getApplicationContext()).build();
        sReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(final int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            // The client may already have been cleared by the reset hook before
                            // this callback runs.
                            if (sReferrerClient != null) {
                                String referrerUrl = sReferrerClient.getInstallReferrer().getInstallReferrer();

                                if (referrerUrl != null) {
                                    saveCampaignTrackingUrl(referrerUrl);
                                    setCampaignTrackingUrl(referrerUrl);
                                }

                                // Set even when the referrer is null, so an app without a referrer
                                // is not queried again.
                                shouldFetchUrl = false;
                            } else {
                                LOG.debug("Error Fetching referrer info.  ReferrerClient is null");
                            }
                        } catch (final RemoteException e) {
                            LOG.debug("Exception while getting install referrer:\n" + e);
                        }
                        break;

                    // These three responses are final, so no retry is scheduled.
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                    case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                        shouldFetchUrl = false;
                        LOG.debug("Reached error state when fetching referrer info, response code " + responseCode);
                        break;

                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                        // Retries after 5000 ms. The flag is cleared only after the retry has
                        // started, so the retry itself can connect but any retry it schedules
                        // returns early, giving at most one delayed retry.
                        AndroidUtil.handler.postDelayed(() -> {
                            fetchReferrerInfo();
                            shouldFetchUrl = false;
                        }, 5000);
                    default:
                }

                // The connection is ended only when ready; clearing the client afterwards reopens
                // the in-progress guard.
                if (sReferrerClient != null && sReferrerClient.isReady()) {
                    sReferrerClient.endConnection();
                }
                sReferrerClient = null;
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
