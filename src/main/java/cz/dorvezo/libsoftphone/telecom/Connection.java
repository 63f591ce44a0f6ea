/*
 * Wraps one engine call as a telecom connection. The constructor sets its properties and
 * capabilities, registers with the engine's observer and replays the call's current state. From
 * then on, engine state changes set the telecom state until a terminal state disconnects the
 * connection, unregisters it and destroys it. Requests from the system go the other way, into
 * Instance.Calls for the same call.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.net.Uri;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.support.Listeners;

/**
 * A call of the engine as the system's telecom service sees it: it follows the call's state, and hands what the
 * system asks (answer, reject, hold, hang up) to the engine.
 */
public class Connection extends android.telecom.Connection implements Listeners.OnCallStateChanged {

	@NonNull private final CallEvent mCall;

	public Connection(@NonNull CallEvent call, boolean selfManaged) {
		mCall = call;
		// The self-managed property is set only when the caller says the account is self-managed;
		// otherwise no properties are set.
		setConnectionProperties(selfManaged ? PROPERTY_SELF_MANAGED : 0);
		setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE);
		setAudioModeIsVoip(true);
		RemoteUser remote = call.getRemoteUser();
		if (remote != null) setAddress(address(remote), TelecomManager.PRESENTATION_ALLOWED);
		Instance.getObserver().register(this);
		// Replays the current state straight after registering, so a call that is already ringing
		// or established when the connection is made shows correctly at once.
		onCallStateChanged(call, Instance.Calls.getState(call));
	}

	/** The remote party's address as telecom takes it: sip: for addresses with a domain, else tel:. */
	@NonNull
	static Uri address(@NonNull RemoteUser remote) {
		String address = remote.getTransportUri();
		// The scheme is picked by the presence of '@' alone: a URI like user@host becomes sip, a
		// bare number like 12345 becomes tel.
		return Uri.fromParts(address.contains("@") ? PhoneAccount.SCHEME_SIP : PhoneAccount.SCHEME_TEL, address, null);
	}

	@Override
	public void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state) {
		// The observer reports changes for every call, so events for other calls are ignored; the
		// match is by identity.
		if (event != mCall) return;
		switch (state) {
			case Trying:
			case Ringing:
				setDialing();
				break;
			case IncomingTrying:
			case IncomingRinging:
				setRinging();
				break;
			case Established:
				setActive();
				break;
			default:
				// Non-terminal states other than those above leave the telecom state as it is.
				if (state.isTerminal()) {
					setDisconnected(new DisconnectCause(disconnectCode(state), state.name()));
					// Unregistering here stops further events from reaching a destroyed
					// connection.
					Instance.getObserver().unregister(this);
					destroy();
				}
				break;
		}
	}

	private static int disconnectCode(@NonNull Call.State state) {
		switch (state) {
			case Busy: return DisconnectCause.BUSY;
			case Error: case Unauthorized: return DisconnectCause.ERROR;
			case IncomingRejected: return DisconnectCause.REJECTED;
			case IncomingMissed: return DisconnectCause.MISSED;
			case IncomingAnsweredElsewhere: return DisconnectCause.ANSWERED_ELSEWHERE;
			// Terminal states without a specific cause, such as a normal hangup, are reported as a
			// local disconnect.
			default: return DisconnectCause.LOCAL;
		}
	}

	@Override
	public void onAnswer() {
		Instance.Calls.answerIncoming(mCall, new Call.DesiredMedia(false, false));
	}

	@Override
	public void onReject() {
		Instance.Calls.rejectIncomingHere(mCall);
	}

	@Override
	public void onDisconnect() {
		Instance.Calls.hangup(mCall, "telecom");
	}

	@Override
	public void onAbort() {
		Instance.Calls.hangup(mCall, "telecom");
	}

	@Override
	public void onHold() {
		Instance.Calls.setHeld(mCall, true);
		// Telecom is told about the hold only if the engine's local hold state reads Held right
		// after the request; otherwise the telecom state stays unchanged.
		if (Instance.Calls.isHeld(mCall).local == Call.HoldState.Held) setOnHold();
	}

	@Override
	public void onUnhold() {
		Instance.Calls.setHeld(mCall, false);
		if (Instance.Calls.isHeld(mCall).local == Call.HoldState.None) setActive();
	}
}
