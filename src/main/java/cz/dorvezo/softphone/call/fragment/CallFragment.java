/*
 * Drives the in-call screen for whichever call the GUI call handler currently controls. It reads
 * state, hold, recording, security, rate and conference data from the softphone instance and
 * pushes it into an MVX view, and it turns the view's button callbacks into call operations such
 * as hold, record, transfer, join, split, DTMF and ZRTP verification. updateAll is the central
 * refresh: it reloads the controlled call and conference selection, derives a CallFunctions set,
 * then runs updateControls and updateCallInfo. Two self-rescheduling runnables on the shared
 * AndroidUtil handler poll audio energy every 250 ms and stats, ZRTP and DTMF prompts every 1000
 * ms, and onDestroyView removes both. Most user actions proceed only when updateControlledCall()
 * returns true, and the view exists only from onCreateView on, so many callbacks first check it
 * for null.
 */
package cz.dorvezo.softphone.call.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.actionbutton.ActionButtonStorage;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.callback.RateCallback;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.data.Rate;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.CallInfo;
import cz.dorvezo.softphone.call.ErrorCallInfo;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.dialog.CallDialogManager;
import cz.dorvezo.softphone.call.mvxview.BaseCallViewMvx;
import cz.dorvezo.softphone.call.mvxview.CallFragmentViewMvx;
import cz.dorvezo.softphone.call.mvxview.CallFragmentViewMvxImpl;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.util.SecurityStatusParser;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listens to audio route, hold, network and video flow changes, to rate query results and to
 * controlled-call switches, and also acts as the listener for every view button.
 */
