/*
 * Exercises messaging against the running app, with remote messages injected through the library,
 * and checks the conversation screen, the chats list and the notifications. Waits use
 * TestProvisioning.idleUntil with a condition rather than a fixed idle, and poll until sending or
 * notifying has taken effect. Notifications are found by their text through the notification
 * helper, and per-conversation ones by an id derived from the stream key. Their actions are fired
 * by broadcasting the intent saved in each action's PendingIntent.
 */
package cz.dorvezo.softphone.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.NotificationHandler;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Send to a number, see it in the conversation and the chats; a reply notification; reply; mark read. */
@RunWith(RobolectricTestRunner.class)
public class MessageDetailActivityTest {
	private static final String BOB = "+420700555001";

	@Test
	public void sendSeeReceiveReplyAndMarkRead() throws Exception {
		TestProvisioning.provisioned("1234", TestProvisioning.xml("Office"), true);
		Application.start();

		// The controller is kept so the screen can later be stopped and restarted.
		ActivityController<MessageDetailActivity> controller = Robolectric.buildActivity(MessageDetailActivity.class).setup();
		MessageDetailActivity detail = controller.get();
		((EditText) detail.findViewById(R.id.address_input)).setText(BOB);
		((EditText) detail.findViewById(R.id.message_input)).setText("Hello Bob");
		detail.findViewById(R.id.message_send).performClick();
		// The stream is polled for together with its first message, since both appear only after
		// the send completes.
		TestProvisioning.idleUntil(() -> detail.getEventStream() != null && MessageUtil.getLatestMessage(detail.getEventStream()) != null);
		EventStream stream = detail.getEventStream();
		assertEquals(BOB, MessageUtil.getChatName(stream));
		TestProvisioning.idleUntil(() -> text(detail, R.id.message_text).equals("Hello Bob"));

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.selectTab(Tab.CHATS);
		ListView chats = home.findViewById(R.id.conversation_list);
		// Waits for more than one row because the assertion reads row 1.
		TestProvisioning.idleUntil(() -> chats.getChildCount() > 1);
		assertEquals("Hello Bob", ((TextView) chats.getChildAt(1).findViewById(R.id.message_text)).getText().toString());

		// The conversation is stopped before Bob answers; his message then counts as unread and
		// raises a notification.
		controller.pause().stop();
		Instance.Remote.message(null, BOB, "Hi there");
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		TestProvisioning.idleUntil(() -> notification(manager, "Hi there") != null);
		assertEquals(1, MessageUtil.getUnreadMessages(stream).size());

		Notification shown = notification(manager, "Hi there");
		NotificationCompat.Action reply = action(shown, R.string.reply);
		// The action's PendingIntent is unwrapped to its saved intent so the typed reply can be
		// added and broadcast directly.
		Intent replyIntent = shadowOf(reply.getActionIntent()).getSavedIntent();
		Bundle typed = new Bundle();
		// This key must equal the result key of the action's remote input, since
		// addResultsToIntent copies only the values under that key.
		typed.putCharSequence("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT", "See you");
		RemoteInput.addResultsToIntent(reply.getRemoteInputs(), replyIntent, typed);
		RuntimeEnvironment.getApplication().sendBroadcast(replyIntent);
		TestProvisioning.idleUntil(() -> "See you".equals(MessageUtil.getLatestMessage(stream).getBody()));
		// Replying also clears the unread count.
		assertTrue(MessageUtil.getUnreadMessages(stream).isEmpty());

		Instance.Remote.message(null, BOB, "One more");
		TestProvisioning.idleUntil(() -> notification(manager, "One more") != null);
		// The mark-as-read action is found by its localized label.
		PendingIntent markRead = action(notification(manager, "One more"), R.string.mark_as_read).getActionIntent();
		RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(markRead).getSavedIntent());
		TestProvisioning.idleUntil(() -> MessageUtil.getUnreadMessages(stream).isEmpty());
		// Besides clearing unread, marking read removes the conversation's notification.
		TestProvisioning.idleUntil(() -> notification(manager, "One more") == null);

