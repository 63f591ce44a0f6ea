package cz.dorvezo.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.settings.ListData;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the application's screens.
 */
public class Util extends cz.dorvezo.ali.Util {
	private static final Log LOG = new Log(Util.class);

	/** The text in the application's regular font. */
	@NonNull
	public static SpannableString getFontSpannableString(@Nullable String text) {
		SpannableString result = new SpannableString(text == null ? "" : text);
		// INCLUSIVE_INCLUSIVE also allows the zero-length span of an empty text, and covers text
		// added at either end.
		result.setSpan(new ViewUtil.FontSpan(Application.instance().getDefaultFont()), 0, result.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return result;
	}

	/** Enables or disables a component (activity, alias, receiver) of this application by class name. */
	public static void enableComponent(@NonNull String className, boolean enabled) {
		Context context = AndroidUtil.getApplicationContext();
		// DONT_KILL_APP keeps the running process alive while the component's state changes.
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, className),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/** Opens the system settings of this application. */
	public static void showAppSettings() {
		Context context = AndroidUtil.getContext();
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
		// Starting an activity from a context that is not an activity requires a new task.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Opens the URL in the application that handles it. */
	public static void openUrl(@NonNull Context context, @NonNull String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// With no app to open it, the URL is shown by a toast instead.
			AndroidUtil.toast(false, url);
		}
	}

	public static boolean checkSystemFeature(@NonNull String feature) {
		return AndroidUtil.getApplicationContext().getPackageManager().hasSystemFeature(feature);
	}

	public static boolean isEmulator() {
		// Checks only build strings; any one match counts as an emulator.
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
				|| Build.PRODUCT.startsWith("sdk");
	}

	/** Whether a spoken-feedback service (TalkBack) with touch exploration is on. */
	public static boolean isTalkBackEnabled() {
		AccessibilityManager manager = AndroidUtil.getSystemService(AccessibilityManager.class);
		// All of these must hold: spoken feedback without touch exploration does not count.
		return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled()
				&& !manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isEmpty();
	}

	/** Tints the text cursor of the edit text (Android 10 and later). */
	public static void setEditTextCursorColor(@NonNull EditText editText, @Nullable Integer color) {
		// The cursor drawable accessors exist only from Android 10; earlier versions and a null
		// colour change nothing.
		if (color == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
		Drawable cursor = editText.getTextCursorDrawable();
		if (cursor != null) {
			// Mutated so that the tint does not reach the drawable state shared with other edit
			// texts.
			cursor = cursor.mutate();
			cursor.setTint(color);
			editText.setTextCursorDrawable(cursor);
		}
	}

	/** The licence agreement that the theme holds (eula.html), or an empty text. */
	@NonNull
	public static String getEulaFromTheme() {
		String eula = Conversions.toString(Theme.instance().open(null, "eula", new String[] {"html", "htm"}));
		// A null result is returned as an empty text.
		return eula == null ? "" : eula;
	}

	/** Offers a file to the apps that take it (a chooser with the title), with the subject, text and recipients given. */
	public static void shareFile(@NonNull Activity activity, @NonNull Uri uri, @NonNull String title, @NonNull String mimeType,
			@Nullable String subject, @Nullable String text, @Nullable String[] recipients) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, uri)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
		if (recipients != null) intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		activity.startActivity(Intent.createChooser(intent, title));
	}

	/** The accounts as entries of a choice: each titled with the account's title and valued with its id. */
	@NonNull
	public static List<ItemData<String>> convertToKeyValue(@NonNull List<ListData> accounts) {
		List<ItemData<String>> items = new ArrayList<>();
		for (ListData account : accounts) items.add(new ItemData<>(account.getTitle(), account.getId(), false));
		return items;
	}

	/** A title view for a dialog's custom title, in the application's font. */
	@NonNull
	public static TextView createDialogTitle(@NonNull Context context, @Nullable String title) {
		TextView view = new TextView(context);
		// 24dp on the start, top and end, none below.
		TextViewCompat.setTextAppearance(view, android.R.style.TextAppearance_Material_DialogWindowTitle);
		int padding = Units.dp(24);
		view.setPadding(padding, padding, padding, 0);
		view.setText(title);
		// Applied after the text appearance, so the appearance's bold or italic style is kept on
		// the application's font.
		ViewUtil.applyFont(view);
		return view;
	}

