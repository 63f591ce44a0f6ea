/*
 * Provisions and starts the app, registers a network listener, then simulates losing the network
 * by clearing the active network info and calling each registered network callback with empty
 * capabilities. After 100 ms of looper time exactly one Network.None notice is expected.
 */
package cz.dorvezo.ali.internal.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.support.Listeners;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
	@Test
	public void connectivityChangeReachesTheApplicationsListeners() throws Exception {
		TestProvisioning.provisioned("1234", TestProvisioning.xml("Office"), true);
		Application.start();
		List<Network> heard = new ArrayList<>();
		Application.listeners.register((Listeners.OnNetworkChangeDetected) heard::add);

		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		android.net.Network lost = connectivity.getActiveNetwork();
		// Null active network info makes later connectivity queries report no network.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// The callbacks are iterated over a copy, so a callback that registers or unregisters
		// during the loop does not disturb the iteration.
		for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
			callback.onCapabilitiesChanged(lost, new NetworkCapabilities());
		}
		// idleFor advances the looper clock by 100 ms, so delayed posts within that time run
		// before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("one notice for the burst of callbacks", List.of(Network.None), heard);
	}
}
