package cz.dorvezo.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.softphone.call.GuiCallHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The GUI's settings: the keys that the GUI reads and writes, on top of the engine's {@link Preferences}. Its
 * constructor makes it the one instance that {@link #instance()} returns; the application creates it with its
 * context (see {@code Application.createContext}).
 */
public class GuiContext extends Preferences {
    private static final Log LOG = new Log(GuiContext.class);

    /** Where the engine leaves the event history it dropped (a reset); {@link #restoreEventHistory} reads it. */
    private static final String EVENT_HISTORY_BACKUP = "eventHistory.backup";

    /**
     * The one instance. Each constructor sets it, so the newest GuiContext replaces any earlier
     * one.
     */
    @Nullable private static GuiContext sInstance;

    static {
        // Cleared on AndroidUtil.onNewApplication, so a context from an earlier application is not
        // returned; instance() throws until a new one is made.
        AndroidUtil.onNewApplication(() -> sInstance = null);
    }

    /** Hears changes of the keys it was registered for. */
    public interface OnKeyChanged {
        void onKeyChanged(@NonNull Preferences.Key<?> key);
    }

    /** System dialer integration: "managed" (the system's dialer), "selfManaged" (the app's own) or "bestEffort". */
    public final Key<String> callIntegrationMode = new Key<>("callIntegrationMode", "selfManaged");
    /** How incoming calls reach the app: "push" or "keepAwake"; accounts set to "auto" follow it. */
    public final Key<String> incomingCallsMode = new Key<>("incomingCallsMode", "push");
    public final Key<Boolean> pushNotificationsEnabled = new Key<>("pushNotificationsEnabled", true);
    public final Key<Boolean> allowWebViewPermissions = new Key<>("allowWebViewPermissions", false);
    public final Key<Boolean> remoteDebugWebview = new Key<>("remoteDebugWebview", false);
    /** A user agent for the app's web views; empty for the web view's own. */
    public final Key<String> webUserAgent = new Key<>("webUserAgent", "");
    /** Whether to check the device's integrity (rooted, tampered) at start. */
    public final Key<Boolean> detectJailbreak = new Key<>("detectJailbreak", false);
    /** The licence agreement to show in the wizard; empty for none. */
    public final Key<String> eulaUrl = new Key<>("eulaUrl", "");
    public final Key<Boolean> eulaAgreed = new Key<>("eulaAgreed", false);
    public final Key<Boolean> forwardingEnabled = new Key<>("forwardingEnabled", false);
    public final Key<String> forwardingNumber = new Key<>("forwardingNumber", "");
    /** Location permission policy of the app and of registration: "none", "optional" or "required". */
    public final Key<String> locationPolicy = new Key<>("locationPolicy", "none");
    public final Key<String> regLocationPolicy = new Key<>("regLocationPolicy", "none");
    /** How many accounts the user may have. */
    public final Key<Integer> maxAccounts = new Key<>("maxAccounts", Integer.MAX_VALUE);
    public final Key<Boolean> recordingDisabled = new Key<>("recordingDisabled", false);
    /** Comma separated lists of the disabled ciphers and curves, in the order the security options list them. */
    public final Key<String> sdesDisabledCipherSuites = new Key<>("sdesDisabledCipherSuites", "");
    public final Key<String> dtlsDisabledCipherSuites = new Key<>("dtlsDisabledCipherSuites", "");
    public final Key<String> tlsDisabledCipherSuites = new Key<>("tlsDisabledCipherSuites", "");
    public final Key<String> tlsDisabledNamedEllipticCurves = new Key<>("tlsDisabledNamedEllipticCurves", "");
    /** The contact filter and (older) contact source the contacts list shows; empty for the first available. */
    public final Key<String> selectedContactFilter = new Key<>("selectedContactFilter", "");
    public final Key<String> selectedContactSource = new Key<>("selectedContactSource", "");
    /** Volume boost of the microphone and of the playback in calls, -7 to 7. */
    public final Key<Integer> volumeBoostMicrophone = new Key<>("volumeBoostMicrophone", 0);
    public final Key<Integer> volumeBoostPlayback = new Key<>("volumeBoostPlayback", 0);
    /** The landing page of the Together (video conference) tab, and the single sign-on token that page asks for. */
    public final Key<String> togetherUrl = new Key<>("togetherUrl", "");
    public final Key<String> ssoToken = new Key<>("ssoToken", "");

    /**
     * Listeners are kept by key name, not by Key object, so Keys with the same name share
     * listeners.
     */
    @NonNull private final Map<String, List<OnKeyChanged>> mKeyListeners = new HashMap<>();

    public GuiContext() {
        // Each construction replaces the instance, including a subclass's, such as
        // CloudphoneContext.
        sInstance = this;
    }

    /** The context the application created. */
    @NonNull
    public static GuiContext instance() {
        // Asking before the context exists is a programming error, hence the exception rather than
        // null.
        if (sInstance == null) throw new IllegalStateException("The GUI context has not been created");
        return sInstance;
    }

    /** Whether the application created its context. */
    protected static boolean exists() {
        return sInstance != null;
    }

    /** Lets the listener hear each set or reset of the keys. */
    public void register(@NonNull OnKeyChanged listener, @NonNull Key<?>... keys) {
        for (Key<?> key : keys) {
            List<OnKeyChanged> listeners = mKeyListeners.get(key.getName());
            if (listeners == null) {
                listeners = new ArrayList<>();
                mKeyListeners.put(key.getName(), listeners);
            }
            // A listener registered twice for a key is kept once and hears each change once.
            if (!listeners.contains(listener)) listeners.add(listener);
        }
    }

    @Override
    protected void onKeyChanged(@NonNull Key<?> key) {
        List<OnKeyChanged> listeners = mKeyListeners.get(key.getName());
        // Changes of keys that no one registered for are ignored.
        if (listeners == null) return;
        // Iterates over a copy, so a listener may register others during the callback without a
        // ConcurrentModificationException.
        for (OnKeyChanged listener : new ArrayList<>(listeners)) {
            listener.onKeyChanged(key);
        }
    }

    /** Called once the application has started with this context and its GUI is set up. */
    public void onInitialized() {
        LOG.info("Context initialized");
    }

    /** The handler that places the calls the user dials. */
    @NonNull
    public GuiCallHandler getCallHandler() {
        return GuiCallHandler.getInstance();
    }

    /** The file of a stored picture (quick dial, action button portraits) by its id and extension. */
    @NonNull
    public File pathFromId(@NonNull String id, @Nullable String ext) {
        // A null or empty extension means the bare id; e.g. id "q1" with ext "png" gives the files
        // folder's q1.png.
        String name = ext == null || ext.isEmpty() ? id : id + "." + ext;
        return new File(AndroidUtil.getApplicationContext().getFilesDir(), name);
    }

    /** The event history backup's file, whether or not there is one. */
    @NonNull
    public static File getEventHistoryBackupFile() {
        return new File(Application.Path.data(), EVENT_HISTORY_BACKUP);
    }

    /** The path of the event history backup, or an empty string when there is none. */
    @NonNull
    public String getEventHistoryBackupFilePath() {
        File backup = getEventHistoryBackupFile();
        // An empty string stands for no backup; restoreEventHistory tests for it with isEmpty().
        return backup.exists() ? backup.getAbsolutePath() : "";
    }

    /** Loads the event history backup back into the engine's history; false if there is none or it can't be read. */
    public boolean restoreEventHistory() {
        String path = getEventHistoryBackupFilePath();
        if (path.isEmpty()) {
            LOG.warning("No event history backup to restore");
            return false;
        }
        // Returns the engine's restore result; the backup file is left in place here.
        return Instance.Events.restore(new File(path));
    }
}
