package cz.dorvezo.ali;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.ArrayRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The application's context and the helpers that read resources and services through it.
 */
public class AndroidUtil {
	/** Runs its messages on the main thread. */
	@NonNull public static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The application context, or whatever context setContext was given when that has none; null
	 * until the first setContext.
	 */
	@Nullable private static Context sContext;

	/**
	 * Copy-on-write, so a reset may register another reset while the resets run. The new one first
	 * runs at the next change of application.
	 */
	@NonNull private static final List<Runnable> sApplicationResets = new CopyOnWriteArrayList<>();

	/**
	 * Sets the application context. Another application than the one before means a new life of the program in the
	 * same process, as the host (Robolectric) runs them: the state kept for the one before is dropped.
	 */
	public static void setContext(@NonNull Context context) {
		// This falls back to the given context when it answers no application context.
		Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Resets run only when an application was set before and this one is a different object.
		// The first call and repeat calls with the same application keep the state. The resets run
		// while sContext still holds the old application.
		if (sContext != null && sContext != application) {
			for (Runnable reset : sApplicationResets) reset.run();
		}
		sContext = application;
	}

	/** Registers what drops the state that a class keeps for the application (see {@link #setContext}). */
	public static void onNewApplication(@NonNull Runnable reset) {
		sApplicationResets.add(reset);
	}

	public static boolean hasContext() {
		return sContext != null;
	}

	@NonNull
	public static Context getApplicationContext() {
		// Code that may run before setContext should ask hasContext first.
		if (sContext == null) {
			throw new IllegalStateException("No application context yet");
		}
		return sContext;
	}

	@NonNull
	public static Application getApplication() {
		// The stored context must be an Application, or the cast throws.
		return (Application) getApplicationContext();
	}

	/** The context to show things in: the last live activity, else the application. */
	@NonNull
	public static Context getContext() {
		// An activity comes first, so its theme applies to what is drawn or shown through it.
		Context activity = Activity.getLast();
		return activity != null ? activity : getApplicationContext();
	}

	@NonNull
	public static Resources getResources() {
		return getApplicationContext().getResources();
	}

	@NonNull
	public static String getApplicationId() {
		return getApplicationContext().getPackageName();
	}

