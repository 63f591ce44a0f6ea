/*
 * Turns library callbacks (new messages, voicemail, registration and network changes, certificate
 * failures, push tests, contact and preference changes) into notifications, dialogs, toasts and
 * state updates. onCreate builds the NotificationHandler that the notification methods delegate
 * to, so it must run before them; much of that work is posted to AndroidUtil.handler.
 * updateStatusNotification derives a status text and icon from library state and hands the result
 * to Instance.Notifications.update. It also chooses the push handler, the first activity opened
 * from the launcher, and the CameraX and WorkManager configuration, and starts ExitService,
 * deferring that on Android O and later until a resumed activity finds the process in the
 * foreground.
 */
package cz.dorvezo.softphone.app;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraXConfig;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.contact.ContactInsertUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.overlay.InCallOverlayManager;
import cz.dorvezo.softphone.push.FirebasePushHandler;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.service.ExitService;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.wizard.WelcomeWizardActivity;

import java.security.cert.X509Certificate;
import java.util.Map;

public abstract class SoftphoneApplication extends Application
        implements Application.OnTerminated,
                Listeners.OnCertificateVerification,
                Listeners.OnNewMessage,
                Listeners.OnPushTestArrived,
                Listeners.OnPushTestScheduled,
                Listeners.OnRegistrationStateChanged,
                Listeners.OnVoicemail,
                Listeners.OnEventsChanged,
                Listeners.OnContactsChanged,
                GuiContext.OnKeyChanged,
                NotificationListener,
                CameraXConfig.Provider,
                androidx.work.Configuration.Provider {

    /** Shared preferences with records in format "account id": "cached voicemail count". */
    private static final String SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT = "SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT";
    /**
     * Alias for main launcher {@link Activity} - {@link WelcomeWizardActivity} or {@link
     * HomeActivity} depending on if initial wizard was finished or not.
     */
    public static final String ALIAS_LAUNCHER = "cz.dorvezo.softphone.LauncherAlias";
    public static final String ALIAS_MEDIA = "cz.dorvezo.softphone.message.MediaAlias";
    public static final String ALIAS_DIAL = "cz.dorvezo.softphone.DialAlias";

    /**
     * Set only on Android O and later; kept so the resume listener can be unregistered once
     * ExitService has started.
     */
    private LifecycleListeners.OnActivityResumed mExitServiceStartCb;
    private NotificationHandler mNotificationHandler;

    /**
     * Casts the global application context, so it throws ClassCastException if the process's
     * Application is not this class.
     */
    public static @NonNull SoftphoneApplication instance() {
        return (SoftphoneApplication)AndroidUtil.getApplicationContext();
    }

    /**
     * True while a certificate dialog is on screen; abort, cancel and trust each reset it, so a
     * later failure can show a new dialog.
     */
    private boolean mCertificateAlertShown = false;

    /** {@inheritDoc}*/
    @Override
    protected void onLibraryLoaded(){
        super.onLibraryLoaded();
        updateStatusNotification();
    }

    /** {@inheritDoc}*/
    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before GuiCallHandler.init and the cancel call below, both of which use it.
        mNotificationHandler = new NotificationHandler();
        GuiCallHandler.init(mNotificationHandler);
        Application.onTerminated.add(this);
        // Removes any incoming-call notification (id 300) during start-up.
        cancelCallNotification();

        // Before Android O the service starts at once; from O on, background service starts are
        // restricted, so the start waits for a resumed activity in a foreground process.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(new Intent(this, ExitService.class));
        } else {
            registerExitServiceStartCallback();
        }
    }

    /** {@inheritDoc}*/
    @Override
    public void onStart() {
        super.onStart();
        // Refreshes registrations and the status notification each time the application starts.
        Instance.Registration.updateAll();
        updateStatusNotification();
        InCallOverlayManager.initialize();
        migrateQuickDial();
    }


    /**
     * Method to be called when app is started from launcher icon
     */
    @Override
    public void initBaseUI(Activity startActivity) {
        Intent intent;
        // A finished wizard leads to HomeActivity without a transition animation; otherwise the
        // wizard opens again. CLEAR_TOP, set in both cases, closes activities above an existing
        // instance of the target.
        if (WelcomeWizardActivity.isWizardDone()) {
            intent = new Intent(startActivity, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            intent = new Intent(startActivity, WelcomeWizardActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity.startActivity(intent);
    }

    @NonNull
    @Override
    public CameraXConfig getCameraXConfig() {
        return Camera2Config.defaultConfig();
    }

    /**
     * WorkManager (recordings migration) starts on first use with this configuration: its work runs in the app's
     * one process, named after the package.
     */
    @NonNull
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }

    @NonNull
    @Override
    public PushHandler createPushHandler() {
        boolean usePN = GuiContext.instance().pushNotificationsEnabled.get();
        // FCM is used only when the preference is on and at least one FirebaseApp is initialised.
        // If the preference is on but none is, the preference is switched off, so later calls go
        // straight to the dummy handler.
        if (usePN) {
            if (FirebaseApp.getApps(this).size() != 0) {
                LOG.info("Using FCM for push");
                return new FirebasePushHandler();
            } else {
                LOG.info("PN enabled but FCM not available, disabling PN");
                GuiContext.instance().pushNotificationsEnabled.set(false);
            }
        }
        LOG.info("Push disabled");
        return new DummyPushHandler();
    }

    /** {@inheritDoc} */
    @Override
    public void onNewMessage(@NonNull MessageEvent event) {
        // A new message carries no call state, hence the null.
        doNotification(event, null);
    }

    @Override
    public void doNotification(@NonNull Event event, @Nullable Call.State callState) {
        // Posted to AndroidUtil.handler so the notification work runs on that handler's thread,
        // not the library thread that called in.
        AndroidUtil.handler.post(() -> mNotificationHandler.doNotification(event, callState));
    }


    @Override
    protected void processPushAlert(@NonNull Map<String, String> alert, @NonNull String validators) {
        mNotificationHandler.processPushNotification(alert, validators);
    }

    /** {@inheritDoc}*/
    @Override
    public void onPushTestScheduled(@Nullable String accountId, @NonNull PushTestScheduleResult result){
        // On failure the result value is passed to the toast string as a format argument.
        if ( result == PushTestScheduleResult.Success){
            AndroidUtil.toast(/* isLong= */true, R.string.push_test_scheduled);
        } else {
            AndroidUtil.toast(/* isLong= */true, R.string.push_test_failed, result);
        }
    }

    /** {@inheritDoc}*/
    @Override
    public void onPushTestArrived(@Nullable String accountId){
        mNotificationHandler.showPushNotification(getString(R.string.push_test_arrived));
        AndroidUtil.toast(/* isLong= */true, R.string.push_test_working);
    }

    /** {@inheritDoc}*/
    @Override
    public void onVoicemail(@Nullable String accountId, @Nullable Voicemail.Record state) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT, MODE_PRIVATE);
        // The cache file maps account id to the last notified count, and a missing entry reads as
        // 0. A null record counts as 0 new messages too. Example: cache 2 and record 3 give a
        // notification and store 3; a second record of 3 returns here with nothing shown.
        final int oldNewMessageCount = prefs.getInt(accountId, 0);
        final int newNewMessageCount = state != null ? state.newMessages : 0;
        if (oldNewMessageCount == newNewMessageCount) {
            return;
        }
        // The count is stored only after a notification is shown, so a null or unknown account
        // leaves the cache as it was and is compared again on the next call.
        if (accountId == null) {
            return; // Self defense.
        }
        final AccountXml account = Instance.Registration.getAccount(accountId);
        if (account == null) {
            return;
        }
        mNotificationHandler.showVoicemailNotification(account, state);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(accountId, newNewMessageCount);
        editor.apply();
    }

    /**
     * Cancel notification with specified ID.
     *
     * @param notificationId Notification id.
     */
    public void cancelMessageNotification(int notificationId) {
        mNotificationHandler.cancelNotification(notificationId);
    }

    public String getMessageChannel() {
        return mNotificationHandler.getChannelMessageId();
    }

    /**
     * Cancel message notifications.
     */
    public void cancelMessageNotification() {
        // Cancelling matches by id, so 100 and 101 must equal the ids under which
        // NotificationHandler posts message notifications.
        mNotificationHandler.cancelNotification(100);
        mNotificationHandler.cancelNotification(101);
    }

    /**
     * Cancel notification for incoming calls.
     */
    public void cancelCallNotification() {
        // Id 300 must match the id used for the incoming-call notification.
        mNotificationHandler.cancelNotification(300);
    }


    /**
     * Cancel notification for missed calls.
     */
    public void cancelMissedCallNotification() {
        // Id 200 must match the id used for the missed-call notification.
        mNotificationHandler.cancelNotification(200);
    }

    /**
     * Cancel running notifications.
     */
    public void cancelRunningNotifications() {
        mNotificationHandler.cancelRunningNotifications();
    }

    @Override
    public void onEventsChanged(@NonNull ChangedEvents changedEvents, @NonNull ChangedStreams changedStreams) {
        // Every change to history re-checks whether message notifications should stay.
        updateUnreadNotification();
    }

    /**
     * Keeps the message notifications while any stream has an unread message and cancels them only
     * when every stream has none.
     */
    private void updateUnreadNotification() {
        // Is there at least one unread message?
        EventQuery eventQuery = new EventQuery();
        eventQuery.directionMask = 1;
        eventQuery.eventType = MessageEvent.class;
        EventPaging paging = new EventPaging();
        // One match is enough to prove an unread message exists, so at most one event is fetched
        // per stream.
        paging.limit = 1;
        for (EventStream stream : Instance.Events.fetch(new StreamQuery()).streams) {
            eventQuery.streamKey = stream.key;
            // Starts one microsecond after the stream's last-seen time, so an event stamped
            // exactly at that time does not count as unread.
            eventQuery.newerThan = Timestamp.fromMicroseconds(stream.getLastSeenTimestamp().toMicroseconds() + 1);
            // Returns at the first stream with a match; only when the loop finishes are the
            // notifications cancelled.
            if (Instance.Events.fetch(eventQuery).events.length > 0) return;
        }
        SoftphoneApplication.instance().cancelMessageNotification();
    }

    /**
     * Cancel all notifications.
     */
    public void cancelAllNotifications() {
        mNotificationHandler.cancelAllNotifications();
    }

    /** {@inheritDoc}*/
    @Override
    public void onRegistrationStateChanged(@Nullable String accountId, @NonNull RegistrationState state){
        // Any account's state change rebuilds the single status notification, which shows the
        // default account.
        updateStatusNotification();
    }
    
    @Override
    public void onNetworkChangeDetected(@NonNull Network newNetwork) {
        super.onNetworkChangeDetected(newNetwork);
        updateStatusNotification();
    }

    /**
     * Show/hide notification in status bar with current status of the account.
     *
     * @param accountId The account that has changed registration status.
     * @param newState  new registration state
     */
    public void showAccountStatusNotification(String accountId, RegistrationState newState){

        final AccountXml account = Instance.Registration.getAccount(accountId);
        if (null == account){
            return;
        }
        
        // Do not display default account label by default
        String name = "";
        // The title appears only for a state other than None. Example: title "Work" with state
        // label "Registered" is formatted through status_format; with state None the text is the
        // state label alone.
        if(newState != RegistrationState.None) {
            name = account.getString("title");
        }
		
        String text = Utils.getRegistrationStateLabel(account, newState);

        if(!TextUtils.isEmpty(name)) {
            text = AndroidUtil.getString(R.string.status_format, name, text);
        }

        final int icon = Utils.getRegistrationStateIcon(newState);

        // The icon comes from the state; the last argument tells whether any account is ICM
        // standard.
        final Notification notification =
                NotificationHandler.createStatusNotification(this, text, icon, -1, AccountUtil.isAnyAccountIcmStandard());
        // Built on the calling thread, but the update to the library is posted to
        // AndroidUtil.handler.
        AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
    }

    public void showCallOnHoldNotification() {
        // Posted so NotificationHandler works on the handler's thread.
        AndroidUtil.handler.post(() -> mNotificationHandler.showCallOnHoldNotification());
    }

    /** {@inheritDoc}*/
    @Override
    public void checkAccounts(){
        updateStatusNotification();
    }

    @Override
    @CallSuper
    public void onTerminated() {
        // Removes running notifications when the application terminates.
        mNotificationHandler.cancelRunningNotifications();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isZrtpEnabled() {
        // ZRTP is reported as enabled for every call.
        return true;
    }

    @Override
    public void onCertificateVerificationFailed(@NonNull String host, @NonNull X509Certificate[] certificates, @NonNull String reason) {
        Context context = AndroidUtil.getContext();
        // The dialog needs an Activity context and only one may show at a time; a failure without
        // an activity, or while a dialog is open, is dropped and no exception is added.
        if (mCertificateAlertShown || !(context instanceof Activity)) {
            return; // Do not overlap more than one dialog.
        }
        mCertificateAlertShown = true;

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.certificate_invalid_title)
                .setMessage(AndroidUtil.getString(R.string.certificate_invalid, host))
                .setNegativeButton(R.string.certificate_invalid_abort, (dialog1, which) -> mCertificateAlertShown = false)
                .setOnCancelListener(dialog1 -> mCertificateAlertShown = false)
                .setPositiveButton(R.string.certificate_invalid_trust, (dialog1, which) -> {
                    // Trust records a certificate exception for this host with the reported
                    // reason.
                    Instance.Network.Certificates.addException(host, reason);
                    mCertificateAlertShown = false;
                })
                .create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //refresh locale
        LocaleUtil.apply(LocaleUtil.get());
        if(Instance.preferences != null) {
            Instance.Registration.loadValidatorsForAllAccounts();
        }
    }

    @Override
    public void onKeyChanged(@NonNull Preferences.Key<?> key)
    {
        final SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();
        // These two keys replay the default account's current registration state, which rebuilds
        // the status notification through onRegistrationStateChanged.
        if ( key.equals(guiContext.usePersistentNotification) ||
             key.equals(guiContext.incomingCallsMode)){
            final String accountId = Instance.Registration.getDefaultAccountId();
            if (null != accountId) {
                onRegistrationStateChanged(accountId, Instance.Registration.getRegistrationState(accountId));
            }
        } else if (key.equals(guiContext.missedCount)) {
            // Posted to the handler like the other NotificationHandler calls.
            AndroidUtil.handler.post(() -> mNotificationHandler.showMissedCallNotification(this));
        } else if (key.equals(guiContext.catchNewNativeOutgoingCall) || key.equals(guiContext.catchNewNativeOutgoingCallAction)) {
            SoftphoneGuiContext.instance().ensureOutgoingCallHandlingInValidState(true);
        } else if (key.equals(guiContext.callIntegrationMode)) {
            SoftphoneGuiContext.instance().ensureTelephonyComponentsInValidState();
        } else if (key.equals(guiContext.notificationTone)) {
            updateNotificationChannel();
        } else if (key.equals(guiContext.rebootStart)) {
            // Mirrors the flag into a separate SharedPreferences file under a fixed key, so that
            // copy follows each change of the GUI preference.
            savePreference("BOOT_RECEIVER_PREFERENCES", "rebootStart", guiContext.rebootStart.get());
        } else if (key.equals(guiContext.enableTaskerSupport)) {
            // Same mirroring as above, into its own preferences file.
            savePreference("TASKER_SUPPORT_PREFERENCES", "enableTaskerSupport", guiContext.enableTaskerSupport.get());
        } else if (key.equals(guiContext.injectAppContacts)) {
            ContactInsertUtil.ensureAccountManagerAccountInValidState();
        }
    }

    @Override
    protected void onContextCreated() {
        SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();
        // Subscribes to exactly these keys; a key handled in onKeyChanged must also be listed
        // here, or its branch never runs.
        guiContext.register(this,
                guiContext.usePersistentNotification,
                guiContext.incomingCallsMode,
                guiContext.missedCount,
                guiContext.notificationTone,
                guiContext.catchNewNativeOutgoingCall,
                guiContext.callIntegrationMode,
                guiContext.catchNewNativeOutgoingCallAction,
                guiContext.rebootStart,
                guiContext.enableTaskerSupport,
                guiContext.injectAppContacts);
        // Sets up notification attributes and the channel once when the context is created; later
        // tone changes redo it through onKeyChanged.
        updateNotificationChannel();
        // Crash collection follows whatever the GUI context reports as supported.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(SoftphoneGuiContext.instance().isCrashlyticsSupported());
    }

    /**
     * Show a status notification with current account status.
     */
    public void updateStatusNotification(){

        // The checks run in order and the first match wins: no preferences gives the ready text,
        // terminating gives exiting, zero accounts gives no-account, disallowed calls or no
        // enabled account give ready, and otherwise the default account's own state is shown.
        if (null == Instance.preferences){
            final Notification notification =
                    NotificationHandler.createStatusNotification(this, AndroidUtil.getString(R.string.app_ready), R.drawable.account_status_none, -1, false);
            AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
            return;
        }

        if (Instance.State.isTerminating()){
            final String text = AndroidUtil.getString(R.string.exiting);
            final Notification notification =
                    NotificationHandler.createStatusNotification(this, text, R.drawable.account_status_none, -1, false);
            AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
            return;
        }

        int iAccountsCount = Instance.Registration.getAccountCount();
        final int[] enabledAccounts = Instance.Registration.getEnabledAccountIndexes();

        if (0 == iAccountsCount) {
            final String text = AndroidUtil.getString(R.string.registration_state_no_account);
            final Notification notification =
                    NotificationHandler.createStatusNotification(this, text, R.drawable.account_status_none, -1, false);
            AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
            return;
        }

        // As && binds tighter than ||, this reads (calls disallowed and some account enabled) or
        // no account enabled; both lead to the generic ready text.
        if (!Util.isIncomingCallsAllowed() && enabledAccounts.length > 0 || enabledAccounts.length == 0) {
            // If incoming calls are disabled, show informative notification.
            // If no account is enabled, show informative notification also.

            final String text = AndroidUtil.getString(R.string.app_ready);
            final Notification notification =
                    NotificationHandler.createStatusNotification(this, text, R.drawable.account_status_none, -1, false);
            AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
            return;
        }

        final String accountId = Instance.Registration.getDefaultAccountId();
        if (accountId == null) {
            // Returns without an update, so the previous status notification stays in place.
            LOG.fail("No default account?");
            return;
        }
        // The registration state is looked up by the default account's index.
        final int defaultAccountIndex = Instance.Registration.getAccountIndex(accountId);
        final RegistrationState registrationState = Instance.Registration.getRegistrationState(defaultAccountIndex);
        showAccountStatusNotification(accountId, registrationState);
    }

    @Override
    protected void dialGsm(String number) {
        // Called before super.dialGsm so the receiver's flag is set before the GSM dial is placed.
        OutgoingCallReceiver.ignoreNextCall();
        super.dialGsm(number);
    }

    /** {@inheritDoc}*/
    @Override
    public void migrateQuickDial() {
        QuickDialUtil.migrate();
    }

    /** {@inheritDoc}*/
    @Override
    protected RingtoneItem getContactRingtone(CallEvent callEvent) {
        // Returns null when there is no remote user or contact id. The contact's app ringtone
        // wins, and its general ringtone is used only when the app one is empty.
        RingtoneItem ringtoneItem = null;
        RemoteUser remoteUser = callEvent.getRemoteUser();
        if (remoteUser != null) {
            ContactId contactId = remoteUser.getContactId();
            if (contactId != null && !TextUtils.isEmpty(contactId.id)) {
                Contact contact = new Contact(Instance.Contacts.get(contactId));
                String appRingtone = contact.getAppRingtone();
                if (TextUtils.isEmpty(appRingtone)) {
                    appRingtone = contact.getRingtone();
                }
                ringtoneItem =  RingtoneHandler.getInstance().getContactRingtone(appRingtone);
            }
        }
        return ringtoneItem;
    }

    private void registerExitServiceStartCallback() {
        // Removes any earlier listener first, so repeated registration leaves one listener.
        unregisterExitServiceStartCallback();

        mExitServiceStartCb = new LifecycleListeners.OnActivityResumed() {
            // Ensures only one delayed start attempt is pending at a time.
            boolean tryingToStart = false;
            @Override
            public void onActivityResumed(android.app.Activity activity) {
                if (tryingToStart) {
                    return;
                }
                // Checks 100 ms after a resume. Success unregisters the listener so the service
                // starts once; failure clears the flag so the next resume tries again.
                AndroidUtil.handler.postDelayed(()->{
                    if (maybeStartExitService()) {
                        unregisterExitServiceStartCallback();
                    }
                    tryingToStart = false;
                }, 100);
                tryingToStart = true;
            }
        };
        LifecycleTracker.getInstance().registerLifecycleListener(mExitServiceStartCb);
    }

    /**
     * Starts ExitService if the application process is in the foreground.
     */
    final boolean maybeStartExitService() {
        // getMyMemoryState fills procInfo for this process; only IMPORTANCE_FOREGROUND counts,
        // since startService from the background can throw on Android O and later.
        ActivityManager.RunningAppProcessInfo procInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(procInfo);
        if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            startService(new Intent(this, ExitService.class));
            return true;
        }
        return false;
    }

    final void unregisterExitServiceStartCallback() {
        if (mExitServiceStartCb != null) {
            // The field keeps its value, so calling again unregisters the same listener once more.
            LifecycleTracker.getInstance().unregisterLifecycleListener(mExitServiceStartCb);
        }
    }

    /** {@inheritDoc}*/
    @Override
    public void updateNotificationChannel() {
        // Attributes are refreshed on every version; notification channels exist only from Android
        // O, so the channel update is limited to those versions.
        mNotificationHandler.updateNotificationAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationHandler.updateNotificationChannel();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onContactsChanged(@NonNull ContactSource source) {
        // Only address-book changes start a contact sync; other sources are ignored.
        if (ContactSource.ADDRESS_BOOK.equals(source)) {
            ContactInsertUtil.maybeStartContactSync();
        }
    }

    private void savePreference(String preferenceName, String key, boolean value) {
        // apply updates memory at once and writes to disk asynchronously, so it does not block the
        // caller.
        getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public NotificationHandler getNotificationHandler() {
        return mNotificationHandler;
    }
}
