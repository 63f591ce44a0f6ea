/*
 * Base Android application that reads provisioning, builds the app context and routes library
 * callbacks, pushes, network changes and memory events. Startup runs start() → startInstance():
 * when isProvisioned() holds, loadLibrary() loads the library once, onStart() runs once to read
 * provisioning XML, call createContext, register listeners and set the running flag, and
 * handlePushes() then drains queued pushes. handlePush queues push data through
 * AndroidUtil.rendezvous and calls start(). Static weak handler sets let other objects react to
 * cache flushes, termination and task removal. Subclasses supply the push handler, context, base
 * UI and push alert handling.
 */
package cz.dorvezo.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.TerminateTask;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.CampaignUtil;
import cz.dorvezo.util.GsmCallUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

public abstract class Application extends android.app.Application implements Listeners.OnNetworkChangeDetected {

	public static final Log LOG = new Log(Application.class);
	/**
	 * Weak-keyed sets: a handler stays registered only while something else holds a strong
	 * reference to it, and adding the same handler twice keeps one entry.
	 */
	public static final Set<OnFlushCache> onFlushCache = Collections.newSetFromMap(new WeakHashMap<>());
	public static final Set<OnTerminated> onTerminated = Collections.newSetFromMap(new WeakHashMap<>());
	public static final Set<OnTaskRemoved> onTaskRemoved = Collections.newSetFromMap(new WeakHashMap<>());

	/**
	 * Made the library observer and registered for network changes with this application in
	 * onStart.
	 */
	public static final Listeners listeners = new Listeners() {

		// Gives the tone for a call as a Uri or a file descriptor from RingtoneHandler. A contact
		// ringtone from getContactRingtone wins over the account's current call tone.
		@Nullable
		@Override
		public Object getRingtone(@NonNull CallEvent event) {
			// Skip notification streams
			if (event.getStream().getAttribute("notification") != null
					&& !event.getStream().getAttribute("notification").equals("0")) {
				return null;
			}
			// Try contact ringtone
			RingtoneItem ringtone = Application.instance().getContactRingtone(event);
			if (ringtone == null) {
				// Fallback to account ringtone
				ringtone = RingtoneHandler.getInstance().getCurrentCallTone(event.getAccountId());
			}

			Object tone = null;
			Object resource = ringtone.getResource();
			if (resource instanceof Uri) {
				// Try the Uri straight away
				tone = (Uri) resource;
			}

			// Resources that are not a Uri are turned into text with String.valueOf and looked up
			// by RingtoneHandler.
			if (tone == null) {
				// Fall back to the file descriptor of the tone resource
				tone = RingtoneHandler.getInstance().getRingtoneFd(String.valueOf(ringtone.getResource()));
			}
			return tone;
		}

		@Override
		public void onPermissionRequested(@NonNull String permission, @NonNull PermissionCallback callback) {
			// The request goes to the base handling only when the latest activity lets the SDK
			// ask; otherwise nothing is done with the callback here.
			if (Activity.getLast().shouldAskPermissionFromSdk()) {
				super.onPermissionRequested(permission, callback);
			}
		}

	};

	public static final TerminateTask terminator = new TerminateTask() {

		@Override
		public void execute() {
			// Activities are finished first. If the application never started, termination
			// handlers run at once, otherwise the base task runs.
			Activity.finishAll();
			if (!Application.isRunning()) {
				onTerminated();
			} else {
				super.execute();
			}
		}

		@Override
		protected void onTerminated() {
			// Registered handlers run before the base onTerminated.
			for (OnTerminated handler : Application.onTerminated) {
				handler.onTerminated();
			}
			super.onTerminated();
		}

		@Override
		public void cancel() {
			// Cancelling has effect only once the application is running.
			if (Application.isRunning()) {
				super.cancel();
			}
		}

	};

	public static class Path {
		/** The app's private data folder, where provisioning.xml is kept. */
		@NonNull
		public static File data() {
			return AndroidUtil.getApplicationContext().getDir("data", Context.MODE_PRIVATE);
		}

		@NonNull
		public static File cache() {
			return AndroidUtil.getApplicationContext().getCacheDir();
		}

		/** A folder for temporary files, made when missing. */
		@NonNull
		public static File temp() {
			File temp = new File(cache(), "temp");
			// mkdirs returns false when the folder already exists, so its result is not checked.
			temp.mkdirs();
			return temp;
		}
	}

	public enum FontFace {LIGHT, REGULAR, MEDIUM}

	public interface OnFlushCache {
		@MainThread
		void onFlushCache();
	}

	public interface OnTerminated {
		@MainThread
		void onTerminated();
	}

	public interface OnTaskRemoved {
		@MainThread
		void onTaskRemoved();
	}

	private boolean mRunning = false;

	/**
	 * Volatile so a config set on one thread is seen on others without locking.
	 */
	@Nullable private volatile CallActionSheetConfig mCurrentActionSheetConfig;
	/**
	 * Lazily filled caches typed as Object and cast on read; getPushHandler and getMetaData each
	 * fill theirs once.
	 */
	private final AtomicReference<Object> mPushHandlerCached = new AtomicReference<>();
	private final AtomicReference<Object> mMetaDataCached = new AtomicReference<>();

