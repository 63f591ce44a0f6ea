package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Something that happened in a conversation (event stream): a call or a message, with its remote users.
 * Attributes are kept with the event in the history; transients only while the engine handles it.
 * Serializable, with its stream and remote users: the history's backup file holds events as they are.
 */
public abstract class Event implements Serializable {
	/** Direction: the remote party started it. */
	public static final int DIRECTION_INCOMING = 1;
	/** Direction: this side started it. */
	public static final int DIRECTION_OUTGOING = 2;

	/** Values that the engine attaches while it handles the event ("security", "codecs", "notifyUser", …). */
	@NonNull public final Json.Dict transients = new Json.Dict();

	/**
	 * These fields are package-private so that EngineAccess can set them.
	 */
	long mEventId;
	@Nullable String mAccountId;
	/**
	 * Events built on this side count as outgoing until the engine admits them with their real
	 * direction.
	 */
	int mDirection = DIRECTION_OUTGOING;
	/**
	 * This is the construction time; admit() replaces it when the engine takes the event.
	 */
	@NonNull Timestamp mTimestamp = Timestamp.now();
	@Nullable EventStream mStream;
	@NonNull final List<RemoteUser> mRemoteUsers = new ArrayList<>();
	@NonNull final Map<String, String> mAttributes = new HashMap<>();

	/** The id the history knows the event by; 0 until the engine takes it. */
	public long getEventId() {
		return mEventId;
	}

	@Nullable
	public String getAccountId() {
		return mAccountId;
	}

	public void setAccountId(@Nullable String accountId) {
		mAccountId = accountId;
	}

	/** The title of the event's account, else its user name. */
	@Nullable
	public String getAccountName() {
		AccountXml account = mAccountId == null ? null : Instance.Registration.getAccount(mAccountId);
		if (account == null) return null;
		String title = account.getString("title");
		// An empty title falls back to the user name, just as a missing one does.
		return title == null || title.isEmpty() ? account.getString("username") : title;
	}

	/** {@link #DIRECTION_INCOMING} or {@link #DIRECTION_OUTGOING}. */
	public int getDirection() {
		return mDirection;
	}

	@NonNull
	public Timestamp getTimestamp() {
		return mTimestamp;
	}

	@Nullable
	public EventStream getStream() {
		return mStream;
	}

	public void setStream(@Nullable EventStream stream) {
		mStream = stream;
	}

	@Nullable
	public String getStreamKey() {
		return mStream == null ? null : mStream.key;
	}

	@Nullable
	public String getAttribute(@NonNull String name) {
		return mAttributes.get(name);
	}

	public void setAttribute(@NonNull String name, @Nullable String value) {
		// Setting null removes the attribute, so a stored value is never null.
		if (value == null) {
			mAttributes.remove(name);
		} else {
			mAttributes.put(name, value);
		}
	}

	public int getRemoteUserCount() {
		return mRemoteUsers.size();
	}

	@Nullable
	public RemoteUser getRemoteUser(int index) {
		// An out-of-range index gives null instead of throwing.
		return index >= 0 && index < mRemoteUsers.size() ? mRemoteUsers.get(index) : null;
	}

	public void addRemoteUser(@NonNull RemoteUser user) {
		mRemoteUsers.add(user);
	}
}
