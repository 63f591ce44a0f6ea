/*
 * Builds a fresh set of flags that says which call-screen controls to offer, either for a single
 * call in a given state or for a conference group. getFunctions picks the per-call path, which
 * switches on the call state, or the group path, which aggregates over every call in the
 * conference. Booleans default to false, keypad to GONE and conferenceMode to NONE, so each branch
 * turns on only what it needs. States with no controls yield null instead of an object.
 */
package cz.dorvezo.softphone.call;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

public class CallFunctions {

	public static final Log LOG = new Log(CallFunctions.class);

	/**
	 * Each flag is false unless a builder method sets it; true means the control is offered.
	 */
	public boolean main;
	public boolean mute;
	public boolean ignore;
	public boolean hangup;
	public boolean answer;
	public boolean answer_video;
	public boolean reject;
	public boolean forward;
	public boolean transfer;
	public boolean attTransfer;
	public boolean video;
	public boolean speaker;
	public boolean close;
	public boolean record;
	public boolean hold;
	public boolean volume;
	public boolean crm;
	public boolean retry;
	public boolean commands;
	public boolean fullScreenVideo;
	public boolean switchButton;

	public static CallFunctions getFunctions(@NonNull CallEvent event, @NonNull Call.State state, boolean isGroup) {
		return isGroup ? getGroupStateFunctions(event) : getCallStateFunctions(event, state);
	}

	/**
	 * Returns null for any state not listed in the switch, so callers must handle null.
	 */
	private static CallFunctions getCallStateFunctions(@NonNull CallEvent event, @NonNull Call.State state) {
		final CallFunctions f = new CallFunctions();

		boolean showVideo = CallUtil.shouldShowVideoControls(event);
		boolean videoAvailable = Instance.Calls.isVideoAvailable(event).incoming;
		boolean isHeld = CallUtil.isHeld(event);

		SoftphoneGuiContext ctx = SoftphoneGuiContext.instance();
		// Set before the switch, so volume is on in every non-null result.
		f.volume = true;

		switch (state) {
			case Trying:
			case Ringing:
				f.main = true;
				f.mute = true;
				f.speaker = CallUtil.isAllowedToControlAudioRouting();
				f.video = showVideo;
				f.record = !ctx.recordingDisabled.get();
				f.hangup = true;
				// The keypad is disabled while the call is held and enabled otherwise.
				f.keypad = isHeld ? ControlState.DISABLED : ControlState.ENABLED;
				f.crm = CallUtil.isCrmInfoAvailable(event) && CallUtil.isFullCallControl();
				break;

			case IncomingTrying:
			case IncomingRinging:
				f.crm = CallUtil.isCrmInfoAvailable(event) && CallUtil.isFullCallControl();
				// Falls through to IncomingIgnored, so a ringing call gets crm and ignore on top
				// of the shared set, while an already ignored call keeps answer and reject but not
				// ignore.
				f.ignore = true;
				//noinspection fallthrough
			case IncomingIgnored:
				f.main = true;
				f.mute = true;
				f.speaker = CallUtil.isAllowedToControlAudioRouting();
				f.video = showVideo;
				f.answer_video = showVideo && Instance.Calls.offersIncomingVideo(event);
				f.answer = true;
				f.reject = true;
				f.forward = ctx.adhocForwarding.get();
				break;

			case Established:
				final GuiCallHandler.RedirectStateHolder redirectStateHolder = GuiCallHandler.getInstance().getRedirectState();
				// Attended transfer is offered only when a redirect is pending with mode 2 and its
				// event is not this call.
				f.attTransfer = redirectStateHolder != null &&
						redirectStateHolder.getRedirectMode() == 2 &&
						redirectStateHolder.getRedirectEvent().getEventId() != event.getEventId();
				f.hold = CallUtil.isAllowedToControlHold();
				// With CallUtil.isConference() true, JOIN is chosen when other conferences exist
				// and ADD when none do; otherwise NONE. For example, one alternative conference
				// gives JOIN.
				f.conferenceMode =
						CallUtil.isConference() ?
								CallUtil.getAlternativeConferences(event).size() > 0 ?
										ConferenceMode.JOIN :
										ConferenceMode.ADD :
								ConferenceMode.NONE;
				f.transfer = CallUtil.isFullCallControl();
				f.commands = CallUtil.isFullCallControl();
				f.fullScreenVideo = videoAvailable;
				f.main = true;
				f.hangup = true;
				f.mute = true;
				f.speaker = CallUtil.isAllowedToControlAudioRouting();
				f.video = showVideo;
				f.record = !ctx.recordingDisabled.get();
				f.keypad = isHeld ? ControlState.DISABLED : ControlState.ENABLED;
				f.crm = CallUtil.isCrmInfoAvailable(event) && CallUtil.isFullCallControl();
				break;

			case Unauthorized:
			case Busy:
			case Error:
				f.main = true;
				f.mute = true;
				f.speaker = CallUtil.isAllowedToControlAudioRouting();
				// Failed calls get retry and close but not hangup, so switchButton stays false for
				// them below.
				f.retry = true;
				f.close = true;
				break;

			default:
				LOG.debug("No CallFunctions available for the call state: %s", state);
				return null;
		}


		// Example: two groups with non-terminal calls and an Established call give true; the same
		// count with a Busy call gives false, since hangup is off.
		f.switchButton = CallUtil.getGroupsWithNonTerminalCallsCount() > 1 && f.hangup;
		return f;
	}

