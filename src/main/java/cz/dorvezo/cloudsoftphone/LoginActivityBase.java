package cz.dorvezo.cloudsoftphone;

import android.net.Uri;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.ProviderContentDownloader;

/**
 * Login with a provisioning code: downloads the provisioning for the code from the provisioning URL setting
 * ({@code R.string.provisioning_url}), saves it where the application reads it and goes on to the app.
 */
public abstract class LoginActivityBase extends InitialActivityBase
{
	private static final Log LOG = new Log(LoginActivityBase.class);

	/**
	 * Set and cleared on the main thread only; it allows one download at a time.
	 */
	private boolean mDownloadingProvisioning;

	public boolean isDownloadingProvisioning()
	{
		return mDownloadingProvisioning;
	}

	/**
	 * Downloads the provisioning for the code off the main thread; back on the main thread, logs in with it or
	 * calls {@link #onProvisioningFailed()}.
	 */
	@MainThread
	protected void downloadProvisioning(@NonNull String code)
	{
		// Ignored while a download runs, so only one thread and one result callback are in flight.
		if(mDownloadingProvisioning)
			return;

		mDownloadingProvisioning = true;
		// The network fetch runs on its own thread. The result is posted back to the main thread,
		// where the callbacks touch views and mLoginContext.
		new Thread(() -> {
			Xml provisioning = fetchProvisioning(code);
			AndroidUtil.handler.post(() -> {
				// Cleared before the callbacks run, so a failure handler can start another
				// download.
				mDownloadingProvisioning = false;
				// A provisioning that can't be saved counts as failed, so this path never goes on
				// without the saved file.
				if(provisioning != null && provisioning.save(mLoginContext.getProvisioningFile()))
					onProvisioningDownloaded(provisioning);
				else
					onProvisioningFailed();
			});
		}, "provisioning").start();
	}

	/** The provisioning is saved: the app starts with it and the theme it names, and shows its first screen. */
	@MainThread
	protected void onProvisioningDownloaded(@NonNull Xml provisioning)
	{
		if(Application.isRunning())
		{
			// The app runs on after a reset: it takes the new provisioning now.
			Application.instance().createContext(provisioning);
			Instance.Registration.updateAll();
		}
		// Order: the context takes the provisioning before the app starts. The first screen opens
		// only once the theme download ends, whether or not it succeeded.
		mLoginContext.onProvisioned();
		Application.start();
		ThemeDownloader.downloadProvisionedTheme(this, success -> {
			Application.startBaseUI(this);
			finish();
		});
	}

	/** The server doesn't know the code or couldn't be reached. */
	@MainThread
	protected abstract void onProvisioningFailed();

	/**
	 * Downloads the provisioning for the code; null if the server doesn't answer it with XML. The code is kept in
	 * the provisioning's settings, where {@code CloudphoneContext.provCode} reads it.
	 */
	@WorkerThread
	@Nullable
	public static Xml fetchProvisioning(@NonNull String code)
	{
		// The code is URL-encoded into the provisioning_url format, so characters like '/' or '&'
		// stay inside the parameter.
		String url = AndroidUtil.getString(R.string.provisioning_url, Uri.encode(code));
		String userAgent = AndroidUtil.getApplicationName() + "/" + AndroidUtil.getApplicationVersionCode();
		Xml provisioning = new ProviderContentDownloader(url, userAgent).downloadXml();
		if(provisioning == null)
		{
			LOG.warning("No provisioning for code %s", code);
			return null;
		}

		// A provisioning without settings gets a settings element, so provCode has a place to go.
		Xml settings = provisioning.getChild("settings");
		if(settings == null)
			settings = provisioning.replaceChild("settings", null);
		settings.replaceChild("provCode", code);
		return provisioning;
	}
}
