package cz.dorvezo.softphone.message;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.app.NotificationHandler;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.util.ProcessMediaFilesTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the message screens, the chats list and the message notifications share: names of conversations, texts of
 * messages, the unread messages, sending, and marking conversations read.
 */
public final class MessageUtil {
	private static final Log LOG = new Log(MessageUtil.class);

	/** Images larger than this many bytes are compressed before they are sent. */
	private static final int MAX_IMAGE_FILE_SIZE = 1024 * 1024;
	/** Images are scaled down to fit this many pixels a side before they are sent. */
	private static final int MAX_IMAGE_RESOLUTION = 1920;

	private MessageUtil() {
	}

	/** A conversation with a name or with other than one party is a group chat. */
	public static boolean isGroup(@Nullable EventStream stream) {
		return stream != null && (stream.getAttribute("name") != null || stream.getStreamPartyCount() != 1);
	}

	public static boolean isAdminOfGroup(@NonNull StreamParty party) {
		return party.getRights().isAdmin();
	}

	/** The group's name, else its other members' names; the one party's name or address. */
	@NonNull
	public static String getChatName(@Nullable EventStream stream) {
		if (stream == null) return "";
		if (isGroup(stream) && !TextUtils.isEmpty(stream.getAttribute("name"))) return stream.getAttribute("name");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < stream.getStreamPartyCount(); i++) {
			StreamParty party = stream.getStreamParty(i);
			if (TextUtils.isEmpty(party.getAttribute("isMe"))) names.add(getPartyName(party));
		}
		return TextUtils.join(", ", names);
	}

	@NonNull
	private static String getPartyName(@NonNull StreamParty party) {
		if (!TextUtils.isEmpty(party.displayName)) return party.displayName;
		return party.getCurrentTransportUri() == null ? "" : party.getCurrentTransportUri();
	}

	/** The name of the event's remote user, else its address. */
	@NonNull
	public static String getEventAddress(@NonNull Event event) {
		RemoteUser user = event.getRemoteUser(0);
		if (user == null) return "";
		return TextUtils.isEmpty(user.getDisplayName()) ? user.getTransportUri() : user.getDisplayName();
	}

	/** The message's text, else what it has attached. */
	@NonNull
	public static String getMessageText(@Nullable MessageEvent message) {
		if (message == null) return "";
		if (!TextUtils.isEmpty(message.getBody())) return message.getBody();
		if (message.getAttachmentCount() == 0) return "";
		EventAttachment attachment = message.getAttachmentAt(0);
		switch (MediaType.fromMimeType(attachment.getContentType())) {
			case IMAGE: return AndroidUtil.getString(R.string.msg_attachment_photo);
			case VIDEO: return AndroidUtil.getString(R.string.msg_attachment_video);
			case AUDIO: return AndroidUtil.getString(R.string.msg_attachment_audio);
			default:
				File file = attachment.getContent();
				return file == null ? AndroidUtil.getString(R.string.msg_attachment_file) : file.getName();
		}
	}

	/**
	 * The message's line in a notification: an incoming group message names its sender; a long line (one that stands
	 * among other conversations' lines) names the conversation.
	 */
	@NonNull
	public static String getMessage(@NonNull MessageEvent message, boolean longContent) {
		String text = getMessageText(message);
		if (longContent) {
			return AndroidUtil.getString(R.string.msg_line, getChatName(message.getStream()), text);
		}
		if (isGroup(message.getStream()) && message.getDirection() == Event.DIRECTION_INCOMING) {
			return AndroidUtil.getString(R.string.msg_line, getEventAddress(message), text);
		}
		return text;
	}

	/** The incoming messages newer than the user last saw their conversations; the given conversation's last. */
	@NonNull
	public static UnreadMessagesInfo getUnreadMessagesCount(@Nullable String streamKey) {
		List<MessageEvent> others = new ArrayList<>();
		List<MessageEvent> current = new ArrayList<>();
		for (EventStream stream : Instance.Events.fetch(new StreamQuery()).streams) {
			List<MessageEvent> unread = getUnreadMessages(stream);
			(stream.key.equals(streamKey) ? current : others).addAll(unread);
		}
		others.addAll(current);
		return new UnreadMessagesInfo(others);
	}

	/** The conversation's incoming messages that are newer than the user last saw it, oldest first. */
	@NonNull
	public static List<MessageEvent> getUnreadMessages(@NonNull EventStream stream) {
		EventQuery query = new EventQuery();
		query.streamKey = stream.key;
		query.eventType = MessageEvent.class;
		query.directionMask = 1 << (Event.DIRECTION_INCOMING - 1);
		query.newerThan = stream.getLastSeenTimestamp();
		EventPaging paging = new EventPaging();
		paging.order = EventPaging.ASCENDING;
		List<MessageEvent> messages = new ArrayList<>();
		for (Event event : Instance.Events.fetch(query, paging).events) messages.add((MessageEvent) event);
		return messages;
	}

	/** The conversation's latest message, or null. */
	@Nullable
	public static MessageEvent getLatestMessage(@NonNull EventStream stream) {
		EventQuery query = new EventQuery();
		query.streamKey = stream.key;
		query.eventType = MessageEvent.class;
		EventPaging paging = new EventPaging();
		paging.limit = 1;
		Event[] events = Instance.Events.fetch(query, paging).events;
		return events.length == 0 ? null : (MessageEvent) events[0];
	}

	/** Marks the conversation seen if it has unread messages (marking tells the listeners, so only then). */
	public static void markSeen(@Nullable EventStream stream) {
		if (stream != null && !getUnreadMessages(stream).isEmpty()) Instance.Events.markSeen(stream);
	}

	/**
	 * The notification's "mark as read": the conversations are seen and the notification goes; the messages' summary
	 * notification is made again from the messages still unread, or goes with the last of them.
	 */
	public static void markAsRead(@Nullable List<String> streamKeys, int notificationId) {
		if (streamKeys != null) {
			for (String key : streamKeys) markSeen(EventStream.load(key));
		}
		NotificationManagerCompat manager = NotificationManagerCompat.from(AndroidUtil.getContext());
		manager.cancel(notificationId);
		manager.cancel(NotificationHandler.ID_MESSAGE);
		List<MessageEvent> unread = getUnreadMessagesCount(null).getUnreadMessageList();
		if (!unread.isEmpty()) {
			SoftphoneApplication.instance().getNotificationHandler().doNotification(unread.get(unread.size() - 1));
		}
	}

	/** The notification's reply: the text goes to the conversation, which is then seen, and the notification goes. */
	public static void reply(@Nullable String streamKey, @Nullable CharSequence text, int notificationId) {
		EventStream stream = EventStream.load(streamKey);
		if (stream == null || TextUtils.isEmpty(text)) {
			LOG.warning("Reply to %s not sent: %s", streamKey, stream == null ? "no such conversation" : "no text");
			return;
		}
		MessageEvent message = new MessageEvent();
		message.setBody(text.toString());
		postMessage(message, stream);
		markAsRead(Arrays.asList(streamKey), notificationId);
	}

	/** Sends the message to the conversation, its images compressed first. */
	public static void postMessage(@NonNull MessageEvent message, @NonNull EventStream stream) {
		message.setStream(stream);
		new ProcessMediaFilesTask(message, Instance.Events::post, MAX_IMAGE_FILE_SIZE, MAX_IMAGE_RESOLUTION)
				.processMediaFiles();
	}

}
