package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The engine's settings: typed keys whose values are, in this order, what the user set (stored in the
 * application's shared preferences), what provisioning set (children of its &lt;settings&gt; element), or the
 * key's default. The GUI's contexts extend it with their own keys.
 */
public class Preferences {
	private static final String STORE = "preferences", PROVISIONED = "provisioned";

	@NonNull private final SharedPreferences mStore;
	/** The values of the provisioning before, to tell which of them a new one changes. */
	@NonNull private final SharedPreferences mProvisionedStore;
	/**
	 * Guarded by its own lock because get() may run off the main thread, as
	 * getRecordingStorageConcurrent() does.
	 */
	@NonNull private final Map<String, String> mProvisioned = new HashMap<>();
	/**
	 * Filled as the key fields initialise, so Key(name) finds only keys constructed before it; a
	 * second key of the same name replaces the first.
	 */
	@NonNull private final Map<String, Key<?>> mKeys = new HashMap<>();

	/** Where call recordings go: a folder path, or an expandable path of the file storage. */
	public final Key<String> recordingStorage = new Key<>("recordingStorage", "%recording(internal)%");
	/** How many calls may be in progress at once; 0 for no limit. */
	public final Key<Integer> maxNumberOfConcurrentCalls = new Key<>("maxNumberOfConcurrentCalls", 0);
	/** Dial action ids of the gestures on numbers. */
	public final Key<String> dialActionSingleTap = new Key<>("dialActionSingleTap", "autoCall");
	public final Key<String> dialActionDoubleTap = new Key<>("dialActionDoubleTap", "voiceCall");
	public final Key<String> dialActionLongPress = new Key<>("dialActionLongPress", "showOptions");
	/** Number rewriting rules of incoming and of outgoing numbers, as their XML (&lt;rewriting&gt;&lt;rule&gt;…). */
	public final Key<String> numberRewritingIncoming = new Key<>("numberRewritingIncoming", "<rewriting/>");
	public final Key<String> numberRewritingOutgoing = new Key<>("numberRewritingOutgoing", "<rewriting/>");
	/** The enabled SDES/DTLS/TLS cipher suites and TLS curves, comma separated, in the order of preference. */
	public final Key<String> sdesCipherSuites = new Key<>("sdesCipherSuites", Instance.Security.SDES.getAllCipherSuites());
	public final Key<String> dtlsCipherSuites = new Key<>("dtlsCipherSuites", Instance.Security.DTLS.getAllCipherSuites());
	public final Key<String> tlsCipherSuites = new Key<>("tlsCipherSuites", Instance.Security.TLS.getAllCipherSuites());
	public final Key<String> tlsNamedEllipticCurves = new Key<>("tlsNamedEllipticCurves", Instance.Security.TLS.getAllNamedEllipticCurves());
	/** The enabled contact sources (ContactSource ids), comma separated, in the order they show. */
	public final Key<String> contactSources = new Key<>("contactSources", "addressBook");

	public Preferences() {
		mStore = AndroidUtil.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
		mProvisionedStore = AndroidUtil.getApplicationContext().getSharedPreferences(PROVISIONED, Context.MODE_PRIVATE);
	}

	/**
	 * Takes the values that the provisioning's &lt;settings&gt; element holds. Each key whose provisioned value
	 * differs from the one stored before is reported as changed, on the main thread (once the listeners are there).
	 */
	public void provision(@Nullable Xml provisioning) {
		synchronized (mProvisioned) {
			mProvisioned.clear();
			Xml settings = provisioning == null ? null : provisioning.getChild("settings");
			if (settings != null) {
				for (Xml value : settings.getChildren()) {
					mProvisioned.put(value.getName(), value.getValue());
				}
			}
		}
		// Changed keys are those in either set whose values differ. Before {a=1, b=2} and now
		// {b=3, c=4} give {a, b, c}.
		Map<String, ?> before = mProvisionedStore.getAll();
		Set<String> changed = new HashSet<>(before.keySet());
		changed.addAll(mProvisioned.keySet());
		changed.removeIf(name -> AndroidUtil.equals(before.get(name), mProvisioned.get(name)));
		// Cleared first, so a key the new provisioning leaves out is dropped and reported again if
		// it comes back.
		SharedPreferences.Editor editor = mProvisionedStore.edit().clear();
		for (Map.Entry<String, String> value : mProvisioned.entrySet()) editor.putString(value.getKey(), value.getValue());
		editor.apply();
		// Posted so that listeners run on the main thread. Key(name) takes the declared default.
		for (String name : changed) AndroidUtil.handler.post(() -> onKeyChanged(new Key<>(name)));
	}

	/** The recording storage, for threads other than the main one. */
	@NonNull
	public String getRecordingStorageConcurrent() {
		return recordingStorage.get();
	}

	/** Called after a key's value was set or reset. */
	protected void onKeyChanged(@NonNull Key<?> key) {
	}

	/**
	 * A setting. A key made with just a name stands for the key of that name that the preferences declare, with its
	 * type and default, or else for a string setting.
	 */
	public class Key<T> {
		@NonNull private final String mName;
		@Nullable private final T mDefault;

		@SuppressWarnings("unchecked")
		public Key(@NonNull String name) {
			Key<?> declared = mKeys.get(name);
			mName = name;
			// An undeclared name gets a null default, so convert() returns the raw string.
			mDefault = declared == null ? null : (T) declared.mDefault;
		}

		public Key(@NonNull String name, @Nullable T defaultValue) {
			mName = name;
			mDefault = defaultValue;
			mKeys.put(name, this);
		}

		@NonNull
		public String getName() {
			return mName;
		}

		public T get() {
			// The user's value wins over the provisioned one, and that over the default.
			String value = mStore.getString(mName, null);
			if (value == null) synchronized (mProvisioned) { value = mProvisioned.get(mName); }
			return value == null ? mDefault : convert(value);
		}

		public void set(@Nullable T value) {
			// Every value is stored as its string. A null value removes the user's setting, just
			// as reset() does.
			mStore.edit().putString(mName, value == null ? null : String.valueOf(value)).apply();
			onKeyChanged(this);
		}

		public void reset() {
			mStore.edit().remove(mName).apply();
			onKeyChanged(this);
		}

		@SuppressWarnings("unchecked")
		@Nullable
		private T convert(@NonNull String value) {
			try {
				// Only "1" and "true" in any case give true; any other text gives false, never the
				// default.
				if (mDefault instanceof Boolean) return (T) Boolean.valueOf("1".equals(value) || "true".equalsIgnoreCase(value));
				if (mDefault instanceof Integer) return (T) Integer.valueOf(value.trim());
				if (mDefault instanceof Long) return (T) Long.valueOf(value.trim());
				if (mDefault instanceof Double) return (T) Double.valueOf(value.trim());
			} catch (NumberFormatException e) {
				// Unparsable text gives the default: "abc" for maxNumberOfConcurrentCalls reads as
				// 0.
				return mDefault;
			}
			return (T) value;
		}

		@Override
		public boolean equals(@Nullable Object o) {
			// Equal by name alone, so a Key(name) equals the declared key of that name.
			return o instanceof Key && mName.equals(((Key<?>) o).mName);
		}

		@Override
		public int hashCode() {
			return mName.hashCode();
		}

		@NonNull
		@Override
		public String toString() {
			return mName;
		}
	}
}
