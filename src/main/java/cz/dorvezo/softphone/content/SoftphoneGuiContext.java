package cz.dorvezo.softphone.content;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.FirebaseApp;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.actionbutton.ActionButtonItem;
import cz.dorvezo.actionbutton.ActionButtonStorage;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.telecom.PhoneAccountUtil;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The softphone's settings and the GUI services that go with them: call handling, action buttons, telephony
 * integration and URL parameters.
 */
public class SoftphoneGuiContext extends GuiContext {
	private static final Log LOG = new Log(SoftphoneGuiContext.class);

	/** A URL parameter: {@code %name%}, the way the app's other templates name their values. */
	private static final Pattern URL_PARAMETER = Pattern.compile("%([A-Za-z0-9_.]+)%");

	public final Key<Boolean> adhocForwarding = new Key<>("adhocForwarding", false);
	public final Key<Boolean> callBackUsingSameAccount = new Key<>("callBackUsingSameAccount", false);
	public final Key<Boolean> callIntegrationInWizard = new Key<>("callIntegrationInWizard", false);
	/** Whether calls dialled in the system's dialer are caught: "enabled" or "disabled", and the dial action to use. */
	public final Key<String> catchNewNativeOutgoingCall = new Key<>("catchNewNativeOutgoingCall", "disabled");
	public final Key<String> catchNewNativeOutgoingCallAction = new Key<>("catchNewNativeOutgoingCallAction", DialAction.AUTO_CALL.id);
	/** Comma separated dial actions offered beside the numbers of a contact, and beside its smart numbers. */
	public final Key<String> contactDetailDialActions = new Key<>("contactDetailDialActions", "voiceCall,text");
	public final Key<String> contactDetailDialActionsSmart = new Key<>("contactDetailDialActionsSmart", "voiceCall,videoCall,text");
	public final Key<Boolean> incomingCallFullscreen = new Key<>("incomingCallFullscreen", false);
	/** The call control mode: 0 basic, 1 full, 2 full without transfer. */
	public final Key<Integer> isBusiness = new Key<>("isBusiness", 0);
	public final Key<Boolean> migrateLegacyQuickdial = new Key<>("migrateLegacyQuickdial", true);
	/** Missed calls the user has not seen yet. */
	public final Key<Integer> missedCount = new Key<>("missedCount", 0);
	/** The tone of message notifications: "default", "silent" or the tone's URI. */
	public final Key<String> notificationTone = new Key<>("notificationTone", "default");
	public final Key<Boolean> recordAllCalls = new Key<>("recordAllCalls", false);
	public final Key<Boolean> rebootStart = new Key<>("rebootStart", false);
	public final Key<Boolean> enableTaskerSupport = new Key<>("enableTaskerSupport", false);
	public final Key<Boolean> injectAppContacts = new Key<>("injectAppContacts", false);
	public final Key<Boolean> showCallthroughError = new Key<>("showCallthroughError", false);
	public final Key<Boolean> t9ContactsSearch = new Key<>("t9ContactsSearch", true);
	public final Key<Boolean> usePersistentNotification = new Key<>("usePersistentNotification", true);
	/** The page of the browser tab; its %name% parameters are replaced (see {@link #replaceUrlParameters}). */
	public final Key<String> browserUrl = new Key<>("browserUrl", "");
	public final Key<Boolean> webCallbackAutoAnswer = new Key<>("webCallbackAutoAnswer", false);

	@Nullable private ActionButtonStorage mActionButtonStorage;

	@NonNull
	public static SoftphoneGuiContext instance() {
		return (SoftphoneGuiContext) GuiContext.instance();
	}

	@Override
	public void onInitialized() {
		super.onInitialized();
		// The settings are loaded at this point, and the telephony components are brought in line
		// without force, so the receiver is touched only when out of step.
		ensureTelephonyComponentsInValidState();
	}

	/** The in-call action buttons (DTMF commands), loaded on first use. */
	@NonNull
	public ActionButtonStorage getActionButtonStorage() {
		if (mActionButtonStorage == null) mActionButtonStorage = new ActionButtonStorage();
		return mActionButtonStorage;
	}

	/** The route that takes the call off the speaker: a headset when one is in, else the receiver. */
	@NonNull
	public AudioRoute getReceiverRoute() {
		// The first route in the list that is not the speaker wins, so the list's order decides
		// between several headsets. The receiver is used when only the speaker, or nothing, is
		// listed.
		for (AudioRoute route : Instance.Audio.getAvailableCallAudioRoutes()) {
			if (route != AudioRoute.Speaker) return route;
		}
		return AudioRoute.Receiver;
	}

