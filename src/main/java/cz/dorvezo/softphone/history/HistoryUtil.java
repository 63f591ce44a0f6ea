package cz.dorvezo.softphone.history;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the call history into groups and calls its parties back.
 */
public class HistoryUtil {
	/** Calls back through the account that the call went through, or the default one if that account is gone. */
	public static void callUsingSameAccount(@Nullable String accountId, @NonNull String number, @NonNull DialActionSet dialActionSet) {
		// An id whose account is not enabled is replaced by null, so the call goes through the
		// default account.
		String account = Instance.Registration.isAccountEnabled(accountId) ? accountId : null;
		Utils.performCallAction(number, dialActionSet, "history_detail", account);
	}

	/** The calls of the history, newest first, in groups of consecutive calls with the same party. */
	@NonNull
	public static List<HistoryGroup> loadGroups() {
		CallEventQuery query = new CallEventQuery();
		query.streamKey = StreamQuery.legacyCallHistoryStreamKey();
		EventPaging paging = new EventPaging();
		paging.order = EventPaging.DESCENDING;
		List<HistoryGroup> groups = new ArrayList<>();
		HistoryGroup group = null;
		for (Event event : Instance.Events.fetch(query, paging).events) {
			// Each event is taken as a call, since the query reads only the call history stream.
			CallEvent call = (CallEvent) event;
			// A call with no remote user never matches. It starts a group of its own, and so does
			// the call after it.
			if (group == null || !sameParty(group.getRemoteUser(), call.getRemoteUser())) {
				group = new HistoryGroup();
				groups.add(group);
			}
			group.add(call);
		}
		return groups;
	}

	/** The calls with these ids that the history still has, as a group. */
	@NonNull
	public static HistoryGroup loadGroup(@Nullable long[] eventIds) {
		HistoryGroup group = new HistoryGroup();
		// A null id array gives an empty group, whose party and display name are null and "".
		if (eventIds == null) return group;
		for (Event event : Instance.Events.load(eventIds)) {
			// Only call events are kept, so the group may hold fewer calls than there are ids.
			if (event instanceof CallEvent) group.add((CallEvent) event);
		}
		return group;
	}

	private static boolean sameParty(@Nullable RemoteUser a, @Nullable RemoteUser b) {
		return a != null && b != null && Instance.Contacts.sameAddress(a.getTransportUri(), b.getTransportUri());
	}
}
