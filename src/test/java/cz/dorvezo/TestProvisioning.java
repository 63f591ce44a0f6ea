package cz.dorvezo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.junit.rules.TemporaryFolder;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.stubs.ProvisioningServer;
import cz.dorvezo.wizard.WelcomeWizardActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Test rule: the provisioning server stand-in on the port of the app's provisioning URL setting, serving the
 * provisioning XML that a test puts in for a code.
 */
public class TestProvisioning extends TemporaryFolder {
	/**
	 * Created in before() and closed in after().
	 */
	private ProvisioningServer mServer;

	/** A provisioning with one account (id "acc1") and the given settings (name, value, name, value…). */
	public static String xml(String title, String... settings) {
		StringBuilder xml = new StringBuilder("<provisioning><settings>");
		for (int i = 0; i < settings.length; i += 2) {
			xml.append('<').append(settings[i]).append('>').append(settings[i + 1]).append("</").append(settings[i]).append('>');
		}
		return xml.append("</settings><accounts><account><id>acc1</id><title>").append(title)
				.append("</title><username>alice</username><password>secret</password><host>127.0.0.1</host><icm>auto</icm></account>")
				.append("</accounts></provisioning>").toString();
	}

	@Override
	protected void before() throws Throwable {
		// super.before() creates the folder that getRoot() returns.
		super.before();
		// Only the port of the URL is used; "x" fills the string's format argument.
		int port = Uri.parse(AndroidUtil.getString(R.string.provisioning_url, "x")).getPort();
		mServer = new ProvisioningServer(getRoot(), port);
	}

	@Override
	protected void after() {
		// The server is closed before the folder it serves from is deleted.
		mServer.close();
		super.after();
	}

	/** The server answers the code with the XML. */
	public void serve(String code, String xml) throws IOException {
		// The file is named after the code: code "1234" is served from 1234.xml.
		Files.write(new File(getRoot(), code + ".xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	/** The app is provisioned as a login with the code would have left it; with the wizard done if asked. */
	public static void provisioned(String code, String xml, boolean wizardDone) throws IOException {
		// The saved copy gets provCode as its first setting, as a login with the code would store
		// it.
		String saved = xml.replace("<settings>", "<settings><provCode>" + code + "</provCode>");
		Files.write(CloudphoneApplication.instance().getProvisioningFile().toPath(), saved.getBytes(StandardCharsets.UTF_8));
		if (wizardDone) {
			Files.write(WelcomeWizardActivity.getWizardDoneFile().toPath(),
					WelcomeWizardActivity.WIZARD_DONE_VERSION.getBytes(StandardCharsets.UTF_8));
			// Without the EULA agreement the accounts would not register.
			eulaAgreed();
		}
	}

	/** The user agreed to the EULA in the wizard, as its EULA step stores it (the accounts register only then). */
	public static void eulaAgreed() {
		// commit() writes before returning, so the app reads the value at its next start.
		AndroidUtil.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("eulaAgreed", "true").commit();
	}

	/** Runs the main looper until the condition holds (background work posting back), at most 10 s. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10_000;
		// The condition is checked before each idle, so a condition that already holds returns
		// without running the looper.
		while (!condition.getAsBoolean()) {
			// The timeout uses real time and fails the test with an AssertionError.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
