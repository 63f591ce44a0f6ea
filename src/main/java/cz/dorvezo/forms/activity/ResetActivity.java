package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.reset.ResetContext;

/**
 * Resets the app and provisions it again: with the code of the provisioning link in
 * {@link CloudphoneApplication#EXTRA_RESET_AND_REPROVISION}, which the login takes on, else from the login screen.
 */
public class ResetActivity extends Activity
{
	/** Filled by the injector. */
	public ResetContext mResetContext;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_activity);

		// The reset runs before the login starts, so the login begins from the reset state.
		mResetContext.reset();

		Intent login = new Intent().setClassName(this, CloudphoneApplication.ALIAS_LOGIN);
		String link = getIntent().getStringExtra(CloudphoneApplication.EXTRA_RESET_AND_REPROVISION);
		// Without a link the login gets no data and opens as the plain login screen.
		if(link != null)
			login.setData(Uri.parse(link));
		startActivity(login);
		finishAll();
	}
}
