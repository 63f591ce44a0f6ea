package cz.dorvezo.ringtone;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.File;
import java.io.IOException;

/**
 * Picks the tones of calls and messages: an account's own tone (its "ringtone" and "notificationTone" settings),
 * else the app's ({@code notificationTone}) or the system's default. A tone is "default", "silent", a URI, or the name
 * of a tone bundled in the app's assets ({@value #ASSET_FOLDER}/name).
 */
public final class RingtoneHandler {
	private static final Log LOG = new Log(RingtoneHandler.class);

	private static final String DEFAULT = "default";
	private static final String ASSET_FOLDER = "ringtones";

	@Nullable private static RingtoneHandler sInstance;

	private RingtoneHandler() {
	}

	@NonNull
	public static synchronized RingtoneHandler getInstance() {
		if (sInstance == null) sInstance = new RingtoneHandler();
		return sInstance;
	}

	/** The tone that rings incoming calls of the account; the system's ringtone unless the account has its own. */
	@NonNull
	public RingtoneItem getCurrentCallTone(@Nullable String accountId) {
		String tone = getAccountTone(accountId, "ringtone");
		return getItem(TextUtils.isEmpty(tone) ? DEFAULT : tone, true);
	}

	/** The tone of message notifications of the account: its own, else the app's {@code notificationTone}. */
	@Nullable
	public RingtoneItem getCurrentTextTone(@Nullable String accountId) {
		String tone = getAccountTone(accountId, "notificationTone");
		if (TextUtils.isEmpty(tone)) tone = SoftphoneGuiContext.instance().notificationTone.get();
		return TextUtils.isEmpty(tone) ? null : getItem(tone, false);
	}

	/** The tone a contact has of its own (a URI or a tone name), or null when it has none. */
	@Nullable
	public RingtoneItem getContactRingtone(@Nullable String tone) {
		return TextUtils.isEmpty(tone) ? null : getItem(tone, true);
	}

	/** Opens the tone bundled in the app under that name; null if there is none (e.g. "silent"). */
	@Nullable
	public AssetFileDescriptor getRingtoneFd(@NonNull String name) {
		try {
			return AndroidUtil.getApplicationContext().getAssets().openFd(ASSET_FOLDER + "/" + name);
		} catch (IOException e) {
			LOG.debug("No bundled tone %s", name);
			return null;
		}
	}

	/** Deletes the tones the user put into the app's own storage (the app was reset). */
	public void reset() {
		for (int type : new int[] {FileStorageManager.RINGTONES, FileStorageManager.NOTIFICATIONS}) {
			String folder = FileStorageManager.getStorageDirectory(type, MediaType.AUDIO, FileStorageManager.INTERNAL);
			File[] tones = folder == null ? null : new File(folder).listFiles();
			if (tones == null) continue;
			for (File tone : tones) {
				if (!tone.delete()) LOG.warning("Failed to delete tone %s", tone);
			}
		}
	}

	@Nullable
	private static String getAccountTone(@Nullable String accountId, @NonNull String setting) {
		AccountXml account = accountId == null ? null : Instance.Registration.getAccount(accountId);
		return account == null ? null : account.getString(setting);
	}

	/** The item of the tone: URIs and, for calls, the default tone as URIs, other names as they are. */
	@NonNull
	private static RingtoneItem getItem(@NonNull String tone, boolean call) {
		if (DEFAULT.equals(tone)) return new RingtoneItem(call ? Settings.System.DEFAULT_RINGTONE_URI : tone);
		return new RingtoneItem(tone.contains(":") ? Uri.parse(tone) : tone);
	}
}
