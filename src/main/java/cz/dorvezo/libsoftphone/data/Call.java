package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * The state of a call and the values that describe its media; the calls themselves are
 * {@link cz.dorvezo.libsoftphone.event.CallEvent}s that {@link cz.dorvezo.libsoftphone.Instance.Calls} keeps.
 */
public final class Call {
	private Call() {
	}

	/** A camel-case name in words: "incomingRinging" and "IncomingRinging" become "Incoming ringing". */
	@NonNull
	static String label(@NonNull String name) {
		// Splits only where a lowercase letter meets an uppercase one: "IncomingAnsweredElsewhere"
		// gives "Incoming answered elsewhere". The name must not be empty, or charAt(0) throws.
		String words = name.replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase(Locale.ROOT);
		return Character.toUpperCase(words.charAt(0)) + words.substring(1);
	}

	/**
	 * Labels come from these constant names, so renaming a constant changes the text users see.
	 */
	public enum State {
		Unknown, Trying, Ringing, Busy, Unauthorized, Error, Established,
		IncomingTrying, IncomingRinging, IncomingIgnored, IncomingRejected, IncomingMissed,
		IncomingAnsweredElsewhere, IncomingForwarded, Terminated;

		/** Whether the call has ended in this state. */
		public boolean isTerminal() {
			// IncomingIgnored and every state not listed here count as still running.
			switch (this) {
				case Busy: case Unauthorized: case Error: case IncomingRejected: case IncomingMissed:
				case IncomingAnsweredElsewhere: case IncomingForwarded: case Terminated:
					return true;
				default:
					return false;
			}
		}

		/** Whether the call ended without being connected because of a failure. */
		public boolean isFailed() {
			// Always a subset of the terminal states; rejected, missed or forwarded calls are
			// ended but not failed.
			return this == Busy || this == Unauthorized || this == Error;
		}

		/** The state in words: "Incoming ringing". */
		@NonNull
		public String getLabel() {
			return label(name());
		}
	}

	/**
	 * Each side has its own HoldState, so a call can be held locally, remotely or both.
	 */
	public enum HoldState {
		None, Held
	}

	/** Whether this side (local) or the other (remote) holds the call. */
	public static final class HoldStates {
		@NonNull public final HoldState local;
		@NonNull public final HoldState remote;

		public HoldStates(@NonNull HoldState local, @NonNull HoldState remote) {
			this.local = local;
			this.remote = remote;
		}
	}

	/** The video that this side wants to receive and to send. */
	public static final class DesiredMedia {
		public final boolean incomingVideoEnabled;
		public final boolean outgoingVideoEnabled;

		public DesiredMedia(boolean incomingVideoEnabled, boolean outgoingVideoEnabled) {
			this.incomingVideoEnabled = incomingVideoEnabled;
			this.outgoingVideoEnabled = outgoingVideoEnabled;
		}

		@NonNull
		public static DesiredMedia videoBothWays() {
			return new DesiredMedia(true, true);
		}
	}

	public static final class RecordingStatus {
		public enum State {
			Off, Recording
		}

		@NonNull public final State state;

		public RecordingStatus(@NonNull State state) {
			this.state = state;
		}
	}

	/** Whether each media stream flows and with which payload (codec) number. */
	public static final class MediaStatus {
		public static final class Stream {
			public final boolean incomingActive;
			public final boolean outgoingActive;
			/**
			 * Payload numbers are kept as strings, the same form CodecInfo uses.
			 */
			@NonNull public final String incomingPayloadNumber;
			@NonNull public final String outgoingPayloadNumber;

			public Stream(boolean incomingActive, boolean outgoingActive, @NonNull String incomingPayloadNumber, @NonNull String outgoingPayloadNumber) {
				this.incomingActive = incomingActive;
				this.outgoingActive = outgoingActive;
				this.incomingPayloadNumber = incomingPayloadNumber;
				this.outgoingPayloadNumber = outgoingPayloadNumber;
			}
		}

		@NonNull public final Stream audio;
		@NonNull public final Stream video;

		public MediaStatus(@NonNull Stream audio, @NonNull Stream video) {
			this.audio = audio;
			this.video = video;
		}
	}

	/** Quality of the call's audio: network jitter in microseconds, loss in percent, round trip in ms (-1 unknown). */
	public static final class Statistics {
		/**
		 * Unlike the round trip, these two fields have no unknown value in the class comment.
		 */
		public final int meteredNetworkJitter;
		public final int jitterBufferPacketLossPercentage;
		public final int avgRoundTripTimeInMilliseconds;

		public Statistics(int meteredNetworkJitter, int jitterBufferPacketLossPercentage, int avgRoundTripTimeInMilliseconds) {
			this.meteredNetworkJitter = meteredNetworkJitter;
			this.jitterBufferPacketLossPercentage = jitterBufferPacketLossPercentage;
			this.avgRoundTripTimeInMilliseconds = avgRoundTripTimeInMilliseconds;
		}
	}
}
