/*
 * Gathers network-change callbacks from up to two NetworkMonitor instances and merges bursts of
 * them into one delayed call to a single listener. One monitor requests a network of one transport
 * and the other watches interfaces in general. The manager passes itself to each monitor as the
 * listener, so every monitor callback arrives at onNetworkChangeDetected, which posts a delayed
 * notify on AndroidUtil.handler. Changes are forwarded only after enable; disable stops the
 * monitors and drops any pending notify.
 */
package cz.dorvezo.ali.internal.network;

import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Base class for network change detection and handling.
 *
 */

public class NetworkInterfaceManager implements NetworkChangeListener {

    /**
     * Merging window: callbacks at 0, 10 and 40 ms produce a single listener call at about 50 ms.
     */
    private static int UPDATE_MSG_DELAY_MILLIS = 50;

    private NetworkChangeListener mListener;

    protected final ConnectivityManager mConnectivityManager;

    private boolean mEnabled = false;

    private NetworkMonitor mRequestedNetworkMonitor;
    private NetworkMonitor mGeneralNetworkMonitor;

    /**
     * True while mNotifyMsg is queued, so a second copy is not posted before the first runs.
     */
    private boolean mUpdateMessagePending = false;

    private Runnable mNotifyMsg = () -> NetworkInterfaceManager.this.notifyListener();

    /**
     * A null determineTransport skips the transport request monitor, and a false monitorInterfaces
     * skips general monitoring, so both monitors may be null and enable then only sets the flag.
     */
    public NetworkInterfaceManager(@Nullable NetworkChangeListener listener, Integer determineTransport, boolean monitorInterfaces) {
        mConnectivityManager = AndroidUtil.getSystemService(ConnectivityManager.class);
        mListener = listener;

        if (determineTransport != null) {
            mRequestedNetworkMonitor = NetworkMonitor.forTransportTypeRequest(
                    determineTransport,
                    this
            );
        }

        if (monitorInterfaces) {
            mGeneralNetworkMonitor = NetworkMonitor.forGeneralInterfaceMonitoring(this);
        }
    }

    public void enable() {
        if(mEnabled) {
            return;
        }

        enable(mRequestedNetworkMonitor);
        enable(mGeneralNetworkMonitor);

        mEnabled = true;
    }

    public void disable() {

        if (mEnabled) {
            disable(mRequestedNetworkMonitor);
            disable(mGeneralNetworkMonitor);
        }

        // Removing the callback and clearing the flag even when not enabled stops a notify queued
        // before disable from reaching the listener afterwards, and lets the next enable post
        // again.
        AndroidUtil.handler.removeCallbacks(mNotifyMsg);
        mUpdateMessagePending = false;
        mEnabled = false;
    }

    @Override
    public void onNetworkChangeDetected() {
        postUpdateMessage();
    }

    private void postUpdateMessage() {
        // Changes that arrive while disabled are dropped, not kept for later.
        if(!mUpdateMessagePending && mEnabled) {
            mUpdateMessagePending = true;
            AndroidUtil.handler.postDelayed(mNotifyMsg, UPDATE_MSG_DELAY_MILLIS);
        }
    }

    private void notifyListener() {
        // Cleared before the listener runs, so a change reported during or after this call
        // schedules a new notify.
        mUpdateMessagePending = false;

        if (mListener != null) {
            mListener.onNetworkChangeDetected();
        }
    }

    public Collection<Network> getNetworks() {
        // Lists every network the system reports, not only the ones the monitors track.
        return Arrays.asList(mConnectivityManager.getAllNetworks());
    }

    private void enable(NetworkMonitor networkMonitor) {
        if (networkMonitor != null) {
            networkMonitor.start();
        }
    }

    private void disable(NetworkMonitor networkMonitor) {
        if (networkMonitor != null) {
            networkMonitor.stop();
        }
    }

}
