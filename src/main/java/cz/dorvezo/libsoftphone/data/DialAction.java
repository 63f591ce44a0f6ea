/*
 * Defines a fixed set of dial actions, each a constant holding a string id. from looks an id up
 * among them, and getLabel turns the id into words.
 */
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * How a number is dialled: with the id that preferences and rewriting rules store.
 */
public final class DialAction {
	public static final DialAction AUTO_CALL = new DialAction("autoCall");
	public static final DialAction VOICE_CALL = new DialAction("voiceCall");
	public static final DialAction VIDEO_CALL = new DialAction("videoCall");
	public static final DialAction GSM_CALL = new DialAction("gsmCall");
	public static final DialAction WEB_CALLBACK = new DialAction("webCallback");
	public static final DialAction CALL_THROUGH = new DialAction("callThrough");
	public static final DialAction TEXT = new DialAction("text");
	public static final DialAction SHOW_OPTIONS = new DialAction("showOptions");
	public static final DialAction OFF = new DialAction("off");

	/**
	 * from searches only this array, so a new constant must be listed here too, or from returns
	 * null for its id.
	 */
	private static final DialAction[] ALL = {AUTO_CALL, VOICE_CALL, VIDEO_CALL, GSM_CALL, WEB_CALLBACK, CALL_THROUGH, TEXT, SHOW_OPTIONS, OFF};

	@NonNull public final String id;

	/**
	 * Private, so only the constants exist and callers may compare actions with ==.
	 */
	private DialAction(@NonNull String id) {
		this.id = id;
	}

	/** The action with that id, or null. */
	@Nullable
	public static DialAction from(@Nullable String id) {
		for (DialAction action : ALL) {
			// is uses equals on the stored id, so a null or unknown id matches nothing and from
			// returns null.
			if (action.is(id)) return action;
		}
		return null;
	}

	public boolean is(@Nullable String id) {
		return this.id.equals(id);
	}

	/** The action in words: "Voice call". */
	@NonNull
	public String getLabel() {
		// Call.label splits the camel-case id, so "webCallback" becomes "Web callback".
		return Call.label(id);
	}

	@NonNull
	@Override
	public String toString() {
		return id;
	}
}
