package cz.dorvezo.cloudsoftphone;

import android.os.Bundle;

import androidx.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.ContextInterface;

/**
 * The activity the launcher starts: once the app is provisioned it goes straight on to the app's first screen
 * (the welcome wizard or home); until then its subclass shows the login.
 */
public class InitialActivityBase extends Activity
{
	/** The application's side of the login; the injector fills it. */
	public ContextInterface mLoginContext;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Once provisioned, hand over to the app's first screen and finish this activity so back
		// doesn't return to it. Subclasses check isFinishing() before building their screen.
		if(Application.instance().isProvisioned())
		{
			Application.startBaseUI(this);
			finish();
		}
	}
}
