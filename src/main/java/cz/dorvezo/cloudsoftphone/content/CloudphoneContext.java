package cz.dorvezo.cloudsoftphone.content;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.common.R;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The Cloud Softphone's settings: the provisioning code the user logged in with, and what the provisioning tells the
 * app. Also keeps provisioning handed in from outside for the next context, and handles the app's URL commands.
 */
public class CloudphoneContext extends SoftphoneGuiContext {
	private static final Log LOG = new Log(CloudphoneContext.class);

	private static final String EXTERNAL_PROVISIONING = "externalProvisioning.xml";
	private static final String GLOBAL_EXTERNAL_PROVISIONING = "globalExternalProvisioning.xml";
	private static final String DOWNLOADED_THEME = "cloudtheme.zip";

	/** The provisioning code the user logged in with; codes ending with '*' are test provisionings. */
	public final Key<String> provCode = new Key<>("provCode", "");
	/** Where the provider's theme (a zip) is downloaded from; empty for none. */
	public final Key<String> themeUrl = new Key<>("themeUrl", "");

	@NonNull
	public static CloudphoneContext instance() {
		// Valid only when the application created a CloudphoneContext; another GuiContext gives a
		// ClassCastException, and no context at all gives an IllegalStateException.
		return (CloudphoneContext) GuiContext.instance();
	}

	/** Whether the application has created its context. */
	public static boolean isInitialized() {
		return exists();
	}

	/** {@link #replaceUrlParameters} with the default account's settings and this context's (e.g. {@code %provCode%}). */
	@NonNull
	public String replaceUrlParams(@NonNull String url) {
		AccountXml account = Instance.Registration.getDefaultAccount();
		// Without a default account, null is passed in place of the account's settings.
		return replaceUrlParameters(url, account == null ? null : account.getXml(), null);
	}

	/**
	 * Handles a URL command that isn't a tab: {@code reprovision} downloads the provisioning again.
	 *
	 * @return whether the command was known
	 */
	public boolean handleUrlCommand(@NonNull String command) {
		// Case is ignored, so "Reprovision" and "REPROVISION" also reprovision.
		if ("reprovision".equalsIgnoreCase(command)) {
			CloudphoneApplication.instance().reprovision();
			return true;
		}
		// An unknown command is only logged and reported as not handled.
		LOG.warning("Unknown URL command: %s", command);
		return false;
	}

	// ---------------------------------------------------------------------------------------------
	// Provisioning from outside, kept beside the provisioning for the next context

	/** Keeps provisioning that came from outside the provisioning server (null forgets it) for the next context. */
	public static void setExternalProvisioning(@Nullable Xml externalProvisioning) {
		// Kept as a file in the app's data folder rather than as a key, so it outlasts this
		// context for the next one to read.
		keep(EXTERNAL_PROVISIONING, externalProvisioning);
	}

	/** Keeps provisioning from outside that holds for every provisioning code, also after a reset. */
	public static void setGlobalExternalProvisioning(@Nullable Xml externalProvisioning) {
		keep(GLOBAL_EXTERNAL_PROVISIONING, externalProvisioning);
	}

	@Nullable
	public static Xml getExternalProvisioning() {
		// Read from the file on each call, so a change through setExternalProvisioning shows at
		// once.
		return Xml.load(new File(Application.Path.data(), EXTERNAL_PROVISIONING));
	}

	@Nullable
	public static Xml getGlobalExternalProvisioning() {
		return Xml.load(new File(Application.Path.data(), GLOBAL_EXTERNAL_PROVISIONING));
	}

	private static void keep(@NonNull String name, @Nullable Xml xml) {
		File file = new File(Application.Path.data(), name);
		// Null deletes the file, and a failed delete is not reported. A failed save is only
		// logged; the caller isn't told.
		if (xml == null) {
			file.delete();
		} else if (!xml.save(file)) {
			LOG.error("Failed to keep %s", file);
		}
	}

	/** Where a downloaded theme's zip lands, beside the folder it is unpacked to. */
	@NonNull
	public static File getDownloadedThemeZip() {
		return new File(Application.Path.data(), DOWNLOADED_THEME);
	}

	// ---------------------------------------------------------------------------------------------
	// Release secret: release builds carry a secret whose SHA-256 the build's resources name

	/** The secret the build was given: the resource string {@code release_secret}, empty in other builds. */
	@NonNull
	public static String getReleaseSecret() {
		return AndroidUtil.getString(R.string.release_secret);
	}

	/** Whether the secret is the release build's: its SHA-256 is the resource {@code release_secret_sha256}. */
	public static boolean releaseSecretMatches(@Nullable String secret) {
		String expected = AndroidUtil.getString(R.string.release_secret_sha256);
		// An empty secret or an empty expected hash never matches, so a build without these
		// resources accepts no secret. The hex comparison ignores case.
		return !TextUtils.isEmpty(secret) && !TextUtils.isEmpty(expected) && expected.equalsIgnoreCase(sha256(secret));
	}

	@NonNull
	private static String sha256(@NonNull String text) {
		try {
			// Hashes the UTF-8 bytes. Every Java platform must offer SHA-256, so the catch is not
			// expected to run.
			return Utils.toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
