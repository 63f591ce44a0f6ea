/*
 * Pairs an optional file with its MIME type in an immutable, serializable value that a
 * MessageEvent holds.
 */
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.Serializable;

/**
 * A file attached to a message, with its MIME type.
 */
public class EventAttachment implements Serializable {
	/**
	 * Can be null. File is Serializable, so the attachment can be serialized along with its
	 * message.
	 */
	@Nullable private final File mContent;
	@NonNull private final String mContentType;

	public EventAttachment(@Nullable File content, @NonNull String contentType) {
		mContent = content;
		mContentType = contentType;
	}

	@Nullable
	public File getContent() {
		return mContent;
	}

	@NonNull
	public String getContentType() {
		return mContentType;
	}
}
