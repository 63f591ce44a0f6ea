package cz.dorvezo.softphone.call.util;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.telecom.Connection;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class CallUtil {
    private static final Log LOG = new Log(CallUtil.class);

    /**
     * Get list of current call involved CallEvents of given account. In conference mode there can be multiple of them.
     */
    public static ArrayList<CallEvent> getCallEvents(String accountId) {
        ArrayList<CallEvent> results = new ArrayList<>();
        // Only conferences of this account are listed; the other lookups list the conferences of
        // all accounts.
        String[] conferences = Instance.Calls.Conferences.list(accountId);

        for (String conference : conferences) {
            CallEvent[] events = Instance.Calls.Conferences.getCalls(conference);
            results.addAll(Arrays.asList(events));
        }

        return results;
    }

    /**
     * Tries to find a call event, that is involved in current call (calling or active) of the account. In conference mode there can be multiple of them,
     * but this returns only the first occurrence.
     * It is supposed to call only after all the other calls are already terminated or on hold, so there should be only one calling or active call.
     *
     * @return The first CallEvent that is involving the call,
     * or null if<br>
     * - none calling or active call found,<br>
     * - the appropriate CallEvent is null,<br>
     *
     */
    public static CallEvent getCurrentCall(String accountId) {
        ArrayList<CallEvent> events = getCallEvents(accountId);

        // This is the first event of the first listed conference of the account, whatever its
        // state; with no events it is null.
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * Tries to find a call by given id, that is involved in current call (calling or active) of the account.
     * In conference mode there can be multiple of them, but this returns only the one that matches given id.
     *
     * @param id Of a call event.
     * @return The first CallEvent that is involving the call,
     * or null if<br>
     * - none calling or active call found,<br>
     * - the appropriate CallEvent is null,<br>
     */
    public static CallEvent getCallById(long id) {
        CallEvent result = null;

        // Ids of 0 or less never match; null is returned without scanning.
        if (id > 0) {
            boolean isFound = false;
            String[] conferences = Instance.Calls.Conferences.list();

            // The !isFound check stops the outer loop once the inner loop has found the call.
            for (int i = 0, conferencesLength = conferences.length; i < conferencesLength && !isFound; i++) {
                String ID = conferences[i];
                CallEvent[] events = Instance.Calls.Conferences.getCalls(ID);

                for (CallEvent event :
                        events) {
                    if (event.getEventId() == id) {
                        isFound = true;
                        result = event;
                        break;
                    }
                }
            }
        }

        return result;

    }

    /**
     * Tries to find a CallEvent that is in the Established or IncomingRinging state.
     * If there are multiple of them, the first one found is returned.
     *
     * @return The CallEvent or null if not found.
     */
    public static CallEvent getRunningCallEvent() {
        String[] conferences = Instance.Calls.Conferences.list();

        for (String ID : conferences) {
            CallEvent[] events = Instance.Calls.Conferences.getCalls(ID);

            for (CallEvent event :
                    events) {
                // Any other state is skipped and the scan goes on; conferences are checked in list
                // order.
                final Call.State state = Instance.Calls.getState(event);
                switch (state) {
                    case Established:
                    case IncomingRinging: {
                        return event;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Tries to find a CallEvent that is in the Error terminated state.
     * If there are multiple of them, the first one found is returned.
     *
     * @return The CallEvent or null if not found.
     */
    public static CallEvent getErrorCallEvent() {
        String[] conferences = Instance.Calls.Conferences.list();

        for (String conference : conferences) {
            CallEvent[] events = Instance.Calls.Conferences.getCalls(conference);
            for (CallEvent event :
                    events) {
                final Call.State state = Instance.Calls.getState(event);

                if (state == Call.State.Error) {
                    return event;
                }
            }
        }
        return null;
    }

    public static int getGroupsWithNonTerminalCallsCount() {
        String[] conferences = Instance.Calls.Conferences.list();

        int count = 0;

        for (String ID : conferences) {
            boolean hasNonTerminal = false;
            CallEvent[] calls = Instance.Calls.Conferences.getCalls(ID);

            for (CallEvent call : calls) {
                // A group counts once, however many live calls it holds. For example, groups
                // {Established, Error} and {Error} give 1.
                if (!Instance.Calls.getState(call).isTerminal()) {
                    hasNonTerminal = true;
                    break;
                }
            }

            if (hasNonTerminal) {
                count++;
            }
        }

        return count;
    }

    /**
     * Tries to find conferences with call events, that are not in the same conference as this call.
     */
    public static ArrayList<String> getAlternativeConferences(CallEvent callEvent) {
        String conferenceOfTheEvent = Instance.Calls.Conferences.get(callEvent);
        ArrayList<String> alternativeConferences = new ArrayList<>();
        // With fewer than two conferences there can be no other one, so the list is empty.
        if (Instance.Calls.Conferences.count() < 2) {
            return alternativeConferences;
        }

        String[] conferences = Instance.Calls.Conferences.list();

        for (String ID : conferences) {
            // if it is not the same
            if (!conferenceOfTheEvent.equals(ID)) {
                // if the conference contain a call with a state that needs user attention
                if (groupContainsCallInNonTerminalState(ID)) {
                    alternativeConferences.add(ID);
                }
            }
        }

        return alternativeConferences;
    }

    /**
     * Tries to find a CallEvent other than the given one that is in a non terminal state.
     *
     * @return The CallEvent or null if not found.
     */
    @Nullable
    public static CallEvent getAlternativeNonTerminalCall(CallEvent activeCallEvent) {
        String[] conferences = Instance.Calls.Conferences.list();

        for (String ID : conferences) {
            CallEvent[] events = Instance.Calls.Conferences.getCalls(ID);

            // for each event, work with it separately
            for (CallEvent event :
                    events) {
                // This compares object identity, not event id, so a different object with the same
                // id counts as another call.
                if (event != activeCallEvent) {
                    final Call.State callState = Instance.Calls.getState(event);
                    if (!callState.isTerminal()) {
                        return event;
                    }
                }
            }
        }
        return null;
    }

    public static void join(String idLeft, String idRight) {
        // A null id on either side leaves all groups unchanged.
        if (idLeft == null
                || idRight == null) {
            return;
        }

        // Joining a group with itself does nothing, instead of moving its calls into a new group.
        if (idLeft.equals(idRight)) {
            return;
        }

        // Both call lists are read before any call moves, because moving changes what the source
        // groups return; reading them afterwards could miss calls.
        final CallEvent[] rightCalls = Instance.Calls.Conferences.getCalls(idRight);
        final CallEvent[] leftCalls = Instance.Calls.Conferences.getCalls(idLeft);


        // move the calls of both groups into a newly generated group
        final String newGroupId = Instance.Calls.Conferences.generate("newConf");
        for (CallEvent callEvent : rightCalls) {
            Instance.Calls.Conferences.move(callEvent, newGroupId);
        }

        for (CallEvent callEvent : leftCalls) {
            Instance.Calls.Conferences.move(callEvent, newGroupId);
        }

        // The merged group is made active only after the calls of both sides have been moved into
        // it.
        Instance.Calls.Conferences.setActive(newGroupId);

    }

    public static boolean noCallExist() {
        int conferenceCount = Instance.Calls.Conferences.count();
        // This counts groups, not calls.
        return conferenceCount == 0;
    }

    public static boolean callUsesHDAudio(@NonNull CallEvent event) {
        final Call.MediaStatus mediaStatus = Instance.Calls.getMediaStatus(event);

        // HD needs audio active in at least one direction and a wideband codec on either payload.
        if (  (mediaStatus.audio.incomingActive || mediaStatus.audio.outgoingActive)
                && isAudioCodecHdFromPayloads(mediaStatus.audio.incomingPayloadNumber, mediaStatus.audio.outgoingPayloadNumber)) {
            return true;
        }
        return false;
    }

    /**
     * Handles situation, when the display name is null or empty, and returns the transport.
     */
    public static String getUserName(RemoteUser remoteUser) {
        String ret = remoteUser.getDisplayName();

        // Covers both null and "" display names.
        if (TextUtils.isEmpty(ret)) {
            ret = remoteUser.getTransportUri();
        }

        return ret;
    }

    /**
     * Whether the full call control mode is enabled.
     */
    public static boolean isFullCallControl() {
        // Only the value 1 enables this mode and only 2 enables the one below; any other value
        // enables neither.
        return SoftphoneGuiContext.instance().isBusiness.get() == 1;
    }

    public static boolean isFullWithoutTransferCallControl() {
        return SoftphoneGuiContext.instance().isBusiness.get() == 2;
    }

    /**
     * Whether the conference feature is allowed by either of the call control modes.
     */
    public static boolean isConference() {
        return isFullWithoutTransferCallControl() || isFullCallControl();
    }

    /**
     * Whether the conference of the given call contains more than one call.
     */
    public static boolean isConference(@NonNull CallEvent event) {
        return Instance.Calls.Conferences.getSize(event) > 1;
    }

    /**
     * Takes the first established call that is held locally off hold.
     */
    public static void unholdFirst() {
        String[] conferences = Instance.Calls.Conferences.list();

        mainLoop:
        for (String ID : conferences) {
            CallEvent[] calls = Instance.Calls.Conferences.getCalls(ID);

            // for each event, work with it separately
            for (CallEvent callEvent :
                    calls) {

                final Call.State callState = Instance.Calls.getState(callEvent);
                switch (callState) {
                    case Established: {
                        final Call.HoldStates hold = Instance.Calls.isHeld(callEvent);
                        // Only a local hold is lifted. A call held just by the remote side is
                        // passed over and the search goes on.
                        if (hold.local == Call.HoldState.Held) {
                            Instance.Calls.setHeld(callEvent, false);
                            // Leaves both loops, so at most one call is taken off hold.
                            break mainLoop;
                        }
                        // Leaves only the switch; the scan continues with the next call.
                        break;
                    }
                }

            }
        }
    }

    /**
     * The max allowed number of concurrent calls set in the preferences.
     * When no call control mode is enabled and the preference is 0, a single call is allowed.
     */
    public static int getMaxAllowedCalls() {
        boolean isConference = isFullCallControl() || isFullWithoutTransferCallControl();
        int maxAllowedCalls = Instance.preferences.maxNumberOfConcurrentCalls.get();

        // A preference of 0 becomes 1 only when no call control mode is on. For example, mode 1
        // with preference 0 returns 0 unchanged, but mode 0 with preference 0 returns 1.
        if (!isConference && maxAllowedCalls == 0) {
            maxAllowedCalls = 1;
        }

        return maxAllowedCalls;
    }

    /**
     * Reads the zrtpCallerIdFeature flag of the call's account.
     * False when the call has no account; true when the flag is not set.
     */
    public static boolean isZrtpCallerIdFeatureOn(@NonNull CallEvent callEvent) {
        String accountId = callEvent.getAccountId();
        if (accountId == null) {
            return false;
        }
        AccountXml accountXml = Instance.Registration.getAccount(accountId);
        if (accountXml != null) {
            String zrtpCallerIdFeature = accountXml.getString("zrtpCallerIdFeature");
            if (!TextUtils.isEmpty(zrtpCallerIdFeature)) {
                // Any non-empty value other than "1" means off.
                return "1".equals(zrtpCallerIdFeature);
            }
        } else {
            // A missing account means off here, unlike isZrtpMitmInAccount, where it means on.
            return false;
        }
        //this value defaults to 1 - on if not set
        return true;
    }

    public static boolean isZrtpMitmInAccount(CallEvent callEvent) {
        // A null event gives false without any account lookup.
        return callEvent != null && isZrtpMitmInAccount(callEvent.getAccountId());
    }

    /**
     * Reads the zrtpMitm flag of the account. True when the account is missing.
     */
    public static boolean isZrtpMitmInAccount(String accountId) {
        AccountXml accountXml = Instance.Registration.getAccount(accountId);
        // A missing account counts as MITM on, the opposite of the caller-id default.
        if (accountXml == null) {
            return true;
        }
        return "1".equals(accountXml.getString("zrtpMitm"));
    }

    public static void setHeld(CallEvent event, boolean held){
        String conferenceId = Instance.Calls.Conferences.get(event);
        // Holding leaves no conference active; unholding makes this call's conference the active
        // one. This happens before the hold state of its calls changes.
        Instance.Calls.Conferences.setActive(held ? null : conferenceId);
        CallEvent[] calls = Instance.Calls.Conferences.getCalls(conferenceId);
        for(CallEvent eventInConference : calls){
            Instance.Calls.setHeld(eventInConference, held);
        }
    }

    public static void split(CallEvent call1) {
        Instance.Calls.Conferences.split(call1, false);
        // The split-off call is put on hold straight away, so it never runs on its own outside the
        // group it left.
        Instance.Calls.setHeld(call1, true);
    }

    /**
     * Splits all the calls from the given group into their own group.
     * @param sourceGroup a group whose calls will be split into separate groups
     */
    public static void split(String sourceGroup) {
        // The call array is read once before the loop, so splitting calls out of the group does
        // not change what is iterated.
        for (CallEvent callEvent : Instance.Calls.Conferences.getCalls(sourceGroup)) {
            Instance.Calls.Conferences.split(callEvent, false);
            Instance.Calls.setHeld(callEvent, true);
        }
    }

    public static int getSipConferencesCount() {
        int count = 0;

        String[] conferenceIDs = Instance.Calls.Conferences.list();
        for (String confId : conferenceIDs) {
            CallEvent events[] = Instance.Calls.Conferences.getCalls(confId);
            // Groups without calls are not counted.
            if (events.length != 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * The number of calls in all conferences that are in the {@link Call.State#Established} state.
     */
    public static int getEstablishedSipCallCount() {
        int count = 0;

        String[] conferenceIds = Instance.Calls.Conferences.list();

        for (String ID : conferenceIds) {
            CallEvent[] events = Instance.Calls.Conferences.getCalls(ID);
            for (CallEvent event :
                    events) {
                if (Instance.Calls.getState(event) == Call.State.Established) {
                    count++;
                }
            }
        }

        return count;
    }

    public static boolean isHeld(@NonNull CallEvent e) {
        final Call.HoldStates callState = Instance.Calls.isHeld(e);
        // A hold on either side counts.
        if ((callState.local == Call.HoldState.Held) || callState.remote == Call.HoldState.Held) {
            return true;
        }
        return false;
    }

    public static boolean isInManagedCall() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        ConnectionService connectionService = cz.dorvezo.softphone.telecom.ConnectionService.getInstance();
        if (connectionService == null) {
            return false;
        }
        // below API O is always Managed
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        Connection[] allConnectionsArray = connectionService.getAllConnectionsArray();
        // With no connections the call is treated as not managed.
        if (allConnectionsArray.length == 0) {
            return false;
        }

        // managed unless the first connection has the self-managed property (0x80)
        return (allConnectionsArray[0].getConnectionProperties() & 0x80) != 0x80;
    }

    /**
     * Based on {@link cz.dorvezo.softphone.telecom.Connection} PROPERTY_SELF_MANAGED
     * this method helps to decide if we can use certain API preferences. Allowance is based on call mode.
     * Application is allowed to control audio routing if
     * the platform is above Oreo.
     * @return True or false.
     */
    public static boolean isAllowedToControlAudioRouting() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and above, we are always allowed
            return true;
        } else {
            // Below O, we are only allowed when we are not in a managed call
            return !isInManagedCall();
        }
    }

    /**
     * Based on {@link cz.dorvezo.softphone.telecom.Connection} PROPERTY_SELF_MANAGED
     * this method helps to decide if we can use certain API preferences. Allowance is based on call mode.
     * Application is allowed to control hold of call if
     * the platform is above Oreo.
     * @return True or false.
     */
    public static boolean isAllowedToControlHold() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and above, we are always allowed
            return true;
        } else {
            // Below O, we are only allowed when we are not in a managed call
            return !isInManagedCall();
        }
    }

    @NonNull
    public static ArrayList<CallEvent> getAllCalls() {
        ArrayList<CallEvent> ret = new ArrayList<>();
        String[] conferences = Instance.Calls.Conferences.list();
        for (String conferenceId : conferences) {
            ret.addAll(Arrays.asList(Instance.Calls.Conferences.getCalls(conferenceId)));
        }
        return ret;
    }

    @NonNull
    public static ArrayList<CallEvent> getNonTerminalCalls() {
        ArrayList<CallEvent> ret = new ArrayList<>();

        String[] conferences = Instance.Calls.Conferences.list();
        for (String conferenceId : conferences) {
            for (CallEvent call : Instance.Calls.Conferences.getCalls(conferenceId)) {
                if (!isTerminal(call)) {
                    ret.add(call);
                }
            }
        }

        return ret;
    }

    @NonNull
    public static ArrayList<CallEvent> getTerminalCalls() {
        ArrayList<CallEvent> ret = new ArrayList<>();

        String[] conferences = Instance.Calls.Conferences.list();
        for (String conferenceId : conferences) {
            for (CallEvent call : Instance.Calls.Conferences.getCalls(conferenceId)) {
                if (isTerminal(call)) {
                    ret.add(call);
                }
            }
        }

        return ret;
    }

    @NonNull
    public static ArrayList<CallEvent> getCallsInState(Call.State state) {
        ArrayList<CallEvent> ret = new ArrayList<>();

        String[] conferences = Instance.Calls.Conferences.list();
        for (String conferenceId : conferences) {
            for (CallEvent call : Instance.Calls.Conferences.getCalls(conferenceId)) {
                if (Instance.Calls.getState(call) == state) {
                    ret.add(call);
                }
            }
        }

        return ret;
    }


    /**
     * Whether the given group of calls contains a call in a non terminal state.
     */
    public static boolean groupContainsCallInNonTerminalState(String conferenceId) {
        CallEvent[] events = Instance.Calls.Conferences.getCalls(conferenceId);
        for (CallEvent callEvent :
                events) {
            if (!isTerminal(callEvent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the state of the call is terminal.
     */
    public static boolean isTerminal(CallEvent callEvent) {
        Call.State callState = Instance.Calls.getState(callEvent);
        return callState.isTerminal();
    }

    public static boolean isCallInRepository(@NonNull CallEvent callEvent) {
        ArrayList<CallEvent> calls = getAllCalls();
        for (CallEvent cachedCall : calls) {
            // Calls match by event id, not by object identity, so a fresh CallEvent for the same
            // call is still found.
            if (cachedCall.getEventId() == callEvent.getEventId()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSameCall(@NonNull CallEvent call1, @NonNull CallEvent call2) {
        if (call1.getEventId() == call2.getEventId()) {
            return true;
        }
        return false;
    }

    public static boolean isCrmInfoAvailable(@NonNull CallEvent callEvent) {
        String accountId = callEvent.getAccountId();

        AccountXml accountXml = Instance.Registration.getAccount(accountId);
        if (accountXml != null) {
            String url = accountXml.getString("extendedCallInformationUrl");
            if (!TextUtils.isEmpty(url)) {
                if (url.startsWith("https") || url.startsWith("http")) return true;
            }
        }
        return false;
    }

    public static boolean isEarlyMediaAvailable(CallEvent call) {
        final StreamAvailability videoAvailable = Instance.Calls.isVideoAvailable(call);
        String accountId = call.getAccountId();
        // A missing account id or account leaves the preference null, which gives false.
        AccountXml accountXml = accountId == null ? null : Instance.Registration.getAccount(accountId);
        String preference = accountXml == null ? null : accountXml.getString("allowEarlySessionForIncomingCalls");
        // Both the account flag set to "1" and incoming video are needed.
        if ("1".equals(preference) && videoAvailable.incoming) {
            return true;
        } else {
            return false;
        }
    }

    public static String getStateLabel(CallEvent call) {
        final Call.State state = Instance.Calls.getState(call);
        return state.getLabel();
    }

    public static void terminateAllSipCalls(@Nullable String message) {
        String[] conferences = Instance.Calls.Conferences.list();
        for (String conferenceId : conferences) {
            for (CallEvent call : Instance.Calls.Conferences.getCalls(conferenceId)) {
                Call.State state = Instance.Calls.getState(call);
                // Incoming calls that have not been answered are rejected; the message is used
                // only for hangups.
                if (state == Call.State.IncomingTrying || state == Call.State.IncomingRinging) {
                    Instance.Calls.rejectIncomingHere(call);
                } else if (state == Call.State.Trying || state == Call.State.Ringing || state == Call.State.Established) {
                    Instance.Calls.hangup(call, message);
                }
            }
        }
    }

    /**
     * Whether the audio uses a wideband ("HD") codec in either direction: the payload numbers name codecs of
     * {@link Instance.System#getAudioCodecs}, and G.722 and Opus are the wideband ones.
     */
    public static boolean isAudioCodecHdFromPayloads(@NonNull String incomingPayloadNumber, @NonNull String outgoingPayloadNumber) {
        for (CodecInfo codec : Instance.System.getAudioCodecs()) {
            // A match on either direction is enough, so one wideband direction makes the call HD.
            if (codec.payloadNumber.equals(incomingPayloadNumber) || codec.payloadNumber.equals(outgoingPayloadNumber)) {
                // Locale.ROOT keeps the upper-casing independent of the device locale; for
                // example, "opus" always becomes "OPUS".
                String name = codec.displayNameShort.toUpperCase(Locale.ROOT);
                if (name.startsWith("G722") || name.startsWith("OPUS")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A GSM call interrupts the calls: every established call that is not held yet goes on hold and no conference
     * stays active. The message is what the held parties would hear; the engine carries no media here, so it is
     * left to the caller, who owns the stream.
     */
    public static void putOnHoldWithGsmInterruptionMessage(InputStream istr) {
        for (CallEvent call : getCallsInState(Call.State.Established)) {
            // Only established calls are held, and ones already held locally are not held again.
            if (Instance.Calls.isHeld(call).local != Call.HoldState.Held) {
                Instance.Calls.setHeld(call, true);
            }
        }
        // The active conference is cleared after the holds, so no group stays active.
        Instance.Calls.Conferences.setActive(null);
    }

    /** Whether the call screen offers video for the call: its account is registered and allows video. */
    public static boolean shouldShowVideoControls(@NonNull CallEvent call) {
        return Instance.Registration.readyForVideo(call.getAccountId());
    }
}
