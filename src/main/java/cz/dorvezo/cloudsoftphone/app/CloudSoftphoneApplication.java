/*
 * Component names of the three activity aliases that get switched on and off, and the intent extra
 * key for a reset with reprovisioning.
 */
package cz.dorvezo.cloudsoftphone.app;

public interface CloudSoftphoneApplication
{
	String ALIAS_PROVISIONING = "cz.dorvezo.cloudsoftphone.ProvisioningAlias";
	String ALIAS_URL_COMMAND = "cz.dorvezo.cloudsoftphone.UrlCommandAlias";
	String ALIAS_LOGIN = "cz.dorvezo.cloudsoftphone.LoginAlias";

	String EXTRA_RESET_AND_REPROVISION = "extra_reset_and_reprovision";
}
