/*
 * Drives the group chat screens end to end under Robolectric. A fake address book supplies Carol
 * and Dave. The contact picker, the info editor and the confirmation dialogs are built by hand,
 * and their results are fed back to the screen that started them. Every step is followed by idle
 * so posted work settles before the asserts. Each helper consumes the next started activity, so
 * helpers must be called in the order the screen starts things.
 */
package cz.dorvezo.softphone.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.app.Application;
import cz.dorvezo.contact.AddressBookProvider;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.messaging.GroupChatProperties;
import cz.dorvezo.softphone.contact.ContactPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * A group chat is created with picked participants, then renamed, changed, left and deleted.
 * The open group screen shows a rename made elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateManageGroupChatActivityTest {
	@Test
	public void createRenameChangeMembersLeaveAndDelete() throws Exception {
		CreateManageGroupChatActivity create = newGroupWithCarolAndDave();
		// Row 0 of the participant list holds the group name field, which is filled in next.
		RecyclerView items = create.findViewById(R.id.participant_list);
		((EditText) items.getChildAt(0).findViewById(R.id.group_name)).setText("Team");
		create.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
		idle();
		// Done opens the new conversation, and its intent carries the stream key used to load it.
		Intent opened = shadowOf(create).getNextStartedActivity();
		assertEquals(MessageDetailActivity.class.getName(), opened.getComponent().getClassName());
		EventStream group = EventStream.load(opened.getStringExtra("streamKey"));
		assertEquals("Team", MessageUtil.getChatName(group));
		assertEquals(3, group.getStreamPartyCount()); // me, Carol, Dave

		CreateManageGroupChatActivity manage = manage(group);
		GroupChatProperties renamed = new GroupChatProperties(); // renamed elsewhere
		renamed.name = "Team X";
		// This goes straight through the library, not through the screen, to check that the open
		// screen picks up outside changes.
		Instance.GroupManagement.updateGroupChat(null, EventStream.load(group.key), renamed, success -> { });
		idle();
		assertEquals("Team X", ((CollapsingToolbarLayout) manage.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
		manage.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
		ShadowActivity.IntentForResult edit = shadowOf(manage).getNextStartedActivityForResult();
		AddEditGroupInfoActivity info = Robolectric.buildActivity(AddEditGroupInfoActivity.class, edit.intent).setup().get();
		((EditText) info.findViewById(R.id.info_input)).setText("Team B");
		info.findViewById(R.id.info_done).performClick();
		// Robolectric does not deliver activity results on its own, so the editor's result is
		// handed back by hand.
		shadowOf(manage).receiveResult(edit.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		idle();
		assertEquals("Team B", MessageUtil.getChatName(group));

		// contextItem takes the menu item id (the action) first and the list position second.
		manage.onContextItemSelected(contextItem(1, 3)); // Carol becomes admin
		idle();
		assertTrue(MessageUtil.isAdminOfGroup(group.getStreamParty(1)));
		manage.onContextItemSelected(contextItem(0, 4)); // Dave goes
		idle();
		assertEquals(2, group.getStreamPartyCount());
		manage.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
		pick(manage, 1);
		assertEquals(3, group.getStreamPartyCount());

		// The current user leaves, and the group drops from three parties to two.
		manage.onLeaveGroupClicked(null);
		confirm();
		assertTrue(shadowOf(manage).getResultIntent().getBooleanExtra(CreateManageGroupChatActivity.EXTRA_LEAVE_GROUP, false));
		assertEquals(2, group.getStreamPartyCount());

		// A fresh screen for the same group, opened after the user has left it; leaving again
		// deletes the stream outright.
		CreateManageGroupChatActivity former = manage(group);
		former.onLeaveGroupClicked(null);
		confirm();
		assertNull(EventStream.load(group.key));
		assertEquals(Activity.RESULT_OK, shadowOf(former).getResultCode());
	}

	/** A new group's screen with the address book's Carol and Dave picked as participants. */
	private static CreateManageGroupChatActivity newGroupWithCarolAndDave() throws Exception {
		// The fake address book must be installed and readable before the picker queries contacts.
		AddressBookProvider.install();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		AddressBookProvider.addContact(RuntimeEnvironment.getApplication().getContentResolver(), "Carol Green", "603 111 001");
		AddressBookProvider.addContact(RuntimeEnvironment.getApplication().getContentResolver(), "Dave Blue", "603 111 002");
		TestProvisioning.provisioned("1234", TestProvisioning.xml("Office"), true);
		Application.start();

		CreateManageGroupChatActivity create = Robolectric.buildActivity(CreateManageGroupChatActivity.class).setup().get();
		// The add button starts the contact picker for a result, and pick then completes it.
		create.findViewById(R.id.add_button).performClick();
		pick(create, 0, 1);
		return create;
	}

	/** Removing two picked participants one after the other, before the group is made, crashed the screen. */
	@Test
	public void removingPickedParticipantsOneAfterTheOther() throws Exception {
		CreateManageGroupChatActivity create = newGroupWithCarolAndDave();
		// Once Carol is removed, Dave shifts into position 2, so both removals target the same
		// position.
		create.onContextItemSelected(contextItem(0, 2)); // Carol goes
		idle();
		create.onContextItemSelected(contextItem(0, 2)); // then Dave
		idle();
		create.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
		// With no participants left, done answers with the please-add-participants toast.
		assertEquals(create.getString(R.string.group_please_add_participants), ShadowToast.getTextOfLatestToast());
	}

	private static CreateManageGroupChatActivity manage(EventStream group) {
		CreateManageGroupChatActivity manage = Robolectric.buildActivity(CreateManageGroupChatActivity.class,
				new Intent().putExtra(CreateManageGroupChatActivity.EXTRA_STREAM_KEY, group.key)).setup().get();
		idle();
		return manage;
	}

	/** Picks the contacts at these rows in the picker the activity opened, and hands the picker's result back. */
	private static void pick(Activity activity, int... rows) {
		// Takes the next activity started for a result, so it must follow the click that launches
		// the picker.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, started.intent).setup().get();
		RecyclerView contacts = picker.findViewById(R.id.contactListView);
		// Lets the contact list load before its rows are touched; the row numbers count the
		// RecyclerView's laid-out children.
		idle();
		for (int row : rows) {
			contacts.getChildAt(row).performClick();
			idle();
		}
		picker.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_done));
		// Feeds the picker's result code and data back as if the system returned them.
		shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	private static RoboMenuItem contextItem(int action, int position) {
		RoboMenuItem item = new RoboMenuItem(action);
		// The list position is carried in the item's group id field.
		item.setGroupId(position);
		return item;
	}

	/**
	 * Taps the positive button of the most recently shown dialog, which must be an AppCompat
	 * AlertDialog.
	 */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void idle() {
		// Runs the main-looper tasks that fall due within the next 400 ms of the fake clock, short
		// delayed posts included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}
}
