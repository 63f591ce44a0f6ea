/*
 * Builds and posts the app's Android notifications for calls, missed calls, chat messages,
 * voicemail, push alerts and a static status notification, using NotificationCompat and the system
 * NotificationManager. Call events go through doNotification(CallEvent, State), which maps each
 * call state to one of a few fixed notification ids, so a later state replaces or cancels an
 * earlier one. Message events first pass through a NotifyTimeOutFilter whose callback leads back
 * into the message overloads. Every path ends in the long showNotification overload, often from
 * inside an asynchronous avatar-loading callback. mChannelMessageId and mSoundUri are shared
 * state: updateNotificationAttributes sets them, and channel creation and message posting read
 * them, so on Android O and later updateNotificationChannel must follow
 * updateNotificationAttributes.
 */
package cz.dorvezo.softphone.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.internal.ContactsUtil;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.NotificationGroup;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NotificationHandler {
    private static final Log LOG = new Log(NotificationHandler.class);

    /**
     * Upper bound on how many missed-call events are fetched and listed. When the missed count is
     * above it, showMissedCallNotification drops both the line list and the content text.
     */
    public static final int MAX_NOTIFICATION_LINES = 5;

    /**
     * Fixed ids passed to NotificationManager.notify. Posting again with the same id replaces the
     * earlier notification, which is how call states overwrite each other. When
     * ID_MESSAGE_AUTOHIDE is used as the id, the message builder adds no actions and keeps default
     * priority.
     */
    public final static int ID_MESSAGE = 100;
    public final static int ID_MESSAGE_AUTOHIDE = ID_MESSAGE + 1;
    public final static int ID_MISSED_CALL = 200;
    public final static int ID_CALL_IN_PROGRESS = 300;
    public final static int ID_CALL_PUT_ON_HOLD = 301;
    public final static int ID_CALL_INCOMING = 302;
    public final static int ID_CALL_INCOMING_ANSWERED_ELSEWHERE = 303;
    public final static int ID_VOICEMAIL = 400;
    public final static int ID_PUSH = 500;
    public final static int ID_INFO = 600;
    /**
     * Sentinel for numMsgs meaning "no badge number". showNotification calls setNumber only when
     * the value differs from this.
     */
    public static final int NO_COUNT = -1;

    /**
     * Group key shared by the per-conversation notifications and their summary, so the system
     * bundles them together.
     */
    public static final String MESSAGE_GROUP_NAME = AndroidUtil.getApplicationId() + "_MESSAGE_GROUP";

    /**
     * Channel ids. deleteNotificationChannels keeps only the ids in its list, so renaming one of
     * these removes the old channel the next time channels are reviewed and creates a fresh one
     * under the new id.
     */
    private static final String CHANNEL_MESSAGE = "004_message_20200111";
    private static final String CHANNEL_MISSED_CALL = "003_call_missed_20200111";
    private static final String CHANNEL_CALL_IN_PROGRESS = "002_call_in_progress_20200111";
    private static final String CHANNEL_CALL_INCOMING = "001_call_incoming_20201202";
    private static final String CHANNEL_VOICEMAIL = "005_voicemail_20200111";
    private static final String CHANNEL_PUSH = "000_push_20200111";
    private static final String CHANNEL_INFO = "006_info_20200111";

    /**
     * Id for the message channel without sound. It is created only by updateNotificationChannel,
     * and only after updateNotificationAttributes has selected the silent tone.
     */
    private static final String CHANNEL_MESSAGE_SILENT = "message_silent";

    /**
     * Sound resource inside the app package, used by the on-hold notification. Because it is a
     * non-null sound, showNotification clears DEFAULT_SOUND and the vibration pattern for that
     * notification.
     */
    private static final Uri DUMMY_SOUND =
            Uri.parse(String.format(Locale.ROOT, "android.resource://%s/empty.wav", AndroidUtil.getContext().getPackageName()));

    @NonNull
    private final NotificationManager mManager;

    private ImageLoader mImageLoader;
    /**
     * Channel used for message notifications. It starts as CHANNEL_MESSAGE, and
     * updateNotificationAttributes switches it to the silent id or to a per-tone id.
     */
    private String mChannelMessageId = CHANNEL_MESSAGE;
    /**
     * Custom text tone. null means the channel or system default sound is used.
     */
    private Uri mSoundUri;
    /**
     * Message events reach the filter through onIncomingNotification. The callback overridden here
     * casts them back and calls the public doNotification(MessageEvent); any other event type is
     * ignored.
     */
    private NotifyTimeOutFilter mNotifyTimeOutFilter = new NotifyTimeOutFilter(new int[]{700, 10000, 30000}, 2) {
        @Override
        public void doNotification(Event event) {
            if (event instanceof MessageEvent) {
                NotificationHandler.this.doNotification((MessageEvent) event);
            }
        }
    };
    /**
     * Cancels everything this app has posted, then on Android O and later rebuilds the channel
     * set. mSoundUri is still null at this point, so the message channel is created here with the
     * default sound.
     */
    public NotificationHandler() {
        mManager = AndroidUtil.getSystemService(NotificationManager.class);
        mManager.cancelAll();
        mImageLoader = new ImageLoader(Glide.with(AndroidUtil.getApplicationContext()));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reviewNotificationChannels();
        }
    }

    /**
     * withSound false silences the channel with setSound(null, null). withSound true and a null
     * mSoundUri leaves the platform default sound. A custom URI is set with alarm usage. Because
     * the platform does not apply sound changes to an existing channel id, a different tone needs
     * a different id, which updateNotificationAttributes supplies.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String id, String name, int importance, boolean enableLights, boolean enableVibration, boolean showBadge, boolean withSound) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.enableLights(enableLights);
        channel.enableVibration(enableVibration);
        if (!withSound) {
            channel.setSound(null, null);
        } else if (mSoundUri != null) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            channel.setSound(mSoundUri, audioAttributes);
        }
        channel.setShowBadge(showBadge);
        mManager.createNotificationChannel(channel);
    }

    /**
     * Deletes every channel except the platform default "miscellaneous" and the listed ids. The
     * list holds the current mChannelMessageId rather than CHANNEL_MESSAGE, so once a silent or
     * per-tone id is active, the plain message channel and any earlier per-tone channel are
     * removed.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void deleteNotificationChannels() {
        // KEEP EXTRA CHANNELS IN THIS LIST - ONLY CHANNELS IN THIS LIST WILL REMAIN IN THE SYSTEM
        final List<String> extraChannels = Arrays.asList(Instance.Notifications.CHANNEL_ID,
                mChannelMessageId, CHANNEL_MISSED_CALL, CHANNEL_CALL_IN_PROGRESS, CHANNEL_CALL_INCOMING,
                CHANNEL_VOICEMAIL, CHANNEL_PUSH, CHANNEL_INFO);
        for (NotificationChannel channel : mManager.getNotificationChannels()) {
            if ("miscellaneous".equals(channel.getId()) || extraChannels.contains(channel.getId())) {
                //skip default and extra channels
            } else {
                mManager.deleteNotificationChannel(channel.getId());
            }
        }
    }

    /**
     * Deletion must run before creation. Otherwise a CHANNEL_MESSAGE created here could be deleted
     * straight away whenever mChannelMessageId holds a different id. The silent and per-tone
     * message channels are not created here.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void reviewNotificationChannels() {
        deleteNotificationChannels();

        createNotificationChannel(CHANNEL_MESSAGE,
                AndroidUtil.getString(R.string.channel_messages),
                NotificationManager.IMPORTANCE_DEFAULT,
        /*enableLights*/ true,
        /*enableVibration*/ true,
        /*showBadge*/ true,
        /*withSound*/ true);

        // Highest importance but no sound, lights or vibration. Ringing calls use this channel
        // only when a full-screen intent is attached; otherwise they stay on the in-progress
        // channel.
        createNotificationChannel(CHANNEL_CALL_INCOMING,
                AndroidUtil.getString(R.string.channel_calls_incoming),
                NotificationManager.IMPORTANCE_MAX,
        /*enableLights*/ false,
        /*enableVibration*/ false,
        /*showBadge*/ false,
        /*withSound*/ false);

        createNotificationChannel(CHANNEL_CALL_IN_PROGRESS,
                AndroidUtil.getString(R.string.channel_call_in_progress),
                NotificationManager.IMPORTANCE_DEFAULT,
        /*enableLights*/ false,
        /*enableVibration*/ false,
        /*showBadge*/ false,
        /*withSound*/ false);

        createNotificationChannel(CHANNEL_MISSED_CALL,
                AndroidUtil.getString(R.string.channel_missed_calls),
                NotificationManager.IMPORTANCE_DEFAULT,
        /*enableLights*/ true,
        /*enableVibration*/ true,
        /*showBadge*/ true,
        /*withSound*/ true);


        createNotificationChannel(CHANNEL_PUSH,
                AndroidUtil.getString(R.string.channel_push),
                NotificationManager.IMPORTANCE_HIGH,
        /*enableLights*/ true,
        /*enableVibration*/ true,
        /*showBadge*/ true,
        /*withSound*/ true);

        createNotificationChannel(CHANNEL_VOICEMAIL,
                AndroidUtil.getString(R.string.channel_voicemails),
                NotificationManager.IMPORTANCE_DEFAULT,
        /*enableLights*/ true,
        /*enableVibration*/ true,
        /*showBadge*/ true,
        /*withSound*/ true);

        createNotificationChannel(CHANNEL_INFO,
                AndroidUtil.getString(R.string.channel_info),
                NotificationManager.IMPORTANCE_DEFAULT,
        /*enableLights*/ true,
        /*enableVibration*/ true,
        /*showBadge*/ true,
        /*withSound*/ true);
    }
    /**
     * Call events are handled at once with the given state. Message events are passed to the
     * timeout filter, and state is ignored for them. Other event types are dropped.
     */
    public void doNotification(@NonNull Event event, @Nullable Call.State state) {
        if (event instanceof CallEvent) {
            doNotification((CallEvent) event, state);
        } else if (event instanceof MessageEvent) {
            mNotifyTimeOutFilter.onIncomingNotification(event);
        }
    }

    /**
     * Entry point for a single message, reached from the timeout filter callback. It returns early
     * for messages marked as read elsewhere or for the chat that is open on screen, and otherwise
     * hands the unread summary to the private overload.
     */
    public void doNotification(@NonNull MessageEvent ev) {
        // Do not send the notification if the message has been read on some other device
        if (Types.toBool(ev.transients.get("readElsewhere"), false)) return;

        // Only the most recently registered MessageDetailActivity is checked. The notification is
        // suppressed only when that activity is resumed and shows the same stream key.
        final Activity activity = Activity.getLast(MessageDetailActivity.class);
        if (activity != null && activity.isActivityResumed()) {
            final MessageDetailActivity a = (MessageDetailActivity) activity;
            if (a.getEventStream() != null && a.getEventStream().key.equals(ev.getStream().key)) {
                // do not show notification for currently active chat
                return;
            }
        }
        // The private overload returns without posting when this info lists no unread messages or
        // when DND is active for the account.
        UnreadMessagesInfo unreadMessagesInfo = MessageUtil.getUnreadMessagesCount(ev.getStreamKey());
        doNotification(ev, unreadMessagesInfo);
    }

    /**
     * Turns a call state into a notification. States that end a call clear all three call ids,
     * then either show the answered-elsewhere notice or re-post a notification for another live
     * call. Trying, IncomingRinging and Established build a notification. IncomingMissed delegates
     * to the missed-call notification. Any other state posts nothing, because showNotification
     * stays false.
     */
    public void doNotification(@NonNull CallEvent event, @NonNull Call.State cstate) {
        final Context context = AndroidUtil.getContext();
        String title = context.getString(R.string.app_name);
        String tickerText = "";
        String contentText = "";
        String channelId = CHANNEL_CALL_IN_PROGRESS;
        int id = ID_CALL_IN_PROGRESS;
        boolean showNotification = false;
        boolean ongoing = false;
        boolean showFullscreen = false;
        final int nsmallIcon = R.drawable.ic_notification_call;
        NotificationCompat.Style style = null;
        int notificationPriority = Notification.PRIORITY_DEFAULT;
        String category = null;
        // The transport URI is captured now and passed, together with the value read again inside
        // the avatar callback, to the default-avatar generator.
        final StreamParty remoteParty = event.getRemoteUser().toStreamParty();
        final String originalPartyUri = remoteParty.getCurrentTransportUri();
        ArrayList<NotificationCompat.Action> actions = null;
        PendingIntent fullscreenPendingIntent = null;
        // Holds the event id only for ringing calls. It is attached to the content intent that
        // opens CallActivity.
        Bundle extraData = new Bundle();
        String diversionHeader = event.getAttribute("Diversion");
        switch (cstate) {
            case IncomingAnsweredElsewhere:
            case Terminated:
            case Error:
            case Busy:
            case Unauthorized:
            case IncomingRejected:
            case IncomingForwarded:
                // Cancelling all three ids first means no stale ringing or in-progress
                // notification survives a call ending, whatever the previous state was.
                cancelNotification(ID_CALL_INCOMING_ANSWERED_ELSEWHERE);
                cancelNotification(ID_CALL_IN_PROGRESS);
                cancelNotification(ID_CALL_INCOMING);
                switch (cstate) {
                    case IncomingAnsweredElsewhere:
                        showCallAnsweredElseWhereNotification(event);
                        break;
                    default:
                        // Refreshes the notifications so they show another call that is still
                        // active, if there is one.
                        tryNotifyOtherCall();
                }
                break;
            case Trying:
                notificationPriority = Notification.PRIORITY_DEFAULT;
                contentText = context.getString(R.string.notification_call_outgoing);
                // For outgoing calls, the Diversion header is appended only when the account-level
                // diversion setting is on. Otherwise the account name is appended, if account
                // titles are shown. Both use the notification_bullet format with the base text as
                // the first argument.
                if (!TextUtils.isEmpty(diversionHeader) && AccountUtil.isAccountLevelDiversionHeaderEnabled(event.getAccountId())) {
                    contentText = AndroidUtil.getString(R.string.notification_bullet, contentText, diversionHeader);
                } else if (Utils.showAccountTitle()) {
                    contentText = AndroidUtil.getString(R.string.notification_bullet, contentText, event.getAccountName());
                }
                tickerText = contentText;
                title = getCallNotificationTitle(event);
                style = null;
                channelId = CHANNEL_CALL_IN_PROGRESS;
                category = null;
                id = ID_CALL_IN_PROGRESS;
                ongoing = false;
                // An outgoing call gets only a hang-up action. Its label depends on the number of
                // conferences when the action is built.
                actions = new ArrayList<>();
                actions.add(createHangupAction(context, event.getEventId()));
                showNotification = true;
                break;
            case IncomingRinging:
                channelId = CHANNEL_CALL_IN_PROGRESS;
                notificationPriority = Notification.PRIORITY_HIGH;
                category = Notification.CATEGORY_CALL;
                final boolean offersVideo = Instance.Calls.offersIncomingVideo(event);
                contentText = AndroidUtil.getString(offersVideo ? R.string.notification_call_incoming_video :
                        R.string.notification_call_incoming);
                // For ringing and established calls, any non-empty Diversion header is appended
                // without the account-level check used for outgoing calls.
                if (!TextUtils.isEmpty(diversionHeader)) {
                    contentText = AndroidUtil.getString(R.string.notification_bullet, contentText, diversionHeader);
                } else if (Utils.showAccountTitle()) {
                    contentText = AndroidUtil.getString(R.string.notification_bullet, contentText, event.getAccountName());
                }
                tickerText = contentText;
                title = getCallNotificationTitle(event);
                id = ID_CALL_INCOMING;
                ongoing = true;
                // Full screen applies only above API 28, with the app in the background, with the
                // incomingCallFullscreen setting false, and with the call integration mode not
                // "managed".
                showFullscreen = Build.VERSION.SDK_INT > 28 && Utils.isAppInBackground() &&
                    !SoftphoneGuiContext.instance().incomingCallFullscreen.get() &&
                    !"managed".equals(SoftphoneGuiContext.instance().callIntegrationMode.get()); // User doesn't want fullscreen activity even in background
                actions = new ArrayList<>();
                final long eventId = event.getEventId();
                extraData.putLong("eventId", eventId);
                // A video offer gets two answer actions plus dismiss; a voice call gets answer
                // plus dismiss. The audio-only answer and the plain answer use the same broadcast
                // action, so they share a PendingIntent.
                if (offersVideo) {
                    actions.add(createAnswerVideoAction(context, eventId));
                    actions.add(createAnswerNoVideoAction(context, eventId));
                } else {
                    actions.add(createAnswerAction(context, eventId));
                }
                actions.add(createDismissAction(context, eventId));
                showNotification = true;
                if (showFullscreen) {
                    channelId = CHANNEL_CALL_INCOMING;
                    Intent intent = CallActivity.getStartCallActivityIntent(context, true);
                    // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier full-screen
                    // PendingIntent for the same intent and issues a new one.
                    fullscreenPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }
                break;
            case Established:
                // Answering moves the call from the ringing id to the in-progress id, so the
                // ringing notification must be removed explicitly.
                cancelNotification(ID_CALL_INCOMING);
                contentText = context.getString(R.string.notification_call_progress);
                if (!TextUtils.isEmpty(diversionHeader)) {
                    contentText = AndroidUtil.getString(R.string.notification_bullet, contentText, diversionHeader);
                } else if (Utils.showAccountTitle()) {
                    contentText = AndroidUtil.getString(R.string.notification_bullet, contentText, event.getAccountName());
                }
                tickerText = contentText;
                title = getCallNotificationTitle(event);
                style = null;
                channelId = CHANNEL_CALL_IN_PROGRESS;
                category = null;
                id = ID_CALL_IN_PROGRESS;
                ongoing = true;
                actions = new ArrayList<>();
                actions.add(createHangupAction(context, event.getEventId()));
                showNotification = true;
                break;
            case IncomingMissed:
                showMissedCallNotification(context);
                // The missed-call path posts its own notification with its own id, so nothing is
                // posted from the shared block below.
                showNotification = false;
                break;
        }

        // The locals are copied into effectively final variables because the avatar lambda
        // captures them and runs later.
        if (showNotification) {
            final String finalTitle = title;
            final String finalContentText = contentText;
            final String finalTickerText = tickerText;
            final NotificationCompat.Style finalStyle = style;
            final ArrayList<NotificationCompat.Action> finalActions = actions;
            final int finalId = id;
            final boolean finalOngoing = ongoing;
            final int finalPriority = notificationPriority;
            final PendingIntent finalFullscreenIntent = fullscreenPendingIntent;
            final String finalCategory = category;
            final String finalChannelId = channelId;
            mImageLoader.loadNotificationAvatar(remoteParty, false, bitmap -> {
                // Without a contact photo, a 40 dp default avatar is generated from the party's
                // transport URI.
                if (bitmap == null) {
                    int bitmapSize = Units.dp(40.0f);
                    bitmap = AvatarDrawable.getDefaultNotificationBitmap(originalPartyUri, remoteParty.getCurrentTransportUri(),
                        bitmapSize);
                }
                String lookUri = null;
                // A lookup URI exists only for address-book contacts. It is attached with
                // addPerson; other contact sources give null, and no person is added.
                if (remoteParty.contactId != null && remoteParty.contactId.source == ContactSource.ADDRESS_BOOK) {
                    lookUri = ContactsUtil.getLookupUri(remoteParty.contactId.id);
                }
                Intent i = new Intent(context, CallActivity.class).setAction(Intent.ACTION_MAIN)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(extraData);
                // The 0 defaults and null sound mean no default sound, vibration or lights.
                // autoCancel is false, so call notifications stay until they are cancelled or
                // replaced.
                showNotification(i, finalTitle, finalContentText, finalTickerText, finalStyle, finalActions, 0, null, finalId, bitmap,
                        nsmallIcon, finalOngoing, false, finalPriority, finalFullscreenIntent, finalCategory, finalChannelId, NO_COUNT, lookUri);
            });
        }
    }

    /**
     * Runs after a call has ended. Without any non-terminal call, it scans nothing. It looks only
     * at the first call of each conference. A ringing call is re-posted at once under
     * ID_CALL_INCOMING, so with several ringing conferences the last one wins. Among the others, a
     * Trying call is preferred over an Established one, and the last match seen in the loop is
     * used. If nothing is found, the cancelled notifications stay gone.
     */
    private void tryNotifyOtherCall() {
        String[] conferences = Instance.Calls.getNonTerminalCount() > 0 ? Instance.Calls.Conferences.list() : new String[]{};
        CallEvent trying = null;
        CallEvent established = null;
        for (String conference : conferences) {
            CallEvent[] calls = Instance.Calls.Conferences.getCalls(conference);
            if (calls.length == 0) continue;
            Call.State state = Instance.Calls.getState(calls[0]);
            if (state.isTerminal()) continue;
            if (state == Call.State.IncomingRinging){
                doNotification(calls[0], state);
            } else if (state == Call.State.Established) {
                established = calls[0];
            } else if (state == Call.State.Trying) {
                trying = calls[0];
            }
        }
        if (trying != null) {
            doNotification(trying, Call.State.Trying);
        } else if (established != null){
            doNotification(established, Call.State.Established);
        }
    }

    /**
     * Reads the missed counter, then fetches up to MAX_NOTIFICATION_LINES missed events from the
     * legacy call-history stream. A count of 0 or less cancels the notification. An empty fetch
     * returns and leaves any existing notification in place.
     */
    public void showMissedCallNotification(Context context) {
        int count = SoftphoneGuiContext.instance().missedCount.get();
        if (count <= 0) {
            cancelNotification(ID_MISSED_CALL);
            return;
        }
        String contentTitle, contentText, tickerText;
        NotificationCompat.Style style = null;
        // Example: a count of 8 gives limit 5. Five events are fetched, but with 8 above
        // MAX_NOTIFICATION_LINES no inbox lines are built and contentText becomes null, so only
        // the count title is shown.
        int limit = Math.min(count, MAX_NOTIFICATION_LINES);
        CallEventQuery callHistoryEventQuery = new CallEventQuery();
        callHistoryEventQuery.streamKey = StreamQuery.legacyCallHistoryStreamKey();
        // missed calls only
        callHistoryEventQuery.resultMask = 2;
        EventPaging paging = new EventPaging();
        paging.limit = limit;
        EventFetchResult eventFetchResult = Instance.Events.fetch(callHistoryEventQuery, paging);
        if (eventFetchResult.events.length == 0) {
            return;
        }

        contentText = AndroidUtil.getString(R.plurals.lbl_missed_calls, count);
        contentTitle = contentText;
        // Before Android N the app name is not shown in the notification header, so it is appended
        // to the title.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            contentTitle = AndroidUtil.getString(R.string.notification_bullet,
                    contentText,
                    AndroidUtil.getString(R.string.app_name));
        }
        // A count of 1 shows the caller's address as the text. Larger counts show the plural count
        // text.
        if (count > 1) {
            contentText = AndroidUtil.getString(R.plurals.lbl_missed_calls, count);
        } else {
            contentText = MessageUtil.getEventAddress(eventFetchResult.events[0]);
        }
        // The ticker always names the first fetched event's address, whatever the count.
        tickerText = context.getString(R.string.lbl_missed_call_msg, MessageUtil.getEventAddress(eventFetchResult.events[0]));

        // With a single missed call, the text gets the same Diversion-or-account-name suffix as
        // outgoing calls. With 2 to 5 missed calls, each event becomes one inbox line with the
        // same rule.
        if (count == 1) {
            String diversionHeader = eventFetchResult.events[0].getAttribute("Diversion");
            if (!TextUtils.isEmpty(diversionHeader) && AccountUtil.isAccountLevelDiversionHeaderEnabled(eventFetchResult.events[0].getAccountId())) {
                contentText = AndroidUtil.getString(R.string.notification_bullet, contentText, diversionHeader);
            } else if (Utils.showAccountTitle()) {
                contentText = AndroidUtil.getString(R.string.notification_bullet, contentText, eventFetchResult.events[0].getAccountName());
            }
        } else if (count <= MAX_NOTIFICATION_LINES) {
            // Limit the number of notification lines to display
            style = new NotificationCompat.InboxStyle();
            for (Event event : eventFetchResult.events) {
                String diversionHeader = event.getAttribute("Diversion");
                if (!TextUtils.isEmpty(diversionHeader) && AccountUtil.isAccountLevelDiversionHeaderEnabled(event.getAccountId())) {
                    ((NotificationCompat.InboxStyle) style).addLine(AndroidUtil.getString(R.string.notification_bullet,
                            MessageUtil.getEventAddress(event), diversionHeader));
                } else if (Utils.showAccountTitle()) {
                    ((NotificationCompat.InboxStyle) style).addLine(AndroidUtil.getString(R.string.notification_bullet,
                            MessageUtil.getEventAddress(event), event.getAccountName()));
                } else {
                    ((NotificationCompat.InboxStyle) style).addLine(MessageUtil.getEventAddress(event));
                }
            }
        } else {
            contentText = null;
        }
        // Tapping opens HomeActivity with the missed-call action.
        final Intent i = new Intent(context, HomeActivity.class)
                .setAction("cz.dorvezo.softphone.MISSED_CALL")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final int nsmallIcon = R.drawable.ic_notification_call_missed;
        // Only a single missed call loads the caller's avatar, falling back to the app icon.
        // Several calls post at once with no large icon. Both paths auto-cancel and show count as
        // the badge number.
        if (count == 1) {
            StreamParty party = eventFetchResult.events[0].getRemoteUser(0).toStreamParty();
            NotificationCompat.Style finalStyle = style;
            final String finalContentTitle = contentTitle;
            final String finalContentText = contentText;
            mImageLoader.loadNotificationAvatar(party, false, bitmap -> {
                if (bitmap == null) {
                    bitmap = AndroidUtil.getBitmap(R.drawable.icon_notification);
                }
                showNotification(i, finalContentTitle, finalContentText, tickerText, finalStyle, null, NO_COUNT, null, ID_MISSED_CALL, bitmap,
                        nsmallIcon, false, true, Notification.PRIORITY_DEFAULT, null, null, CHANNEL_MISSED_CALL, count, null);
            });
        } else {
            showNotification(i, contentTitle, contentText, tickerText, style, null, NO_COUNT, null, ID_MISSED_CALL, null, nsmallIcon, false,
                    true, Notification.PRIORITY_DEFAULT, null, null, CHANNEL_MISSED_CALL, count, null);
        }
    }

    /**
     * Builds but does not post a status notification on the library channel, which
     * deleteNotificationChannels always keeps. Tapping it opens the launcher alias component.
     * Before Android N the status text is the content text under an app-name title; from N on it
     * is the title. The optional exit action broadcasts to NotificationBroadcastReceiver.
     */
    public static Notification createStatusNotification(Context context, @NonNull String statusText, @DrawableRes int icon, int priority, boolean exitButton) {
        Intent i = new Intent().setComponent(new ComponentName(context, "cz.dorvezo.softphone.LauncherAlias")).setAction(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Instance.Notifications.CHANNEL_ID);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setTicker(statusText);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder.setContentText(statusText);
            builder.setContentTitle(AndroidUtil.getString(R.string.app_name));
        } else {
            builder.setContentTitle(statusText);
        }
        builder.setSmallIcon(icon);
        builder.setLargeIcon(AndroidUtil.getBitmap(R.drawable.icon_notification));
        builder.setPriority(priority);

        if (exitButton) {
            Intent intent = new Intent("cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST", null, context, NotificationBroadcastReceiver.class);
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_exit, AndroidUtil.getString(R.string.exit), PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)));
        }

        return builder.build();
    }

    /**
     * Posts under ID_MESSAGE only when at least one message is unread and DND is not active for
     * the message's account.
     */
    private void doNotification(MessageEvent ev, UnreadMessagesInfo unreadMessagesInfo) {
        int totalMessages = unreadMessagesInfo.getUnreadMessageList().size();
        if (totalMessages <= 0 || Instance.Registration.isDndActive(ev
                .getAccountId())) {
            return;
        }
        doNotification(ev, unreadMessagesInfo, ID_MESSAGE);
    }

    /**
     * Builds the message notifications. From Android N, each conversation gets its own child
     * notification keyed by stream key. A summary is added unless exactly one conversation is
     * unread; before N, only a single inbox-style notification is posted. A stream "notify"
     * attribute of false suppresses everything, and a missing attribute counts as true.
     */
    private void doNotification(MessageEvent event, UnreadMessagesInfo unreadMessagesInfo, int notificationId) {
        boolean shouldNotify = Types.toBool(event.getStream().getAttribute("notify"), true);
        if (!shouldNotify) return;

        final Context context = AndroidUtil.getContext();
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        String title;

        final boolean longContent;
        final String contentText;
        final StreamParty party = event.getRemoteUser(0).toStreamParty();
        final String originalPartyUri = party.getCurrentTransportUri();

        // Several conversations give an app-name title and a text built from the unread message
        // count and the conversation count. A single conversation uses the chat name as title. On
        // API 23 or lower it uses the app name instead, and long message lines.
        if (unreadMessagesInfo.getConversationCount() > 1) {
            title = AndroidUtil.getString(R.string.app_name);
            longContent = true;
            contentText = AndroidUtil.getString(R.string.lbl_msg_conversation,
                    unreadMessagesInfo.getUnreadMessageList().size(),
                    unreadMessagesInfo.getConversationCount());
        } else {
            title = MessageUtil.getChatName(event.getStream());
            longContent = Build.VERSION.SDK_INT <= 23;
            if (longContent) {
                title = AndroidUtil.getString(R.string.app_name);
            }
            contentText = AndroidUtil
                .getString(R.plurals.messages, unreadMessagesInfo.getUnreadMessageList().size());
        }

        // With a single unread conversation the intent opens MessageDetailActivity; otherwise it
        // opens HomeActivity.
        Intent i = getConversationIntent(context, unreadMessagesInfo.isOnlyOneConversationUnread());

        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        int notificationPriority = Notification.PRIORITY_DEFAULT;
        // Except for the auto-hide id, the notification gets high priority and a mark-read action.
        // That action carries the stream key of every unread message, one entry per message, so
        // keys can repeat. A single conversation also gets a reply action and a streamKey extra on
        // the intent; several conversations get a view action.
        if (notificationId != ID_MESSAGE_AUTOHIDE) {
            notificationPriority = Notification.PRIORITY_HIGH;
            ArrayList<String> streamKeyList = new ArrayList<>();
            for (MessageEvent ev : unreadMessagesInfo.getUnreadMessageList()) {
                streamKeyList.add(ev.getStreamKey());
            }
            actions.add(createMarkReadAction(context, streamKeyList, notificationId));
            if (unreadMessagesInfo.isOnlyOneConversationUnread()) {
                i.putExtra("streamKey", event.getStreamKey());
                actions.add(createReplyAction(context, i, event.getStreamKey(), notificationId));
            } else {
                actions.add(createMessageViewAction(i));
            }
        }

        final boolean vibrate = Types.toBool(event.getStream().getAttribute("vibrate"), true);

        // Groups conversations by stream key in first-seen order. Each group starts with its first
        // message as text and one line, and each further message adds a line and raises the count.
        LinkedHashMap<String, NotificationGroup> groups = new LinkedHashMap<>();

        for (MessageEvent ev : unreadMessagesInfo.getUnreadMessageList()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String key = ev.getStreamKey();
                String groupTitle = MessageUtil.getChatName(ev.getStream());
                if (!groups.containsKey(key)) {
                    StreamParty streamParty = ev.getRemoteUser(0).toStreamParty();
                    String line = MessageUtil.getMessage(ev, false);
                    NotificationCompat.InboxStyle groupStyle = new NotificationCompat.InboxStyle();
                    groupStyle.addLine(line);
                    groups.put(key, new NotificationGroup(groupStyle, groupTitle, line, key, streamParty));
                } else {
                    NotificationGroup group = groups.get(key);
                    group.incrementCount();
                    group.getStyle().addLine(MessageUtil.getMessage(ev, false));
                }
            }
            // Every unread message also becomes a line of the summary style, using longContent
            // formatting.
            style.addLine(MessageUtil.getMessage(ev, longContent));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            for (Map.Entry<String, NotificationGroup> g : groups.entrySet()) {
                NotificationGroup group = g.getValue();
                // The child id is derived from the stream key, so each conversation's notification
                // replaces only its own earlier version. Its mark-read and reply actions cover
                // that one stream only.
                int groupId = Utils.getUniqueIdFromString(group.getStreamKey());
                // Each group gets its own conversation intent bound to its stream key
                ArrayList<NotificationCompat.Action> groupActions = new ArrayList<>();
                Intent groupIntent = getConversationIntent(context, true);
                groupIntent.putExtra("streamKey", group.getStreamKey());
                ArrayList<String> streamKeyList = new ArrayList<>();
                streamKeyList.add(group.getStreamKey());
                groupActions.add(createMarkReadAction(context, streamKeyList, groupId));
                groupActions.add(createReplyAction(context, groupIntent, group.getStreamKey(), groupId));
                String lookUri = null;
                if (party.contactId != null && party.contactId.source == ContactSource.ADDRESS_BOOK) {
                    lookUri = ContactsUtil.getLookupUri(party.contactId.id);
                }
                int priority = notificationPriority;
                String uri = lookUri;
                // Children are posted from the avatar callback as group members, not summaries.
                // They use mSoundUri, DEFAULT_ALL and the current message channel, and carry no
                // badge number.
                mImageLoader.loadNotificationAvatar(group.getStreamParty(), false, bitmap -> {
                    if (bitmap == null) {
                        int bitmapSize = Units.dp(40.0f);
                        bitmap = AvatarDrawable.getDefaultNotificationBitmap(group.getStreamParty().displayName,
                            group.getStreamParty().getCurrentTransportUri(), bitmapSize);
                    }
                    showNotification(groupIntent, group.getTitle(), group.getText(), group.getText(), group.getStyle(), groupActions,
                            Notification.DEFAULT_ALL, mSoundUri, groupId, bitmap, R.drawable.ic_notification_message, false,
                            true, priority, null, "msg", mChannelMessageId, NO_COUNT, MESSAGE_GROUP_NAME, false, uri);
                });
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && unreadMessagesInfo.isOnlyOneConversationUnread()) {
            // Special case. No need to do any other actions. Main notification dispatch was handled in grouped notifications
            return;
        }
        // The summary line under the inbox list shows the count text chosen above.
        style.setSummaryText(contentText);

        final String notification = Types.toString(event.getStream().getAttribute("notification"));
        final Uri soundUri;
        // A per-stream "notification" attribute picks the sound only before Android O. From O on,
        // mSoundUri is passed to the builder and the channel supplies the sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && notification != null) {
            soundUri = Uri.parse(notification);
        } else {
            soundUri = mSoundUri;
        }
        final int nsmallIcon;
        int numberOfUnheardMessages = unreadMessagesInfo.getUnreadMessageList().size();
        final String channel;
        nsmallIcon = R.drawable.ic_notification_message;
        // A channel whose id equals the stream key takes precedence when it exists. It can only
        // exist on O and later; otherwise the current message channel is used.
        channel = isNotificationChannelExist(event.getStreamKey()) ? event.getStreamKey() : mChannelMessageId;
        final int numMsgs = numberOfUnheardMessages;
        String lookUri = null;
        if (party.contactId != null && party.contactId.source == ContactSource.ADDRESS_BOOK) {
            lookUri = ContactsUtil.getLookupUri(party.contactId.id);
        }
        final String finalLookUri = lookUri;
        final String finalTitle = title;
        final int finalPriority = notificationPriority;
        // The summary posts under notificationId as the group summary, with the unread message
        // count as its badge number.
        mImageLoader.loadNotificationAvatar(party, false, bitmap -> {
            if (bitmap == null) {
                int bitmapSize = Units.dp(40.0f);
                bitmap = AvatarDrawable.getDefaultNotificationBitmap(originalPartyUri, party.getCurrentTransportUri(), bitmapSize);
            }
            showNotification(i, finalTitle, contentText, contentText, style, actions, Notification.DEFAULT_ALL, soundUri, notificationId, bitmap, nsmallIcon, false, true, finalPriority, null, "msg", channel, numMsgs, MESSAGE_GROUP_NAME, true, finalLookUri);
        });
    }

    /**
     * Before Android O there are no channels, so this reports false.
     */
    private boolean isNotificationChannelExist(String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return false;
        else {
            NotificationChannel notificationChannel = mManager.getNotificationChannel(channelId);
            return notificationChannel != null;
        }
    }

    public void showPushNotification(String contentText) {
        showPushNotification(contentText, null);
    }

    /**
     * Push texts always reuse ID_PUSH, so a new push replaces the previous one.
     */
    public void showPushNotification(String contentText, NotificationCompat.Style style) {
        showNotification(contentText, ID_PUSH, CHANNEL_PUSH, null, style);
    }

    /**
     * Picks the account through the "s" selector, falling back to "s_elsewhere". An unknown
     * selector drops the push; a missing selector leaves account null. The alert is looked up as a
     * string resource name. A result of 0 makes the raw alert text the message, without
     * placeholder substitution. A resolved resource gets its placeholders filled from data, and a
     * resource that fails to load is logged to Crashlytics when supported, after which the push is
     * dropped.
     */
    protected void processPushNotification(Map<String, String> data, String alert) {
        String message;

        String selector = data.get(data.get("s") != null ? "s" : "s_elsewhere");
        final Xml account;
        if (selector != null) {
            String accountId = Instance.Registration.getAccountIdForSelector(selector);
            if (accountId == null) {
                LOG.debug("Ignoring push notification, account with provided selector doesn't exist.");
                return;
            }
            account = Instance.Registration.getAccount(accountId).getXml();
        } else {
            account = null;
        }

        int resourceId = AndroidUtil.getStringResIdByName(alert);
        if (resourceId == 0) {
            message = alert;
            LOG.debug("Unknown alert resource id.");
        } else {
            try {
                message = AndroidUtil.getString(resourceId);
            } catch (Resources.NotFoundException e) {
                String errorDetail = String.format(Locale.ROOT, "ResourceNotFoundException for string name: \"%s\", resource id: %d", alert, resourceId);
                if (SoftphoneGuiContext.instance().isCrashlyticsSupported()) {
                    FirebaseCrashlytics.getInstance().log(LOG.tag + errorDetail);
                }
                return;
            }
            message = getPushMessageToDisplay(data, message);
        }
        LOG.debug("Push message: %s", message);

        // An answered-elsewhere push is shown only when the selected account has
        // saveAndNotifyCallsAnsweredElseWhere set to "1". It never falls through to the generic
        // push, and with no selector it is dropped.
        if (alert.equals("incoming_call_answered_elsewhere")) {
            if (account != null && "1".equals(account.getChildValue("saveAndNotifyCallsAnsweredElseWhere"))) {
                showNotification(message, NotificationHandler.ID_CALL_INCOMING_ANSWERED_ELSEWHERE, NotificationHandler.CHANNEL_CALL_INCOMING, "cz.dorvezo.softphone.MISSED_CALL", null);
            }
            return;
        }
        showPushNotification(message, new NotificationCompat.BigTextStyle().bigText(message));
    }

    /**
     * Checks the setting on the default account, not on the call's own account. The peer is named
     * by display name when a contact id is present, and by transport URI otherwise.
     */
    public void showCallAnsweredElseWhereNotification(CallEvent event) {
        Xml accountXml = Instance.Registration.getDefaultAccount().getXml();
        if (accountXml == null || !"1".equals(accountXml.getChildValue("saveAndNotifyCallsAnsweredElseWhere")))
            return;

        StreamParty streamParty = event.getRemoteUser().toStreamParty();
        String peerName = streamParty.contactId != null ? streamParty.displayName :
                streamParty.getCurrentTransportUri();
        String message = AndroidUtil.getString(R.string.incoming_call_answered_elsewhere).replace("%name%", peerName);
        showNotification(message, NotificationHandler.ID_CALL_INCOMING_ANSWERED_ELSEWHERE, NotificationHandler.CHANNEL_CALL_INCOMING, "cz.dorvezo.softphone.MISSED_CALL", null);
    }

    /**
     * Opens HomeActivity when tapped. The intent action is set only when a non-empty one is given.
     */
    public void showNotification(String contentText, int id, String channel, String actionInIntent, NotificationCompat.Style style) {
        Intent i = new Intent(AndroidUtil.getContext(), HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(actionInIntent)) {
            i.setAction(actionInIntent);
        }
        showNotification(i, contentText, style, id, channel);
    }

    /**
     * Uses the app name as title, the text as ticker, the app icon as both large and small icon,
     * and DEFAULT_ALL, without auto-cancel.
     */
    public void showNotification(Intent i, String contentText, NotificationCompat.Style style, int id, String channel) {
        final String contentTitle = AndroidUtil.getString(R.string.app_name);
        final String tickerText = contentText;
        final Bitmap bitmap = AndroidUtil.getBitmap(R.drawable.icon_notification);
        final int nsmallIcon = R.drawable.icon_notification;
        showNotification(i, contentTitle, contentText, tickerText, style, null, Notification.DEFAULT_ALL, null, id, bitmap, nsmallIcon, false, false, Notification.PRIORITY_DEFAULT, null, null, channel, NO_COUNT, null);
    }

    /**
     * A null record cancels the voicemail notification. A record with no new messages returns and
     * leaves any existing one in place. Otherwise the text combines the account title with the new
     * and old message counts, and the notification auto-cancels.
     */
    public void showVoicemailNotification(@NonNull AccountXml accountXml, @Nullable Voicemail.Record record) {
        if (record == null) {
            cancelNotification(ID_VOICEMAIL);
            return;
        }
        if (record.newMessages == 0) {
            return;
        }
        final Context context = AndroidUtil.getContext();
        Intent intent = new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final String contentText = AndroidUtil
                .getString(R.string.voice_mail_notification, accountXml.getString("title"),
                        record.newMessages, record.oldMessages);
        showNotification(intent, AndroidUtil.getString(R.string.app_name), contentText, contentText,
                new NotificationCompat.BigTextStyle().bigText(contentText), null, 0, null, ID_VOICEMAIL,
                null, R.drawable.ic_voicemail_black_36dp, false, true, Notification.PRIORITY_DEFAULT, null, null, CHANNEL_VOICEMAIL,
                NO_COUNT, null);
    }

    /**
     * The on-hold notice uses its own id, so it stays alongside the in-progress notification. It
     * sets DUMMY_SOUND and high priority, but on Android O and later the silent in-progress
     * channel governs sound and importance.
     */
    public void showCallOnHoldNotification() {
        final Context context = AndroidUtil.getContext();
        final String contentTitle = AndroidUtil.getString(R.string.app_name);
        final String contentText = AndroidUtil.getString(R.string.on_hold_automatically);
        final String tickerText = contentText;
        final Bitmap bitmap = AndroidUtil.getBitmap(R.drawable.icon_notification);
        final int defaults = 0;
        final Uri soundUri = DUMMY_SOUND;
        final int nsmallIcon = R.drawable.ic_notification_call;
        final int priority = Notification.PRIORITY_HIGH;
        final Intent i = new Intent(context, CallActivity.class).setAction(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final int id = ID_CALL_PUT_ON_HOLD;
        showNotification(i, contentTitle, contentText, tickerText, null, null, defaults, soundUri, id, bitmap, nsmallIcon, false, false, priority, null, null, CHANNEL_CALL_IN_PROGRESS, NO_COUNT, null);
    }

    /**
     * Passing null for the group name and the summary flag keeps the notification out of any
     * group.
     */
    protected void showNotification(Intent i, String contentTitle, String contentText, String tickerText, NotificationCompat.Style style,
            @Nullable ArrayList<NotificationCompat.Action> actions, int defaults, Uri soundUri, int id, Bitmap bitmap, int nsmallIcon,
            boolean ongoing, boolean autoCancel, int priority, PendingIntent fullscreenIntent, String category, @NonNull String channel, int numMsgs, String lookUri) {
        showNotification(i, contentTitle, contentText, tickerText, style, actions, defaults, soundUri, id, bitmap, nsmallIcon, ongoing,
                autoCancel, priority, fullscreenIntent, category, channel, numMsgs, null, null, lookUri);
    }

    // Show notification with optional lookupUri
    protected void showNotification(Intent i, String contentTitle, String contentText, String tickerText, NotificationCompat.Style style,
            @Nullable ArrayList<NotificationCompat.Action> actions, int defaults, Uri soundUri, int id, Bitmap bitmap, int nsmallIcon,
            boolean ongoing, boolean autoCancel, int priority, PendingIntent fullscreenIntent, String category, @NonNull String channel, int numMsgs, String groupName, Boolean isGroup, String lookUri) {
        // The content PendingIntent uses the notification id as its request code with
        // FLAG_UPDATE_CURRENT. Different ids keep separate PendingIntents, while reposting the
        // same id refreshes the intent's extras.
        final Context context = AndroidUtil.getContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setContentIntent(PendingIntent.getActivity(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentText(contentText)
                .setContentTitle(contentTitle)
                .setLargeIcon(bitmap)
                .setSmallIcon(nsmallIcon)
                .setTicker(tickerText)
                .setPriority(priority);
        if (category != null) {
            builder.setCategory(category);
        }
        // setNumber is called only when a real count is given; NO_COUNT leaves the badge number
        // unset.
        if (numMsgs != NO_COUNT) {
            builder.setNumber(numMsgs);
        }
        if (fullscreenIntent != null) {
            builder.setFullScreenIntent(fullscreenIntent, true);
        }
        if (autoCancel) {
            builder.setAutoCancel(true);
        }
        if (style != null) {
            builder.setStyle(style);
        }
        if (actions != null) {
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }
        if (groupName != null) {
            builder.setGroup(groupName);
        }
        // A null isGroup leaves the summary flag unset; true marks this notification as the group
        // summary.
        if (isGroup != null) {
            builder.setGroupSummary(isGroup);
        }
        if (ongoing) {
            builder.setOngoing(true);
        }
        if (lookUri != null) {
            builder.addPerson(lookUri);
        }
        // An explicit sound removes DEFAULT_SOUND from defaults so the URI is not overridden by
        // the default sound. Example: DEFAULT_ALL becomes vibrate plus lights. setDefaults runs
        // last so it sees the adjusted value.
        if (soundUri != null) {
            builder.setSound(soundUri);
            defaults &= ~Notification.DEFAULT_SOUND;
            builder.setVibrate(null);
        }
        builder.setDefaults(defaults);

        Notification notification = builder.build();
        // The same id replaces an existing notification from this app instead of adding another
        // one.
        mManager.notify(id, notification);
    }

    public void cancelNotification(int id) {
        mManager.cancel(id);
    }

    /**
     * Cancels only the in-progress call id; ringing and on-hold notifications stay.
     */
    public void cancelRunningNotifications() {
        mManager.cancel(ID_CALL_IN_PROGRESS);
    }

    public void cancelAllNotifications() {
        mManager.cancelAll();
    }

    public String getChannelMessageId() {
        return mChannelMessageId;
    }

    /**
     * Source-only annotation listing the allowed channel ids. CHANNEL_INFO and the silent message
     * id are not among them.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            CHANNEL_MESSAGE,
            CHANNEL_MISSED_CALL,
            CHANNEL_CALL_INCOMING,
            CHANNEL_CALL_IN_PROGRESS,
            CHANNEL_VOICEMAIL,
            CHANNEL_PUSH})

    public @interface Channel {
    }

    /**
     * flag = true allows bitwise OR combinations of the three default bits.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {
            Notification.DEFAULT_VIBRATE,
            Notification.DEFAULT_SOUND,
            Notification.DEFAULT_LIGHTS})
    public @interface Defaults {
    }

    /**
     * Broadcasts to NotificationBroadcastReceiver with the call's event id. PendingIntents are
     * matched by action and component, not extras. With request code 0 and FLAG_UPDATE_CURRENT,
     * the same action string therefore reuses one PendingIntent, and its eventId is rewritten to
     * the latest call.
     */
    private static PendingIntent createCallNotificationPendingIntent(Context context, String action, long eventId) {
        Intent declineCallIntent = new Intent(action, null, context, NotificationBroadcastReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putLong("eventId", eventId);
        declineCallIntent.putExtras(bundle);
        return PendingIntent.getBroadcast(context, 0, declineCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationCompat.Action createDismissAction(Context context, long eventId) {
        PendingIntent declineCallPendingIntent = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL", eventId);
        return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp, AndroidUtil.getString(R.string.dismiss), declineCallPendingIntent);
    }

    private NotificationCompat.Action createAnswerAction(Context context, long eventId) {
        PendingIntent answerPendingIntent = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL", eventId);
        return new NotificationCompat.Action(R.drawable.ic_call_black_24dp, AndroidUtil.getString(R.string.answer), answerPendingIntent);
    }

    private NotificationCompat.Action createAnswerVideoAction(Context context, long eventId) {
        PendingIntent answerPendingIntent = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL_VIDEO", eventId);
        return new NotificationCompat.Action(R.drawable.ic_videocam_black_24dp, AndroidUtil.getString(R.string.lbl_answer_video_short), answerPendingIntent);
    }

    private NotificationCompat.Action createAnswerNoVideoAction(Context context, long eventId) {
        PendingIntent answerPendingIntent = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL", eventId);
        return new NotificationCompat.Action(R.drawable.ic_videocam_off_black, AndroidUtil.getString(R.string.lbl_answer_audio_short), answerPendingIntent);
    }

    private NotificationCompat.Action createHangupAction(Context context, long eventId) {
        PendingIntent hangupAllCallsPendingIntent = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL", eventId);
        // The "hang up all" label is chosen when more than one conference exists at the moment the
        // action is built.
        String message = AndroidUtil.getString(Instance.Calls.Conferences.count() > 1 ? R.string.lbl_hang_up_all : R.string.lbl_hang_up);
        return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp, message, hangupAllCallsPendingIntent);
    }

    /**
     * The notification id is appended to the action string so each notification gets its own
     * PendingIntent, since differing extras alone would not keep them apart. The bundle carries
     * the stream keys and the id.
     */
    private NotificationCompat.Action createMarkReadAction(Context context, ArrayList<String> key, int id) {
        Intent markReadIntent = new Intent("cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ" + id, null, context, NotificationBroadcastReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("streamKey", key);
        bundle.putInt("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT", id);
        markReadIntent.putExtras(bundle);
        return new NotificationCompat.Action(R.drawable.ic_reply_white_24dp,
                AndroidUtil.getString(R.string.mark_as_read),
                PendingIntent.getBroadcast(context, 0, markReadIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Below API 22 the reply action only opens the conversation, with a showKeyboard extra of 0,
     * as a one-shot PendingIntent. From API 22 on it offers inline reply through RemoteInput and
     * broadcasts with an action string suffixed by the notification id, so every conversation's
     * reply intent stays distinct.
     */
    private NotificationCompat.Action createReplyAction(Context context, Intent replyIntent, String streamKey, int notificationId) {
        Intent simplyShowConversationIntent = new Intent(replyIntent).putExtra("showKeyboard", 0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return new NotificationCompat.Action(R.drawable.ic_reply_white_24dp, AndroidUtil.getString(R.string.reply), PendingIntent
                    .getActivity(AndroidUtil.getContext(), 0, simplyShowConversationIntent, PendingIntent.FLAG_ONE_SHOT));
        } else {
            RemoteInput remoteInput = new RemoteInput.Builder("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT")
                    .setLabel(AndroidUtil.getString(R.string.reply)).build();
            Intent replyPendingIntent = new Intent("cz.dorvezo.gui.ACTION_MESSAGE_REPLY" + notificationId, null, context, NotificationBroadcastReceiver.class);
            Bundle bundle = new Bundle();
            bundle.putString("streamKey", streamKey);
            bundle.putInt("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT", notificationId);
            replyPendingIntent.putExtras(bundle);
            return (new NotificationCompat.Action.Builder(R.drawable.ic_reply_white_24dp, AndroidUtil.getString(R.string.reply), PendingIntent.getBroadcast(context, 0, replyPendingIntent, PendingIntent.FLAG_UPDATE_CURRENT))).addRemoteInput(remoteInput).build();
        }
    }

    /**
     * Opens the given conversation intent as a one-shot PendingIntent.
     */
    private NotificationCompat.Action createMessageViewAction(Intent replyIntent) {
        return new NotificationCompat.Action(R.drawable.ic_view_stream_white_24dp, AndroidUtil
                .getString(R.string.view), PendingIntent
                .getActivity(AndroidUtil.getContext(), 0, replyIntent, PendingIntent.FLAG_ONE_SHOT));
    }

    private NotificationCompat.Action createDoNotShowDndNotificationAction(Intent dismissNotificationIntent) {
        return new NotificationCompat.Action(R.drawable.ic_info_24dp,
                AndroidUtil.getString(R.string.do_not_show_again),
                PendingIntent.getBroadcast(AndroidUtil.getContext(), 0, dismissNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * true targets MessageDetailActivity and false targets HomeActivity, both with the message
     * action.
     */
    private Intent getConversationIntent(Context context, boolean allRead) {
        return new Intent(context, allRead ? MessageDetailActivity.class : HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setAction("cz.dorvezo.softphone.MESSAGE");
    }

    /**
     * Uses the remote address as title. Before Android N the app name is appended, as in the
     * missed-call title.
     */
    private String getCallNotificationTitle(CallEvent event) {
        String title;
        title = MessageUtil.getEventAddress(event);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            title = AndroidUtil.getString(R.string.notification_bullet, title, AndroidUtil.getString(R.string.app_name));
        }
        return title;
    }

    /**
     * For every non-null entry, replaces "%key%" with its value. For key "c" (in any case), it
     * also cuts the value at the first '@', matches it against contacts, and uses a found display
     * name to fill "%name%". Example: c="1001@host" with "Call from %name%" gives "Call from 1001"
     * when no contact matches. Because a "%name%" already replaced by an earlier entry is gone,
     * the entry order decides which value lands there.
     */
    @NonNull
    private String getPushMessageToDisplay(@NonNull Map<String, String> data, @NonNull String notification) {
        String displayedMessage = notification;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String replacementValue = entry.getValue();
            if (replacementValue != null) {
                String key = entry.getKey();
                displayedMessage = displayedMessage.replace('%' + key + '%', replacementValue);

                if (key.equalsIgnoreCase("c")) {
                    String addr = replacementValue;
                    int index = addr.indexOf('@');
                    if (index != -1) {
                        addr = addr.substring(0, index);
                    }

                    StreamParty streamParty = new StreamParty();
                    streamParty.setCurrentTransportUri(addr);
                    streamParty.match(null);
                    if (!TextUtils.isEmpty(streamParty.displayName)) {
                        addr = streamParty.displayName;
                    }

                    displayedMessage = displayedMessage.replace("%name%", addr);
                }
            }
        }
        return displayedMessage;
    }

    /**
     * Chooses the message channel and sound from the default account's text tone. A null tone or
     * "default" gives CHANNEL_MESSAGE and no URI; "silent" gives the silent channel and no URI.
     * Any other tone is parsed as a URI, and on O and later the channel id becomes CHANNEL_MESSAGE
     * plus "_" plus the URI's last path segment. Before O the channel id is left unchanged. No
     * channel is created here.
     */
    public void updateNotificationAttributes() {
        String defaultAccountId = Instance.Registration.getDefaultAccountId();
        RingtoneItem ringtoneItem = RingtoneHandler.getInstance().getCurrentTextTone(defaultAccountId);
        if (ringtoneItem == null || ringtoneItem.getResource().equals("default")) {
            mChannelMessageId = CHANNEL_MESSAGE;
            mSoundUri = null;
        } else if (ringtoneItem.getResource().equals("silent")) {
            mChannelMessageId = CHANNEL_MESSAGE_SILENT;
            mSoundUri = null;
        } else {
            mSoundUri = Uri.parse(ringtoneItem.getResource().toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mChannelMessageId = String.format(Locale.ROOT, "%1$s_%2$s", CHANNEL_MESSAGE, mSoundUri.getLastPathSegment());
            }
        }
    }

    /**
     * Deletes channels that are no longer listed, which removes the previous message channel once
     * the id has changed, then creates the current one. Sound is off only when the id ends with
     * the silent suffix. A custom tone is installed with alarm usage from mSoundUri.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void updateNotificationChannel() {
        deleteNotificationChannels();
        createNotificationChannel(mChannelMessageId,
                AndroidUtil.getString(R.string.channel_messages),
                NotificationManager.IMPORTANCE_DEFAULT,
        /*enableLights*/ true,
        /*enableVibration*/ true,
        /*showBadge*/ true,
        /*withSound*/ !mChannelMessageId.endsWith(CHANNEL_MESSAGE_SILENT));
    }
}
