package cz.dorvezo.cloudsoftphone.reset;

import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;

/**
 * The application's side of {@link cz.dorvezo.forms.activity.ResetActivity}: the reset itself.
 */
public class ResetContext
{
	/** Requests a reset and carries it out at once: the app is left unprovisioned. */
	public void reset()
	{
		CloudphoneApplication application = CloudphoneApplication.instance();
		// The request comes first, because resetIfRequested carries out the request made here.
		application.requestReset();
		application.resetIfRequested();
	}
}
