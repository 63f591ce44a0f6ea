package cz.dorvezo.softphone.message.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.libsoftphone.event.MessageEvent;

/**
 * An item of the recent conversations list: a conversation (type 1, shown by its latest message), a contact
 * (type 2) or a section header (type 3).
 */
public class RCItem {
	public static final int TYPE_CONVERSATION = 1;
	public static final int TYPE_CONTACT = 2;
	public static final int TYPE_HEADER = 3;

	private final int mType;
	@Nullable private MessageEvent mMessageEvent;
	@Nullable private Contact mContact;
	@Nullable private String mHeaderText;

	public RCItem(@NonNull MessageEvent latestMessage) {
		mType = TYPE_CONVERSATION;
		mMessageEvent = latestMessage;
	}

	public RCItem(@NonNull Contact contact) {
		mType = TYPE_CONTACT;
		mContact = contact;
	}

	public RCItem(@NonNull String headerText) {
		mType = TYPE_HEADER;
		mHeaderText = headerText;
	}

	public int getRCItemType() {
		return mType;
	}

	@Nullable
	public MessageEvent getMessageEvent() {
		return mMessageEvent;
	}

	@Nullable
	public Contact getContact() {
		return mContact;
	}

	@Nullable
	public String getHeaderText() {
		return mHeaderText;
	}
}