	@MainThread
	@NonNull
	protected abstract PushHandler createPushHandler();

	public @Nullable CallActionSheetConfig getCurrentActionSheetConfig() {
		return mCurrentActionSheetConfig;
	}

	@NonNull public PushHandler getPushHandler()
	{
		PushHandler result = (PushHandler)mPushHandlerCached.get();
		if (result == null)
		{
			// The second check under the lock makes concurrent first callers share one handler
			// instead of each creating one.
			synchronized (mPushHandlerCached) {
				result = (PushHandler)mPushHandlerCached.get();

				if (result == null) {
					result = createPushHandler();
					mPushHandlerCached.set(result);
				}
			}
		}

		return result;
	}

	@NonNull
	public Bundle getMetaData() {
		Bundle result = (Bundle)mMetaDataCached.get();
		if (result == null) {
			// Same double-checked pattern; loadMetaData runs at most once and an empty Bundle is
			// cached too.
			synchronized (mMetaDataCached) {
				result = (Bundle)mMetaDataCached.get();

				if (result == null) {
					result = loadMetaData();
					mMetaDataCached.set(result);
				}
			}
		}

		return result;
	}

	@MainThread
	public abstract void createContext(@Nullable Xml provisioning);

	public abstract void initBaseUI(Activity activity);

	protected abstract void processPushAlert(@NonNull Map<String, String> map, @NonNull String type);

	@Nullable
	public File getThemePath() {
		return null;
	}

	private boolean mTablet;

	public boolean isTablet() {
		return mTablet;
	}

	public boolean isProviderListAvailable() {
		return true;
	}

	public boolean isProvisioned() {
		return true;
	}

	public boolean isZrtpEnabled() {
		return false;
	}

	public boolean isTestBuild() {
		return false;
	}

	public boolean isTestProvisioning() {
		return false;
	}

	public void setCurrentActionSheetConfig(CallActionSheetConfig config) {
		mCurrentActionSheetConfig = config;
	}

	/**
	 * Returns the application instance registered in {@link AndroidUtil}.
	 */
	@NonNull
	public static Application instance() {
		// The context is set in onCreate, so calling this earlier throws.
		if (!AndroidUtil.hasContext()) {
			throw new IllegalStateException("Invalid application specified in Android Manifest");
		}
		return (Application) AndroidUtil.getApplicationContext();
	}

	@Override
	@MainThread
	public void onCreate() {
		super.onCreate();
		LOG.info("Creating...");
		// Must come before any code that calls instance() or isRunning().
		AndroidUtil.setContext(this);
		mTablet = getResources().getBoolean(R.bool.tablet);
		FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
	}

	@MainThread
	protected void onStart() {
		// startInstance checks isRunning first, so this is reached once per process.
		if (isRunning()) {
			throw new IllegalStateException("The application has already started");
		}

		// Load XML based configuration
		Xml xml = null;
		InputStream in = null;

		// First, try loading provisioning from theme overlay.
		in = Theme
			.instance()
			.open(null, "provisioning", new String[] {"xml"});

		// Second, try to load provisioning from APK assets.
		if (in == null) {
			try {
				in = getAssets().open("provisioning.xml");
			} catch (FileNotFoundException ignored) {
			} catch (IOException e) {
				LOG.fail("Failed to read provisioning.xml from assets: %s", e);
			}
		}

		// Third, try to load provisioning from filesystem.
		if (in == null) {
			try {
				in = new FileInputStream(new File(Path.data(), "provisioning.xml"));
			} catch (FileNotFoundException ignored) {
			}
		}

		// xml stays null when no source exists or parsing fails, and createContext then receives
		// null.
		if (in != null) {
			xml = Xml.parse(in);
			if (xml == null) {
				LOG.fail("Failed to parse provisioning XML");
			}
		}

		// Create application instance using collected configuration data.
		createContext(xml);
		listeners.register(this);
		Instance.setObserver(listeners);
		mRunning = true;

		// Initialize context and GUI
		onContextCreated();
		GuiContext.instance().onInitialized();
		getPushHandler().register();
		migrateQuickDial();

		Instance.Registration.updateAll();

		// WebView remote debugging follows the GuiContext setting as read at start.
		WebView.setWebContentsDebuggingEnabled(GuiContext.instance().remoteDebugWebview.get());
	}

	@MainThread
	public static void start() {
		instance().startInstance();
	}

	private void startInstance() {
		// Without provisioning nothing is loaded and queued pushes stay in sPushes.
		if (!isProvisioned()) {
			LOG.warning("Cannot start application without provisioning!");
		} else {
			loadLibrary();

			if (!isRunning()) {
				onStart();
			}

			// Runs on every start call, even when already running, so pushes queued later are
			// handled.
			handlePushes();
		}
	}

	@MainThread
	public static void startBaseUI(Activity context) {
		if (!isRunning()) start();
		instance().initBaseUI(context);
	}

