/*
 * Asks CallFunctions.getFunctions which controls a call offers for a given state, without opening
 * a call screen, so the state passed in need not be the call's real one. The same call is queried
 * while the engine changes around it: answered, held, joined by a second call waiting for a
 * transfer. A second test places a call with no account through the platform telecom
 * ConnectionService and checks that it rings, and a third checks the HD-audio judgement made from
 * RTP payload numbers.
 */
package cz.dorvezo.softphone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.PhoneAccount;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;
import cz.dorvezo.softphone.call.util.CallUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Which controls the call screen offers in each state of a call. */
@RunWith(RobolectricTestRunner.class)
public class CallFunctionsTest {

	@After
	public void close() {
		CallScreens.closeCalls();
	}

	@Test
	public void eachStateOffersItsControls() {
		// The two settings are on, under which the ringing call is expected to offer forward.
		CallScreens.start("isBusiness", "1", "adhocForwarding", "1");
		CallEvent incoming = Instance.Remote.call(null, "bob@127.0.0.1", false);
		CallFunctions ringing = CallFunctions.getFunctions(incoming, Call.State.IncomingRinging, false);
		assertTrue(ringing.answer && ringing.reject && ringing.ignore && ringing.forward);
		assertFalse(ringing.hangup || ringing.answer_video);
		CallFunctions ignored = CallFunctions.getFunctions(incoming, Call.State.IncomingIgnored, false);
		assertTrue(ignored.answer && !ignored.ignore);

		// The incoming call is passed with the outgoing Ringing state: here the state argument,
		// not the call's direction, decides the controls.
		CallFunctions outgoing = CallFunctions.getFunctions(incoming, Call.State.Ringing, false);
		assertTrue(outgoing.hangup && outgoing.mute && !outgoing.answer && !outgoing.hold);

		Instance.Calls.answerIncoming(incoming, new Call.DesiredMedia(true, false));
		CallFunctions up = CallFunctions.getFunctions(incoming, Call.State.Established, false);
		assertTrue(up.hold && up.transfer && up.hangup && !up.attTransfer && !up.switchButton);
		assertEquals(CallFunctions.ConferenceMode.ADD, up.conferenceMode);
		assertEquals(CallFunctions.ControlState.ENABLED, up.keypad);
		// Holding moves the keypad from ENABLED to DISABLED for the same state argument, so the
		// hold state comes from the engine, not the arguments.
		Instance.Calls.setHeld(incoming, true);
		assertEquals(CallFunctions.ControlState.DISABLED, CallFunctions.getFunctions(incoming, Call.State.Established, false).keypad);

		// a second call: the first one waits to be transferred to it, and the screen can switch between them
		GuiCallHandler.getInstance().beginRedirect(incoming, 2);
		CallEvent second = Instance.Remote.call(null, "carol@127.0.0.1", false);
		Instance.Calls.answerIncoming(second, new Call.DesiredMedia(true, false));
		CallFunctions both = CallFunctions.getFunctions(second, Call.State.Established, false);
		assertTrue(both.attTransfer && both.switchButton);
		assertEquals(CallFunctions.ConferenceMode.JOIN, both.conferenceMode);

		CallFunctions busy = CallFunctions.getFunctions(second, Call.State.Busy, false);
		assertTrue(busy.retry && busy.close && !busy.hangup);
		// A terminated call yields null rather than a set with every control off, so callers must
		// handle null.
		assertNull(CallFunctions.getFunctions(second, Call.State.Terminated, false));
	}

	/** A call that the system dialer places through the app (with no account of its own) failed instead of ringing. */
	@Test
	public void aCallFromTheSystemDialerRingsOnTheDefaultAccount() {
		CallScreens.start();
		ConnectionService service = Robolectric.setupService(ConnectionService.class);
		// The request carries a null account handle and a tel: address, so the call has to go
		// through the default provisioned account.
		Connection connection = service.onCreateOutgoingConnection(null,
				new ConnectionRequest(null, Uri.fromParts(PhoneAccount.SCHEME_TEL, "200", null), Bundle.EMPTY));
		// After 600 ms the engine's call should ring while the telecom Connection reports DIALING.
		CallScreens.idleFor(600);
		assertEquals(Call.State.Ringing, Instance.Calls.getState(CallUtil.getAllCalls().get(0)));
		assertEquals(Connection.STATE_DIALING, connection.getState());
	}

	@Test
	public void wideBandCodecsMakeHdAudio() {
		// RTP static payload 9 is G.722 and 0 and 8 are the narrow-band PCMU and PCMA; an empty
		// list is accepted, and one HD payload in either argument is enough.
		assertTrue(CallUtil.isAudioCodecHdFromPayloads("9", "0"));
		assertTrue(CallUtil.isAudioCodecHdFromPayloads("", "111"));
		assertFalse(CallUtil.isAudioCodecHdFromPayloads("0", "8"));
	}
}
