package cz.dorvezo.libsoftphone.messaging;

import androidx.annotation.Nullable;

/**
 * Name, description and picture of a group conversation; a null field leaves the value as it is.
 */
public class GroupChatProperties {
	/**
	 * All null by default, so a new instance changes nothing.
	 */
	@Nullable public String name;
	@Nullable public String description;
	@Nullable public GroupChatAvatar avatar;
}
