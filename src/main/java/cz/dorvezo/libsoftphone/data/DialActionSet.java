package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;

/**
 * The dial action of a gesture (tap, double tap, long press) or one given action, for each account type.
 */
public final class DialActionSet {
	@NonNull private final DialAction mAction;

	private DialActionSet(@NonNull DialAction action) {
		mAction = action;
	}

	@NonNull
	public static DialActionSet dialActionSetForDialAction(@NonNull DialAction action) {
		return new DialActionSet(action);
	}

	@NonNull
	public static DialActionSet dialActionSetForSingleTap() {
		// With no preferences loaded, or a stored id that is unknown, the gesture falls back to
		// its default action.
		return fromPreference(Instance.preferences == null ? null : Instance.preferences.dialActionSingleTap, DialAction.AUTO_CALL);
	}

	@NonNull
	public static DialActionSet dialActionSetForDoubleTap() {
		return fromPreference(Instance.preferences == null ? null : Instance.preferences.dialActionDoubleTap, DialAction.VOICE_CALL);
	}

	@NonNull
	public static DialActionSet dialActionSetForLongPress() {
		return fromPreference(Instance.preferences == null ? null : Instance.preferences.dialActionLongPress, DialAction.SHOW_OPTIONS);
	}

	@NonNull
	private static DialActionSet fromPreference(Preferences.Key<String> key, @NonNull DialAction fallback) {
		// An unset key or an id that DialAction does not know gives the fallback, never null.
		DialAction action = key == null ? null : DialAction.from(key.get());
		return new DialActionSet(action == null ? fallback : action);
	}

	/**
	 * The action for calls through an account of that type: a web-callback or call-through account places the set's
	 * calls (auto, voice, video) its own way; its other actions, and all of a SIP account's, stay the set's.
	 */
	@NonNull
	public DialAction dialActionForAccountType(int typeId) {
		// The == comparisons hold because DialAction has only its constants as instances.
		boolean call = mAction == DialAction.AUTO_CALL || mAction == DialAction.VOICE_CALL || mAction == DialAction.VIDEO_CALL;
		// typeId is compared with AccountXml.Type ordinals, so reordering that enum changes which
		// accounts match here.
		if (call && typeId == AccountXml.Type.webCallback.ordinal()) return DialAction.WEB_CALLBACK;
		if (call && typeId == AccountXml.Type.callThrough.ordinal()) return DialAction.CALL_THROUGH;
		return mAction;
	}
}
