package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Encryption of a call's media streams, as the call's "security" transient describes it.
 */
public class SecurityStatus {
	public enum KeyExchange {
		None, SDES, ZRTP, DTLS
	}

	public enum State {
		Unencrypted, KeyExchange, Encrypted
	}

	/** The ZRTP peer's cached trust: flag bits as the engine sets them. */
	public static class Cache {
		/**
		 * Kept as the engine's raw bits and not interpreted here.
		 */
		public int flags;
		public boolean mismatch;
	}

	public static class Zrtp {
		public boolean mitm;
		public boolean pbxEnrollment;
		public boolean confirmInfoValid;
		/**
		 * An empty string rather than null, so callers can read the value without a null check.
		 */
		@NonNull public String confirmInfoSas = "";
		@NonNull public String confirmInfoFromMitmSas = "";
		@Nullable public Cache cache;
	}

	/** The SRTP cipher suite of a stream, in words. */
	public static class CipherSuite {
		@NonNull public String description = "";
	}

	public static class Stream {
		/** Whether the stream flows. */
		public boolean active;
		/**
		 * A new stream starts inactive, unencrypted, with no key exchange and no ZRTP data.
		 */
		@NonNull public CipherSuite cipherSuite = new CipherSuite();
		@NonNull public KeyExchange keyExchange = KeyExchange.None;
		@NonNull public State state = State.Unencrypted;
		@Nullable public Zrtp zrtp;
	}

	@NonNull public Stream audio = new Stream();
	@NonNull public Stream video = new Stream();
}
