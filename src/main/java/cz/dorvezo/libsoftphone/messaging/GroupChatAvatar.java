package cz.dorvezo.libsoftphone.messaging;

import androidx.annotation.Nullable;

/**
 * The picture of a group conversation: its file, MIME type and checksum.
 */
public class GroupChatAvatar {
	/**
	 * All three may be null; nothing here checks them.
	 */
	@Nullable public String path;
	@Nullable public String contentType;
	@Nullable public String checksum;
}
