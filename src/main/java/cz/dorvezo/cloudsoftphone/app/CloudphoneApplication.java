/*
 * Adds provisioning to the softphone application. It builds the engine context from the downloaded
 * provisioning merged with external settings, enables the activity aliases that match whether a
 * provisioning file exists, and downloads the provisioning and theme again on request. A reset is
 * requested by creating a marker file and carried out when the library loads and through the
 * onTerminated hook. The reset deletes the provisioning, theme, wizard file and preferences before
 * onReset() clears other registrations and switches the aliases. It also caches the initial screen
 * from assets, picks bundled fonts and schedules a device integrity check after loading.
 */
package cz.dorvezo.cloudsoftphone.app;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.LoginActivityBase;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.ThemeDownloader;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.safetynet.SafetyNetVerificationHandler;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.telecom.PhoneAccountUtil;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.wizard.WelcomeWizardActivity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class CloudphoneApplication extends SoftphoneApplication
{
	public static final String ALIAS_LOGIN = "cz.dorvezo.cloudsoftphone.LoginAlias";
	/**
	 * Delay in milliseconds before maybeCheckDeviceIntegrity runs once the library has loaded.
	 */
	public static final int DEVICE_INTEGRITY_CHECK_TIMEOUT_MILLIS = 1000;
	public static final String EXTRA_RESET_AND_REPROVISION = "extra_reset_and_reprovision";

	public static @NonNull CloudphoneApplication instance()
	{
		return (CloudphoneApplication) AndroidUtil.getApplicationContext();
	}

	@Override
	public void createContext(@Nullable Xml xmlContext)
	{
		// The context registers itself as the contexts' instance; a running app keeps its context (and the listeners
		// on it) when a new provisioning comes.
		CloudphoneContext context = isRunning() ? CloudphoneContext.instance() : new CloudphoneContext();
		// withExternalProvisioning can create a document when none was given, so external settings
		// alone can configure the engine.
		Instance.init(context, withExternalProvisioning(xmlContext));
	}

	/** The provisioning with the settings of the external provisionings (global first) over its own. */
	@Nullable
	private static Xml withExternalProvisioning(@Nullable Xml provisioning)
	{
		// Global settings go first, so a key set in both keeps the app's external value, and each
		// value replaces the same-named one from the provisioning. For example, provisioning a=1,
		// global a=2 and external a=3 end with a=3.
		for(Xml external : new Xml[] {CloudphoneContext.getGlobalExternalProvisioning(), CloudphoneContext.getExternalProvisioning()})
		{
			Xml settings = external == null ? null : external.getChild("settings");
			if(settings == null)
				continue;

			if(provisioning == null)
				provisioning = Xml.create("provisioning");
			Xml target = provisioning.getChild("settings");
			if(target == null)
				target = provisioning.replaceChild("settings", null);
			for(Xml value : settings.getChildren())
				target.replaceChild(value.getName(), value.getValue());
		}
		return provisioning;
	}

	@Override
	public boolean isProviderListAvailable()
	{
		return false;
	}

	public void onProvisioned()
	{
		setAliases(true);
	}

	public void onReset()
	{
		RingtoneHandler.getInstance().reset();
		QuickDialUtil.reset();
		OutgoingCallReceiver.resetDefaults();
		PhoneAccountUtil.unregisterAllPhoneAccounts();
		setAliases(false);
	}

	private void setAliases(boolean provisioned)
	{
		// URL command, provisioning and launcher aliases are enabled only when provisioned, the login alias only when not.
		Util.enableComponent(CloudSoftphoneApplication.ALIAS_URL_COMMAND, provisioned);
		Util.enableComponent(CloudSoftphoneApplication.ALIAS_PROVISIONING, provisioned);
		Util.enableComponent(CloudSoftphoneApplication.ALIAS_LOGIN, !provisioned);
		Util.enableComponent(ALIAS_LAUNCHER, provisioned);
	}

	@Override
	protected void onLibraryLoaded()
	{
		super.onLibraryLoaded();
		// The pending reset runs before the aliases are set, so an app that was reset comes up
		// with the login alias enabled. It is also added to onTerminated so a reset requested
		// while running is done there.
		resetIfRequested();
		setAliases(isProvisioned());
		onTerminated.add(this::resetIfRequested);
		AndroidUtil.handler.postDelayed(this::maybeCheckDeviceIntegrity,
				DEVICE_INTEGRITY_CHECK_TIMEOUT_MILLIS);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	public @NonNull InitialScreen loadInitialScreen()
	{
		try
		{
			// A missing asset or a read failure becomes an IllegalStateException, and a null parse
			// result a RuntimeException, so callers never get a null screen from here.
			final Xml xml = Xml.parse(getAssets().open("initialScreen.xml"));
			if(xml != null)
			{
				return new InitialScreen(xml);
			}
			else
			{
				throw new RuntimeException("Failed to parse initial screen XML");
			}
		} catch (IOException e)
		{
			LOG.error("Failed to load initial screen XML: %s", e);
			throw new IllegalStateException(e);
		}
	}

	public InitialScreen getInitialScreen()
	{
		// Lazy load with a double check: the lock is taken only while the cache is empty, and the
		// second read inside it stops two threads from both loading.
		Object screen = mInitialScreenCache.get();
		if(screen == null)
		{
			synchronized (mInitialScreenCache)
			{
				screen = mInitialScreenCache.get();
				if(screen == null)
				{
					screen = loadInitialScreen();
					mInitialScreenCache.set(screen);
				}
			}
		}

		return screen == mInitialScreenCache ? null : (InitialScreen) screen;
	}

	@Nullable
	@Override
	public File getThemePath()
	{
		// The folder that ThemeDownloader unpacks into and resetIfRequested deletes.
		return new File(Application.Path.data(), "cloudtheme");
	}

	public void onReprovisioningResult(boolean success)
	{
		LOG.debug("reprovisioning done");
		Theme.instance().reload();

		Context context = AndroidUtil.getContext();
		if(context instanceof Activity)
		{
			View view = ((Activity) context).getContentView();
			// A snackbar is shown only when the content view or its parent is a CoordinatorLayout.
			// Any other case, or no activity, falls back to a toast.
			if(view != null && (view instanceof CoordinatorLayout || view.getParent() instanceof CoordinatorLayout))
			{
				Snackbar snackbar = Snackbar.make(view,
						success ? R.string.reprovisioning_success : R.string.reprovisioning_fail,
						Snackbar.LENGTH_LONG);
				ViewUtil.applyFontToSnackbar(snackbar);
				snackbar.show();
				return;
			}
		}

		AndroidUtil.toast(true, success ? R.string.reprovisioning_success : R.string.reprovisioning_fail);
	}

	public File getProvisioningFile()
	{
		return new File(getDir("data", Context.MODE_PRIVATE), "provisioning.xml");
	}

	@Override
	public boolean isProvisioned()
	{
		// While the login screen is fetching provisioning, the app counts as unprovisioned even if
		// an older file exists. Otherwise the presence of the provisioning file decides.
		Activity lastActivity = Activity.getLast();
		if(lastActivity instanceof LoginActivityBase &&
				((LoginActivityBase) lastActivity).isDownloadingProvisioning())
		{
			LOG.debug("We are currently downloading provisioning.");
			return false;
		}

		return getProvisioningFile().exists();
	}

	@Override
	public boolean isTestProvisioning()
	{
		// A provisioning code ending in "*" marks test provisioning, and it is checked only once
		// preferences exist.
		return Instance.preferences != null &&
				CloudphoneContext.instance().provCode.get().endsWith("*");
	}

	@Override
	public boolean isTestBuild()
	{
		return !CloudphoneContext.releaseSecretMatches(
				CloudphoneContext.getReleaseSecret());
	}

	/**
	 * Downloads the provisioning again for the provisioning code, off the main thread; back on it, the running app
	 * takes it with the theme it names and {@link #onReprovisioningResult} reports.
	 */
	public void reprovision()
	{
		// The code is read on the calling thread. An empty or missing code skips the fetch, so
		// provisioning stays null and the result reported is false.
		String code = CloudphoneContext.isInitialized() ? CloudphoneContext.instance().provCode.get() : null;
		new Thread(() -> {
			Xml provisioning = TextUtils.isEmpty(code) ? null : LoginActivityBase.fetchProvisioning(code);
			AndroidUtil.handler.post(() -> {
				// If the save fails, the app is not running, or there is no activity, the result
				// is reported at once and nothing else is applied.
				boolean saved = provisioning != null && provisioning.save(getProvisioningFile());
				Activity activity = Activity.getLast();
				if(!saved || !isRunning() || activity == null)
				{
					onReprovisioningResult(saved);
					return;
				}
				// The new provisioning replaces the context's settings and registrations are
				// refreshed. The theme download's own success value is then what
				// onReprovisioningResult gets.
				createContext(provisioning);
				Instance.Registration.updateAll();
				ThemeDownloader.downloadProvisionedTheme(activity, this::onReprovisioningResult);
			});
		}, "reprovisioning").start();
	}

	/**
	 * Requests a reset of the application.
	 */
	public void requestReset()
	{
		try
		{
			// createNewFile leaves an existing marker as it is, so repeated requests lead to a
			// single reset.
			getResetRequestFile().createNewFile();
		} catch (IOException e)
		{
			LOG.error("Failed to request a reset: %s", e);
		}
	}

	/**
	 * Performs the reset if one was requested.
	 */
	public void resetIfRequested()
	{
		if(!getResetRequestFile().exists())
			return;

		LOG.info("Resetting");
		// The provisioning with the one from outside, the downloaded theme, the wizard's tag, the request itself
		getProvisioningFile().delete();
		CloudphoneContext.setExternalProvisioning(null);
		CloudphoneContext.getDownloadedThemeZip().delete();
		ThemeDownloader.delete(getThemePath());
		WelcomeWizardActivity.getWizardDoneFile().delete();
		getResetRequestFile().delete();
		// The settings and accounts stored for the provisioned account
		String[] stores = new File(getApplicationInfo().dataDir, "shared_prefs").list();
		if(stores != null)
		{
			for(String store : stores)
			{
				// Each store's name is the file name without ".xml", four characters. commit()
				// writes synchronously, so the stores are empty before onReset runs.
				if(store.endsWith(".xml"))
					getSharedPreferences(store.substring(0, store.length() - 4), Context.MODE_PRIVATE).edit().clear().commit();
			}
		}
		// The engine's event history, left in its backup for the settings' restore
		Instance.Events.drop(GuiContext.getEventHistoryBackupFile());
		cancelAllNotifications();
		onReset();
	}

	private File getResetRequestFile()
	{
		// The marker sits in the app's private data folder next to provisioning.xml, and its
		// existence alone requests the reset.
		return new File(getDir("data", Context.MODE_PRIVATE), "reset_requested");
	}

	@Override
	public void onTerminated()
	{
		super.onTerminated();
	}

	protected static class ExtProvAgent extends Pointer
	{
	}

	private ExtProvAgent mExtProvAgent;

	/**
	 * Filled lazily by getInitialScreen and never cleared in this class.
	 */
	private final AtomicReference<Object> mInitialScreenCache = new AtomicReference<>();


	@Override
	public Typeface getFont(FontFace face)
	{
		String name;

		// MEDIUM maps to the bold font resource and every face not listed to the regular one. When
		// no such font resource exists, getIdentifier gives 0 and the base application's font is
		// used.
		switch(face)
		{
			default:
				name = "font_regular";
				break;

			case MEDIUM:
				name = "font_bold";
				break;

			case LIGHT:
				name = "font_light";
				break;
		}

		int fontId = getResources().getIdentifier(name, "font", getPackageName());
		if(fontId > 0)
		{
			return ResourcesCompat.getFont(this, fontId);
		}

		return super.getFont(face);
	}

	protected void maybeCheckDeviceIntegrity()
	{
		if(shouldCheckDeviceIntegrity())
		{
			final SafetyNetVerificationHandler safetyNetVerificationHandler =
					new SafetyNetVerificationHandler(this);
			safetyNetVerificationHandler.checkDeviceSafetyNetAttestation();
		}
	}

	protected boolean shouldCheckDeviceIntegrity()
	{
		// While the app is running the live GUI setting decides; before that, the flag from the
		// initial screen asset does.
		if(isRunning())
		{
			return GuiContext.instance().detectJailbreak.get();
		}
		else
		{
			return getInitialScreen().detectJailbreak;
		}
	}
}
