package cz.dorvezo.libsoftphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static cz.dorvezo.TestProvisioning.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;
import cz.dorvezo.libsoftphone.support.Listeners;

import cz.dorvezo.stubs.ThemeServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The stand-in engine's own rules that the application rests on. */
@RunWith(RobolectricTestRunner.class)
public class InstanceTest {
	private final List<Call.State> mStates = new ArrayList<>();

	@Before
	public void provision() {
		Instance.init(new Preferences(), Xml.parse("<provisioning><accounts><account><username>100</username><host>127.0.0.1</host>"
				+ "</account></accounts><contacts source=\"mockup\"><contact><id>1</id><displayName>Jane Smith</displayName>"
				+ "<number label=\"mobile\">+420 555 123</number></contact></contacts></provisioning>"));
		Instance.Registration.updateAll();
		shadowOf(Looper.getMainLooper()).idle();
		Listeners observer = new Listeners();
		observer.register((Listeners.OnCallStateChanged) (event, state) -> mStates.add(state));
		Instance.setObserver(observer);
	}

	@Test
	public void postedCallMovesThroughItsStatesIntoTheHistory() {
		CallEvent call = new CallEvent("200");
		Instance.Events.post(call);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Instance.Remote.answer(call, false);
		Instance.Calls.hangup(call, "test");
		assertEquals(List.of(Call.State.Trying, Call.State.Ringing, Call.State.Established, Call.State.Terminated), mStates);

		CallEventQuery answered = new CallEventQuery();
		answered.streamKey = StreamQuery.legacyCallHistoryStreamKey();
		answered.resultMask = CallEvent.Result.ANSWERED;
		assertArrayEquals(new Object[] {call}, Instance.Events.fetch(answered).events);
		answered.resultMask = CallEvent.Result.MISSED;
		assertEquals(0, Instance.Events.fetch(answered).events.length);
	}

	@Test
	public void conferenceJoinsAndSplits() {
		CallEvent a = Instance.Remote.call(null, "201", false);
		CallEvent b = Instance.Remote.call(null, "202", false);
		Instance.Calls.answerIncoming(a, new Call.DesiredMedia(true, false));
		Instance.Calls.answerIncoming(b, new Call.DesiredMedia(true, false));
		assertEquals(2, Instance.Calls.Conferences.count());

		Instance.Calls.Conferences.move(b, Instance.Calls.Conferences.get(a));
		assertEquals(1, Instance.Calls.Conferences.count());
		assertEquals(2, Instance.Calls.Conferences.getSize(a));

		Instance.Calls.Conferences.split(b, true);
		assertEquals(2, Instance.Calls.Conferences.count());
		assertNotEquals(Instance.Calls.Conferences.get(a), Instance.Calls.Conferences.get(b));
		assertEquals(Instance.Calls.Conferences.get(b), Instance.Calls.Conferences.getActive());
	}

	@Test
	public void t9QueryMatchesNameWordsAndNumbers() {
		IndexQuery.Or query = new IndexQuery.Or();
		query.add(new IndexQuery.Prefix("t9", "7648"));
		query.add(new IndexQuery.Wildcard("contactEntries", "*7648*"));
		IndexMatch[] matches = Instance.Contacts.search(query, 10, true, "7648");
		assertEquals("Smith", 1, matches.length);
		assertArrayEquals(new Integer[] {5}, matches[0].contactNameMatches);

		IndexMatch[] byNumber = Instance.Contacts.search(new IndexQuery.Wildcard("contactEntries", "*555*"), 10, true, "555");
		assertEquals(1, byNumber.length);
		assertEquals(Integer.valueOf(5), byNumber[0].contactEntryMatches.get("0").asArray().get(0).asInt());
		assertEquals(0, Instance.Contacts.search(new IndexQuery.Prefix("t9", "9"), 10, false, "9").length);
	}

	@Test
	public void tlsServerWithUntrustedCertificateAsksTheObserverAndRegistersOnceTrusted() throws Exception {
		try (ThemeServer server = new ThemeServer(new File("."), 0)) {
			Instance.init(new Preferences(), Xml.parse("<provisioning><accounts><account><id>tls</id><username>100</username>"
					+ "<host>127.0.0.1</host><transport>tls</transport><port>" + server.getPort() + "</port></account></accounts></provisioning>"));
			List<String> asked = new ArrayList<>();
			Listeners observer = new Listeners();
			observer.register((Listeners.OnCertificateVerification) (host, chain, reason) -> asked.add(host + " " + chain.length));
			Instance.setObserver(observer);
			Instance.Registration.updateAll();
			idleUntil(() -> Instance.Registration.getRegistrationState("tls") == RegistrationState.Error);
			assertEquals(List.of("127.0.0.1 1"), asked);

			Instance.Network.Certificates.addException("127.0.0.1", asked.get(0));
			idleUntil(() -> Instance.Registration.getRegistrationState("tls") == RegistrationState.Registered);
		}
	}
}
