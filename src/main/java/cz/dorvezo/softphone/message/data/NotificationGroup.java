package cz.dorvezo.softphone.message.data;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.StreamParty;

/**
 * The unread messages of one conversation, shown as one notification of the message group.
 */
public class NotificationGroup {
	@NonNull private final NotificationCompat.InboxStyle mStyle;
	@NonNull private final String mTitle;
	@NonNull private final String mFirstLine;
	@NonNull private final String mStreamKey;
	@NonNull private final StreamParty mStreamParty;
	private int mCount = 1;

	public NotificationGroup(@NonNull NotificationCompat.InboxStyle style, @NonNull String title, @NonNull String firstLine,
			@NonNull String streamKey, @NonNull StreamParty streamParty) {
		mStyle = style;
		mTitle = title;
		mFirstLine = firstLine;
		mStreamKey = streamKey;
		mStreamParty = streamParty;
	}

	@NonNull
	public NotificationCompat.InboxStyle getStyle() {
		return mStyle;
	}

	@NonNull
	public String getTitle() {
		return mTitle;
	}

	/** The one message's line, or how many messages there are. */
	@NonNull
	public String getText() {
		return mCount == 1 ? mFirstLine : AndroidUtil.getString(R.plurals.messages, mCount);
	}

	@NonNull
	public String getStreamKey() {
		return mStreamKey;
	}

	/** The party whose picture the notification shows. */
	@NonNull
	public StreamParty getStreamParty() {
		return mStreamParty;
	}

	public void incrementCount() {
		mCount++;
	}
}
