/*
 * Opens the home screen on the contacts tab, with two device contacts and one provisioned contact
 * under a "mockup" source. It checks the list order, the search box, the source filter menu and
 * dialling from a contact's detail. The default list shows only the device contacts. Typing "bob"
 * narrows it, and choosing the MOCKUP filter replaces it with the provisioned contact. Tapping
 * that contact starts a detail activity, which is built from the captured intent, and tapping its
 * first entry places a call to 777.
 */
package cz.dorvezo.softphone.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.contact.AddressBookProvider;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactListFragmentTest {
	@Test
	public void contactsTabListsFiltersSearchesAndDialsFromTheDetail() {
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		AddressBookProvider.install();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		AddressBookProvider.addContact(app.getContentResolver(), "Bob Black", "603 333 444");
		AddressBookProvider.addContact(app.getContentResolver(), "Alice Brown", "+420 601 111 222");
		Xml.parse("<provisioning><accounts><account><username>100</username><host>127.0.0.1</host></account></accounts>"
				+ "<contacts source=\"mockup\"><contact><displayName>Mo Kup</displayName><number>777</number></contact></contacts>"
				+ "</provisioning>").save(app.getProvisioningFile());
		Application.start();
		idle();

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(HomeActivity.ACTION_SHOW_TAB)
				.putExtra(HomeActivity.EXTRA_TAB_ID, "contacts")).setup().get();
		RecyclerView list = home.findViewById(R.id.contactListView);
		// Alice is added after Bob but listed first, so the list is ordered by name rather than by
		// insertion.
		assertEquals(List.of("Alice Brown", "Bob Black"), names(list));

		((EditText) home.findViewById(R.id.contact_search)).setText("bob");
		assertEquals(List.of("Bob Black"), names(list));
		((EditText) home.findViewById(R.id.contact_search)).setText("");

		home.findViewById(R.id.button_contact_filter).performClick();
		// The menu item is chosen by the ordinal of ContactFilter.MOCKUP, so the popup's item ids
		// must equal the filter ordinals.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(ContactFilter.MOCKUP.ordinal(), 0);
		assertEquals(List.of("Mo Kup"), names(list));

		list.getChildAt(0).performClick();
		idle();
		// Robolectric does not launch an activity on startActivity; the intent is taken from the
		// home activity's shadow and the detail is built from it.
		ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		RecyclerView entries = detail.findViewById(R.id.contact_detail_list);
		idle();
		entries.getChildAt(0).performClick();
		idle();
		// The call just placed is the last in the active conference, so only the final element is
		// checked.
		CallEvent[] calls = Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.getActive());
		assertEquals("777", calls[calls.length - 1].getRemoteUser().getTransportUri());
	}

	/**
	 * Idles first, so pending adapter updates are laid out, then reads contact_name from each
	 * attached child in display order.
	 */
	private static List<String> names(RecyclerView list) {
		idle();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.contact_name)).getText().toString());
		}
		return names;
	}

	private static void idle() {
		// Moves the clock 300 ms, so tasks posted with a delay up to that long run along with
		// those due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}
}
