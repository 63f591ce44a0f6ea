package cz.dorvezo.cloudsoftphone;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * The login screen the launcher shows until the app is provisioned: the initial screen's title, a field for the
 * provisioning code and a button to log in with it. A provisioning link in the intent's data
 * ({@code cloudsoftphone://<code>}, as ResetActivity hands it on) logs in with its code.
 */
public class LoginActivity extends LoginActivityBase
{
	private EditText mCode;
	private Button mLogin;
	private ProgressBar mProgress;
	private TextView mMessage;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(isFinishing())
			return; // provisioned, gone on to the app

		setContentView(R.layout.login_activity);

		// The initial screen may be null; then, as with a null title, the string resource's title
		// shows.
		InitialScreen screen = mLoginContext.getInitialScreen();
		TextView title = findViewById(R.id.login_title);
		title.setText(screen != null && screen.title != null ? screen.title : getString(R.string.login_title));

		mCode = findViewById(R.id.login_code);
		mLogin = findViewById(R.id.login_button);
		mProgress = findViewById(R.id.login_progress);
		mMessage = findViewById(R.id.login_message);

		mLogin.setOnClickListener(v -> login());
		// Any editor action, such as the keyboard's done key, logs in. Returning true consumes the
		// action.
		mCode.setOnEditorActionListener((v, actionId, event) -> {
			login();
			return true;
		});

		// A code from the link fills the field and logs in at once, as if it were typed.
		String code = getLinkCode(getIntent().getData());
		if(code != null)
		{
			mCode.setText(code);
			login();
		}
	}

	private void login()
	{
		// A download is already running, so a second tap or editor action starts nothing.
		if(isDownloadingProvisioning())
			return;

		// Trimmed, so " abc " is sent as "abc"; input that is blank only shows a message.
		String code = mCode.getText().toString().trim();
		if(code.isEmpty())
		{
			showMessage(R.string.login_code_empty);
			return;
		}

		// Hides an earlier error first. While busy, the field and button stay disabled until
		// onProvisioningFailed or the app moves on.
		mMessage.setVisibility(View.GONE);
		setBusy(true);
		downloadProvisioning(code);
	}

	@Override
	protected void onProvisioningFailed()
	{
		// Input is enabled again so the user can correct the code and retry.
		setBusy(false);
		showMessage(R.string.login_code_unknown);
	}

	private void setBusy(boolean busy)
	{
		mProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
		mLogin.setEnabled(!busy);
		mCode.setEnabled(!busy);
	}

	private void showMessage(@StringRes int message)
	{
		mMessage.setText(message);
		mMessage.setVisibility(View.VISIBLE);
	}

	/** The code of a provisioning link: what follows "scheme://" and any "user:password@". */
	@Nullable
	private static String getLinkCode(@Nullable Uri link)
	{
		if(link == null || link.getSchemeSpecificPart() == null)
			return null;

		String code = link.getSchemeSpecificPart();
		if(code.startsWith("//"))
			code = code.substring(2);
		// Without an '@', lastIndexOf gives -1, so substring(0) keeps the whole part.
		code = code.substring(code.lastIndexOf('@') + 1);
		return TextUtils.isEmpty(code) ? null : code;
	}
}
