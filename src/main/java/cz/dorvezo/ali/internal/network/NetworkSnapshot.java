/*
 * Captures, at one moment, the usable addresses of connected networks and their DNS servers as
 * plain value objects. buildNetworkSnapshot queries ConnectivityManager for each network and skips
 * it if it is not connected, lacks info, has no interface name or an unsupported transport, or is
 * cellular without internet capability. Each remaining address that is not link-local becomes one
 * InterfaceInfo. Name servers from all kept networks are merged without duplicates, IPv4 first.
 * Provider lets other code supply a snapshot without knowing how it is built.
 */
package cz.dorvezo.ali.internal.network;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class NetworkSnapshot {

    private static final Log LOG = new Log(NetworkSnapshot.class);

    /**
     * One address on one network's interface; a network with several addresses yields several
     * entries that share name, transport and handle.
     */
    public static class InterfaceInfo {
        private String name;
        private int transport;
        /**
         * Network handle from Android M on, otherwise 0.
         */
        private long networkHandle;
        private InetAddress address;
        private short mask;

        public InterfaceInfo(@NonNull String name,
                             int transport,
                             long networkHandle,
                             @NonNull InetAddress address,
                             short mask) {
            this.name = name;
            this.transport = transport;
            this.networkHandle = networkHandle;
            this.address = address;
            this.mask = mask;
        }

        public String getName() {
            return name;
        }

        public int getTransport() {
            return transport;
        }

        public long getNetworkHandle() {
            return networkHandle;
        }

        public InetAddress getAddress() {
            return address;
        }

        public short getMask() {
            return mask;
        }
    }

    private ArrayList<InterfaceInfo> mNetworkInterfaces;

    private ArrayList<InetAddress> mNameServers;

    /**
     * Both lists are stored as given, not copied.
     */
    public NetworkSnapshot(@NonNull ArrayList<InetAddress> nameServers,
                           @NonNull ArrayList<InterfaceInfo> networkInterfaces) {
        mNetworkInterfaces = networkInterfaces;
        mNameServers = nameServers;
    }

    public ArrayList<InterfaceInfo> getNetworkInterfaces() {
        return mNetworkInterfaces;
    }


    public ArrayList<InetAddress> getNameServers() {
        return mNameServers;
    }


    public interface Provider {
        NetworkSnapshot getNetworkSnapshot();
    }

    public static NetworkSnapshot buildNetworkSnapshot(@NonNull ConnectivityManager connectivityManager,
                                                                @NonNull Collection<Network> networks) {
        ArrayList<InterfaceInfo> interfaces = new ArrayList<>();

        // Two separate sets keep IPv4 servers ahead of the others in the result and drop a server
        // reported by several networks; the order within each group follows HashSet iteration and
        // is not fixed.
        HashSet<InetAddress> ipv4Servers = new HashSet<>();
        HashSet<InetAddress> otherServers = new HashSet<>();

        for (android.net.Network n : networks) {
            // Get some basic info about the network just to filter it
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(n);
            LinkProperties networkProperties = connectivityManager.getLinkProperties(n);
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(n);

            // If any lookup returns null, for example for a network gone since the collection was
            // made, the network is skipped, as is one that is not connected.
            if (networkInfo != null && networkProperties != null && networkCapabilities != null && networkInfo.isConnected()) {
                String interfaceName = networkProperties.getInterfaceName();
                // Before API M there is no network handle, so 0 is recorded.
                long networkHandle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? n.getNetworkHandle() : 0;
                Integer transport = NetworkUtil.resolveNetworkTransport(networkCapabilities);

                if (interfaceName == null) {
                    LOG.warning("Ignoring unknown network + " + networkInfo.toString());
                    continue;
                }

                if (transport == null) {
                    LOG.debug("Ignoring network with unsupported transport: " + networkInfo.toString());
                    continue;
                }

                // Only cellular networks must have internet capability; other transports are kept
                // without this check.
                if (transport == NetworkCapabilities.TRANSPORT_CELLULAR && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    LOG.debug("Ignoring mobile network without internet capability: " + networkInfo.toString());
                    continue;
                }

                // Name servers are collected before addresses, so a kept network adds its DNS
                // servers even when all its addresses are link-local.
                extractNameServers(networkProperties, ipv4Servers, otherServers);

                for (LinkAddress linkAddress: networkProperties.getLinkAddresses()) {
                    if (linkAddress.getAddress().isLinkLocalAddress()) {
                        continue;
                    }

                    NetworkSnapshot.InterfaceInfo interfaceInfo = new NetworkSnapshot.InterfaceInfo(
                            interfaceName,
                            transport,
                            networkHandle,
                            linkAddress.getAddress(),
                            (short) linkAddress.getPrefixLength()
                    );

                    interfaces.add(interfaceInfo);
                }
            }
        }

        // Adding the IPv4 set first puts every IPv4 server before any IPv6 server.
        ArrayList<InetAddress> nameServers = new ArrayList<>();
        nameServers.addAll(ipv4Servers);
        nameServers.addAll(otherServers);

        return new NetworkSnapshot(
                nameServers,
                interfaces
        );
    }


    /**
     * Sorts each DNS server of the link into the IPv4 set or the other set by its address class.
     */
    private static void extractNameServers(@NonNull LinkProperties networkProperties, @NonNull HashSet<InetAddress> ipv4Servers, @NonNull HashSet<InetAddress> otherServers) {
        for (InetAddress dnsServer: networkProperties.getDnsServers()) {
            if (dnsServer instanceof Inet4Address) {
                ipv4Servers.add(dnsServer);
            } else {
                otherServers.add(dnsServer);
            }
        }
    }
}
