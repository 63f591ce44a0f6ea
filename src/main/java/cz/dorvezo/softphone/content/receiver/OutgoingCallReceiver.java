/*
 * Intercepts the system's outgoing-call broadcast and, depending on a stored dial action, cancels
 * the native call and places it through the app instead. Status and action id sit in a private
 * preference file written by setStatus and cleared by resetDefaults. A static one-shot flag, set
 * directly or from a broadcast, makes the next interception check return null so the app's own
 * native dial goes through.
 */
package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;

public class OutgoingCallReceiver extends BroadcastReceiver {
	public static final String NEW_OUTGOING_CALL_RECEIVER_PREFERENCES = "NEW_OUTGOING_CALL_RECEIVER_PREFERENCES";
	public static final String CATCH_NEW_NATIVE_OUTGOING_CALL = "catchNewNativeOutgoingCall";
	public static final String CATCH_NEW_NATIVE_OUTGOING_CALL_ACTION = "catchNewNativeOutgoingCallAction";
	private static final Log LOG = new Log(OutgoingCallReceiver.class);

	/**
	 * Per-process flag; getApplicableDialAction reads and clears it, so it skips exactly one call.
	 */
	private static boolean sIgnoreNextCall = false;

	/**
	 * Sets the local flag at once instead of waiting for the broadcast, then sends the ignore
	 * action as a broadcast as well.
	 */
	public static void sendIgnoreNextCallBroadcast() {
		ignoreNextCall();
		Intent intent = new Intent("cz.dorvezo.softphone.ACTION_CALL_IGNORE_NEXT");
		AndroidUtil.getContext().sendBroadcast(intent);
	}

	public static void ignoreNextCall() {
		sIgnoreNextCall = true;
	}

	public static void setStatus(String value, DialAction defaultAction) {
		SoftphoneApplication.instance().getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, Context.MODE_PRIVATE).
				edit().
				putString(CATCH_NEW_NATIVE_OUTGOING_CALL, value).
				putString(CATCH_NEW_NATIVE_OUTGOING_CALL_ACTION, defaultAction.id).apply();
	}

	/**
	 * Clears every key, so isReceiverEnabled becomes false and the stored action id reads as null.
	 */
	public static void resetDefaults() {
		AndroidUtil.getContext().getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, Context.MODE_PRIVATE).
				edit().
				clear().apply();
	}

	public static boolean isReceiverEnabled() {
		//considered to be enabled once the stored status is "enabled"
		return "enabled".equals(
				AndroidUtil
						.getContext()
						.getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, Context.MODE_PRIVATE)
						.getString(CATCH_NEW_NATIVE_OUTGOING_CALL, null));
	}

	/**
	 * Does nothing when already enabled or when the app is not the call app; otherwise the app is
	 * started if needed before the setting is set to enabled.
	 */
	public static void enableReceiver() {
		if (isReceiverEnabled())
			return;
		if (AndroidUtil.isCallApp()) {
			if (!Application.isRunning()) {
				Application.start();
			}

			SoftphoneGuiContext.instance().catchNewNativeOutgoingCall.set("enabled");
		}
	}

	public static boolean canReplaceGsmCall(@Nullable DialAction action) {
		if (action == null) {
			return false;
		}
		if (DialAction.GSM_CALL.equals(action)) {
			return false;
		}
		return true;
	}

	@Override
	public void onReceive(@NonNull Context context, @NonNull Intent intent) {
		if (!Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			LOG.error("Received wrong intent: %s", intent);
			return;
		}

		LOG.debug("Received message");
		Bundle intentExtras = intent.getExtras();
		// Without extras or a number the method returns before getApplicableDialAction, so a
		// pending ignore flag stays set for the next call.
		if (intentExtras == null) {
			return;
		}
		String phoneNumber = intentExtras.getString(Intent.EXTRA_PHONE_NUMBER);
		if (phoneNumber == null) {
			return;
		}

		DialAction action = getApplicableDialAction();
		if (action == null) {
			//disabled
			return;
		}

		
		if (DialAction.GSM_CALL.equals(action)) {
			//no need to intercept and redial
			return;	
		}
		
		if (AndroidUtil.isCallIntegrationEnabled()) {
			//Android is in charge of calls, do not intercept
			return;
		}

		if (canReplaceGsmCall(action)) {
			// For this ordered broadcast a null result data cancels the native dial; makeCall then
			// places the same number with the chosen action.
			setResultData(null); //blocks the gsm call
			makeCall(action, phoneNumber);
		}
	}

	public static void makeCall(DialAction action, String phoneNumber) {
		if (!Application.isRunning()) {
			Application.start();
		}

		Utils.performCallAction(
				phoneNumber,
				DialActionSet.dialActionSetForDialAction(action),
				"OutgoingCallReceiver",
				null);
	}

	/**
	 * @return method to be used for making calls or {@code null} if disabled.
	 */
	@Nullable
	public static DialAction getApplicableDialAction() {
		// The ignore flag wins over the stored setting and is cleared here, so after doDialGsm one
		// native call passes and the next one is checked again.
		if (sIgnoreNextCall) {
			sIgnoreNextCall = false;
			return null; //disabled
		}
		
		DialAction action = DialAction.from(
				AndroidUtil
						.getContext()
						.getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, Context.MODE_PRIVATE)
						.getString(CATCH_NEW_NATIVE_OUTGOING_CALL_ACTION, null)
		);
		// OFF is turned into null so callers treat it the same as disabled.
		if (DialAction.OFF.equals(action))
			return null; //disabled
		return action;
	}
}
