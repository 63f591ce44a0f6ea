/*
 * Turns the action string of a notification's intent into the matching call or message operation.
 * Exit and hang-up match exactly, while mark-as-read and reply match by prefix. Every other action
 * is treated as a call action on the call named by the eventId extra, so a call that can no longer
 * be found makes the intent a logged no-op. The EXTRA_REPLY_TEXT key serves twice: as an int extra
 * for the notification id and as the remote input key for the reply text.
 */
package cz.dorvezo.softphone.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.RemoteInput;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.message.MessageUtil;

/**
 * Carries out the actions of the app's notifications (see {@link NotificationHandler}): answering, declining and
 * hanging up calls, marking messages read and replying to them, and exiting the app.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private static final Log LOG = new Log(NotificationBroadcastReceiver.class);

    private static final String ACTION_EXIT = "cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST";
    private static final String ACTION_ANSWER = "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL";
    private static final String ACTION_ANSWER_VIDEO = "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL_VIDEO";
    private static final String ACTION_DECLINE = "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL";
    private static final String ACTION_HANG_UP = "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL";
    /** Followed by the notification's id. */
    private static final String ACTION_MARK_AS_READ = "cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ";
    private static final String ACTION_REPLY = "cz.dorvezo.gui.ACTION_MESSAGE_REPLY";
    /** The notification's id in the extras, and the reply's text in the remote input. */
    private static final String EXTRA_REPLY_TEXT = "cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT";

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        String action = intent.getAction();
        // An intent without an action does nothing.
        if (action == null) {
            return;
        }
        LOG.debug("Notification action %s", action);

        if (ACTION_EXIT.equals(action)) {
            Application.terminator.execute();
        } else if (action.startsWith(ACTION_MARK_AS_READ)) {
            // A missing id reads as 0.
            MessageUtil.markAsRead(intent.getStringArrayListExtra("streamKey"), intent.getIntExtra(EXTRA_REPLY_TEXT, 0));
        } else if (action.startsWith(ACTION_REPLY)) {
            Bundle input = RemoteInput.getResultsFromIntent(intent);
            // With no remote input results, the reply text is passed as null.
            MessageUtil.reply(intent.getStringExtra("streamKey"), input == null ? null : input.getCharSequence(EXTRA_REPLY_TEXT),
                    intent.getIntExtra(EXTRA_REPLY_TEXT, 0));
        } else if (ACTION_HANG_UP.equals(action)) {
            // Hangs up every SIP call, not only one tied to this notification.
            CallUtil.terminateAllSipCalls("notification");
        } else {
            // Unknown actions end up here too; a missing eventId reads as -1.
            onCallAction(action, intent.getLongExtra("eventId", -1));
        }
    }

    private void onCallAction(@NonNull String action, long eventId) {
        CallEvent call = CallUtil.getCallById(eventId);
        // No call is known for the id: warn and drop the action.
        if (call == null) {
            LOG.warning("No call %d for %s", eventId, action);
            return;
        }
        switch (action) {
            case ACTION_ANSWER:
                GuiCallHandler.getInstance().answerCallFromGui(call, new Call.DesiredMedia(true, false));
                break;
            case ACTION_ANSWER_VIDEO:
                GuiCallHandler.getInstance().answerCallFromGui(call, Call.DesiredMedia.videoBothWays());
                break;
            case ACTION_DECLINE:
                Instance.Calls.rejectIncomingHere(call);
                break;
            // Reached only once a call was found for the id.
            default:
                LOG.error("Unknown action %s", action);
        }
    }
}
