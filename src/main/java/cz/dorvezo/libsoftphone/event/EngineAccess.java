/*
 * Lets engine code set package-private fields of events and streams from outside their package.
 * Each method writes its arguments straight into the object.
 */
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Sets the values of events and streams that only the engine ({@link cz.dorvezo.libsoftphone.Instance}) keeps.
 */
public final class EngineAccess {
	private EngineAccess() {
	}

	/**
	 * Sets the history id and direction, and replaces the construction-time timestamp with the
	 * current time.
	 */
	public static void admit(@NonNull Event event, long id, int direction) {
		event.mEventId = id;
		event.mDirection = direction;
		event.mTimestamp = Timestamp.now();
	}

	public static void setRemoteUser(@NonNull Event event, int index, @NonNull RemoteUser user) {
		// An index inside the list replaces that user, and any larger index appends. Index 5 on a
		// list of two therefore lands at index 2.
		if (index < event.mRemoteUsers.size()) {
			event.mRemoteUsers.set(index, user);
		} else {
			event.mRemoteUsers.add(user);
		}
	}

	public static void setTimeEstablished(@NonNull CallEvent call, @NonNull Timestamp time) {
		call.mTimeEstablished = time;
	}

	public static void end(@NonNull CallEvent call, int result, double duration) {
		call.mResult = result;
		call.mDuration = duration;
	}

	@NonNull
	public static List<StreamParty> parties(@NonNull EventStream stream) {
		// Returns the stream's own list rather than a copy, so callers change its parties in
		// place.
		return stream.mParties;
	}

	public static void setAttribute(@NonNull EventStream stream, @NonNull String name, @NonNull String value) {
		stream.mAttributes.put(name, value);
	}

	public static void setAvatar(@NonNull EventStream stream, @NonNull String path) {
		stream.mAvatarPath = path;
	}

	public static void setLastSeen(@NonNull EventStream stream, @NonNull Timestamp time) {
		stream.mLastSeen = time;
	}
}
