package cz.dorvezo.softphone.call;

import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.CallHandlerAppInterface;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.NotificationHandler;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneCallHandlerAppInterface;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.jitsi.ConferenceWebViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Joins the engine's calls to the call screens: it shows new calls (through {@link CallNotifier}), keeps the call or
 * conference that the call screen controls, places the calls that the user dials, answers from the screens and
 * the notifications, and runs redirects: a call waiting to be transferred (1), to be transferred attended, i.e.
 * once a second call is up (2), or an incoming call waiting to be forwarded (3) to the number the user dials next.
 */
@MainThread
public class GuiCallHandler implements Listeners.OnCallStateChanged, Listeners.OnCallRepositoryChanged {
	private static final Log LOG = new Log(GuiCallHandler.class);

	/**
	 * Redirect modes as in the class comment; any mode other than attended transfer or forward is
	 * carried out as a plain transfer.
	 */
	private static final int REDIRECT_NONE = 0;
	private static final int REDIRECT_ATTENDED_TRANSFER = 2;
	private static final int REDIRECT_FORWARD = 3;

	private static GuiCallHandler sInstance;

	static {
		// A new application drops the instance, and getInstance then throws until init runs again.
		AndroidUtil.onNewApplication(() -> sInstance = null);
	}

	/** A call screen part that follows which call the screens control. */
	public interface Listener {
		void onControlledCallChanged(@Nullable CallEvent controlledCall, boolean presentConference);
	}

	/** The call waiting to be redirected and how. */
	public static class RedirectStateHolder {
		@NonNull private final CallEvent mRedirectEvent;
		private final int mRedirectMode;

		RedirectStateHolder(@NonNull CallEvent redirectEvent, int redirectMode) {
			mRedirectEvent = redirectEvent;
			mRedirectMode = redirectMode;
		}

		@NonNull
		public CallEvent getRedirectEvent() {
			return mRedirectEvent;
		}

		public int getRedirectMode() {
			return mRedirectMode;
		}
	}

	@NonNull private final NotificationHandler mNotificationHandler;
	@NonNull private final CallNotifier mCallNotifier;
	@NonNull private final CallHandlerAppInterface mAppInterface;
	/**
	 * Copy-on-write, so listeners may register or unregister while they are being notified.
	 */
	@NonNull private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
	/** The calls shown so far that have not ended. */
	@NonNull private final Set<CallEvent> mKnownCalls = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Null when no call is on the screens.
	 */
	@Nullable private CallEvent mControlledCall;
	private boolean mPresentConference;
	@Nullable private RedirectStateHolder mRedirectState;

	private GuiCallHandler(@NonNull NotificationHandler notificationHandler) {
		mNotificationHandler = notificationHandler;
		mCallNotifier = new CallNotifier(notificationHandler);
		mAppInterface = new SoftphoneCallHandlerAppInterface();
	}

	/** Creates the handler and hands it the engine's call events; the application does it once, at its creation. */
	public static void init(@NonNull NotificationHandler notificationHandler) {
		sInstance = new GuiCallHandler(notificationHandler);
		// From here on the engine's call state and repository changes come to this handler.
		Application.listeners.register(sInstance);
		Instance.setAppInterface(sInstance.mAppInterface);
	}

