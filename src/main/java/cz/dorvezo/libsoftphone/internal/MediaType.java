package cz.dorvezo.libsoftphone.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * The kind of content a file holds, by the top-level part of its MIME type.
 */
public enum MediaType {
	IMAGE, VIDEO, AUDIO, TEXT, APPLICATION, UNKNOWN;

	@NonNull
	public static MediaType fromMimeType(@Nullable String mimeType) {
		if (mimeType == null) return UNKNOWN;
		int slash = mimeType.indexOf('/');
		// Only the part before '/' counts, trimmed and upper-cased: " image/png" gives IMAGE, a
		// bare "text" gives TEXT.
		String type = (slash < 0 ? mimeType : mimeType.substring(0, slash)).trim().toUpperCase(Locale.ROOT);
		for (MediaType mediaType : values()) {
			if (mediaType != UNKNOWN && mediaType.name().equals(type)) return mediaType;
		}
		return UNKNOWN;
	}
}
