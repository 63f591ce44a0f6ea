/*
 * Routes callbacks from the shared call-handling base class to this app's screens and notices.
 * Message actions open MessageDetailActivity, call display and conference state go to the
 * GuiCallHandler singleton, location states start LocationAlertActivity, and web-callback and
 * call-through results become toasts, dialogs or a contact. Before a native GSM dial it tells
 * OutgoingCallReceiver to skip the next outgoing call, so that dial is not caught and turned back
 * into a softphone call.
 */
package cz.dorvezo.softphone.content;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.CallActionSheetConfigDialogActivity;
import cz.dorvezo.content.CallHandlerAppInterface;
import cz.dorvezo.forms.activity.LocationAlertActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.app.WebCallbackActivity;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Util;

import org.jetbrains.annotations.NotNull;

public class SoftphoneCallHandlerAppInterface extends CallHandlerAppInterface {
	private static final Log LOG = new Log(SoftphoneCallHandlerAppInterface.class);

	@Override
	public boolean composeMessage(@NonNull MessageEvent with) {
		return false;
	}

	@Override
	public void composeMessageTo(@NonNull CallEvent with) {
		// Builds a party from the caller's transport URI and the default account id, then passes
		// the key of its event stream to MessageDetailActivity with a flag to show the keyboard.
		StreamParty party = new StreamParty();
		party.setCurrentTransportUri(with.getRemoteUser().getTransportUri());
		party.match(Instance.Registration.getDefaultAccountId());

		// NEW_TASK is required because the activity is started from the application object rather
		// than from an Activity.
		Application.instance().startActivity(new Intent(AndroidUtil.getContext(), MessageDetailActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("streamKey", EventStream.getSingle(party, true).key)
				.putExtra("showKeyboard", true));
	}

	@Override
	protected @NonNull
	Class<? extends Activity> getCallActivity() {
		return CallActivity.class;
	}

	@Override
	public void showCallWithId(@NonNull CallEvent call) {
		GuiCallHandler.getInstance().onNewCall(call);
	}

	@Override
	public @Nullable
	CallEvent getControlledCall() {
		return GuiCallHandler.getInstance().getControlledCall();
	}

	@Override
	protected @NotNull
	Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity() {
		return CallActionSheetConfigDialogActivity.class;
	}

	@Override
	protected boolean doDialGsm(String phoneNumber) {
		//disable capturing the next outgoing call so that the receiver does not intercept this one
		OutgoingCallReceiver.sendIgnoreNextCallBroadcast();
		// The flag is set before the parent dials, so it is already in place when the
		// outgoing-call broadcast for this dial arrives.
		return super.doDialGsm(phoneNumber);
	}

	@Override
	public void messageSendingComplete(@Nullable String messageId, boolean success) {
		// Only failures are passed on, and only to the most recent MessageDetailActivity; if none
		// exists or it is finishing or destroyed the result is dropped.
		if (!success) {
			MessageDetailActivity last = Activity.getLast(MessageDetailActivity.class);
			if (last == null || last.isFinishing() || last.isDestroyed()) {
				return;
			}

			last.messageSendingComplete(messageId);
		}
	}

	@Override
	public void alertWebCallbackComplete(String callbackId, boolean success, String message){
		if (success) {
			// On success a WebCallbackActivity is opened when shouldStart allows it, otherwise a
			// toast confirms; NEW_TASK is needed since the application context starts it.
			if (WebCallbackActivity.shouldStart()) {
				Intent notification = new Intent(AndroidUtil.getApplicationContext(), WebCallbackActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AndroidUtil.getApplicationContext().startActivity(notification);
			} else {
				AndroidUtil.toast(true, AndroidUtil.getString(R.string.alert_web_callback_complete));
			}
		} else {
			// isEmpty also covers null, so a missing message is formatted into the failure text as
			// an empty string rather than as null.
			AndroidUtil.toast(true, AndroidUtil.getString(R.string.web_callback_failed,
					TextUtils.isEmpty(message) ? "" : message));
		}
	}

	@Override
	public void showLocationFetchingAlert() {
		Context context = AndroidUtil.getContext();
		// LocationAlertActivity is reused for every location state; the intent action fetching,
		// not_found or dismiss tells it which one to show.
		Intent startLocationAlert = new Intent(context, LocationAlertActivity.class);
		startLocationAlert.setAction("fetching");
		context.startActivity(startLocationAlert);
	}

	@Override
	public void updateLocationFetchingAlertForNoLocationFound() {
		Context context = AndroidUtil.getContext();
		Intent startLocationAlert = new Intent(context, LocationAlertActivity.class);
		startLocationAlert.setAction("not_found");
		context.startActivity(startLocationAlert);
	}

	private void dismissCurrentDialog() {
		Context context = AndroidUtil.getContext();
		Intent dismissLocationAlert = new Intent(context, LocationAlertActivity.class);
		dismissLocationAlert.setAction("dismiss");
		context.startActivity(dismissLocationAlert);
	}
	
	@Override
	public void dismissLocationFetchingAlert() {
		dismissCurrentDialog();
	}

	@Override
	public void alertCallThroughComplete(String accountId, boolean success, String message, String uuid){
		// On failure a dialog appears over the most recent activity, showing the server message
		// only when it is non-empty and the showCallthroughError setting is on; with no activity
		// it is only logged, and the return keeps failures away from contact creation.
		if (!success) {
			Activity activity = Activity.getLast();
			if (activity != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.alert_call_through_failed_title);
				if (!TextUtils.isEmpty(message) && SoftphoneGuiContext.instance().showCallthroughError.get()) {
					builder.setMessage(message);
				} else {
					builder.setMessage(R.string.alert_call_through_failed_message);
				}
				builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
				builder.show();
			} else {
				LOG.warning("Callthrough failed.");
			}

			return;
		}
		//call through succeeded, verify we have the feature on the device and request the permission.
		if (!GsmCallUtil.checkSystemFeature() && !Util.isEmulator()) {
			LOG.warning("Device can't call over GSM, call-through failed");
			return;
		}
		// Success then needs GSM calling, though emulators are let through, and WRITE_CONTACTS;
		// the callback does nothing unless the permission is granted.
		Permission.fromStrings(Manifest.permission.WRITE_CONTACTS).request((permission, status) -> {
			if (status != Permission.Status.Granted) {
				return;
			}
			AccountXml account = Instance.Registration.getAccount(accountId);
			if (account == null) {
				LOG.error("Invalid account %s", accountId);
				return;
			}
			//get contact title
			String contactTitle = account.getString("cth_contact_title");
			if (TextUtils.isEmpty(contactTitle)) {
				contactTitle = Theme.getString("@call_through_contact");
			}
			// An empty account title falls back to the theme string; this null check then catches
			// the case where that fallback is also absent.
			if (contactTitle == null) {
				LOG.error("No title for call-through");
				return;
			}
			//create call-through contact if the account asks for it
			if ("1".equals(account.getString("createCallthroughContact"))) {
				// Only accounts whose createCallthroughContact value is exactly "1" get a contact,
				// built from the title, the call-through uuid and the message.
				Util.createCallThroughContact(contactTitle, uuid, message);
			}
		});
	}

    @Override
    public boolean isInTogetherConference() {
        return GuiCallHandler.getInstance().isInTogetherConference();
    }
}
