package cz.dorvezo.libsoftphone;

import static cz.dorvezo.TestProvisioning.idleUntil;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.stubs.ThemeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The engine's TLS check of an account's server: an untrusted certificate asks the user, and trusting it registers. */
@RunWith(RobolectricTestRunner.class)
public class InstanceTest {
	@Test
	public void untrustedServerCertificateIsTrustedByTheUserAndTheAccountRegisters() throws Exception {
		// The account takes its port from getPort(), not from the 0 passed here.
		try (ThemeServer server = new ThemeServer(new File("."), 0)) {
			certificateQuestion(server).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Trusting the certificate must end in a registration. An error alone is not enough.
			idleUntil(() -> Instance.Registration.getRegistrationState("tls") == RegistrationState.Registered);
		}
	}

	/** Once the certificate question was cancelled with Back, a later certificate failure never asked again. */
	@Test
	public void untrustedServerCertificateAsksAgainAfterTheQuestionWasCancelled() throws Exception {
		try (ThemeServer server = new ThemeServer(new File("."), 0)) {
			AlertDialog cancelled = certificateQuestion(server);
			// cancel() dismisses the question as Back does, so no button is clicked.
			cancelled.cancel();
			// This starts a new registration attempt, which hits the same untrusted certificate.
			Instance.Registration.updateAll();
			// The test passes only if a new dialog replaces the cancelled one.
			idleUntil(() -> ShadowDialog.getLatestDialog() != cancelled);
		}
	}

	/** Starts the app with a TLS account on the server, whose certificate is not trusted: the user is asked. */
	private static AlertDialog certificateQuestion(ThemeServer server) throws Exception {
		// The provisioning file is written before Application.start(), so the TLS account exists
		// when the app starts.
		Xml.parse("<provisioning><accounts><account><id>tls</id><username>100</username><host>127.0.0.1</host>"
				+ "<transport>tls</transport><port>" + server.getPort() + "</port></account></accounts></provisioning>")
				.save(CloudphoneApplication.instance().getProvisioningFile());
		TestProvisioning.eulaAgreed();
		Application.start();
		Robolectric.buildActivity(HomeActivity.class).setup();
		Instance.Registration.updateAll();
		// The test waits for the question and then for the Error state, so the caller acts on a
		// question about a failed registration.
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		idleUntil(() -> Instance.Registration.getRegistrationState("tls") == RegistrationState.Error);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