	/**
	 * Carries out an action button's action in the call: a web-service button (the value is its id) calls its web
	 * service and shows the answer; a special button's value hangs up, answers or rejects the call; else the value's
	 * DTMF digits are sent.
	 */
	public void executeDtmfCommand(@NonNull CallEvent call, @Nullable String value) {
		// An empty value never reaches the storage. A non-empty one may be a button id, a special
		// value or plain digits.
		ActionButtonItem item = TextUtils.isEmpty(value) ? null : getActionButtonStorage().getItem(value);
		// A web-service button returns here, so its id is never sent as DTMF digits or taken for a
		// special value.
		if (item != null && item.getAction().type == Action.Type.WebService) {
			item.startWebService(response -> AndroidUtil.toast(true, response == null
					? AndroidUtil.getString(R.string.action_button_web_service_failed, item.getDisplayName())
					: AndroidUtil.getString(R.string.action_button_web_service_answer, item.getDisplayName(), response)));
			return;
		}
		if (ActionButtonItem.ACTION_VALUE_HANGUP.equals(value)) {
			Instance.Calls.hangup(call, "action button");
			return;
		} else if (ActionButtonItem.ACTION_VALUE_ANSWER.equals(value)) {
			getCallHandler().answerCallFromGui(call, new Call.DesiredMedia(true, false));
			return;
		} else if (ActionButtonItem.ACTION_VALUE_REJECT.equals(value)) {
			Instance.Calls.rejectIncomingHere(call);
			return;
		}
		// DTMF goes only to an established call. Empty values and other states are logged and
		// dropped.
		if (TextUtils.isEmpty(value) || Instance.Calls.getState(call) != Call.State.Established) {
			LOG.warning("No DTMF sent to call %d in state %s", call.getEventId(), Instance.Calls.getState(call));
			return;
		}
		Instance.Calls.sendDtmf(call, value);
	}

	/**
	 * Replaces the {@code %name%} parameters of the URL with URL-encoded values: of the overrides, else of the
	 * account's settings, else of the settings of this context. Unknown parameters stay as they are.
	 */
	@NonNull
	public String replaceUrlParameters(@NonNull String url, @Nullable Xml account, @Nullable Map<String, String> overrides) {
		// Null overrides count as no overrides.
		Map<String, String> given = overrides != null ? overrides : Collections.emptyMap();
		Matcher matcher = URL_PARAMETER.matcher(url);
		// appendReplacement takes a StringBuffer on older Android API levels.
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			String value = given.get(name);
			// Only null falls through to the next source, so an empty override or account value
			// still replaces the parameter with "".
			if (value == null && account != null) value = account.getChildValue(name);
			if (value == null) value = getParameter(name);
			// Unknown names put back the matched "%name%". quoteReplacement keeps a $ or \
			// literal. For example, "?u=%user%" with the override user "a b" gives "?u=a%20b".
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : Uri.encode(value)));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/** The value of a setting of this context, or null. */
	@Nullable
	private String getParameter(@NonNull String name) {
		// Any setting of this context can be named. Its value becomes text, so a Boolean gives
		// "true"/"false" and an Integer gives "0".
		Object value = new Key<>(name).get();
		return value == null ? null : String.valueOf(value);
	}

	/** Crash reports can be sent only where Firebase is set up. */
	public boolean isCrashlyticsSupported() {
		// False when no Firebase app has been set up for the application context.
		return !FirebaseApp.getApps(AndroidUtil.getApplicationContext()).isEmpty();
	}

	/** Registers or removes the app's phone accounts to match {@link #callIntegrationMode}. */
	public void ensureCallIntegrationInValidState() {
		PhoneAccountUtil.ensureCallIntegrationInValidState();
	}

	/** Brings the system's telephony (phone accounts, catching of dialled calls) in line with the settings. */
	public void ensureTelephonyComponentsInValidState() {
		ensureCallIntegrationInValidState();
		ensureOutgoingCallHandlingInValidState(false);
	}

	/**
	 * Hands the settings of catching calls dialled in the system's dialer to {@link OutgoingCallReceiver}: always
	 * when forced, else only when the receiver's state differs from them.
	 */
	public void ensureOutgoingCallHandlingInValidState(boolean force) {
		String status = catchNewNativeOutgoingCall.get();
		DialAction action = DialAction.from(catchNewNativeOutgoingCallAction.get());
		// Any status but "enabled", or an unknown action id, hands the receiver OFF.
		if (!"enabled".equals(status) || action == null) action = DialAction.OFF;
		boolean enabled = OutgoingCallReceiver.isReceiverEnabled();
		// Only the enabled state is compared, so a changed action while the status stays "enabled"
		// reaches the receiver only when forced.
		if (force || enabled != "enabled".equals(status)) {
			OutgoingCallReceiver.setStatus(status, action);
		}
	}
}
