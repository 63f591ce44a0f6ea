package cz.dorvezo.cloudsoftphone.content;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.InitialScreen;

import java.io.File;

/**
 * Delegates all app specific calls down the hierarchy, allowing to use SPhone components
 * Every method in this interface should be overwritten in client's code e.g. @see @link CloudphoneContextInterface
 */
public interface ContextInterface
{
	/**
	 * Each app supplies an implementation. CloudphoneContextInterface forwards every method to the
	 * Cloudphone context or application.
	 */
	void setExternalProvisioning(Xml externalProvisioning);

	void setGlobalExternalProvisioning(Xml externalProvisioning);

	void onProvisioned();

	File getDownloadedThemeZip();

	InitialScreen getInitialScreen();

	File getProvisioningFile();

	File getThemePath();

	void resetIfRequested();

	void onReset();

	void cancelAllNotifications();

	boolean handleUrlCommand(String command);

	/**
	 * May return null while the app context is not initialized.
	 */
	String getProvisioningCode();
}
