/*
 * Extends Event with a text body and an ordered list of attachments. Through these methods,
 * attachments can only be appended, never removed or reordered.
 */
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A text message, with its attachments; sent by posting it to
 * {@link cz.dorvezo.libsoftphone.Instance.Events#post}.
 */
public class MessageEvent extends Event {
	@Nullable private String mBody;
	@NonNull private final List<EventAttachment> mAttachments = new ArrayList<>();

	@Nullable
	public String getBody() {
		return mBody;
	}

	public void setBody(@Nullable String body) {
		mBody = body;
	}

	public int getAttachmentCount() {
		return mAttachments.size();
	}

	@NonNull
	public EventAttachment getAttachmentAt(int index) {
		// Valid indexes run from 0 to getAttachmentCount minus one. Any other index makes the list
		// throw IndexOutOfBoundsException.
		return mAttachments.get(index);
	}

	public void addAttachment(@NonNull EventAttachment attachment) {
		mAttachments.add(attachment);
	}
}