		// with no network the message fails, and the open conversation says so
		controller.start().resume();
		// With no active network, the next send fails.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		((EditText) detail.findViewById(R.id.message_input)).setText("Lost");
		detail.findViewById(R.id.message_send).performClick();
		TestProvisioning.idleUntil(() -> "Lost".equals(MessageUtil.getLatestMessage(stream).getBody()));
		// The failed send stays in the stream, marked by its status attribute.
		assertEquals("failed", MessageUtil.getLatestMessage(stream).getAttribute("status"));
		// The open conversation reports the failure with a toast.
		assertEquals(detail.getString(R.string.msg_not_sent), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Marking one conversation read makes the summary again without it, marking the next leaves
	 * one conversation and no summary; the summary opens the chats.
	 */
	@Test
	public void markReadRemakesTheSummaryWhichOpensTheChats() throws Exception {
		TestProvisioning.provisioned("1234", TestProvisioning.xml("Office"), true);
		Application.start();
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// Each remote message returns an event whose stream is the new conversation.
		EventStream ann = Instance.Remote.message(null, "+420700555301", "from Ann").getStream();
		EventStream ben = Instance.Remote.message(null, "+420700555302", "from Ben").getStream();
		Instance.Remote.message(null, "+420700555303", "from Cid");
		// Three senders give three conversations with one message each.
		TestProvisioning.idleUntil(() -> summary(manager).equals("3 messages in 3 conversations"));

		markRead(manager, ann);
		TestProvisioning.idleUntil(() -> summary(manager).equals("2 messages in 2 conversations"));
		Notification summary = shadowOf(manager).getNotification(NotificationHandler.ID_MESSAGE);
		// The rebuilt summary's lines no longer mention Ann's message.
		assertFalse(Arrays.toString(summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).contains("from Ann"));
		// The summary's content intent, launched by hand, lands on the chats tab.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(summary.contentIntent).getSavedIntent()).setup().get();
		assertEquals(Tab.CHATS, home.getTab());

		markRead(manager, ben);
		// summary returns an empty string once the summary notification is gone.
		TestProvisioning.idleUntil(() -> summary(manager).isEmpty());
	}

	/** With two conversations unread, tapping the first one's notification opened the other conversation. */
	@Test
	public void eachConversationsNotificationOpensItsOwnConversation() throws Exception {
		TestProvisioning.provisioned("1234", TestProvisioning.xml("Office"), true);
		Application.start();
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		EventStream ann = Instance.Remote.message(null, "+420700555301", "from Ann").getStream();
		EventStream ben = Instance.Remote.message(null, "+420700555302", "from Ben").getStream();
		// Waiting for Ben's notification, the later message, lets both exist before Ann's is
		// checked.
		TestProvisioning.idleUntil(() -> shadowOf(manager).getNotification(Utils.getUniqueIdFromString(ben.key)) != null);
		Notification first = shadowOf(manager).getNotification(Utils.getUniqueIdFromString(ann.key));
		// Each conversation's notification uses an id derived from its stream key, and its content
		// intent must carry that same key.
		assertEquals(ann.key, shadowOf(first.contentIntent).getSavedIntent().getStringExtra("streamKey"));
	}

	/** The summary's text, or "" when there is none. */
	private static String summary(NotificationManager manager) {
		Notification summary = shadowOf(manager).getNotification(NotificationHandler.ID_MESSAGE);
		// String.valueOf turns a missing EXTRA_TEXT into "null" rather than failing.
		return summary == null ? "" : String.valueOf(summary.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The conversation's notification's "mark as read". */
	private static void markRead(NotificationManager manager, EventStream stream) {
		Notification conversation = shadowOf(manager).getNotification(Utils.getUniqueIdFromString(stream.key));
		// action throws an AssertionError when the notification has no mark-as-read action.
		RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(action(conversation, R.string.mark_as_read).getActionIntent()).getSavedIntent());
	}

	private static String text(MessageDetailActivity detail, int id) {
		TextView view = detail.findViewById(id);
		// An absent view reads as "", so idleUntil keeps polling instead of throwing.
		return view == null ? "" : view.getText().toString();
	}

	private static Notification notification(NotificationManager manager, String text) {
		// Returns the first posted notification whose text, big text or text lines contain the
		// given text; absent extras become "null" before the check.
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)
					|| String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).contains(text)
					|| Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).contains(text)) {
				return n;
			}
		}
		return null;
	}

	private static NotificationCompat.Action action(Notification notification, int title) {
		String label = RuntimeEnvironment.getApplication().getString(title);
		for (int i = 0; i < NotificationCompat.getActionCount(notification); i++) {
			NotificationCompat.Action action = NotificationCompat.getAction(notification, i);
			// contentEquals compares the label with the action's CharSequence title by content.
			if (label.contentEquals(action.getTitle())) return action;
		}
		// Fails the test with the missing label in the message.
		throw new AssertionError("no action " + label);
	}
}
