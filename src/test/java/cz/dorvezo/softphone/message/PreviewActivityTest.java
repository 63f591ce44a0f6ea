/*
 * Builds a real PNG file and shares it into the app with ACTION_SEND, the way another app would.
 * It then picks two conversations on the share screen and sends from the preview screen. Finally
 * it waits on each conversation until the latest message is outgoing, and checks its body,
 * attachment count and type.
 */
package cz.dorvezo.softphone.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** An image shared into the app goes, with its text, as one message to each picked conversation. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
	@Test
	public void sharedImageGoesToEachPickedConversation() throws Exception {
		TestProvisioning.provisioned("1234", TestProvisioning.xml("Office"), true);
		Application.start();
		// Two incoming messages create the conversations that the share list then shows.
		EventStream ann = Instance.Remote.message(null, "+420700555101", "from Ann").getStream();
		EventStream ben = Instance.Remote.message(null, "+420700555102", "from Ben").getStream();
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			// An 8x8 bitmap gives a decodable image file with a known MIME type.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// The image travels as a file URI in EXTRA_STREAM, and the text in EXTRA_TEXT.
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)).putExtra(Intent.EXTRA_TEXT, "look");
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
		ListView list = share.findViewById(R.id.conversation_list);
		idle();
		list.getChildAt(1).findViewById(R.id.item).performClick(); // Ben's, the latest
		list.getChildAt(2).findViewById(R.id.item).performClick(); // Ann's
		share.findViewById(R.id.share_next).performClick();
		// Built from the intent the share screen started for a result, so the preview receives
		// what the share screen passed on.
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(share).getNextStartedActivityForResult().intent)
				.setup().get();
		((EditText) preview.findViewById(R.id.edit_message_view)).setText("look");
		preview.findViewById(R.id.send_button).performClick();

		for (EventStream stream : new EventStream[] {ann, ben}) {
			// Each stream is polled until its newest message is the outgoing one, since the sends
			// finish later.
			TestProvisioning.idleUntil(() -> MessageUtil.getLatestMessage(stream).getDirection() == MessageEvent.DIRECTION_OUTGOING);
			MessageEvent sent = MessageUtil.getLatestMessage(stream);
			assertEquals("look", sent.getBody());
			assertEquals(1, sent.getAttachmentCount());
			assertEquals("image/png", sent.getAttachmentAt(0).getContentType());
		}
	}

	private static void idle() {
		// Runs the main-looper tasks that fall due within 300 ms of the fake clock, so the
		// conversation list fills.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}
}