	@NonNull
	public static GuiCallHandler getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException("GuiCallHandler.init has not been called");
		}
		return sInstance;
	}

	// ---------------------------------------------------------------------------------------------
	// Listeners

	/** The listener follows the controlled call and gets each engine event whose Listeners.OnX it implements. */
	public void registerListener(@NonNull Listener listener) {
		// A second registration adds no second entry, so each listener is told of a change once.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
		Application.listeners.register(listener);
	}

	public void unregisterListener(@NonNull Listener listener) {
		mListeners.remove(listener);
		Application.listeners.unregister(listener);
	}

	private void notifyControlledCallChanged() {
		for (Listener listener : mListeners) {
			// Listeners get the derived flag, which is false once the conference has shrunk to one
			// call.
			listener.onControlledCallChanged(mControlledCall, shouldPresentConference());
		}
	}

	// ---------------------------------------------------------------------------------------------
	// The controlled call

	@Nullable
	public CallEvent getControlledCall() {
		return mControlledCall;
	}

	/** Whether the screens show the controlled call's whole conference rather than the call. */
	public boolean shouldPresentConference() {
		// The stored flag counts only while the conference holds more than one call: when a
		// three-way call drops to a single call, the screens show that call alone.
		return mPresentConference && mControlledCall != null && Instance.Calls.Conferences.getSize(mControlledCall) > 1;
	}

	/** The screens control the call, or its conference. */
	public void setControlledCall(@Nullable CallEvent call, boolean presentConference) {
		// Kept before the fields change, so that the old call can be closed afterwards.
		CallEvent previous = mControlledCall;
		mControlledCall = call;
		mPresentConference = presentConference;
		if (previous != null && previous != call && CallUtil.isTerminal(previous)) {
			// a failed call that was left on the screen goes when the screen moves on
			Instance.Calls.close(previous);
		}
		// Listeners are told even when the call stays the same and only the conference flag
		// changes.
		notifyControlledCallChanged();
	}

	/** The screens control the conference (through its first call). */
	public void setControlledConference(@Nullable String conference) {
		CallEvent[] calls = Instance.Calls.Conferences.getCalls(conference);
		// An unknown or empty conference leaves the controlled call as it is.
		if (calls.length == 0) {
			return;
		}
		// With a single call the screens show that call, not a conference.
		setControlledCall(calls[0], calls.length > 1);
	}

	/** Makes the conference the one that is heard: the controlled one goes on hold, the other one off hold. */
	public void switchToConference(@NonNull String conference) {
		CallEvent[] calls = Instance.Calls.Conferences.getCalls(conference);
		if (calls.length == 0) {
			return;
		}
		// Switching to the conference already heard puts nothing on hold; calls[0] still comes off
		// hold.
		if (mControlledCall != null && !conference.equals(Instance.Calls.Conferences.get(mControlledCall))) {
			CallUtil.setHeld(mControlledCall, true);
		}
		CallUtil.setHeld(calls[0], false);
		setControlledCall(calls[0], calls.length > 1);
	}

	/** Shows the call: it becomes the controlled one and the call screen comes up as the rules of {@link CallNotifier} say. */
	public void onNewCall(@NonNull CallEvent call) {
		// The call becomes the controlled one before the notifier runs, because a call screen that
		// starts with no controlled call closes at once.
		setControlledCall(call, false);
		mCallNotifier.onNewCall(call);
	}

	/** Removes the controlled call (ended, or one whose failure the user has seen) from the engine. */
	public void closeControlledCall() {
		// Kept locally, because closing the call may already move the controlled call on.
		CallEvent call = mControlledCall;
		if (call == null) {
			return;
		}
		Instance.Calls.close(call);
		// If closing already picked another call, that choice stands; otherwise the next one is
		// picked here.
		if (mControlledCall == call) {
			pickControlledCall();
		}
	}

	/** After the controlled call is gone: the first call of the active conference that goes on, else any that does, else none. */
	private void pickControlledCall() {
		CallEvent next = null;
		// Terminal calls are skipped, since a failed call may still be in the repository.
		for (CallEvent call : Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.getActive())) {
			if (!CallUtil.isTerminal(call)) {
				next = call;
				break;
			}
		}
		if (next == null) {
			next = CallUtil.getAlternativeNonTerminalCall(null);
		}
		// Null when no call goes on, which closes the call screen.
		setControlledCall(next, next != null && CallUtil.isConference(next));
	}

	// ---------------------------------------------------------------------------------------------
	// Engine events

	@Override
	public void onCallStateChanged(@NonNull CallEvent call, @NonNull Call.State state) {
		// Only non-terminal states add the call, so a call first seen in a terminal state is never
		// shown; the identity set shows each call once.
		boolean isNew = !state.isTerminal() && mKnownCalls.add(call);
		if (isNew) {
			onNewCall(call);
		}
		if (state.isTerminal()) {
			mKnownCalls.remove(call);
			// The redirect of an ended call is dropped, so the next number dialled is placed as a
			// normal call.
			if (mRedirectState != null && mRedirectState.getRedirectEvent() == call) {
				cancelRedirect();
			}
			if (!state.isFailed() || call != mControlledCall) {
				// a failed call stays on the screen for "retry" and "close"; the others go
				Instance.Calls.close(call);
			}
		}
		if (state == Call.State.IncomingMissed) {
			// the caller gave up: the ringing ends, and the missed call counts before its notice is made
			mNotificationHandler.cancelNotification(NotificationHandler.ID_CALL_INCOMING);
			Preferences.Key<Integer> count = SoftphoneGuiContext.instance().missedCount;
			count.set(count.get() + 1);
		}
		// the notification follows the calls that are left
		mCallNotifier.onCallStateChanged(call, state);
	}

	@Override
	public void onCallRepositoryChanged() {
		// The controlled call left the repository, so another one is picked; otherwise a
		// conference that shrank to one call stops being presented and listeners are told.
		if (mControlledCall != null && !CallUtil.isCallInRepository(mControlledCall)) {
			pickControlledCall();
		} else if (mPresentConference && !shouldPresentConference()) {
			mPresentConference = false;
			notifyControlledCallChanged();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Placing and answering calls

	/**
	 * Dials the call's number through the account (null: the default one) as the action says. A running transfer
	 * or forward takes the number instead. An empty number, or one more call than the settings allow, does nothing.
	 *
	 * @return whether something was dialled
	 */
	public boolean call(@NonNull CallEvent call, @Nullable String accountId, @Nullable DialAction action) {
		RemoteUser remote = call.getRemoteUser();
		String uri = remote == null ? null : remote.getTransportUri();
		// A null, empty or blank URI dials nothing and takes part in no redirect.
		if (uri == null || TextUtils.isEmpty(uri.trim())) {
			LOG.debug("Nothing to dial");
			return false;
		}
		uri = uri.trim();
		// A transfer or forward takes the number instead of placing a call. During an attended
		// transfer the number is dialled normally, because that is the second call the transfer
		// waits for.
		if (mRedirectState != null && mRedirectState.getRedirectMode() != REDIRECT_ATTENDED_TRANSFER) {
			return redirect(uri);
		}
		if (action == null) {
			action = DialAction.AUTO_CALL;
		}
		if (accountId == null) {
			// Filled in before branching, so the options sheet and the callbacks get the default
			// account too.
			accountId = Instance.Registration.getDefaultAccountId();
		}
		// These actions return before the call limit is checked; only calls actually placed count
		// against it.
		if (DialAction.GSM_CALL.equals(action)) {
			return mAppInterface.dialGsm(uri, "gsm");
		} else if (DialAction.TEXT.equals(action)) {
			mAppInterface.composeMessageTo(call);
			return true;
		} else if (DialAction.SHOW_OPTIONS.equals(action)) {
			mAppInterface.presentDialActionSheet(new CallActionSheetConfig(uri, accountId, dialActionsFor(accountId)));
			return true;
		} else if (DialAction.WEB_CALLBACK.equals(action)) {
			mAppInterface.showWebCallbackAlert();
			Instance.Callbacks.requestWebCallback(uri, accountId);
			return true;
		} else if (DialAction.CALL_THROUGH.equals(action)) {
			mAppInterface.showCallThroughAlert();
			Instance.Callbacks.requestCallThrough(uri, accountId);
			return true;
		} else if (DialAction.OFF.equals(action)) {
			return false;
		}
		int limit = CallUtil.getMaxAllowedCalls();
		// A limit of 0 or less means no limit. With a limit of 2 and 2 calls not ended, the alert
		// shows and nothing is placed.
		if (limit > 0 && Instance.Calls.getNonTerminalCount() >= limit) {
			mAppInterface.showMaxCallAlert(limit);
			return false;
		}
		// The account is set on the event before the event is posted.
		call.setAccountId(accountId);
		Instance.Events.post(call);
		if (DialAction.VIDEO_CALL.equals(action)) {
			// The video media is set on the call after it has been posted.
			Instance.Calls.setDesiredMedia(call, Call.DesiredMedia.videoBothWays());
		}
		return true;
	}

	/** The actions the dial options offer for a number through the account. */
	@NonNull
	private DialAction[] dialActionsFor(@Nullable String accountId) {
		List<DialAction> actions = new ArrayList<>();
		// Voice and text always; video only if the account is ready for it; GSM only if the device
		// can place such calls.
		actions.add(DialAction.VOICE_CALL);
		if (Instance.Registration.readyForVideo(accountId)) {
			actions.add(DialAction.VIDEO_CALL);
		}
		if (mAppInterface.canPlaceGsmCalls()) {
			actions.add(DialAction.GSM_CALL);
		}
		actions.add(DialAction.TEXT);
		return actions.toArray(new DialAction[0]);
	}

	/** Answers an incoming call with the media the user chose, and shows it. */
	public void answerCallFromGui(@NonNull CallEvent call, @NonNull Call.DesiredMedia media) {
		Instance.Calls.answerIncoming(call, media);
		// The state is read back right after answering; any state other than Established leaves
		// the screens as they are.
		Call.State state = Instance.Calls.getState(call);
		if (state != Call.State.Established) {
			LOG.warning("Cannot answer call %d in state %s", call.getEventId(), state);
			return;
		}
		setControlledCall(call, false);
		CallActivity callActivity = Activity.getLast(CallActivity.class);
		// The call screen starts unless one is resumed and staying; a screen that is finishing
		// would close over the answered call.
		if (callActivity == null || !callActivity.isActivityResumed() || callActivity.isFinishing()) {
			CallActivity.startCallActivity(Application.instance());
		}
	}

	/** Connects the call's party with the party of the other established call. */
	public void attendedTransfer(@NonNull CallEvent call) {
		// The first established call other than this one; with none, nothing happens.
		for (CallEvent other : CallUtil.getCallsInState(Call.State.Established)) {
			if (other != call) {
				Instance.Calls.Conferences.attendedTransfer(call, other);
				return;
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Redirects

	/** The call waits for the number the user dials next, to be redirected as the mode says. */
	public void beginRedirect(@NonNull CallEvent call, int mode) {
		// A new redirect replaces any redirect already running.
		mRedirectState = new RedirectStateHolder(call, mode);
		LOG.info("Redirect %d of call %d begins", mode, call.getEventId());
	}

	@Nullable
	public RedirectStateHolder getRedirectState() {
		return mRedirectState;
	}

	/** The mode of the running redirect, or 0. */
	public int getRedirectMode() {
		return mRedirectState == null ? REDIRECT_NONE : mRedirectState.getRedirectMode();
	}

	public void finishRedirect() {
		mRedirectState = null;
	}

	public void cancelRedirect() {
		if (mRedirectState != null) {
			LOG.info("Redirect of call %d cancelled", mRedirectState.getRedirectEvent().getEventId());
		}
		mRedirectState = null;
	}

	/** Transfers or forwards the waiting call to the number. */
	private boolean redirect(@NonNull String uri) {
		RedirectStateHolder redirect = mRedirectState;
		// The redirect is cleared before any checks, so it also ends when the call has ended
		// meanwhile and nothing is redirected.
		finishRedirect();
		CallEvent call = redirect.getRedirectEvent();
		if (CallUtil.isTerminal(call)) {
			return false;
		}
		if (redirect.getRedirectMode() == REDIRECT_FORWARD) {
			Instance.Calls.forwardIncoming(call, uri);
		} else {
			Instance.Calls.transfer(call, uri);
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------------

	/** Whether the user takes part in a "Together" video meeting. */
	public boolean isInTogetherConference() {
		return ConferenceWebViewManager.getInstance().isInConference();
	}
}