public class CallFragment extends BaseCallFragment
        implements
        CallFragmentViewMvx.Listener,
        Listeners.OnAudioRouteChanged,
        Listeners.OnCallHoldStateChanged,
        Listeners.OnNetworkChangeDetected,
        Listeners.OnVideoFlowChanged,
        RateCallback,
        GuiCallHandler.Listener
{
    public static final String TAG = CallFragment.class.getSimpleName();
    public static final Log LOG = new Log(CallFragment.class);

    /**
     * Captured from the first Error state seen and kept until onRetryClicked reposts and clears
     * it, so later Error events do not replace it.
     */
    private ErrorCallInfo mCurrentErrorCallInfo;
    private CallActionListener mCallActionListener;

    protected SecurityStatusParser mParser;
    private CallFragmentViewMvx mCallFragmentViewMvx;
    private boolean mSmart;
    /**
     * Read once when the view is built; onKeypadKeyClicked uses it to play DTMF tones on click
     * instead of on touch down and up.
     */
    private boolean mIsTalkBackEnabled;
    /**
     * State seen by the previous single-call pass of updateCallInfo, used to detect transitions
     * such as incoming to established; the conference branch never updates it.
     */
    protected Call.State mLastSate;
    /**
     * Seeded in onCreate and updated by network callbacks, so an Error state can be checked
     * against the last known network even before any change is reported.
     */
    private Network mLastNetwork;
    /**
     * Keeps the incoming-to-active height transition from being requested twice; it is reset
     * whenever an incoming state is shown again.
     */
    private boolean mTransitionExecuted;
    private ImageLoader mImageLoader;
    /**
     * Both runnables are held in fields so removeCallbacks gets the same instance that postDelayed
     * queued; a new lambda at removal time would match nothing.
     */
    private Runnable mEnergyRunnable = () -> updateAudioEnergyBars();
    private Runnable mPeriodicUpdateRunnable = () -> periodicUpdate();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Glide.with(this) ties image requests to this fragment's lifecycle, so avatar loads are
        // dropped once the fragment is destroyed.
        mImageLoader = new ImageLoader(Glide.with(this));
        mLastNetwork = Instance.Network.get();
        mParser = new SecurityStatusParser();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState)
    {
        // The TalkBack flag is stored and passed to the view in one expression; later
        // accessibility changes only re-register the keypad touch listener and do not update this
        // field.
        mCallFragmentViewMvx = new CallFragmentViewMvxImpl(layoutInflater, viewGroup, mIsTalkBackEnabled = Utils.isTalkBackEnabled());
        setBaseView((BaseCallViewMvx) mCallFragmentViewMvx);
        mCallFragmentViewMvx.registerListener(this);
        AccessibilityManager accessibilityManager = AndroidUtil.getSystemService(AccessibilityManager.class);
        // The same listener instance is removed in onDestroyView, which is why it is a field and
        // not an inline lambda.
        if (accessibilityManager != null)
            accessibilityManager.addTouchExplorationStateChangeListener(mTouchExplorationStateChangeListener);
        // Runs the controlled-call path once by hand so the screen, and an outgoing call's rate
        // query, are set up before any handler callback arrives.
        onControlledCallChanged(GuiCallHandler.getInstance().getControlledCall(), GuiCallHandler.getInstance().shouldPresentConference());
        // Starts the one-second polling loop; periodicUpdate reposts itself for as long as its
        // checks pass.
        periodicUpdate();
        return mCallFragmentViewMvx.getRootView();
    }

    @Override
    public void onControlledCallChanged(@Nullable CallEvent controlledCall, boolean presentConference)
    {
        // With no controlled call, the rate text is left as it is and only updateAll runs, which
        // then returns early.
        if (controlledCall != null)
        {
            Handle rateQuery = null;
            // rates are only queried for outgoing calls
            if (controlledCall.getDirection() == Event.DIRECTION_OUTGOING && controlledCall.getRemoteUser() != null)
            {
                final String u = controlledCall.getRemoteUser().getTransportUri();
                if (u != null)
                {
                    rateQuery = Instance.Registration.queryRate(Instance.Registration.getDefaultAccountId(), u, this);
                }
            }
            // When no query was started, the old rate text is cleared so an earlier call's price
            // does not stay on screen.
            if (rateQuery == null)
            {
                setRateText(null);
            }
        }
        updateAll();
    }

    private void updateAll()
    {
        // Both values are reloaded from the handler on every refresh, so the methods below work on
        // the handler's current choice and not on a stale copy.
        mControlledCall = GuiCallHandler.getInstance().getControlledCall();
        mConferenceSelected = GuiCallHandler.getInstance().shouldPresentConference();
        if (mControlledCall == null || getContext() == null)
        {
            LOG.debug("UpdateAll controlled call null %b", mControlledCall == null);
            return;
        }
        Call.State currentState = Instance.Calls.getState(mControlledCall);
        CallFunctions callFunction = CallFunctions.getFunctions(mControlledCall, currentState, mConferenceSelected);
        // With no function set for this state there are no controls to show, so both the controls
        // and the call info keep their previous contents.
        if (callFunction == null)
                return;
        updateControls(mControlledCall, currentState, callFunction, mConferenceSelected);
        updateCallInfo(mControlledCall, currentState, mConferenceSelected);
    }

    @Override
    public void onMediaStatusChanged(@NonNull CallEvent event)
    {
        super.onMediaStatusChanged(event);

        if (mCallFragmentViewMvx == null || getContext() == null)
            return;
        // The conference layout is used only when the call really belongs to a conference and the
        // user has chosen the conference view.
        final boolean isConferenceSelectedFunction = CallUtil.isConference(mControlledCall) &&
                mConferenceSelected;
        Call.State callState = Instance.Calls.getState(mControlledCall);
        final StreamAvailability streamAvailability = Instance.Calls.isVideoAvailable(event);
        // The full-screen button follows incoming video availability reported for the event that
        // changed, not for the controlled call.
        mCallFragmentViewMvx.updateFullScreenVideoButtonVisibility(streamAvailability.incoming);
        CallFunctions callFunction = CallFunctions.getFunctions(mControlledCall, callState, isConferenceSelectedFunction);
        if (callFunction == null)
            return;
        mCallFragmentViewMvx.updateControls(callFunction);
    }

    @Override
    public void onCallInfoClicked()
    {
        getDialogManager().showCallInfoDialog();
    }

    @Override
    public void onNetworkChangeDetected(@NonNull Network network)
    {
        mLastNetwork = network;
    }

    @Override
    public void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state)
    {
        super.onCallStateChanged(event, state);

        // Only the first Error is recorded; the null check keeps the saved info stable until a
        // retry uses it.
        if (state == Call.State.Error && event != null && mCurrentErrorCallInfo == null)
            mCurrentErrorCallInfo = new ErrorCallInfo(event);
        updateAll();
    }

    @Override
    public void onVideoFlowChanged(boolean previewFlowing, boolean incomingFlowing)
    {
        mCallFragmentViewMvx.updateFullScreenVideoButtonVisibility(previewFlowing);
    }

    /**
     * Builds a fresh CallInfo on every call and hands it to the view at the end; the conference
     * and single-call branches fill it differently and also adjust the avatar, layout height and
     * action panels.
     */
    private void updateCallInfo(@NonNull CallEvent controlledCall, Call.State currentState, boolean isConferenceSelected)
    {
        if (mCallFragmentViewMvx == null)
            return;
        CallInfo callInfo = new CallInfo();
        final String diversion = controlledCall.getAttribute("Diversion");
        // Title precedence: for incoming calls a non-empty Diversion header wins when the account
        // enables it, otherwise the account name when titles are shown, otherwise an empty string.
        if (controlledCall.getDirection() == Event.DIRECTION_INCOMING &&
                !TextUtils.isEmpty(diversion) &&
                AccountUtil.isAccountLevelDiversionHeaderEnabled(controlledCall.getAccountId()))
        {
            callInfo.setIncomingAccountTitle(diversion);
        }
        else if (Utils.showAccountTitle())
        {
            callInfo.setIncomingAccountTitle(controlledCall.getAccountName());
        }
        else
        {
            callInfo.setIncomingAccountTitle("");
        }
        callInfo.setCurrentCallState(Instance.Calls.getState(controlledCall).getLabel());
        callInfo.setCallHd(CallUtil.callUsesHDAudio(controlledCall));
        final Call.HoldStates holdStates = Instance.Calls.isHeld(controlledCall);
        callInfo.setCallHoldState(getHoldStateText(holdStates, currentState, isConferenceSelected));
        if (currentState == Call.State.Error && mLastNetwork == Network.None)
            callInfo.setCallNumber(AndroidUtil.getString(R.string.alert_no_network));
        if (isConferenceSelected)
        {
            callInfo.setConferenceMode(true);
            // The participant count is placed into a participants label, and that label into the
            // conference-call title.
            callInfo.setCallUsername(getString(R.string.lbl_conference_call, getString(R.string.lbl_participants, Instance.Calls.Conferences.getSize(mControlledCall))));
            StringBuilder sb = new StringBuilder();
            final CallEvent[] calls = Instance.Calls.Conferences.getCalls(controlledCall);
            // Joins each member's transport URI with a comma and space, so three members give "a,
            // b, c" with no trailing separator.
            for (CallEvent call : calls)
            {
                RemoteUser remote = call.getRemoteUser();
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(remote.getTransportUri());
            }
            callInfo.setCallNumber(sb.toString());
            callInfo.setShowSwapCall(false);
            // Conferences have no single avatar, so the image is cleared and the fixed call-screen
            // background is used instead of an avatar colour.
            mCallFragmentViewMvx.setUserImageDrawable(null);
            callInfo.setBackgroundColor(AndroidUtil.getColor(R.color.call_screen_bg));
            mCallFragmentViewMvx.animateCallActionsView(false);
        }
        else
        {
            // The swap control appears only when more than one group still has non-terminal calls.
            callInfo.setShowSwapCall(CallUtil.getGroupsWithNonTerminalCallsCount() > 1);
            callInfo.setConferenceMode(false);
            RemoteUser remote = controlledCall.getRemoteUser();
            String name = Util.getUserName(remote);
            // One party object, matched against the default account, feeds both the avatar load
            // and the background colour, so the two always describe the same contact.
            final StreamParty party = new StreamParty(remote.getTransportUri());
            party.match(Instance.Registration.getDefaultAccountId());
            callInfo.setCallUsername(name);
            // With a contact label the line reads label, space, URI, for example "Mobile 1234";
            // without a label it shows the bare URI.
            callInfo.setCallNumber(TextUtils.isEmpty(remote.getContactLabel()) ? remote.getTransportUri() :
                    remote.getContactLabel() + " " + remote.getTransportUri());
            loadAvatarImage(party);
            callInfo.setBackgroundColor(AvatarDrawable.pickColor(party));
            // Collapses the action panel when the previous pass had seen an established call.
            if (mLastSate == Call.State.Established)
                animateCallActionsView(false);
            boolean isIncomingCall = currentState == Call.State.IncomingTrying || currentState == Call.State.IncomingRinging
                    || currentState == Call.State.IncomingIgnored;
            // Each incoming state shows the photo at full height and re-arms the transition for
            // when the call is answered.
            if (isIncomingCall)
            {
                // we show the incoming foto full screen
                mTransitionExecuted = false;
                mCallFragmentViewMvx.adjustViewHeight(false,false);
            }
            else
            {
                // Trace: previous IncomingRinging, flag false, now Established gives
                // showTransition true and sets the flag; the next pass sees previous Established,
                // so showTransition is false and the flag is cleared again.
                final boolean showTransition = !mTransitionExecuted && (mLastSate == Call.State.IncomingTrying
                        || mLastSate == Call.State.IncomingRinging || mLastSate == Call.State.IncomingIgnored);
                boolean isOutGoingOrEstablishedCall = currentState == Call.State.Established || controlledCall.getDirection() == Event.DIRECTION_OUTGOING;
                mCallFragmentViewMvx.adjustViewHeight(isOutGoingOrEstablishedCall, showTransition);
                mTransitionExecuted = showTransition;
            }
            // The controls animation runs only on a direct IncomingTrying to Established change;
            // coming from IncomingRinging does not trigger it.
            if (mLastSate == Call.State.IncomingTrying && currentState == Call.State.Established)
            {
                mCallFragmentViewMvx.animateCallControlsView();
            }
            // Updated after all comparisons above so they see the state from the previous pass.
            mLastSate = currentState;
        }
        mCallFragmentViewMvx.updateCallInfo(callInfo);

    }

    private void updateControls(@NonNull CallEvent controlledCall, @NonNull Call.State currentState,
                                CallFunctions callFunction, boolean isConferenceSelected)
    {
        if (mCallFragmentViewMvx == null)
            return;
        mCallFragmentViewMvx.updateControls(callFunction);
        final Call.RecordingStatus recordingStatus = Instance.Calls.isRecording(controlledCall);
        // Every status other than Recording stops the animation, so unknown or paused states look
        // idle.
        switch (recordingStatus.state)
        {
            case Recording:
                mCallFragmentViewMvx.startRecordButtonAnimation();
                break;
            default:
                mCallFragmentViewMvx.stopRecordButtonAnimation();
        }
        // Failed and ringing or trying incoming calls hide the controls and close an open keypad;
        // states matched by neither branch, such as IncomingIgnored, leave visibility unchanged.
        if (currentState.isFailed() || currentState == Call.State.IncomingRinging || currentState == Call.State.IncomingTrying)
        {
            mCallFragmentViewMvx.setCallControlsViewVisibility(View.GONE);
            if (mCallFragmentViewMvx.isInKeypad())
            {
                mCallFragmentViewMvx.hideKeypad();
            }
        }
        else if (currentState == Call.State.Established || currentState == Call.State.Trying || currentState == Call.State.Ringing
                || isConferenceSelected)
        {
            mCallFragmentViewMvx.setCallControlsViewVisibility(View.VISIBLE);
        }
        final Call.HoldStates holdStates = Instance.Calls.isHeld(controlledCall);
        if (currentState == Call.State.Established)
        {
            // A hold by either side freezes the elapsed-time display and closes the keypad.
            if (holdStates.local == Call.HoldState.Held || holdStates.remote == Call.HoldState.Held)
            {
                mCallFragmentViewMvx.stopCallElapsedTime();
                mCallFragmentViewMvx.hideKeypad();
            }
            else
            {
                Timestamp establishTimestamp = controlledCall.getTimeEstablished();
                if (establishTimestamp != null)
                {
                    // Converts the wall-clock establish time to the elapsedRealtime clock.
                    // Example: elapsedRealtime 100000, currentTimeMillis 1000000, established at
                    // 940000 gives 40000, which is 60 seconds before now, so the display starts at
                    // one minute.
                    mCallFragmentViewMvx.startCallElapsedTime((SystemClock.elapsedRealtime() -
                            System.currentTimeMillis()) + establishTimestamp.toMilliseconds());
                }
                else
                {
                    mCallFragmentViewMvx.stopCallElapsedTime();
                }
            }
            // Starts, or keeps alive, the 250 ms energy polling loop for established calls.
            updateAudioEnergyBars();
            // Restores digits already sent in this call, for example after the view was rebuilt.
            if (!TextUtils.isEmpty(Instance.Calls.getDtmfDigits(controlledCall)))
                mCallFragmentViewMvx.setDtmfViewText(Instance.Calls.getDtmfDigits(controlledCall));
        }
        else
        {
            // Outside the established state both the timer and the energy polling stop, and the
            // energy bars are hidden.
            mCallFragmentViewMvx.stopCallElapsedTime();
            stopEnergyRunnable();
        }
        updateZrtpGui();
    }

    private void animateCallActionsView(boolean shouldShowCallActions)
    {
        if (mCallFragmentViewMvx != null)
        {
            mCallFragmentViewMvx.animateCallActionsView(shouldShowCallActions);
        }
    }

    private void hideZrtpViews()
    {
        if (mCallFragmentViewMvx != null)
        {
            mCallFragmentViewMvx.hideZrtpViews();
        }
    }

    private void hideSecurityLockViews()
    {
        if (mCallFragmentViewMvx != null)
        {
            mCallFragmentViewMvx.hideSecurityLockViews();
        }
    }

    private void showZrtpGui(CallEvent controlledCall, SecurityStatus status)
    {
        if (mCallFragmentViewMvx != null)
        {
            mCallFragmentViewMvx.showZrtpGui(controlledCall, status);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem)
    {
        // Returns false, leaving the item unhandled, until the view exists and reports the party
        // as verified.
        if (mCallFragmentViewMvx == null || !mCallFragmentViewMvx.isPartyVerified())
            return false;
        if (updateControlledCall())
            showPbxDialog();
        return true;
    }

    @Override
    public void onAudioRouteChanged(@Nullable AudioRoute audioRoute)
    {
        if (mCallFragmentViewMvx != null)
        {
            mCallFragmentViewMvx.setCallAudioRouteIcon(audioRoute);
        }
    }

    @Override
    public void onCallHoldStateChanged(@NonNull CallEvent call, @NonNull Call.HoldStates holdStates)
    {
        if (mCallFragmentViewMvx == null)
            return;
        // Hold changes for any call other than the controlled one are ignored by comparing event
        // ids.
        if (!updateControlledCall() || call.getEventId() != mControlledCall.getEventId())
            return;
        // Restarts the elapsed time with the same clock conversion as updateControls whenever the
        // local side is not holding and the call has an establish time.
        if (holdStates.local != Call.HoldState.Held && call.getTimeEstablished() != null)
            mCallFragmentViewMvx.startCallElapsedTime((SystemClock.elapsedRealtime() -
                    System.currentTimeMillis()) + call.getTimeEstablished().toMilliseconds());
        mCallFragmentViewMvx.changeHoldState(getHoldStateText(holdStates, Instance.Calls.getState(call), mConferenceSelected));
    }

    @Override
    public void onIgnoreClicked()
    {
        if (updateControlledCall())
            Instance.Calls.ignoreIncoming(mControlledCall);
    }

    @Override
    public void onRetryClicked()
    {
        // Retry applies only to terminal calls; the call is closed first, then the event saved at
        // the first Error is posted again and cleared so a second retry posts nothing.
        if (getActivity().isFinishing() || !updateControlledCall() || !CallUtil.isTerminal(mControlledCall))
            return;
        Instance.Calls.close(mControlledCall);
        if (mCurrentErrorCallInfo != null)
        {
            Instance.Events.post(mCurrentErrorCallInfo.get());
            mCurrentErrorCallInfo = null;
        }
    }

    @Override
    public void onCloseClicked()
    {
        if (getActivity().isFinishing())
            return;
        GuiCallHandler.getInstance().closeControlledCall();
    }

    @Override
    public void onForwardClicked()
    {
        if (updateControlledCall())
        {
            // Redirect mode 2 is the one onAttendedTransferClicked checks for; this path starts
            // mode 3 and then passes control to the listener's home action.
            GuiCallHandler.getInstance().beginRedirect(mControlledCall, 3);
            onHomeClicked();
        }
    }

    @Override
    public void onVerifiedClicked()
    {
        if (mCallFragmentViewMvx == null)
            return;
        if (updateControlledCall())
        {
            // With the ZRTP caller-id feature on, verification goes through the PBX dialog so a
            // caller id can be set in onSasVerified; otherwise the SAS is marked verified at once.
            if (CallUtil.isZrtpCallerIdFeatureOn(mControlledCall))
            {
                showPbxDialog();
            }
            else
            {
                mCallFragmentViewMvx.setPartyVerified(true);
                Instance.Security.ZRTP.setSasVerified(mControlledCall, true);
            }
        }
    }

    @Override
    public void onToggleEnrollmentClicked()
    {
        if (updateControlledCall())
        {
            Call.State state = Instance.Calls.getState(mControlledCall);
            SecurityStatus status = mParser.parse(mControlledCall.transients.get("security"));
            // Enrollment may be toggled before the call is established, or afterwards only when
            // the parsed audio key exchange is ZRTP.
            if (state != Call.State.Established || (status != null && status.audio.keyExchange == SecurityStatus.KeyExchange.ZRTP))
            {
                Instance.Security.ZRTP.toggleEnrollmentAccepted(mControlledCall);
            }
        }
    }

    @Override
    public void onDismissClicked()
    {
        if (updateControlledCall())
            Instance.Security.ZRTP.dismissSas(mControlledCall);
    }

    @Override
    public void onAttendedTransferClicked()
    {
        // Acts only while the handler is in the redirect mode started by onAttTransferClicked's
        // fallback path, then transfers the saved redirect event to the controlled call and ends
        // the redirect.
        if (GuiCallHandler.getInstance().getRedirectMode() != 2 || !updateControlledCall())
            return;
        Instance.Calls.Conferences.attendedTransfer(GuiCallHandler.getInstance().getRedirectState().getRedirectEvent(),
                mControlledCall);
        GuiCallHandler.getInstance().finishRedirect();
    }

    @Override
    public void onCancelTransferClicked()
    {
        GuiCallHandler.getInstance().cancelRedirect();
        // Refreshes at once so the transfer controls disappear without waiting for a call event.
        updateAll();
    }

    @Override
    public void onZrtpClicked()
    {
        showPbxDialog();
    }

    private void onCameraSwitchClicked(CameraInfo.Position position)
    {
        switchCamera(position);
    }

    @Override
    public void onSpeakerClicked()
    {
        AudioRoute[] routes = Instance.Audio.getAvailableCallAudioRoutes();
        // More than two routes opens a picker; exactly two toggles between speaker and the
        // receiver route; fewer than two does nothing.
        if (routes.length > 2)
        {
            getDialogManager().showAudioRouteSelectionDialog();
        }
        else if (routes.length == 2)
        {
            Instance.Audio.setCallAudioRoute(Instance.Audio.getCurrentHardwareAudioRoute() == AudioRoute.Speaker ?
                    SoftphoneGuiContext.instance().getReceiverRoute() : AudioRoute.Speaker);
        }
    }

    @Override
    public void onCameraClicked()
    {
        getDialogManager().showCameraSelectionDialog(mCameras.keySet(), position -> onCameraSwitchClicked(position));
    }

    @Override
    public void onFullScreenClicked()
    {
        if (mCallActionListener != null)
            mCallActionListener.onFullScreenClicked();
    }

    @Override
    public void onCrmInfoClicked()
    {
        // Opens the CRM page only while some group still has a non-terminal call.
        if (CallUtil.getGroupsWithNonTerminalCallsCount() <= 0 ||
                !updateControlledCall())
        {
            return;
        }
        final String callId = mControlledCall.getAttribute("callId");
        final AccountXml account = Instance.Registration.getAccount(mControlledCall.getAccountId());
        String urlString = account.getString("extendedCallInformationUrl");
        // These values override placeholders in the account's extended-information URL template;
        // contactId is added only when the remote user has a contact.
        HashMap<String, String> overrides = new HashMap<>();
        overrides.put("callId", callId);
        overrides.put("from", mControlledCall.getRemoteUser().getTransportUri());
        if (mControlledCall.getRemoteUser().getContactId() != null)
            overrides.put("contactId", mControlledCall.getRemoteUser().getContactId().id);
        final String urlStringFinal = SoftphoneGuiContext.instance().replaceUrlParameters(urlString, account.getXml(), overrides);
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStringFinal));
        startActivity(intent);
    }

    /**
     * Callback of the PBX dialog: an empty remoteId keeps the existing caller id, and the flag is
     * passed both to the engine and to the view.
     */
    private void onSasVerified(String remoteId, boolean isGuiAction)
    {
        if (!updateControlledCall())
            return;
        if (!TextUtils.isEmpty(remoteId))
        {
            Instance.Security.ZRTP.setCallerId(mControlledCall, remoteId);
        }
        Instance.Security.ZRTP.setSasVerified(mControlledCall, isGuiAction);
        mCallFragmentViewMvx.onSasVerified(remoteId, isGuiAction);
    }

    @Override
    public void setCameraIcon(Drawable drawable)
    {
        if (mCallFragmentViewMvx != null)
        {
            mCallFragmentViewMvx.setVideoActionDrawable(drawable);
        }
    }

    @Override
    public void changeMuteState(boolean isMuted)
    {
        if (mCallFragmentViewMvx == null)
            return;
        mCallFragmentViewMvx.changeMuteState(isMuted);
    }

    private void showCallList(CallDialogManager.PickType pickType)
    {
        if (updateControlledCall())
        {
            // The user's choice arrives in onCallPick together with the same pick type.
            getDialogManager().showCallListDialog(mControlledCall, pickType, this::onCallPick);
        }
    }

    private void switchToConference(@NonNull String conf)
    {
        GuiCallHandler.getInstance().switchToConference(conf);
    }

    private void showPbxDialog()
    {
        if (mCallFragmentViewMvx == null || !updateControlledCall())
            return;
        // Without a parsed security status there is nothing to verify, so no dialog is shown.
        final SecurityStatus status = mParser.parse(mControlledCall.transients.get("security"));
        if (status == null)
            return;
        // MitM handling applies only when both the ZRTP status and the account setting report it.
        boolean mitm = status.audio.zrtp.mitm && CallUtil.isZrtpMitmInAccount(mControlledCall);
        String remoteId = Instance.Security.ZRTP.getCallerId(mControlledCall);
        // With no stored caller id, a direct call falls back to the remote transport URI and a
        // MitM call to the fixed "PBX" label.
        if (!mitm && remoteId.length() == 0)
            remoteId = mControlledCall.getRemoteUser().getTransportUri();
        else if (mitm && remoteId.length() == 0)
            remoteId = "PBX";
        getDialogManager().showPbxDialog(remoteId, mitm, this::onSasVerified);
    }

    private void handleSecurity(SecurityStatus securityStatus, boolean pbxSecCall)
    {
        if (mCallFragmentViewMvx != null)
        {
            mCallFragmentViewMvx.handleSecurity(securityStatus, pbxSecCall);
        }
    }

    private void onHomeClicked()
    {
        if (mCallActionListener != null)
        {
            mCallActionListener.onHomeClicked();
        }
    }

    private void setConferenceSelected()
    {
        if (updateControlledCall())
        {
            GuiCallHandler.getInstance().setControlledConference(Instance.Calls.Conferences.get(mControlledCall));
        }
    }

    /**
     * Extends the base listener with the full-screen, home and status-bar hooks used only by this
     * fragment.
     */
    public interface CallActionListener extends BaseCallFragment.CallActionListener
    {
        void onFullScreenClicked();

        void onHomeClicked();

        void setStatusBarColor(int color);
    }

    /**
     * The listener is stored both in the base class and here, so the full-screen, home and
     * status-bar calls can use the narrower type.
     */
    public void setCallActionListener(CallActionListener listener)
    {
        super.setCallActionListener(listener);
        mCallActionListener = listener;
    }

    private void loadAvatarImage(@NonNull StreamParty party)
    {
        // A null bitmap, meaning no picture was found, falls back to the themed default avatar
        // drawable.
        mImageLoader.loadStreamPartyAvatar(party, true, bitmap -> {
            final Drawable drawable;
            if (bitmap == null)
            {
                drawable = Theme.getDrawable("@avatar");
            }
            else
            {
                drawable = new BitmapDrawable(getResources(), bitmap);
            }
            mCallFragmentViewMvx.setUserImageDrawable(drawable);
        });
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Removing both runnables stops the polling loops, which would otherwise keep reposting
        // after the view is gone.
        AndroidUtil.handler.removeCallbacks(mEnergyRunnable);
        AndroidUtil.handler.removeCallbacks(mPeriodicUpdateRunnable);
        AccessibilityManager accessibilityManager = AndroidUtil.getSystemService(AccessibilityManager.class);
        if (accessibilityManager != null)
            accessibilityManager.removeTouchExplorationStateChangeListener(mTouchExplorationStateChangeListener);
    }

    /**
     * When touch exploration is switched on or off, the keypad touch listener is registered again
     * for the new mode.
     */
    private AccessibilityManager.TouchExplorationStateChangeListener mTouchExplorationStateChangeListener = enabled -> {
        registerKeypadTouchListener(enabled);
    };

    /**
     * Polls incoming and outgoing audio energy every 250 ms while any non-terminal call exists and
     * a controlled call is available; otherwise it hides the bars and stops the loop.
     */
    private void updateAudioEnergyBars()
    {
        if (getActivity() == null || getActivity().isFinishing())
        {
            return;
        }
        if (Instance.Calls.getNonTerminalCount() > 0 &&
                updateControlledCall())
        {
            mCallFragmentViewMvx.updateAudioEnergyBars(Instance.Calls.getIncomingAudioEnergy(mControlledCall),
                    Instance.Calls.getOutgoingAudioEnergy(mControlledCall));
            AndroidUtil.handler.postDelayed(mEnergyRunnable, 250);
        }
        else
        {
            stopEnergyRunnable();
        }
    }

    private void stopEnergyRunnable()
    {
        mCallFragmentViewMvx.hideAudioEnergyBars();
        // Removes every queued copy of the energy runnable, so the loop ends even if it had been
        // posted more than once.
        AndroidUtil.handler.removeCallbacks(mEnergyRunnable);
    }

    @Override
    public void onJoinClicked()
    {
        // Joining needs a live, non-terminal controlled call.
        if (!updateControlledCall() || Instance.Calls.getState(mControlledCall).isTerminal())
        {
            return;
        }
        String conference = Instance.Calls.Conferences.get(mControlledCall);
        ArrayList<String> conferenceList = CallUtil.getAlternativeConferences(mControlledCall);
        // No candidates only logs; exactly one conference is merged at once and then selected;
        // more than one opens a picker whose result returns through onCallPick.
        if (conferenceList.size() == 0)
        {
            LOG.debug("Have no conferences to be merged with.");
        }
        else if (conferenceList.size() == 1)
        {
            CallUtil.join(conference, conferenceList.get(0));
            setConferenceSelected();
        }
        else
        {
            showCallListToPickCall(CallDialogManager.PickType.Conference);
        }
    }

    @Override
    public void onAddCallClicked()
    {
        onHomeClicked();
    }

    @Override
    public void onAttTransferClicked()
    {
        if (!updateControlledCall())
        {
            LOG.warning("Attended transfer attempted without a selected call?");
            return;
        }
        // In conference view, a conference of exactly two calls is transferred between its own
        // members; any other size opens the transfer dialog.
        if (mConferenceSelected)
        {
            CallEvent[] calls = Instance.Calls.Conferences.getCalls(mControlledCall);
            if (calls.length == 2)
            {
                Instance.Calls.Conferences.attendedTransfer(calls[0], calls[1]);
            }
            else
            {
                getDialogManager().showCallTransferDialog();
            }
        }
        else
        {
            // Outside conference view, exactly two established SIP calls transfer directly, more
            // than two open a picker, and fewer start redirect mode 2 before returning home to
            // reach another party.
            int establishedSipCallCount = CallUtil.getEstablishedSipCallCount();
            if (establishedSipCallCount == 2)
            {
                GuiCallHandler.getInstance().attendedTransfer(mControlledCall);
            }
            else if (establishedSipCallCount > 2)
            {
                showCallListToPickCall(CallDialogManager.PickType.AttendedTransfer);
            }
            else
            {
                GuiCallHandler.getInstance().beginRedirect(mControlledCall, 2);
                onHomeClicked();
            }
        }
    }

    public CallActionListener getCallActionListener()
    {
        return mCallActionListener;
    }

    @Override
    public void onRecordClicked()
    {
        if (!isRecordingPossible())
        {
            return;
        }
        if (!updateControlledCall() || Instance.Calls.getState(mControlledCall).isTerminal())
            return;
        // Toggles recording: every status other than Recording requests a start, and Recording
        // requests a stop.
        boolean shouldStart = Instance.Calls.isRecording(mControlledCall).state != Call.RecordingStatus.State.Recording;
        Instance.Calls.setRecording(mControlledCall, shouldStart);
    }

    @Override
    public void onHoldClicked()
    {
        if (!updateControlledCall())
            return;
        // Only the local hold flag is toggled; a remote hold does not count as held here.
        boolean held = Instance.Calls.isHeld(mControlledCall).local == Call.HoldState.Held;
        CallUtil.setHeld(mControlledCall, !held);
    }

    @Override
    public void onSplitClicked()
    {
        if (!updateControlledCall() || !CallUtil.isConference(mControlledCall))
        {
            return;
        }
        // In conference view the whole conference id is split; otherwise only the controlled call
        // leaves its conference.
        if (mConferenceSelected)
        {
            CallUtil.split(Instance.Calls.Conferences.get(mControlledCall));
        }
        else
        {
            CallUtil.split(mControlledCall);
        }
    }

    @Override
    public void onTransferClicked()
    {
        if (!updateControlledCall())
        {
            return;
        }
        // A conference opens the transfer dialog; a single call starts redirect mode 1 and returns
        // home.
        if (mConferenceSelected)
        {
            getDialogManager().showCallTransferDialog();
        }
        else
        {
            GuiCallHandler.getInstance().beginRedirect(mControlledCall, 1);
            onHomeClicked();
        }
    }

    @Override
    public void onKeypadKeyTouchUp()
    {
        Instance.Audio.dtmfOff();
    }

    public boolean onBackClicked()
    {
        return mCallFragmentViewMvx != null && mCallFragmentViewMvx.onBackClicked();
    }

    /**
     * The tone plays from touch down until onKeypadKeyTouchUp calls dtmfOff; the digit display is
     * refreshed from the engine's stored digits.
     */
    @Override
    public void onKeypadKeyTouchDown(char character)
    {
        if (mCallFragmentViewMvx != null)
        {
            mCallFragmentViewMvx.setDtmfViewText(Instance.Calls.getDtmfDigits(mControlledCall));
            Instance.Audio.dtmfOn((byte) character);
        }
    }

    @Override
    public void onKeypadKeyClicked(char character)
    {
        if (mCallFragmentViewMvx == null || !updateControlledCall())
            return;
        // With TalkBack, touch down and up are not used for tones, so the click sends an on and
        // off pair around the display update.
        if (mIsTalkBackEnabled)
            Instance.Audio.dtmfOn((byte) character);
        mCallFragmentViewMvx.setDtmfViewText(Instance.Calls.getDtmfDigits(mControlledCall));
        if (mIsTalkBackEnabled)
            Instance.Audio.dtmfOff();
    }

    @Override
    public void onClearDtmfDigits()
    {
        if (!updateControlledCall())
            return;
        Instance.Calls.clearDtmfDigits(mControlledCall);
    }

    @Override
    public void onCommandsButtonClicked()
    {
        ActionButtonStorage actionButtonStorage = SoftphoneGuiContext.instance().getActionButtonStorage();
        int itemCount = actionButtonStorage.getItemCount();
        // No configured action only logs; a single action runs directly unless it is Invalid;
        // several actions open the DTMF button panel.
        if (itemCount == 0)
        {
            LOG.warning("No action to perform!");
            return;
        }
        if (itemCount == 1)
        {
            Action action = actionButtonStorage.getItem(0).getAction();
            if (action.type == Action.Type.Invalid)
                return;
            onActionClicked(action);
        }
        else
        {
            mCallFragmentViewMvx.showDtmfButtons();
        }
    }

    @Override
    public void onActionClicked(Action action)
    {
        if (!updateControlledCall())
        {
            return;
        }

        // Runs the action's value as a DTMF command on the controlled call.
        SoftphoneGuiContext.instance().executeDtmfCommand(mControlledCall, action.value);
    }

    /**
     * Result handler for every call-list picker; the pick type picks the operation, and event or
     * conferenceId carry the choice depending on the type.
     */
    private void onCallPick(CallDialogManager.PickType pickType, CallEvent event, String conferenceId)
    {
        switch (pickType)
        {
            case Conference:
                if (!updateControlledCall())
                    return;
                CallUtil.join(Instance.Calls.Conferences.get(mControlledCall), conferenceId);
                // Conference selection is turned on only if the merged conference now holds more
                // than one call.
                mConferenceSelected = Instance.Calls.Conferences.getCalls(mControlledCall).length > 1;
                setConferenceSelected();
                break;
            case AttendedTransfer:
                attended(conferenceId);
                break;
            case Switch:
                switchToConference(conferenceId);
                break;
            case AnotherCallConference:
                // Picking another conference controls its first call and passes true as the second
                // argument; an empty conference is ignored.
                CallEvent[] calls = Instance.Calls.Conferences.getCalls(conferenceId);
                if (calls.length > 0)
                {
                    onCallEventSelected(calls[0], true);
                }
                break;
            case AnotherCall:
                if (event != null)
                    onCallEventSelected(event, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void executeDtmfAndClear(boolean acceptPrompt)
    {
        if (!updateControlledCall())
        {
            return;
        }
        Instance.Calls.executeDtmfAndClear(mControlledCall, acceptPrompt);
    }

    @Override
    public void onRateReceived(@NonNull Rate.Record record)
    {
        if (mCallFragmentViewMvx == null)
            return;
        // Rates apply only to outgoing calls with a formatted call rate; a call carrying the
        // "smart" attribute shows the smart-call record instead.
        if (updateControlledCall() && mControlledCall.getDirection() == Event.DIRECTION_OUTGOING &&
                record.call != null && record.call.formatted != null)
        {
            mCallFragmentViewMvx.onRateReceived(((mControlledCall.getAttribute("smart") != null ? record.smartCall : record.call).formatted));
        }
    }

    @Override
    public void onSwitchClicked()
    {
        if (!updateControlledCall() || mCallFragmentViewMvx == null)
            return;
        ArrayList<String> conferenceList = CallUtil.getAlternativeConferences(mControlledCall);
        // No alternative does nothing; one switches at once; several open the Switch picker and
        // recolour the status bar.
        if (conferenceList.size() == 0)
        {
            return;
        }
        if (conferenceList.size() == 1)
        {
            switchToConference(conferenceList.get(0));
        }
        else
        {
            showCallList(CallDialogManager.PickType.Switch);
            setStatusBarColor(CallDialogManager.PickType.Switch);
        }
    }

    private void setRateText(String rateText)
    {
        if (mCallFragmentViewMvx != null)
        {
            mCallFragmentViewMvx.onRateReceived(rateText);
        }
    }

    private void showCallListToPickCall(CallDialogManager.PickType pickType)
    {
        showCallList(pickType);
        setStatusBarColor(pickType);
    }

    @Override
    public void onViewClickListener()
    {
        if (Instance.Calls.getNonTerminalCount() > 1)
        {
            showCallListToPickCall(CallDialogManager.PickType.AnotherCall);
        }
    }

    private void setStatusBarColor(CallDialogManager.PickType pickType)
    {
        // Conference, AttendedTransfer and Switch pickers set the status bar to the call-screen
        // background; AnotherCall and other types leave it unchanged.
        switch (pickType)
        {
            case Conference:
            case AttendedTransfer:
            case Switch:
                CallActionListener callActionListener = getCallActionListener();
                if (callActionListener != null)
                    callActionListener.setStatusBarColor(AndroidUtil.getColor(R.color.call_screen_bg));
            default:
                break;
        }
    }

    private void attended(String conferenceId)
    {
        // Transfers only to a different conference that holds exactly one call, and only if that
        // call is not terminal.
        if (!conferenceId.equals(Instance.Calls.Conferences.get(mControlledCall)) &&
                Instance.Calls.Conferences.getSize(conferenceId) == 1)
        {
            CallEvent[] call = Instance.Calls.Conferences.getCalls(conferenceId);
            if (Instance.Calls.getState(call[0]).isTerminal()) return;
            Instance.Calls.Conferences.attendedTransfer(mControlledCall, call[0]);
        }
    }

    /**
     * Once any check fails, the loop ends without reposting; within this class only onCreateView
     * starts it again.
     */
    private void periodicUpdate()
    {
        if (!updateControlledCall() || mCallFragmentViewMvx == null || CallUtil.getNonTerminalCalls().size() <= 0 ||
                getActivity() == null || getActivity().isFinishing())
        {
            return;
        }
        // The DTMF confirmation dialog opens only when the engine waits for confirmation, no such
        // dialog is already showing and the keypad is closed; later ticks check again.
        if (mControlledCall != null && Instance.Calls.isCallWaitingForDtmfConfirmation(mControlledCall) &&
                !getDialogManager().isDtmfConfirmationDialogShowing() && !mCallFragmentViewMvx.isInKeypad())
        {
            showDtmfConfirmationDialog(mControlledCall);
        }
        updateZrtpGui();
        mCallFragmentViewMvx.updateStats(Instance.Calls.getStatistics(mControlledCall));
        AndroidUtil.handler.postDelayed(mPeriodicUpdateRunnable, 1000);
    }

    private void showDtmfConfirmationDialog(CallEvent controlledCall)
    {
        String dtmfToDial = Instance.Calls.getDtmfToDial(controlledCall);
        // The user's answer goes to executeDtmfAndClear, which sends or discards the pending
        // digits through the engine.
        getDialogManager().showDtmfConfirmationDialog(dtmfToDial, this::executeDtmfAndClear);
    }

    private void updateZrtpGui()
    {
        // Security handling runs only when a status could be parsed, but ZRTP views are always
        // hidden first so only the checks below can show them again.
        final SecurityStatus status = mParser.parse(mControlledCall.transients.get("security"));
        if (status != null)
        {
            handleSecurity(status, CallUtil.isZrtpMitmInAccount(mControlledCall.getAccountId()));
        }
        hideZrtpViews();
        if (CallUtil.getNonTerminalCalls().size() > 0 && !mConferenceSelected)
        {
            Call.State callState = Instance.Calls.getState(mControlledCall);
            // ZRTP controls show only for a single call that is established, trying or ringing;
            // the status passed on may be null when parsing failed.
            if (callState == Call.State.Established || ((callState == Call.State.Trying) || (callState == Call.State.Ringing)))
            {
                showZrtpGui(mControlledCall, status);
            }
            else
            {
                hideSecurityLockViews();
            }
        }
    }

    /**
     * In a selected conference of more than one call, the label is "mixing" as soon as any
     * member's local or remote hold state differs from the given states; otherwise the shared
     * label is used.
     */
    private String getHoldStateText(Call.HoldStates holdStates, Call.State callState, boolean isConferenceSelected)
    {
        String holdText = "";
        final String conferenceId = Instance.Calls.Conferences.get(mControlledCall);
        if (Instance.Calls.Conferences.getSize(conferenceId) > 1 && isConferenceSelected)
        {
            boolean isMixing = false;
            final CallEvent[] calls = Instance.Calls.Conferences.getCalls(conferenceId);
            for (CallEvent call : calls)
            {
                Call.HoldStates holdState = Instance.Calls.isHeld(call);
                if (holdState.local != holdStates.local || holdState.remote != holdStates.remote)
                {
                    isMixing = true;
                    break;
                }
            }
            if (isMixing)
            {
                holdText = getResources().getString(R.string.lbl_mixing);
            }
            else
            {
                holdText = getHoldStateLabel(holdStates);
            }
        }
        else if (callState == Call.State.Established || mControlledCall.getDirection() == Event.DIRECTION_OUTGOING)
        {
            holdText = getHoldStateLabel(holdStates);
        }
        return holdText;
    }

    private String getHoldStateLabel(Call.HoldStates holdStates)
    {
        // A local hold takes precedence over a remote hold; with neither, the label is empty.
        if (holdStates.local == Call.HoldState.Held)
        {
            return getResources().getString(R.string.on_hold);
        }
        else if (holdStates.remote == Call.HoldState.Held)
        {
            return getResources().getString(R.string.placed_on_hold);
        }
        return "";
    }

    private void registerKeypadTouchListener(boolean isTouchExplorationModeEnabled)
    {
        if (mCallFragmentViewMvx != null)
        {
            mCallFragmentViewMvx.registerKeypadTouchListener(isTouchExplorationModeEnabled);
        }
    }

    private void onCallEventSelected(CallEvent event, boolean isVideoFlowing)
    {
        // Hands the choice to the handler, then refreshes from it, since updateAll rereads the
        // controlled call there.
        GuiCallHandler.getInstance().setControlledCall(event, isVideoFlowing);
        updateAll();
    }

    @Override
    public void onSecureInfoClicked()
    {
        if (!updateControlledCall())
        {
            return;
        }
        boolean shouldShowZRTPCallerId = CallUtil.isZrtpCallerIdFeatureOn(mControlledCall);
        if (shouldShowZRTPCallerId)
        {
            SecurityStatus securityStatus = mParser.parse(mControlledCall.transients.get("security"));
            // The ZRTP caller id is shown only when the feature is on and audio or video uses ZRTP
            // key exchange; in every other case a null caller id is passed.
            shouldShowZRTPCallerId = securityStatus != null && (securityStatus.audio.keyExchange == SecurityStatus.KeyExchange.ZRTP
                    || securityStatus.video.keyExchange == SecurityStatus.KeyExchange.ZRTP);
        }
        String callerId = shouldShowZRTPCallerId ? Instance.Security.ZRTP.getCallerId(mControlledCall) : null;
        mCallFragmentViewMvx.showSecureInfo(callerId, shouldShowZRTPCallerId, CallUtil.isZrtpMitmInAccount(mControlledCall));
    }
}
