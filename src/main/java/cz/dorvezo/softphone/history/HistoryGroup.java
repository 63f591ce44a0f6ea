package cz.dorvezo.softphone.history;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import java.util.ArrayList;

/**
 * Calls of the history that follow one another with the same remote party, newest first: one row of the history
 * list, and what its detail screen lists.
 */
public class HistoryGroup extends ArrayList<CallEvent> {
	/** The remote party of the group's calls, or null. */
	@Nullable
	public RemoteUser getRemoteUser() {
		// The first call is the newest and stands for the whole group. An empty group has no
		// party.
		return isEmpty() ? null : get(0).getRemoteUser();
	}

	/** The name to show: the matched contact's, else the address. */
	@NonNull
	public String getDisplayName() {
		RemoteUser user = getRemoteUser();
		if (user == null) return "";
		String name = user.getDisplayName();
		// A null or empty contact name falls back to the address.
		return name == null || name.isEmpty() ? user.getTransportUri() : name;
	}

	/** The ids of the group's calls, in its order. */
	@NonNull
	public long[] getEventIds() {
		long[] ids = new long[size()];
		// E.g. a group of three calls gives three ids, newest first.
		for (int i = 0; i < ids.length; i++) ids[i] = get(i).getEventId();
		return ids;
	}
}
