/*
 * Builds two history entries for the same number: an answered call that was recorded and hung up,
 * and a call started through Instance.Remote and hung up at once. It checks that the history tab
 * groups them into a single row with a count. In the detail activity, the test plays the
 * recording, calls back from a row, and deletes the entries one at a time in edit mode. Removing
 * the last entry deletes the recorded event and finishes the activity. The playback length comes
 * from a ShadowMediaPlayer entry registered for the recording's data source.
 */
package cz.dorvezo.softphone.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HistoryDetailActivityTest {
	private static final String BOB = "+420700100200";

	@Test
	public void callsAreGroupedAndTheDetailCallsBackPlaysAndDeletes() {
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		Xml.parse("<provisioning><accounts><account><username>100</username><host>127.0.0.1</host></account></accounts>"
				+ "</provisioning>").save(app.getProvisioningFile());
		Application.start();
		idle();
		// Posting the event, answering it, turning recording on and hanging up produces a finished
		// call that has a recording file.
		CallEvent made = new CallEvent(BOB);
		Instance.Events.post(made);
		Instance.Remote.answer(made, false);
		Instance.Calls.setRecording(made, true);
		Instance.Calls.hangup(made, "done");
		Instance.Remote.hangup(Instance.Remote.call(null, BOB, false));
		// MediaInfo(4000, 0) gives the recording a 4000 ms duration and no preparation delay; the
		// seek bar max is checked against that 4000.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(made.getRecording()), new ShadowMediaPlayer.MediaInfo(4000, 0));

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.selectTab(Tab.HISTORY);
		idle();
		RecyclerView groups = home.findViewById(R.id.history_list);
		// The " (2)" suffix shows both calls to BOB were merged into one group.
		assertEquals(BOB + " (2)", ((TextView) groups.getChildAt(0).findViewById(R.id.history_item_name)).getText().toString());
		groups.getChildAt(0).performClick();
		HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		RecyclerView calls = detail.findViewById(R.id.history_detail_list);
		idle();
		assertEquals(2, calls.getChildCount());

		// Row 1 holds the older, recorded call, because the newer call is listed first at row 0.
		View played = calls.getChildAt(1).findViewById(R.id.recording_playback_controls);
		played.findViewById(R.id.playback_play).performClick();
		assertEquals(4000, ((SeekBar) played.findViewById(R.id.playback_seek)).getMax());

		int before = Instance.Calls.getNonTerminalCount();
		// Outside edit mode, tapping a row's info area dials back, so one more non-terminal call
		// is expected.
		calls.getChildAt(0).findViewById(R.id.info_row).performClick();
		idle();
		assertEquals(before + 1, Instance.Calls.getNonTerminalCount());

		// In edit mode, the same tap marks row 0, the newer call, for the delete that follows.
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.history_detail_edit));
		calls.getChildAt(0).findViewById(R.id.info_row).performClick();
		idle();
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.history_detail_delete));
		idle();
		assertEquals(1, calls.getChildCount());
		// The recorded call still loads, so the first delete removed only the newer call.
		assertEquals(1, Instance.Events.load(new long[] {made.getEventId()}).length);

		detail.onOptionsItemSelected(new RoboMenuItem(R.id.history_detail_edit));
		calls.getChildAt(0).findViewById(R.id.info_row).performClick();
		idle();
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.history_detail_delete));
		// No idle() comes before this check, so deleting the last entry takes effect within the
		// menu handler.
		assertEquals(0, Instance.Events.load(new long[] {made.getEventId()}).length);
		assertTrue(detail.isFinishing());
	}

	private static void idle() {
		// Moves the clock 300 ms, so tasks posted with a delay up to that long run too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}
}
