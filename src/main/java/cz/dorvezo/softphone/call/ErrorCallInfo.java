package cz.dorvezo.softphone.call;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

/**
 * What a call that failed with an error was placed with, so that "retry" can place it again.
 */
public class ErrorCallInfo {
	@NonNull private final String mUri;
	@Nullable private final String mAccountId;

	public ErrorCallInfo(@NonNull CallEvent failed) {
		RemoteUser remote = failed.getRemoteUser();
		// A call without a remote user gives an empty URI, which GuiCallHandler.call refuses to
		// dial.
		mUri = remote == null ? "" : remote.getTransportUri();
		mAccountId = failed.getAccountId();
	}

	/** A new call to the same party through the same account. */
	@NonNull
	public CallEvent get() {
		// Each call builds a new event, so "retry" can run more than once.
		CallEvent call = new CallEvent(mUri);
		call.setAccountId(mAccountId);
		return call;
	}
}
