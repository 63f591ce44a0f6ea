package cz.dorvezo.softphone.message.data;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.MessageEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The incoming messages the user has not seen yet, and in how many conversations they are.
 */
public class UnreadMessagesInfo {
	@NonNull private final List<MessageEvent> mUnreadMessages;
	private final int mConversationCount;

	public UnreadMessagesInfo(@NonNull List<MessageEvent> unreadMessages) {
		mUnreadMessages = new ArrayList<>(unreadMessages);
		Set<String> streams = new HashSet<>();
		for (MessageEvent message : unreadMessages) streams.add(message.getStreamKey());
		mConversationCount = streams.size();
	}

	@NonNull
	public List<MessageEvent> getUnreadMessageList() {
		return mUnreadMessages;
	}

	public int getConversationCount() {
		return mConversationCount;
	}

	public boolean isOnlyOneConversationUnread() {
		return mConversationCount == 1;
	}
}
