package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;

/**
 * A codec the engine offers, with its RTP payload number.
 */
public class CodecInfo {
	/**
	 * A string, so leading zeros and non-numeric values survive as the engine gives them.
	 */
	@NonNull public final String payloadNumber;
	@NonNull public final String displayNameShort;

	public CodecInfo(@NonNull String payloadNumber, @NonNull String displayNameShort) {
		this.payloadNumber = payloadNumber;
		this.displayNameShort = displayNameShort;
	}
}
