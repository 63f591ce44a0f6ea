package cz.dorvezo.forms.action;

import cz.dorvezo.cloudsoftphone.reprovision.ReprovisionContext;

/**
 * Downloads the provisioning again; the application reports the result.
 */
public class ReprovisionAction extends Action
{
	/** Filled by the injector. */
	public ReprovisionContext mReprovisioningContext;

	@Override
	public void execute()
	{
		// The injector fills this context in Action's constructor; if it did not, this call
		// throws.
		mReprovisioningContext.reprovision();
	}
}