	/** How the account takes incoming calls ("push", "keepAwake", …): its own "icm", or the app's mode when it says "auto" or nothing. */
	@NonNull
	public static String getEffectiveIncomingCallsMode(@NonNull AccountXml account) {
		String icm = account.getString("icm");
		// An empty or "auto" value defers to the app-wide mode; if that is null too, the result is
		// an empty text.
		if (icm == null || icm.isEmpty() || "auto".equals(icm)) icm = GuiContext.instance().incomingCallsMode.get();
		return icm == null ? "" : icm;
	}

	/** Whether an enabled account takes incoming calls: its effective mode is "push" or "keepAwake". */
	public static boolean isIncomingCallsAllowed() {
		for (String id : Instance.Registration.getEnabledAccounts()) {
			AccountXml account = Instance.Registration.getAccount(id);
			// Accounts listed as enabled but not found are skipped.
			String icm = account == null ? null : getEffectiveIncomingCallsMode(account);
			if ("push".equals(icm) || "keepAwake".equals(icm)) return true;
		}
		return false;
	}

	/** The party's name as the call screen shows it: the display name, else the address. */
	@NonNull
	public static String getUserName(@Nullable RemoteUser remoteUser) {
		if (remoteUser == null) return "";
		String name = remoteUser.getDisplayName();
		// An empty display name counts as none, and the transport URI is used instead.
		return name == null || name.isEmpty() ? remoteUser.getTransportUri() : name;
	}

	/** The audio route in words. */
	@NonNull
	public static String getAudioRouteName(@NonNull AudioRoute route) {
		switch (route) {
			case Speaker: return AndroidUtil.getString(R.string.audio_route_speaker);
			case Headset: return AndroidUtil.getString(R.string.audio_route_headset);
			case BluetoothSCO:
			// Both Bluetooth profiles share one label.
			case BluetoothA2DP: return AndroidUtil.getString(R.string.audio_route_bluetooth);
			default: return AndroidUtil.getString(R.string.audio_route_receiver);
		}
	}

	/** Opens the system settings of this application, from a dialog's button. */
	public static void showAppSettings(@Nullable DialogInterface dialog, int which) {
		// Has the shape of DialogInterface.OnClickListener, so it can be passed as a method
		// reference; the arguments are unused.
		showAppSettings();
	}

	/**
	 * Keeps an address-book contact for a call-through: titled {@code title}, with the access {@code number}, and
	 * known by {@code sourceId} so that the next call-through updates it rather than adding another.
	 */
	public static void createCallThroughContact(@NonNull String title, @NonNull String sourceId, @Nullable String number) {
		ContentResolver resolver = AndroidUtil.getApplicationContext().getContentResolver();
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		// -1 marks that no raw contact with this source id exists yet.
		long rawId = -1;
		try (Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
				new String[] {ContactsContract.RawContacts._ID},
				ContactsContract.RawContacts.SOURCE_ID + "=?", new String[] {sourceId}, null)) {
			// Only the first raw contact matching the source id is used.
			if (cursor != null && cursor.moveToFirst()) rawId = cursor.getLong(0);
		}
		// Existing contact: delete all its data rows, so that the rows inserted below replace the
		// old name and number.
		if (rawId >= 0) {
			ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
					.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[] {String.valueOf(rawId)}).build());
		} else {
			// New contact with no account; it must stay operation 0, which the data rows refer
			// back to.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
					.withValue(ContactsContract.RawContacts.SOURCE_ID, sourceId).build());
		}
		ops.add(contactData(rawId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, title).build());
		// With no number only the name is written, so an existing contact loses its number.
		if (number != null && !number.isEmpty()) {
			ops.add(contactData(rawId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_OTHER).build());
		}
		try {
			// Failures are only logged; the caller is not told.
			resolver.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException | OperationApplicationException | RuntimeException e) {
			LOG.warning("Cannot save the call-through contact: %s", e);
		}
	}

	@NonNull
	private static ContentProviderOperation.Builder contactData(long rawId, @NonNull String mimeType) {
		ContentProviderOperation.Builder builder =
				ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.Data.MIMETYPE, mimeType);
		// Back reference 0 points at the raw contact insert, which is the first operation only
		// when no contact was found.
		return rawId >= 0 ? builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
				: builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
	}
}
