/*
 * Static helpers that ask the system ConnectivityManager on each call: snapshot-based lists of
 * interfaces and name servers, lookups that map a local address to a network handle, and the
 * transport classifier that NetworkSnapshot uses. The three handle-related methods return 0 or
 * false below API M, where sockets can't be tied to a network, and 0 also means no match.
 * getNetworkInterfaces and getNameServers each build a new snapshot, so two calls can see
 * different network states.
 */
package cz.dorvezo.ali.internal.network;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.CheckResult;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Network helper class.
 *
 */
public class NetworkUtil {

    private static final Log LOG = new Log(NetworkUtil.class);

    /**
     * Built from every network the system reports, not from a monitor's tracked set.
     */
    private static NetworkSnapshot getNetworkSnapshot() {
        ConnectivityManager connectivityManager = getConnectivityManager();

        return NetworkSnapshot.buildNetworkSnapshot(
                connectivityManager,
                Arrays.asList(connectivityManager.getAllNetworks())
        );
    }

    public static ArrayList<NetworkSnapshot.InterfaceInfo> getNetworkInterfaces() {
        return getNetworkSnapshot().getNetworkInterfaces();
    }

    @CheckResult
    public static ArrayList<InetAddress> getNameServers() {
        return getNetworkSnapshot().getNameServers();
    }

    public static boolean shouldSetSocketNetwork(InetAddress localAddress) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //We can't associate sockets with networks on pre-M devices
            return false;
        }

        ConnectivityManager connectivityManager = getConnectivityManager();
        NetworkInfo defaultNetwork = connectivityManager.getActiveNetworkInfo();

        // No active network, or one that is not fully connected, gives false.
        if (defaultNetwork == null || defaultNetwork.getState() != NetworkInfo.State.CONNECTED) {
            LOG.warning("Default network is in strange state, we shouldn't set socket network!");
            return false;
        }

        //We should only try to find local interface only if we are connecting over wifi
        if (defaultNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }

        // Scans every network; the first cellular network that owns the address returns true.
        for (Network n : connectivityManager.getAllNetworks()) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(n);

            // A network whose capabilities can't be read is skipped.
            if (networkCapabilities == null) {
                continue;
            }

            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                LinkProperties networkProperties = connectivityManager.getLinkProperties(n);

                if (networkProperties != null) {
                    for (LinkAddress linkAddress: networkProperties.getLinkAddresses()) {
                        if (linkAddress.getAddress().equals(localAddress)) {
                            LOG.info("Desired local address belongs to network with cellular transport.");
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the handle of the first network, in getAllNetworks order and of any transport, whose
     * link addresses include address; gives 0 if none matches or below API M.
     */
    public static long getNetworkHandle(InetAddress address) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //We can't associate sockets with networks on pre-M devices
            return 0;
        }

        ConnectivityManager connectivityManager = getConnectivityManager();

        for (android.net.Network n : connectivityManager.getAllNetworks()) {
            LinkProperties networkProperties = connectivityManager.getLinkProperties(n);

            if (networkProperties != null) {
                for (LinkAddress linkAddress: networkProperties.getLinkAddresses()) {
                    if (linkAddress.getAddress().equals(address)) {
                        LOG.debug("Found network handle for interface address %s", address.toString());
                        return n.getNetworkHandle();
                    }
                }
            }
        }

        LOG.warning("Failed to find network handle for interface address %s", address.toString());

        return 0;
    }

    /**
     * @return Return network handle for default/active network or 0 if default network is not available.
     */
    public static long getDefaultNetworkHandle() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //We can't associate sockets with networks on pre-M devices
            return 0;
        }

        ConnectivityManager connectivityManager = getConnectivityManager();

        // getActiveNetwork exists from API M, which the check above ensures.
        android.net.Network activeNetwork = connectivityManager.getActiveNetwork();

        if (activeNetwork == null) {
            LOG.warning("No default network available!");
            return 0;
        }

        LOG.debug("Returning default network %s", connectivityManager.getNetworkInfo(activeNetwork));
        return activeNetwork.getNetworkHandle();
    }


    /**
     * Picks one transport by priority VPN, WiFi, Ethernet, cellular, so a VPN network that also
     * lists WiFi reports VPN. Any other transport on its own, such as Bluetooth, gives null, and
     * NetworkSnapshot skips the network then.
     */
    public static Integer resolveNetworkTransport(NetworkCapabilities networkCapabilities) {
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return NetworkCapabilities.TRANSPORT_VPN;
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkCapabilities.TRANSPORT_WIFI;
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return NetworkCapabilities.TRANSPORT_ETHERNET;
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkCapabilities.TRANSPORT_CELLULAR;
        } else {
            // Ignore networks with no transport
            return null;
        }
    }

    public static boolean is464XLATAddress(InetAddress address) {
        if (address instanceof Inet4Address) {
            byte[] addressBytes = address.getAddress();

            return (addressBytes[0] & 0xFF) == 192 && (addressBytes[1] & 0xFF) == 0 && (addressBytes[2] & 0xFF) == 0 && (addressBytes[3] & 0xFF) == 4;
        } else {
            return false;
        }
    }

    public static ConnectivityManager getConnectivityManager() {
        return AndroidUtil.getSystemService(ConnectivityManager.class);
    }

    /**
     * Maps transport constants to labels; any value not listed gives UNKNOWN.
     */
    public static String getTransportName(int transport) {
        switch (transport) {
            case NetworkCapabilities.TRANSPORT_BLUETOOTH:
                return "BLUETOOTH";
            case NetworkCapabilities.TRANSPORT_CELLULAR:
                return "CELLULAR";
            case NetworkCapabilities.TRANSPORT_ETHERNET:
                return "ETHERNET";
            case NetworkCapabilities.TRANSPORT_LOWPAN:
                return "LOWPAN";
            case NetworkCapabilities.TRANSPORT_VPN:
                return "VPN";
            case NetworkCapabilities.TRANSPORT_WIFI:
                return "WIFI";
            case NetworkCapabilities.TRANSPORT_WIFI_AWARE:
                return "WIFI_AWARE";
            default:
                return "UNKNOWN";
        }
    }
}
