package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * A call: placed by posting it to {@link cz.dorvezo.libsoftphone.Instance.Events#post}, or offered by the remote
 * party; while it lasts, {@link cz.dorvezo.libsoftphone.Instance.Calls} keeps its state.
 */
public class CallEvent extends Event {
	/** How a call ended, as bits so that queries can ask for several at once. */
	public static final class Result {
		/**
		 * Distinct powers of two, so a query can OR them together, for example ANSWERED | MISSED =
		 * 3.
		 */
		public static final int ANSWERED = 1;
		public static final int MISSED = 2;
		public static final int REJECTED = 4;
		public static final int FAILED = 8;
		public static final int ANSWERED_ELSEWHERE = 16;
		public static final int FORWARDED = 32;

		private Result() {
		}

		@NonNull
		public static String toString(int result) {
			// Names single values only; a combination of bits, or 0, gives "".
			switch (result) {
				case ANSWERED: return "Answered";
				case MISSED: return "Missed";
				case REJECTED: return "Rejected";
				case FAILED: return "Failed";
				case ANSWERED_ELSEWHERE: return "Answered elsewhere";
				case FORWARDED: return "Forwarded";
				default: return "";
			}
		}
	}

	int mResult;
	@Nullable Timestamp mTimeEstablished;
	double mDuration;

	public CallEvent() {
	}

	/** A new outgoing call to the address. */
	public CallEvent(@NonNull String uri) {
		// Adds the one remote user; the no-argument constructor leaves the list empty, and
		// getRemoteUser() then returns null.
		addRemoteUser(new RemoteUser(uri));
	}

	/** The first remote user: the party called or calling. */
	@Nullable
	public RemoteUser getRemoteUser() {
		return getRemoteUser(0);
	}

	/** One {@link Result} value once the call has ended, else 0. */
	public int getResult() {
		// Stays 0 until EngineAccess.end sets it.
		return mResult;
	}

	/** When the call was connected, or null if it has not been. */
	@Nullable
	public Timestamp getTimeEstablished() {
		return mTimeEstablished;
	}

	/** Connected time in seconds. */
	public double getDuration() {
		return mDuration;
	}

	/** The path of the call's recording, or null. */
	@Nullable
	public String getRecording() {
		return getAttribute("recording");
	}

	public boolean hasRecording() {
		String recording = getRecording();
		// An attribute that points at a file no longer on disk counts as no recording.
		return recording != null && new File(recording).exists();
	}

	/** Deletes the recording's file and forgets it. */
	public void removeRecording() {
		String recording = getRecording();
		// The attribute is cleared whatever delete returns.
		if (recording != null) new File(recording).delete();
		setAttribute("recording", null);
	}

	public void updateRecordingFilePath(@NonNull String path) {
		setAttribute("recording", path);
	}
}
