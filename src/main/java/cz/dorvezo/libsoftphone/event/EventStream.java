package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A conversation: its parties and attributes ("name", "description", "notify", …), under a key that the events
 * of the conversation refer to.
 */
public class EventStream implements Serializable {
	@NonNull public final String key;

	@NonNull final List<StreamParty> mParties = new ArrayList<>();
	@NonNull final Map<String, String> mAttributes = new HashMap<>();
	/**
	 * Starts at time zero until the engine records when the user saw the stream.
	 */
	@NonNull Timestamp mLastSeen = Timestamp.fromMicroseconds(0);
	@Nullable String mAvatarPath;

	public EventStream(@NonNull String key) {
		this.key = key;
	}

	/** The stream with that key, or null. */
	@Nullable
	public static EventStream load(@Nullable String key) {
		// A null key returns null without asking the engine.
		return key == null ? null : Instance.Events.getStream(key);
	}

	/**
	 * The one-to-one conversation with the party, made if there is none and {@code create} is set.
	 */
	@Nullable
	public static EventStream getSingle(@NonNull StreamParty party, boolean create) {
		return Instance.Events.getSingleStream(party, create);
	}

	public int getStreamPartyCount() {
		return mParties.size();
	}

	@NonNull
	public StreamParty getStreamParty(int index) {
		// Throws on an index out of range, unlike Event.getRemoteUser.
		return mParties.get(index);
	}

	@Nullable
	public String getAttribute(@NonNull String name) {
		return mAttributes.get(name);
	}

	/** The file of the conversation's picture, or null. */
	@Nullable
	public String getAvatarPath() {
		return mAvatarPath;
	}

	/** When the user last saw the conversation. */
	@NonNull
	public Timestamp getLastSeenTimestamp() {
		return mLastSeen;
	}
}
