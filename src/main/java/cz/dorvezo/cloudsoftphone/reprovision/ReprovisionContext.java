package cz.dorvezo.cloudsoftphone.reprovision;

import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;

/**
 * The application's side of {@link cz.dorvezo.forms.action.ReprovisionAction}: downloading the provisioning again.
 */
public class ReprovisionContext
{
	public void reprovision()
	{
		// Delegates to the application, as the "reprovision" URL command in CloudphoneContext
		// does.
		CloudphoneApplication.instance().reprovision();
	}
}
