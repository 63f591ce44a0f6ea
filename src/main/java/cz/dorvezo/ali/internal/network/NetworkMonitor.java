/*
 * Wraps one ConnectivityManager.NetworkCallback registration built from transport types and
 * capabilities, keeps the set of matching networks that are available, and reports capability,
 * link-property and loss events to a NetworkChangeListener. The static factories fix the filter
 * and choose between requesting a network, which asks the system to provide one that matches, and
 * passively registering for matching networks plus the default network. start can be called again
 * while registered, because it unregisters first.
 */
package cz.dorvezo.ali.internal.network;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * This class provides monitoring of networks with given capabilities
 * triggering notification when interfaces update their properties.
 *
 */
public class NetworkMonitor extends ConnectivityManager.NetworkCallback {

    private static final Log LOG = new Log(NetworkMonitor.class);
    /**
     * Whether this callback is currently registered; start checks it so the same callback object
     * is not registered twice.
     */
    private boolean mRegistered;

    /**
     * Filled by onAvailable and emptied by onLost and stop; getNetworks returns this live set, so
     * callers see later changes.
     */
    private Set<Network> mAvailableNetworks = new HashSet<>();

    private final ConnectivityManager mConnectivityManager;

    private final int[] mTransportTypes;

    private final int[] mCapabilities;

    /**
     * True makes start use requestNetwork; false makes it use the passive callback registrations.
     */
    private boolean mShouldRequestNetwork;

    private NetworkChangeListener mListener;

    private NetworkMonitor(@Nullable int[] transportTypes,
                           @Nullable int[] capabilities,
                           boolean shouldRequestNetwork,
                           @NonNull  NetworkChangeListener listener) {
        mConnectivityManager = AndroidUtil.getSystemService(ConnectivityManager.class);
        mTransportTypes = transportTypes;
        mCapabilities = capabilities;
        mShouldRequestNetwork = shouldRequestNetwork;
        mListener = listener;
    }

    /**
     * Requests a cellular network that must also have internet capability.
     */
    public static NetworkMonitor forCellularRequest(@NonNull NetworkChangeListener listener) {
        return new NetworkMonitor(
                new int[]{NetworkCapabilities.TRANSPORT_CELLULAR},
                new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET},
                true,
                listener
        );
    }

    /**
     * Passive watch of WiFi, cellular, Ethernet and VPN networks with no capability filter; the
     * transport types in one request are alternatives, so a network with any of them matches.
     */
    public static NetworkMonitor forGeneralInterfaceMonitoring(@NonNull NetworkChangeListener listener) {
        return new NetworkMonitor(
                new int[]{
                    NetworkCapabilities.TRANSPORT_WIFI,
                    NetworkCapabilities.TRANSPORT_CELLULAR,
                    NetworkCapabilities.TRANSPORT_ETHERNET,
                    NetworkCapabilities.TRANSPORT_VPN,
                },
                null,
                false,
                listener
        );
    }

    /**
     * Cellular goes to forCellularRequest so it gains the internet capability; any other transport
     * gets a request for that transport alone, with no capability filter.
     */
    public static NetworkMonitor forTransportTypeRequest(int transportType,
                                                         @NonNull NetworkChangeListener listener) {
        if (transportType == NetworkCapabilities.TRANSPORT_CELLULAR) {
            return NetworkMonitor.forCellularRequest(listener);
        } else {
            return new NetworkMonitor(
                    new int[]{transportType},
                    null,
                    true,
                    listener
            );
        }
    }

    public Collection<Network> getNetworks() {
        return mAvailableNetworks;
    }

    /**
     * Null arrays are skipped, which leaves the builder's default capabilities in place.
     */
    private NetworkRequest buildRequest() {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();

        if (mCapabilities != null) {
            for (int capability : mCapabilities) {
                builder.addCapability(capability);
            }
        }

        if (mTransportTypes != null) {
            for (int transportType : mTransportTypes) {
                builder.addTransportType(transportType);
            }
        }

        return builder.build();
    }


    public void start() {
        if (mRegistered) {
            stop();
        }

        if (mShouldRequestNetwork) {
            mConnectivityManager.requestNetwork(buildRequest(), this);
        } else {
            mConnectivityManager.registerNetworkCallback(buildRequest(), this);
            // The default network callback exists from API 24; on older devices only the filtered
            // callback is registered.
            if (Build.VERSION.SDK_INT >= 24) {
                mConnectivityManager.registerDefaultNetworkCallback(this);
            }
        }

        mRegistered = true;
    }

    public void stop() {
        // Clearing here means a later start begins with an empty set that onAvailable refills.
        mAvailableNetworks.clear();
        mConnectivityManager.unregisterNetworkCallback(this);
        mRegistered = false;
    }

    private void triggerChangeListener() {
        mListener.onNetworkChangeDetected();
    }

    @Override
    public void onAvailable(Network network) {
        LOG.debug("NetworkMonitor", "Network available " + mConnectivityManager.getNetworkInfo(network));
        // Availability alone does not notify the listener; only capability changes, link-property
        // changes and loss do.
        mAvailableNetworks.add(network);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        triggerChangeListener();
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        triggerChangeListener();
    }

    @Override
    public void onLost(Network network) {
        // The network is removed before notifying, so a listener that reads getNetworks no longer
        // sees it.
        mAvailableNetworks.remove(network);
        triggerChangeListener();
    }
}
