/*
 * Cloudphone implementation of ContextInterface in which each method only forwards to the
 * CloudphoneContext or CloudphoneApplication singletons. Provisioning files, initial screen, theme
 * path, reset and notification calls go to the application instance. External provisioning and the
 * theme zip go to static CloudphoneContext methods. URL commands and the provisioning code go to
 * the CloudphoneContext instance.
 */
package cz.dorvezo.cloudsoftphone.content;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;

import java.io.File;

public class CloudphoneContextInterface implements ContextInterface
{
	@Override
	public void setExternalProvisioning(Xml externalProvisioning)
	{
		CloudphoneContext.setExternalProvisioning(externalProvisioning);
	}

	@Override
	public void setGlobalExternalProvisioning(Xml externalProvisioning)
	{
		CloudphoneContext.setGlobalExternalProvisioning(externalProvisioning);
	}

	@Override
	public void onProvisioned()
	{
		CloudphoneApplication.instance().onProvisioned();
	}

	@Override
	public File getDownloadedThemeZip()
	{
		return CloudphoneContext.getDownloadedThemeZip();
	}

	@Override
	public InitialScreen getInitialScreen()
	{
		return CloudphoneApplication.instance().getInitialScreen();
	}

	@Override
	public File getProvisioningFile()
	{
		return CloudphoneApplication.instance().getProvisioningFile();
	}

	@Override
	public File getThemePath()
	{
		return CloudphoneApplication.instance().getThemePath();
	}

	@Override
	public void resetIfRequested()
	{
		CloudphoneApplication.instance().resetIfRequested();
	}

	@Override
	public void onReset()
	{
		CloudphoneApplication.instance().onReset();
	}

	@Override
	public void cancelAllNotifications()
	{
		CloudphoneApplication.instance().cancelAllNotifications();
	}

	@Override
	public boolean handleUrlCommand(String command)
	{
		return CloudphoneContext.instance().handleUrlCommand(command);
	}

	@Override
	public String getProvisioningCode()
	{
		// Returns null before CloudphoneContext is initialized instead of touching its instance.
		if (!CloudphoneContext.isInitialized())
			return null;

		return CloudphoneContext.instance().provCode.get();
	}

}
