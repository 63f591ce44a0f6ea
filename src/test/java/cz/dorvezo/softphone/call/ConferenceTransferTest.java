/*
 * Robolectric tests of the call screen's multi-call controls, using the CallScreens helpers to
 * answer, click and dial. They check that calls join into a conference, split apart and switch,
 * that attended, blind and forwarding transfers reach the right number, and that the call list
 * dialog shows its rows. Each test starts from the home activity with business and ad hoc
 * forwarding options set and closes its calls afterwards.
 */
package cz.dorvezo.softphone.call;

import static cz.dorvezo.softphone.call.CallScreens.answered;
import static cz.dorvezo.softphone.call.CallScreens.click;
import static cz.dorvezo.softphone.call.CallScreens.control;
import static cz.dorvezo.softphone.call.CallScreens.controlled;
import static cz.dorvezo.softphone.call.CallScreens.dial;
import static cz.dorvezo.softphone.call.CallScreens.idle;
import static cz.dorvezo.softphone.call.CallScreens.nextCallScreen;
import static cz.dorvezo.softphone.call.CallScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.dialog.CallAlertDialog;
import cz.dorvezo.softphone.call.dialog.CallListDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConferenceTransferTest {
	private HomeActivity mHome;

	@Before
	public void start() {
		// Calls need the microphone permission before any can be answered.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		mHome = CallScreens.start("isBusiness", "1", "adhocForwarding", "1").get();
	}

	@After
	public void close() {
		// Closing the calls after each test keeps them from leaking into the next one.
		CallScreens.closeCalls();
	}

	@Test
	public void callsAreAddedJoinedSplitAndSwitched() {
		CallActivity screen = answered(mHome, "200");
		CallEvent a = controlled();
		control(screen, R.id.add_call_btn);
		// Adding a call goes back to the home screen to dial the next number.
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen = answered(mHome, "201");
		CallEvent b = controlled();
		control(screen, R.id.join_btn);
		// Joining puts both calls into one conference, and the screen then names it as a
		// conference.
		assertEquals(Instance.Calls.Conferences.get(a), Instance.Calls.Conferences.get(b));
		assertTrue(GuiCallHandler.getInstance().shouldPresentConference());
		assertTrue(text(screen, R.id.name_field).startsWith("Conference"));

		control(screen, R.id.add_call_btn);
		screen = answered(mHome, "202");
		control(screen, R.id.join_btn);
		assertEquals(3, Instance.Calls.Conferences.getSize(a));
		// three calls: no pair to connect
		control(screen, R.id.att_transfer_btn);
		assertNotNull(screen.getSupportFragmentManager().findFragmentByTag(CallAlertDialog.class.getSimpleName()));

		// Splitting gives each of the three calls its own conference, and the first call is left
		// on hold.
		control(screen, R.id.split_btn);
		assertEquals(3, Instance.Calls.Conferences.count());
		assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(a).local);

		click(screen, R.id.switch_btn);
		ListView calls = pick(screen);
		// The switch list leaves out the current call, so two of the three remain.
		assertEquals(2, calls.getAdapter().getCount());
		calls.performItemClick(calls.getAdapter().getView(0, null, calls), 0, 0);
		idle();
		// The picked call comes off hold and its conference becomes the active one.
		CallEvent switched = controlled();
		assertEquals(Call.HoldState.None, Instance.Calls.isHeld(switched).local);
		assertEquals(Instance.Calls.Conferences.get(switched), Instance.Calls.Conferences.getActive());
	}

	@Test
	public void callsAreTransferredAttendedBlindOrForwarded() {
		// two calls: the attended transfer connects them
		answered(mHome, "200");
		CallEvent a = controlled();
		CallActivity screen = answered(mHome, "201");
		CallEvent b = controlled();
		control(screen, R.id.att_transfer_btn);
		// With exactly two calls the transfer needs no choice: the first call ends and the second
		// is transferred to 200.
		assertEquals(Call.State.Terminated, Instance.Calls.getState(a));
		assertEquals("200", b.getAttribute("transferredTo"));

		// three calls: the list picks the one to connect with
		answered(mHome, "202");
		answered(mHome, "203");
		screen = answered(mHome, "204");
		CallEvent c = controlled();
		control(screen, R.id.att_transfer_btn);
		ListView calls = pick(screen);
		// The list shows the two calls other than 204, and row 1 is 203.
		assertEquals(2, calls.getAdapter().getCount());
		calls.performItemClick(calls.getAdapter().getView(1, null, calls), 1, 0);
		idle();
		assertEquals("203", c.getAttribute("transferredTo"));
		// Calls are closed mid-test so the blind transfer starts from a single call.
		CallScreens.closeCalls();

		// blind: the number dialled next takes the call
		screen = answered(mHome, "205");
		CallEvent blind = controlled();
		control(screen, R.id.transfer_btn);
		dial(mHome, "300");
		assertEquals("300", blind.getAttribute("transferredTo"));
		// After the blind transfer to 300, no call is left active.
		assertEquals(0, Instance.Calls.getNonTerminalCount());

		// forward an incoming call
		CallEvent incoming = Instance.Remote.call(null, "bob@127.0.0.1", false);
		idle();
		// The ringing call's screen offers forwarding; the number dialled next receives it.
		click(nextCallScreen(), R.id.forward_btn);
		dial(mHome, "301");
		assertEquals("301", incoming.getAttribute("forwardedTo"));
		assertEquals(0, Instance.Calls.getNonTerminalCount());

		// attended through home: the second call offers "transfer" once it is up
		screen = answered(mHome, "206");
		CallEvent first = controlled();
		control(screen, R.id.att_transfer_btn);
		screen = answered(mHome, "207");
		// Once the second call is up, its bottom sheet offers the transfer; afterwards no redirect
		// is left pending.
		screen.findViewById(R.id.bottom_sheet_layout).findViewById(R.id.att_transfer_btn).performClick();
		idle();
		assertEquals("207", first.getAttribute("transferredTo"));
		assertNull(GuiCallHandler.getInstance().getRedirectState());
	}

	/** The call list that the system rebuilds on its own (as after a rotation) crashed the call screen. */
	@Test
	public void aCallListRebuiltByTheSystemShowsTheCalls() {
		answered(mHome, "200");
		CallActivity screen = answered(mHome, "201");
		// The dialog is created with no arguments, as the system does when it rebuilds one, and
		// must still list both calls.
		new CallListDialog().show(screen.getSupportFragmentManager(), CallListDialog.class.getSimpleName());
		assertEquals(2, pick(screen).getAdapter().getCount());
	}

	/** A call answered after ringing showed no duration in the call list. */
	@Test
	public void aCallAnsweredAfterRingingShowsItsTimeInTheCallList() {
		CallActivity screen = answered(mHome, "200");
		Instance.Remote.call(null, "bob@127.0.0.1", false);
		idle();
		CallActivity ringing = nextCallScreen();
		new CallListDialog().show(screen.getSupportFragmentManager(), CallListDialog.class.getSimpleName());
		ListView calls = pick(screen);
		// Row 1 is the ringing call, which has no call time yet.
		View row = calls.getAdapter().getView(1, null, calls);
		assertEquals(View.GONE, row.findViewById(R.id.calltime).getVisibility());
		click(ringing, R.id.answer_btn);
		// Passing the old row as the convert view checks that a reused row shows the time once the
		// call is answered.
		assertEquals(View.VISIBLE, calls.getAdapter().getView(1, row, calls).findViewById(R.id.calltime).getVisibility());
	}

	/** The caller's colour was laid over the photo of each call in the call list, hiding it. */
	@Test
	public void aCallInTheCallListShowsItsPhotoOverItsColour() {
		answered(mHome, "200");
		CallActivity screen = answered(mHome, "201");
		new CallListDialog().show(screen.getSupportFragmentManager(), CallListDialog.class.getSimpleName());
		ListView calls = pick(screen);
		ImageView photo = calls.getAdapter().getView(0, null, calls).findViewById(R.id.userPhoto);
		LayerDrawable layers = (LayerDrawable) photo.getDrawable();
		// The last layer of a LayerDrawable is drawn on top, so it must be the photo rather than
		// the caller's colour.
		assertFalse(layers.getDrawable(layers.getNumberOfLayers() - 1) instanceof ColorDrawable);
	}

	/**
	 * Idles first so the dialog's transaction commits; requireView throws if the dialog has no
	 * view.
	 */
	private static ListView pick(CallActivity screen) {
		idle();
		DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(CallListDialog.class.getSimpleName());
		return dialog.requireView().findViewById(R.id.callList);
	}
}
