package cz.dorvezo.libsoftphone.telecom;

import android.net.Uri;
import android.telecom.ConnectionRequest;
import android.telecom.PhoneAccountHandle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves this application's calling account to the system's telecom service: a call that the system places
 * through the account (the user dialled in the system dialer and chose it) becomes a call of the engine, and an
 * incoming call of the engine that was handed to the system gets its connection.
 */
public class ConnectionService extends android.telecom.ConnectionService {
	private static final Log LOG = new Log(ConnectionService.class);

	@Override
	public android.telecom.Connection onCreateOutgoingConnection(@Nullable PhoneAccountHandle account, @NonNull ConnectionRequest request) {
		Uri address = request.getAddress();
		LOG.info("Outgoing call through telecom to %s", address);
		// The scheme-specific part drops the scheme: tel:+15551234 gives +15551234.
		CallEvent call = new CallEvent(address.getSchemeSpecificPart());
		Instance.Events.post(call);
		// A null account makes the connection not self-managed.
		return new Connection(call, account != null && TelecomUtil.isSelfManaged(account));
	}

	/** An incoming call that the engine handed to telecom ({@link TelecomUtil#addIncomingCall}) gets its ringing connection. */
	@Override
	public android.telecom.Connection onCreateIncomingConnection(@Nullable PhoneAccountHandle account, @NonNull ConnectionRequest request) {
		// The value is -1 when the request lacks the extra. The id is the one addIncomingCall put
		// there.
		long id = request.getExtras().getLong(TelecomUtil.EXTRA_CALL_ID, -1);
		// The call is looked up by its engine id among the calls of every conference.
		for (String conference : Instance.Calls.Conferences.list()) {
			for (CallEvent call : Instance.Calls.Conferences.getCalls(conference)) {
				if (call.getEventId() == id) return new Connection(call, account != null && TelecomUtil.isSelfManaged(account));
			}
		}
		LOG.warning("Incoming call %d through telecom is gone", id);
		// A call that ended before telecom asked gets a cancelled connection, so the system drops
		// it instead of ringing.
		return android.telecom.Connection.createCanceledConnection();
	}

	/** The connections of this service that are not destroyed. */
	@NonNull
	public Connection[] getAllConnectionsArray() {
		List<Connection> connections = new ArrayList<>();
		for (android.telecom.Connection connection : getAllConnections()) {
			// Only connections of this package's type are kept.
			if (connection instanceof Connection) connections.add((Connection) connection);
		}
		return connections.toArray(new Connection[0]);
	}
}
