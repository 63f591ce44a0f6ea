/*
 * Uses one device contact and two provisioned mockup contacts, types digits into the keypad's
 * number field, and checks the T9 suggestion control below it. The digits 7648 match both Smiths
 * but not Karl Ode. Each name shown carries a StyleSpan covering exactly the matched letters.
 * Clicking the second suggestion replaces the typed digits with that contact's number.
 */
package cz.dorvezo.softphone.keypad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.contact.AddressBookProvider;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class T9ContactsControlTest {
	@Test
	public void typedDigitsListMatchingContactsHighlightedAndPickingOneFillsTheNumber() {
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		// a device contact whose id a provisioned contact could share
		AddressBookProvider.install();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		// The number 111 contains none of the typed digits, so Ann Smith can only match through
		// her name.
		AddressBookProvider.addContact(app.getContentResolver(), "Ann Smith", "111");
		Xml.parse("<provisioning><accounts><account><username>100</username><host>127.0.0.1</host></account></accounts>"
				+ "<contacts source=\"mockup\"><contact><displayName>Jane Smith</displayName><number>+420555123</number></contact>"
				+ "<contact><displayName>Karl Ode</displayName><number>999</number></contact></contacts></provisioning>")
				.save(app.getProvisioningFile());
		Application.start();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		EditText number = home.findViewById(R.id.keypad_number);
		T9ContactsControl contacts = home.findViewById(R.id.keypad_t9_contacts);

		number.setText("7648"); // S-M-I-T
		// Moves the clock 100 ms, so tasks posted with a delay up to that long, as well as those
		// due now, run before the suggestions are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, contacts.getVisibility());
		assertEquals(2, contacts.getChildCount());
		for (int i = 0; i < 2; i++) {
			Spanned name = (Spanned) ((TextView) contacts.getChildAt(i).findViewById(R.id.contact_name)).getText();
			// Only the first StyleSpan is checked; it must cover "Smit" as written in the name, so
			// the highlight marks letters of the name text, not the digits.
			StyleSpan highlight = name.getSpans(0, name.length(), StyleSpan.class)[0];
			assertEquals("Smit", name.subSequence(name.getSpanStart(highlight), name.getSpanEnd(highlight)).toString());
		}

		// Suggestion 1 must be Jane Smith, since her number is the one expected in the field.
		contacts.getChildAt(1).performClick();
		assertEquals("+420555123", number.getText().toString());
	}
}
