/*
 * Serves a theme zip over HTTPS on port 18483 and a provisioning for code THEME1 on port 18480
 * that points at it, then logs in with that code. The test accepts the certificate dialog the
 * download raises and waits until Theme returns the zip's login_title. await polls the main looper
 * with a bounded number of rounds.
 */
package cz.dorvezo.cloudsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.stubs.ProvisioningServer;
import cz.dorvezo.stubs.ThemeServer;
import cz.dorvezo.theme.Theme;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ThemeDownloaderTest {
	private static final String THEMED_TITLE = "Themed login";

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void provisionedThemeBehindAnUntrustedCertificateIsAppliedOnceTrusted() throws Exception {
		File served = mFolder.getRoot();
		// The zip holds a single theme.json entry, {"login_title":"Themed login"};
		// try-with-resources closes the stream so the archive is complete before any server reads
		// it.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, "theme.zip")))) {
			zip.putNextEntry(new ZipEntry("theme.json"));
			zip.write(("{\"login_title\":\"" + THEMED_TITLE + "\"}").getBytes(StandardCharsets.UTF_8));
		}
		// The file is named after the code; its themeUrl points at the theme server's HTTPS port
		// 18483.
		Files.write(new File(served, "THEME1.xml").toPath(), ("<provisioning><settings>"
				+ "<themeUrl>https://127.0.0.1:18483/theme.zip</themeUrl></settings><accounts><account>"
				+ "<username>100</username><host>127.0.0.1</host></account></accounts></provisioning>")
				.getBytes(StandardCharsets.UTF_8));

		try (ProvisioningServer provisioning = new ProvisioningServer(served, 18480);
			 ThemeServer themes = new ThemeServer(served, 18483)) {
			// Built without an intent, unlike the launcher start in LoginActivityTest.
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			((EditText) login.findViewById(R.id.login_code)).setText("THEME1");
			login.findViewById(R.id.login_button).performClick();

			// The dialog only appears once the provisioning has been fetched and the theme
			// download reaches the certificate, so it is awaited.
			await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
			AlertDialog trust = (AlertDialog) ShadowDialog.getLatestDialog();
			assertNotNull(trust);
			// The positive button accepts the certificate and lets the download go on.
			trust.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			await(() -> THEMED_TITLE.equals(Theme.getString("@login_title")));
		}
		// Checked again after both servers are closed, so the applied theme must stay in place
		// without them.
		assertEquals(THEMED_TITLE, Theme.getString("@login_title"));
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds of 50 ms of looper time and a 20 ms sleep, about 10 s of looper time
		// and 4 s of sleeping; it returns silently on timeout, leaving the failure to the
		// assertions that follow.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}
}
