/*
 * Drives the call screen of an answered call under Robolectric and checks that each control
 * changes the engine's view of the call: hold, mute, speaker and audio route, keypad tones,
 * recording, the call-info dialog, a second call's hold and tones, and the ZRTP and SDES security
 * banners. Every test starts the app through the shared CallScreens helpers, which dial from
 * home's keypad and make the far side answer. The teardown closes every call the engine still
 * holds, so the next test starts with none. The private helpers run the main looper before reading
 * a dialog, because a dialog fragment's show is committed asynchronously.
 */
package cz.dorvezo.softphone.call;

import static cz.dorvezo.softphone.call.CallScreens.answered;
import static cz.dorvezo.softphone.call.CallScreens.click;
import static cz.dorvezo.softphone.call.CallScreens.control;
import static cz.dorvezo.softphone.call.CallScreens.controlled;
import static cz.dorvezo.softphone.call.CallScreens.dial;
import static cz.dorvezo.softphone.call.CallScreens.idle;
import static cz.dorvezo.softphone.call.CallScreens.idleFor;
import static cz.dorvezo.softphone.call.CallScreens.nextCallScreen;
import static cz.dorvezo.softphone.call.CallScreens.shown;
import static cz.dorvezo.softphone.call.CallScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.dialog.AudioRouteSelectionDialog;
import cz.dorvezo.softphone.call.dialog.CallInfoDialog;
import cz.dorvezo.softphone.call.dialog.MicPermissionDialog;
import cz.dorvezo.softphone.call.dialog.PbxDialog;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallControlsTest {

	/**
	 * Runs after every test, failing ones included, so calls left in the engine cannot carry over
	 * into the next test.
	 */
	@After
	public void close() {
		CallScreens.closeCalls();
	}

	/** The colour that the call control's round button is drawn in. */
	private static int ovalColor(CallActivity screen, int id) {
		// The round button's background is expected to be a LayerDrawable; its first layer is a
		// GradientDrawable, and any other background type makes these casts throw
		// ClassCastException.
		LayerDrawable ovals = (LayerDrawable) screen.findViewById(id).findViewById(R.id._action_btn).getBackground();
		// getColor returns a ColorStateList; its default colour is the one the tests compare
		// before and after a toggle.
		return ((GradientDrawable) ovals.getDrawable(0)).getColor().getDefaultColor();
	}

	/** Home's keypad dials; the far side answers. */
	private static CallActivity established(String... settings) {
		// The settings pass through to start as name and value pairs; the result is the call
		// screen for 200 after the answer, not home.
		return answered(CallScreens.start(settings).get(), "200");
	}

	@Test
	public void holdMuteSpeakerKeypadRecordAndCallInfo() {
		// Only storage is granted here: RECORD_AUDIO is withheld until the mute check below has
		// seen the permission dialog.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		CallActivity screen = established();
		CallEvent call = controlled();

		// The colour of the released button is kept so that the second press can be checked to
		// restore exactly it.
		int free = ovalColor(screen, R.id.hold_btn);
		control(screen, R.id.hold_btn);
		assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(call).local);
		assertEquals(screen.getString(R.string.on_hold), text(screen, R.id.hold_view));
		assertNotEquals("the hold button looks pressed", free, ovalColor(screen, R.id.hold_btn));
		control(screen, R.id.hold_btn);
		assertEquals(Call.HoldState.None, Instance.Calls.isHeld(call).local);
		assertEquals(free, ovalColor(screen, R.id.hold_btn));

		// no microphone permission: the dialog says so instead of muting
		click(screen, R.id.mute_btn);
		DialogFragment micDialog = dialog(screen, MicPermissionDialog.class);
		assertFalse(Instance.Audio.isMuted());
		// Declining only closes the dialog; the permission is then granted on the test side, so
		// the next mute click mutes directly.
		micDialog.requireView().findViewById(R.id.negative).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		click(screen, R.id.mute_btn);
		assertTrue(Instance.Audio.isMuted());
		click(screen, R.id.mute_btn);
		assertFalse(Instance.Audio.isMuted());

		// With no extra output device, the speaker button just toggles between Speaker and
		// Receiver.
		click(screen, R.id.speaker_btn);
		assertEquals(AudioRoute.Speaker, Instance.Audio.getCurrentHardwareAudioRoute());
		click(screen, R.id.speaker_btn);
		assertEquals(AudioRoute.Receiver, Instance.Audio.getCurrentHardwareAudioRoute());
		// a Bluetooth headset makes three routes: the speaker button offers them in the route dialog
		shadowOf(screen.getSystemService(AudioManager.class)).setOutputDevices(
				List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()));
		// Once the Bluetooth SCO device is listed, the same button opens AudioRouteSelectionDialog
		// instead of toggling; list position 2 is the row that selects BluetoothSCO, as the next
		// assertion checks.
		click(screen, R.id.speaker_btn);
		((ListView) dialog(screen, AudioRouteSelectionDialog.class).requireView()).performItemClick(null, 2, 2);
		assertEquals(AudioRoute.BluetoothSCO, Instance.Audio.getCurrentHardwareAudioRoute());

		control(screen, R.id.keypad_btn);
		// The key is found by its tag, which is the digit it sends.
		View five = screen.findViewById(R.id.call_keypad_view).findViewWithTag("5");
		assertTrue(five.isShown());
		// press sends a down and an up touch event rather than a click; the digit must then reach
		// both the call's DTMF record and the calldmtf view.
		press(five);
		assertEquals("5", Instance.Calls.getDtmfDigits(call));
		assertEquals("5", text(screen, R.id.calldmtf));

		// One button toggles recording: the first press gives Recording, the second Off.
		control(screen, R.id.recording_btn);
		assertEquals(Call.RecordingStatus.State.Recording, Instance.Calls.isRecording(call).state);
		control(screen, R.id.recording_btn);
		assertEquals(Call.RecordingStatus.State.Off, Instance.Calls.isRecording(call).state);

		// the stand-in measures no jitter or loss and knows no round trip
		click(screen, R.id.call_info);
		View info = dialog(screen, CallInfoDialog.class).requireView();
		// Zero jitter is formatted as "0 ms" and zero loss as "0%", while the unknown round trip
		// shows the lbl_na text instead of a number.
		assertEquals("0 ms", value(info, R.id.jitter));
		assertEquals("0%", value(info, R.id.packet_loss));
		assertEquals(screen.getString(R.string.lbl_na), value(info, R.id.round_trip_time));
		assertEquals("Established", value(info, R.id.call_state));
	}

	@Test
	public void aSecondCallHoldsTheFirstTakesTheTonesAndEachIsRecorded() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// With recordAllCalls set, both calls are expected to record although no recording button
		// is pressed in this test.
		HomeActivity home = CallScreens.start("isBusiness", "1", "recordAllCalls", "1").get();
		CallActivity screen = answered(home, "7501");
		CallEvent first = controlled();
		// Adding a call goes back to home, whose keypad dials the second number; answering it is
		// expected to leave the first call held.
		control(screen, R.id.add_call_btn);
		// screen now refers to the second call's screen; the keypad presses below act on it.
		screen = answered(home, "7502");
		CallEvent second = controlled();
		assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(first).local);
		assertEquals(Call.HoldState.None, Instance.Calls.isHeld(second).local);
		assertEquals(Call.RecordingStatus.State.Recording, Instance.Calls.isRecording(first).state);
		assertEquals(Call.RecordingStatus.State.Recording, Instance.Calls.isRecording(second).state);

		control(screen, R.id.keypad_btn);
		press(screen.findViewById(R.id.call_keypad_view).findViewWithTag("8"));
		press(screen.findViewById(R.id.call_keypad_view).findViewWithTag("1"));
		// Tones typed on the screen go only to the controlled call, the second one, so the held
		// first call keeps an empty digit string.
		assertEquals("81", Instance.Calls.getDtmfDigits(second));
		assertEquals("81", text(screen, R.id.calldmtf));
		assertEquals("", Instance.Calls.getDtmfDigits(first));
		// an action button's digits go to the call it is given
		SoftphoneGuiContext.instance().executeDtmfCommand(first, "9");
		assertEquals("9", Instance.Calls.getDtmfDigits(first));
	}

	@Test
	public void zrtpShowsTheSasWhileRingingAndIsVerifiedTrustedOrDismissed() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		HomeActivity home = CallScreens.start().get();
		dial(home, "200");
		CallActivity screen = nextCallScreen();
		CallEvent call = controlled();
		// 600 ms is the same wait answered uses before the far side acts, giving the outgoing call
		// time to progress while it rings.
		idleFor(600);
		// keys agreed over early media while the call rings
		Instance.Remote.secure(call, "ab12", false, false, 0);
		// A second of looper time lets the screen's delayed refresh run before the SAS banner is
		// checked.
		idleFor(1000);
		assertTrue(shown(screen, R.id.audio_secure_layout));
		assertEquals("ab12", text(screen, R.id.message_title));
		assertTrue(shown(screen, R.id.verified_btn));

		Instance.Remote.answer(call, false);
		idle();
		// After the answer, verified_btn opens a PbxDialog whose custom view holds an EditText as
		// its first child.
		click(screen, R.id.verified_btn);
		PbxDialog pbx = (PbxDialog) dialog(screen, PbxDialog.class);
		((EditText) ((ViewGroup) pbx.requireView().findViewById(R.id.custom_view)).getChildAt(0)).setText("Bob");
		// Confirming stores the typed name as the ZRTP caller id and also marks the SAS as
		// dismissed.
		pbx.requireView().findViewById(R.id.positive).performClick();
		idle();
		assertTrue(Instance.Security.ZRTP.isSasDismissed(call));
		assertEquals("Bob", Instance.Security.ZRTP.getCallerId(call));

		// a PBX offers enrollment: trusting it answers the offer
		Instance.Remote.secure(call, "cd34", true, true, 0);
		// The looper needs the same second again before the new trust button shows.
		idleFor(1000);
		assertTrue(shown(screen, R.id.trust_btn));
		click(screen, R.id.trust_btn);
		assertTrue(Instance.Security.ZRTP.isEnrollmentDismissed(call));
	}

	@Test
	public void theSasCanBeDismissed() {
		CallActivity screen = established();
		CallEvent call = controlled();
		Instance.Remote.secure(call, "ab12", false, false, 0);
		idleFor(1000);
		click(screen, R.id.dismiss_btn);
		assertTrue(Instance.Security.ZRTP.isSasDismissed(call));
		// A further second lets the banner hide itself before message_title is checked gone.
		idleFor(1000);
		assertFalse(shown(screen, R.id.message_title));
	}

	/** Tapping the lock of a call encrypted without ZRTP (keys by SDES) crashed the call screen. */
	@Test
	public void theLockOfAnSdesCallTellsItsCipher() {
		CallActivity screen = established();
		CallEvent call = controlled();
		// The call's transient security entry is written directly, with SDES as the key exchange
		// and an Encrypted state, so the lock appears with no ZRTP exchange at all.
		call.transients.put("security", new Json.Dict().put("audio", new Json.Dict().put("active", true).put("keyExchange", "SDES")
				.put("state", "Encrypted").put("cipherSuite", "AES_CM_128_HMAC_SHA1_80")));
		idleFor(1000);
		assertTrue(shown(screen, R.id.audio_secure_layout));
		click(screen, R.id.audio_secure_layout);
		// The lock opens a platform dialog rather than a fragment, so the latest shown dialog is
		// read; the text is trimmed so whitespace around the cipher name does not matter.
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("AES_CM_128_HMAC_SHA1_80", message.getText().toString().trim());
	}

	private static DialogFragment dialog(CallActivity screen, Class<?> type) {
		// Runs the looper first so a dialog shown by the last click is committed before the
		// lookup.
		idle();
		// Dialog fragments are tagged with their class's simple name; the assertion fails the test
		// when none is found or it is not yet added.
		DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
		assertTrue(dialog != null && dialog.isAdded());
		return dialog;
	}

	/** The value a line of the call-info dialog shows. */
	private static String value(View info, int id) {
		ViewGroup item = info.findViewById(id);
		// Child 1 of each row holds the value; a row with fewer children would throw.
		return ((TextView) item.getChildAt(1)).getText().toString();
	}

	/** A finger presses the key and lets go. */
	private static void press(View key) {
		// Both events share one down time and the up is stamped 50 ms later, making one tap at
		// point (1,1) inside the key; the looper then runs so the key's handlers finish.
		long now = SystemClock.uptimeMillis();
		key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		key.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}
}
