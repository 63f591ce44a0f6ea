package cz.dorvezo.content;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

/**
 * Application-side callbacks used for call handling. Most have a default implementation
 * that shows a toast or does nothing.
 */
@SuppressWarnings({"SameParameterValue", "UnusedParameters"})
public abstract class CallHandlerAppInterface {
    private static final Log LOG = new Log(CallHandlerAppInterface.class);

    protected void showAlert(String text) {
        // Uses the application context, so toasts work even when no activity is in front.
        Toast.makeText(Application.instance(), text, Toast.LENGTH_LONG).show();
    }

    protected void showAlert(int resourceId) {
        final Application application = Application.instance();
        String text = application.getResources().getText(resourceId).toString();
        showAlert(text);
    }

    /**
     * Show the "too many calls" alert.
     */
    public void showMaxCallAlert(int limit) {
        Context context = AndroidUtil.getContext();
        String text = context.getString(R.string.max_call_limit, limit);
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Show the call-through alert.
     */
    public void showCallThroughAlert() {
        showAlert(R.string.alert_call_through);
    }

    /**
     * Show the web callback alert.
     */
    public void showWebCallbackAlert() {
        showAlert(R.string.alert_web_callback);
    }

    /**
     * Show the location fetching alert.
     */
    public void showLocationFetchingAlert() {
        showAlert(R.string.alert_location_fetching);
    }

    public void dismissLocationFetchingAlert() {
    }

    /**
     * Show an alert that no location was found.
     */
    public void updateLocationFetchingAlertForNoLocationFound() {
        showAlert(R.string.alert_location_fetching_failed);
    }

    /**
     * Show no network alert.
     */
    public void showNoNetworkAlert() {
        showAlert(R.string.alert_no_network);
    }

    /**
     * Shows the microphone alert.
     */
    public void showMicrophoneAlert() {
        showAlert(R.string.alert_microphone);
    }

    /**
     * Shows the WiFi alert.
     *
     * @param event the event which resulted in the alert being displayed
     */
    public void showWiFiAlert(Event event) {
        showAlert(R.string.alert_wifi);
    }

    public void showRegistrationAlert() {
        showAlert(R.string.alert_registration);
    }

    /**
     * Set network meter alert hidden or visible.
     *
     * @param state alert state
     */
    public void setNetworkMeterAlertVisible(boolean state) {
        if (state) {
            showAlert(R.string.evaluating_network_call_quality);
        }
    }

    /**
     * Show the custom alert with a given text.
     *
     * @param text custom text for the alert
     */
    public void showCustomAlert(String text) {
        showAlert(text);
    }

    /**
     * Shows an alert that a call is being placed with dial override. The user can choose
     * between the given account and the default account; after a countdown the call is
     * placed via the default account.
     *
     * @param accountId     the account to place the call
     * @param aCall         the Call associated with this override
     * @param dialOrderInfo the dial actions to choose from
     */
    public void alertForcedDialing(final String accountId, final CallEvent aCall,
                                   final DialActionSet dialOrderInfo) {
        Context context = AndroidUtil.getContext();

        // AlertDialog needs an activity context; otherwise neither dialog nor call is started.
        if (!(context instanceof Activity)) {
            return;
        }

        Xml originalAccount = Instance.Registration.getAccount(accountId).getXml();
        // Named "original" but holds the default account id; the negative button and the timeout
        // both call through it.
        final String originalAccountId = Instance.Registration.getDefaultAccountId();
        Xml forcedAccount = Instance.Registration.getDefaultAccount().getXml();

        final String originalAccountName = originalAccount.getChildValue("title");
        final String forcedAccountName = forcedAccount.getChildValue("title");

        // Countdown length in ms; the message shows whole seconds, 3000 / 1000 = 3.
        final long milliSeconds = 3000;
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.dial_out_override)
                .setMessage(context.getString(R.string.dial_out_override_msg,
                        forcedAccountName, String.valueOf(milliSeconds / 1000)))
                .setPositiveButton(originalAccountName, (dialog1, which) -> {
                    // Positive button keeps the account the caller asked for.
                    initiateCallViaCallHandler(aCall, accountId, dialOrderInfo);
                    dialog1.dismiss();
                })
                .setNegativeButton(forcedAccountName, (dialog12, which) -> {
                    initiateCallViaCallHandler(aCall, originalAccountId, dialOrderInfo);
                    dialog12.dismiss();
                })
                .create();
        // Ticks every 1000 ms (3000 / 3); integer division truncates, so 2999 ms left shows "2".
        final CountDownTimer countDownTimer = new CountDownTimer(milliSeconds
                , milliSeconds / 3) {
            @Override
            public void onTick(long time) {
                dialog.setMessage(context.getString(R.string.dial_out_override_msg,
                        forcedAccountName
                        , String.valueOf(time / 1000)));
            }

            @Override
            public void onFinish() {
                // On timeout the call goes through the default account, and cancel closes the
                // dialog.
                initiateCallViaCallHandler(aCall, originalAccountId, dialOrderInfo);
                dialog.cancel();
            }
        };
        // The timer starts before the dialog is shown; it runs until dismissal or the end of the
        // countdown.
        countDownTimer.start();
        // Every dismissal, whether by button or by cancel, stops the timer, so onFinish cannot
        // place a second call after a button was pressed.
        dialog.setOnDismissListener(v -> {
            countDownTimer.cancel();
        });
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    /**
     * Initiate a call via call handler.
     *
     * @param aCall           the Call
     * @param accountId       the account ID
     * @param dialOrderInfo the dialing order info
     */
    private void initiateCallViaCallHandler(final CallEvent aCall,
                                            String accountId,
                                            DialActionSet dialOrderInfo) {
        AccountXml account = Instance.Registration.getAccount(accountId);

        // The dial action is selected by the account's type, so the same DialActionSet works for
        // either account.
        GuiContext.instance().getCallHandler()
                .call(aCall, accountId, dialOrderInfo.dialActionForAccountType(account.getTypeId()));
    }

    /**
     * Alerts web callback is completed.
     *
     * @param phoneNumber  the phone number
     * @param initiated    <code>true</code> if initiated, <code>false</code> otherwise
     * @param errorMessage the error message
     */
    public void alertWebCallbackComplete(String phoneNumber, boolean initiated, String errorMessage) {
        // On failure the caller's error message is shown as the toast text.
        showAlert(initiated
                ? AndroidUtil.getString(R.string.alert_web_callback_complete)
                : errorMessage);
    }

    /**
     * Alerts call-through is completed.
     *
     * @param callee                 the callee
     * @param initiated              <code>true</code> if initiated, <code>false</code> otherwise
     * @param calleePresentationName the callee presentation name
     * @param errorMessage           the error message
     */
    public void alertCallThroughComplete(String callee, boolean initiated,
                                         String calleePresentationName, String errorMessage) {
        showAlert(initiated
                ? AndroidUtil.getString(R.string.alert_call_through_complete)
                : errorMessage);
    }

    /**
     * Show the dial options action sheet.
     *
     * @param config the configuration of the action sheet
     */
    public void presentDialActionSheet(CallActionSheetConfig config) {
        final Application application = Application.instance();
        // Stored before the activity starts so the action sheet activity can read its
        // configuration.
        application.setCurrentActionSheetConfig(config);

        // NEW_TASK is required because this starts an activity from the application context.
        application.startActivity(new Intent(application, getCallActionSheetConfigDialogActivity())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public abstract boolean composeMessage(@NonNull MessageEvent message);

    public abstract void composeMessageTo(@NonNull CallEvent call);

    /**
     * Called when sending of a message is complete.
     *
     * @param label   the label of the message
     * @param success success status
     */
    public abstract void messageSendingComplete(@Nullable String label, boolean success);

    /**
     * Handles a coupon; does nothing by default.
     *
     * @param coupon   the coupon string
     * @param response the response associated with the coupon
     */
    public void handleCoupon(@NonNull String coupon, @NonNull String response) {
    }

    /**
     * Returns the call that is currently under control.
     *
     * @return the call under control or <code>null</code>
     */
    @Nullable
    public abstract CallEvent getControlledCall();

    @NonNull
    protected abstract Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity();

    /**
     * Show the call activity.
     *
     * @param call a call to show
     */
    public void showCallWithId(@NonNull CallEvent call) {
        final Application application = Application.instance();
        // Only brings up the call screen; the given call is not passed to the activity.
        application.startActivity(new Intent(application, getCallActivity())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @NonNull
    protected abstract Class<? extends Activity> getCallActivity();

    /**
     * Check if this device can place at least some GSM calls.
     *
     * @return <code>true</code> if GSM calls can be placed, <code>false</code> otherwise
     */
    public boolean canPlaceGsmCalls() {
        TelephonyManager telephonyManager = (TelephonyManager) Application.instance().getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = telephonyManager.getPhoneType();
        // Any other phone type, such as PHONE_TYPE_NONE on devices without telephony, means no GSM
        // calls.
        return phoneType == TelephonyManager.PHONE_TYPE_GSM || phoneType == TelephonyManager.PHONE_TYPE_CDMA;
    }

    /**
     * Dial a GSM number from the library.
     *
     * @param number  the number to dial
     * @param dialTag the value that identifies the call
     * @return <code>true</code> if the system placed a call, <code>false</code> otherwise
     */
    public final boolean dialGsm(@NonNull String number, @NonNull String dialTag) {
        // The dial tag is not used here.
        return doDialGsm(number);
    }

    protected boolean doDialGsm(String number) {
        // Without CALL_PHONE this returns false at once; if the user grants it, the dial is
        // retried from the callback.
        if (!AndroidUtil.checkPermission("android.permission.CALL_PHONE")) {
            Permission.fromStrings("android.permission.CALL_PHONE").request((permissions, status) -> {
                if (status == Permission.Status.Granted) {
                    doDialGsm(number);
                } else {
                    // Inform the user that GSM calls cannot be placed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(AndroidUtil.getContext());
                    builder.setTitle(R.string.gsm_permission_denied_title)
                            .setMessage(R.string.gsm_permission_denied_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dismiss, null);

                    // After a permanent denial the system no longer prompts, so a shortcut to the
                    // app settings is offered.
                    if (status == Permission.Status.DeniedPermanently) {
                        builder.setNeutralButton(R.string.gsm_permission_denied_settings, Util::showAppSettings);
                    }

                    AlertDialog dialog = builder.create();
                    ViewUtil.setDialogShowListener(dialog);
                    dialog.show();
                }
            });
            return false;
        } else {
            GsmCallUtil.dialGsm(number);
            return true;
        }
    }

    /**
     * Copy the number to clipboard.
     *
     * @param number the number to copy to the clipboard
     * @return <code>true</code> if action was initiated, <code>false</code> otherwise
     */
    public boolean copyNumber(@NonNull String number) {
        ClipboardManager clipboard = (ClipboardManager)
                AndroidUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        // The clip has no label; the return value is always true.
        ClipData clip = ClipData.newPlainText(null, number);

        clipboard.setPrimaryClip(clip);

        return true;
    }

    /**
     * Initiate a call; does nothing by default.
     *
     * @param call         the call
     * @param desiredMedia the desired media
     */
    public void initiateCall(@NonNull CallEvent call, @NonNull Call.DesiredMedia desiredMedia) {
        return;
    }

    /**
     * @return {@code false} by default
     */
    public boolean isInTogetherConference() {
        return false;
    }

    /**
     * Whether a dial action sheet is presented.
     *
     * @return {@code false} by default
     */
    public boolean isDialActionPresented() {
        return false;
    }

    /**
     * Open a weblink.
     *
     * @param link the link to open
     * @return <code>true</code> if action was initiated, <code>false</code> otherwise
     */
    public boolean openUrl(@NonNull String link) {
        Context context = AndroidUtil.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }
}
