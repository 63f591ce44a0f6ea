/*
 * Checks that DirectionApiService asks a local directions server for a route between two "lat,lng"
 * points and parses the JSON answer into routes, legs and steps. The answer comes through a
 * callback, so the test polls until the callback has stored it.
 */
package cz.dorvezo.softphone.wifimap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cz.dorvezo.stubs.DirectionsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DirectionApiServiceTest {
	@Test
	public void routeBetweenTwoPointsIsParsedFromTheServersAnswer() throws Exception {
		AtomicReference<DirectionApiResult> answer = new AtomicReference<>();
		// The stub server listens on port 18481 only inside this block, so polling has to finish
		// here.
		try (DirectionsServer ignored = new DirectionsServer(18481)) {
			new DirectionApiService().getDirections("50.0755,14.4378", "50.0875,14.4213", "walking", "key", answer::set);
			// Polls at most 100 rounds. Each round advances the main looper by 50 ms, so callbacks
			// posted to it can run, and sleeps 20 ms of real time for the request thread; the loop
			// stops as soon as the answer is set.
			for (int i = 0; i < 100 && answer.get() == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(20);
			}
		}

		// If no answer came within the rounds, the reference is still null and the test fails
		// here.
		assertNotNull(answer.get());
		DirectionApiResult.Route route = answer.get().getRoutes().get(0);
		DirectionApiResult.Route.Leg leg = route.getLegs().get(0);
		DirectionApiResult.Route.Leg.Step step = leg.getSteps().get(0);
		assertEquals(50.0755, step.getStartLocation().getLat(), 1e-6);
		assertEquals(14.4213, step.getEndLocation().getLng(), 1e-6);
		// The distance value is compared as a string, "1779", as the parser keeps it.
		assertEquals("1779", leg.getDistance().getValue());
		assertEquals("1.8 km", leg.getDistance().getText());
		assertEquals(route.getOverviewPolyLine().getPoints(), step.getPolyline().getPoints());
	}
}