	@MainThread
	protected abstract void onContextCreated();

	@Override
	public void onTrimMemory(int level) {
		// Only these four levels flush caches and trim Glide; other levels go only to the base
		// class.
		if (level == TRIM_MEMORY_RUNNING_LOW
				|| level == TRIM_MEMORY_RUNNING_CRITICAL
				|| level == TRIM_MEMORY_MODERATE
				|| level == TRIM_MEMORY_COMPLETE) {
			trimMemory();
			//noinspection ConstantConditions
			Glide.get(this).onTrimMemory(level);
		}
		super.onTrimMemory(level);
	}

	public void trimMemory() {
		flushCaches();
	}

	private void flushCaches() {
		LOG.info("Flushing caches");
		for (OnFlushCache handler : onFlushCache) {
			handler.onFlushCache();
		}
	}

	public static boolean isRunning() {
		// Goes through instance(), so it throws before onCreate.
		return instance().mRunning;
	}

	/**
	 * Pushes waiting for handlePushes; added by handlePush and cleared after each drain.
	 */
	private static final List<Map<String,String>> sPushes = new LinkedList<>();

	public static void handlePush(@NonNull final Map<String,String> data) {
		AndroidUtil.rendezvous(() -> {
			// Pushes are dropped only when the app is neither running nor provisioned. If it is
			// running but isProvisioned() is false, startInstance only warns and the push waits
			// for a later start.
			if (!isRunning() && !instance().isProvisioned()) {
				// A push must not start an application that is not provisioned.
				LOG.warning("Ignoring push notification, application is not provisioned!");
				return;
			}
			LOG.info("Push notification %H queued for handling", data);
			sPushes.add(data);
			Application.start();
		});
	}

	private static final String PUSH_ALERT_CALL_MISSED = "incoming_call_missed";

	@MainThread
	protected void handlePushes() {
		for (Map<String, String> push : sPushes) {
			try {
				String alertValue = push.get("alert");
				LOG.info("Handling push notification %H", push);
				// A missing alert or the missed-call alert goes to the library as pushMessage XML.
				// Any other alert goes to processPushAlert with the alert value as its type.
				if (alertValue == null || PUSH_ALERT_CALL_MISSED.equals(alertValue)) {
					Instance.Notifications.Push.handle(AndroidUtil.toXml("pushMessage", push));
				} else {
					processPushAlert(push, alertValue);
				}
			} catch (Throwable t) {
				LOG.warning("Push handling failed: %s", t);
			}
		}
		sPushes.clear();
	}

	@MainThread
	public static void loadLibrary() {
		// Loads once; onLibraryLoaded runs only right after a real load.
		if (Instance.library != null) return;
		Application app = instance();
		Instance.loadLibrary(app);
		app.onLibraryLoaded();
	}

	@MainThread
	protected void onLibraryLoaded() {
		CampaignUtil.fetchReferrerInfo();
	}

	@NonNull
	protected Bundle loadMetaData() {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(
				getPackageName(),
				PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares none, and an empty Bundle is returned.
			if (info.metaData != null) {
				return info.metaData;
			}
		} catch (PackageManager.NameNotFoundException e) {
			LOG.fail(new Location().up(), e);
		}
		return new Bundle();
	}

	@Override
	@MainThread
	public void onNetworkChangeDetected(@NonNull Network network) {
		// Push registration is redone on any network change except a change to no network.
		if (network != Network.None) {
			getPushHandler().register();
		}
	}

	@MainThread
	public abstract void checkAccounts();

	protected void dialGsm(String number) {
		GsmCallUtil.dialGsm(number);
	}

	protected RingtoneItem getContactRingtone(CallEvent event){
		 return null;
	}

	public void migrateQuickDial() {}

	public void onTaskRemoved() {
		// Handlers run first, then activities are finished, caches flushed and Glide's memory
		// cache cleared.
		for (OnTaskRemoved handler : onTaskRemoved) {
			handler.onTaskRemoved();
		}
		Activity.finishAll();
		flushCaches();
		Glide.get(this).clearMemory();
	}

	public void updateNotificationChannel() {

	}

	public Typeface getDefaultFont() {
		return getFont(FontFace.REGULAR);
	}

	public Typeface getLightFont() {
		return getFont(FontFace.LIGHT);
	}

	public Typeface getMediumFont() {
		return getFont(FontFace.REGULAR);
	}

	/**
	 * Maps each face to a system sans-serif family with normal style, e.g. LIGHT →
	 * "sans-serif-light".
	 */
	public Typeface getFont(FontFace face) {
		Typeface font;
		switch (face) {
			case LIGHT:
				font = Typeface.create("sans-serif-light", Typeface.NORMAL);
				break;
			case REGULAR:
				font = Typeface.create("sans-serif", Typeface.NORMAL);
				break;
			case MEDIUM:
				font = Typeface.create("sans-serif-medium", Typeface.NORMAL);
				break;
			default:
				font = Typeface.create("sans-serif", Typeface.NORMAL);
				break;
		}
		return font;
	}
}