	public enum ControlState {
		ENABLED, DISABLED, GONE
	}

	public enum ConferenceMode {
		CONFERENCE, JOIN, ADD, NONE;
	}

	/**
	 * Field initializers run for every new instance wherever they are declared, so states that
	 * never set these keep GONE and NONE.
	 */
	public ControlState keypad = ControlState.GONE;
	public ConferenceMode conferenceMode = ConferenceMode.NONE;

	private static CallFunctions getGroupStateFunctions(@NonNull CallEvent event) {
		final CallFunctions f = new CallFunctions();
		SoftphoneGuiContext ctx = SoftphoneGuiContext.instance();
		f.main = true;
		f.mute = true;
		f.speaker = CallUtil.isAllowedToControlAudioRouting();

		final boolean fullCallControl = CallUtil.isFullCallControl();
		boolean allHeld = true;
		boolean conferenceHasVideo = false;
		// With no calls in the group, allHeld stays true and conferenceHasVideo false, giving a
		// disabled keypad and no video.
		for (CallEvent e : Instance.Calls.Conferences.getCalls(event)) {
			if (Instance.Registration.readyForVideo(e.getAccountId())) {
				conferenceHasVideo = true;
			}
			final Call.HoldStates holds = Instance.Calls.isHeld(e);
			// A call counts as held when either side holds it; one call held by neither side
			// enables the keypad.
			if (holds.local != Call.HoldState.Held && holds.remote != Call.HoldState.Held) {
				allHeld = false;
			}
		}
		f.video = conferenceHasVideo;
		f.keypad = allHeld ? ControlState.DISABLED : ControlState.ENABLED;

		f.volume = true;
		f.hold = CallUtil.isAllowedToControlHold();
		f.record = !ctx.recordingDisabled.get();
		f.conferenceMode = CallUtil.isConference() ? ConferenceMode.CONFERENCE : ConferenceMode.NONE;
		f.transfer = fullCallControl;
		f.close = false;
		f.hangup = true;
		// Unlike the per-call path, this depends only on the group count, though hangup is always
		// true here anyway.
		f.switchButton = CallUtil.getGroupsWithNonTerminalCallsCount() > 1;
		f.commands = fullCallControl;
		f.crm = CallUtil.isCrmInfoAvailable(event) && fullCallControl;
		return f;
	}

}
