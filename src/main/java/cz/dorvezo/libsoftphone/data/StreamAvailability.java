package cz.dorvezo.libsoftphone.data;

/**
 * Whether a media stream (video) can flow in and out of a call.
 */
public class StreamAvailability {
	/**
	 * Each direction is separate, so video may be able to flow one way only.
	 */
	public final boolean incoming;
	public final boolean outgoing;

	public StreamAvailability(boolean incoming, boolean outgoing) {
		this.incoming = incoming;
		this.outgoing = outgoing;
	}
}
