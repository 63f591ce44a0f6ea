package cz.dorvezo.libsoftphone.messaging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.StreamParty;

import java.util.ArrayList;
import java.util.List;

/**
 * What a new group conversation starts with: its members and properties.
 */
public class GroupChatMetadata {
	/**
	 * Starts empty rather than null, so members can be added right away.
	 */
	@NonNull public List<StreamParty> members = new ArrayList<>();
	@Nullable public GroupChatProperties properties;
}