	@NonNull
	public static String getApplicationName() {
		Context context = getApplicationContext();
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	public static int getApplicationVersionCode() {
		try {
			PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getApplicationId(), 0);
			// Zero also stands for a package the manager cannot find.
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** The string, formatted with the arguments; for plurals the first argument is the quantity. */
	@NonNull
	public static String getString(int res, Object... args) {
		Resources resources = getResources();
		// getResourceTypeName throws Resources.NotFoundException for an unknown id.
		if ("plurals".equals(resources.getResourceTypeName(res))) {
			// The quantity is truncated, e.g. 2.7 picks the form for 2; a non-number first
			// argument counts as 0. All arguments, the quantity included, still go to the format.
			int quantity = args.length > 0 && args[0] instanceof Number ? ((Number) args[0]).intValue() : 0;
			return resources.getQuantityString(res, quantity, args);
		}
		// With no arguments the text is not formatted, so a literal % in it stays as written.
		return args.length == 0 ? resources.getString(res) : resources.getString(res, args);
	}

	/** The id of the string resource with that name, or 0. */
	public static int getStringResIdByName(@NonNull String name) {
		return getResources().getIdentifier(name, "string", getApplicationId());
	}

	@NonNull
	public static String[] getStringArray(@ArrayRes int res) {
		return getResources().getStringArray(res);
	}

	@Nullable
	public static Drawable getDrawable(@DrawableRes int res) {
		// This resolves against getContext, so a live activity's theme applies.
		return ContextCompat.getDrawable(getContext(), res);
	}

	@Nullable
	public static Bitmap getBitmap(@DrawableRes int res) {
		Drawable drawable = getDrawable(res);
		return drawable == null ? null : AvatarDrawable.drawableToBitmap(drawable);
	}

	public static int getColor(@ColorRes int res) {
		return ContextCompat.getColor(getContext(), res);
	}

	/** The dimension in whole pixels. */
	public static int getDimension(@DimenRes int res) {
		return getResources().getDimensionPixelSize(res);
	}

	@NonNull
	public static DisplayMetrics getDisplayMetrics() {
		return getResources().getDisplayMetrics();
	}

	public static int getScreenWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getDisplayMetrics().heightPixels;
	}

	@Nullable
	public static Object getSystemService(@NonNull String name) {
		return getApplicationContext().getSystemService(name);
	}

	@Nullable
	public static <T> T getSystemService(@NonNull Class<T> cls) {
		return ContextCompat.getSystemService(getApplicationContext(), cls);
	}

	@NonNull
	public static WindowManager getWindowManager() {
		return (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	}

	@Nullable
	public static TelecomManager getTelecomManager() {
		return (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
	}

	public static boolean checkPermission(@NonNull String permission) {
		return ContextCompat.checkSelfPermission(getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** Whether the system's telecom service is in charge of this application's calls, in either call-integration mode. */
	public static boolean isCallIntegrationEnabled() {
		return isSystemManagedCallIntegrationEnabled() || isSelfManagedCallIntegrationEnabled();
	}

	/** Whether the user chose the "managed" call integration and enabled the application's account in the system dialer. */
	public static boolean isSystemManagedCallIntegrationEnabled() {
		// The mode is checked first, so the telecom lookup runs only in "managed" mode.
		PhoneAccountHandle handle = "managed".equals(getCallIntegrationMode()) ? TelecomUtil.findSystemManagedPhoneAccountHandle() : null;
		return handle != null && TelecomUtil.isEnabled(handle);
	}

	/** Whether the "bestEffort" call integration is on and the application's self-managed account is registered. */
	public static boolean isSelfManagedCallIntegrationEnabled() {
		return "bestEffort".equals(getCallIntegrationMode())
				&& TelecomUtil.findSelfManagedPhoneAccountHandle() != null;
	}

	@Nullable
	private static String getCallIntegrationMode() {
		Object settings = Instance.preferences;
		// Null when the preferences are not a SoftphoneGuiContext; both integration checks then
		// answer false.
		return settings instanceof SoftphoneGuiContext ? ((SoftphoneGuiContext) settings).callIntegrationMode.get() : null;
	}

	/** Whether the application takes part in the phone's calls: it declares a receiver of new outgoing calls. */
	public static boolean isCallApp() {
		Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).setPackage(getApplicationId());
		// The query is limited to this application's own package.
		return !getApplicationContext().getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
	}

	public static void toast(boolean isLong, int res, Object... args) {
		toast(isLong, getString(res, args));
	}

	public static void toast(boolean isLong, @NonNull CharSequence text) {
		Toast.makeText(getApplicationContext(), text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs the task on the main thread and returns when it has run: at once on the main thread, else after the
	 * main thread has taken it.
	 */
	public static void rendezvous(@NonNull Runnable task) {
		// On the main thread the task runs inline. Posting it and waiting would block the thread
		// that has to run it, and never return.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
			return;
		}
		CountDownLatch done = new CountDownLatch(1);
		handler.post(() -> {
			try {
				task.run();
			} finally {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			// An interrupt ends the wait early, perhaps before the task has run, and the interrupt
			// flag is set again for the caller.
			Thread.currentThread().interrupt();
		}
	}

	/** An XML element named {@code root} with a child element per map entry. */
	@NonNull
	public static Xml toXml(@NonNull String root, @NonNull Map<String, String> values) {
		// replaceChild gives one child per key, in the map's iteration order.
		Xml xml = Xml.create(root);
		for (Map.Entry<String, String> entry : values.entrySet()) {
			xml.replaceChild(entry.getKey(), entry.getValue());
		}
		return xml;
	}

	public static boolean equals(@Nullable Object a, @Nullable Object b) {
		return Util.equals(a, b);
	}

	/**
	 * A null array contains nothing.
	 */
	public static boolean contains(@Nullable int[] values, int value) {
		if (values != null) {
			for (int v : values) {
				if (v == value) return true;
			}
		}
		return false;
	}

	/** The first value that is not null. */
	@SafeVarargs
	@Nullable
	public static <T> T coalesce(T... values) {
		// Null when there are no values or all are null.
		for (T value : values) {
			if (value != null) return value;
		}
		return null;
	}
}
