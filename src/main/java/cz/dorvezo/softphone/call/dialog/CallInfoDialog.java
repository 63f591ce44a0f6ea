/*
 * Shows live details of the call currently controlled by GuiCallHandler: state, account, diversion
 * target, codecs, network interface, jitter, packet loss, round trip time and a signal bar icon.
 * onCreateView binds the views and calls refresh, which fills them from library statistics and
 * call transients, then posts itself again one second later through AndroidUtil.handler. The loop
 * stops when there is no controlled call, and the pending post is removed on dismiss and on
 * destroy. A call reaching an end state dismisses the dialog.
 */
package cz.dorvezo.softphone.call.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.widget.CallInfoItem;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;

/**
 * A dialog displaying information about ongoing call
 */
public class CallInfoDialog extends BaseDialogFragment implements Listeners.OnCallStateChanged {

    /**
     * View that contains the signal bars for the call statistics
     */
    private CallInfoItem mSignalStrengthView;

    /**
     * View for displaying the call state whether the call was placed on hold or is in an active state
     */
    private CallInfoItem mCallStateView;

    /**
     * View for displaying the last called party taken from the Diversion header
     */
    private CallInfoItem mCalledLabelView;

    /**
     * View for displaying the networking interface that the call is using
     */
    private CallInfoItem mNetworkView;

    /**
     * View for displaying audio and video codecs
     */
    private CallInfoItem mCodecView;

    /**
     * View for displaying the account name that is used for the call
     */
    private CallInfoItem mAccountView;

    /**
     * View kept to enable updating jitter
     */
    private CallInfoItem mJitterView;

    /**
     * View kept to enable updating packet loss
     */
    private CallInfoItem mPacketLossView;

    /**
     * View kept for updating the round trip time value with ongoing call statistics
     */
    private CallInfoItem mRoundTripTimeView;

    /**
     * A single instance, so removeCallbacks cancels the exact Runnable that refresh posts.
     */
    final Runnable mRefereshRunnable = this::refresh;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so root layout parameters in the XML are not applied from
        // container.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.call_info_screen, null);
        mSignalStrengthView = view.findViewById(R.id.signal_strength);
        mCallStateView = view.findViewById(R.id.call_state);
        mNetworkView = view.findViewById(R.id.network);
        mCodecView = view.findViewById(R.id.codecs);
        mAccountView = view.findViewById(R.id.account);
        mCalledLabelView = view.findViewById(R.id.called_label);
        mJitterView = view.findViewById(R.id.jitter);
        mPacketLossView = view.findViewById(R.id.packet_loss);
        mRoundTripTimeView = view.findViewById(R.id.round_trip_time);

        // Fills the views once and starts the one-second refresh loop.
        refresh();
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancels the pending refresh so it does not run after the dialog has closed.
        AndroidUtil.handler.removeCallbacks(mRefereshRunnable);
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        // Removed here too, so no refresh stays queued once the fragment is destroyed.
        AndroidUtil.handler.removeCallbacks(mRefereshRunnable);
        super.onDestroy();
    }

    @Override
    public void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State callState) {
        // Only these end states close the dialog; every other state leaves it open.
        switch (callState) {
            case Busy:
            case Terminated:
            case IncomingMissed:
            case IncomingRejected:
            case Error:
            case Unauthorized:
            case IncomingForwarded:
            case IncomingAnsweredElsewhere:
                dismiss();
                break;
        }
    }

    public void refresh() {
        CallEvent activeCall = GuiCallHandler.getInstance().getControlledCall();
        // Returning before postDelayed also ends the refresh loop; it does not resume by itself if
        // a call becomes controlled later.
        if (activeCall == null) {
            return;
        }

        setCallState(activeCall);
        mAccountView.setInfoText(activeCall.getAccountName());

        // Diversion header value, shown only when it is present and the account enables it;
        // otherwise the row is hidden.
        String lastCalledParty = activeCall.getAttribute("Diversion");
        if (!TextUtils.isEmpty(lastCalledParty)
                && AccountUtil.isAccountLevelDiversionHeaderEnabled(activeCall.getAccountId())) {
            mCalledLabelView.setVisibility(View.VISIBLE);
            mCalledLabelView.setInfoText(lastCalledParty);
        } else {
            mCalledLabelView.setVisibility(View.GONE);
        }

        Call.Statistics stats = Instance.Calls.getStatistics(activeCall);
        setCodec(activeCall);
        // The signal bars are derived from the same statistics as the jitter and packet loss rows.
        setBars(signalBarsFromPacketLoss(stats.jitterBufferPacketLossPercentage, stats.meteredNetworkJitter));
        String netIfaceName = Types.getString(activeCall.transients.get("netInterfaceName"));
        // A missing interface name shows the N/A text, with a separate N/A content description for
        // accessibility.
        mNetworkView.setInfoText(!TextUtils.isEmpty(netIfaceName) ? netIfaceName : getString(R.string.lbl_na));
        mNetworkView.setInfoContentDescription(TextUtils.isEmpty(netIfaceName) ? getString(R.string.lbl_na_cd) : netIfaceName);
        // Jitter is divided by 1000 before being shown as ms; e.g. 25400 gives "25 ms", since
        // integer division drops the remainder.
        mJitterView.setInfoText(String.format(LocaleUtil.getDefaultFormatLocale(), "%d ms", stats.meteredNetworkJitter / 1000));
        mPacketLossView.setInfoText(getString(R.string.pkt_loss_info, stats.jitterBufferPacketLossPercentage));
        // A negative average round trip time shows N/A instead of a number; %1d only sets a
        // minimum width of one, so values print in full.
        mRoundTripTimeView.setInfoText(stats.avgRoundTripTimeInMilliseconds >= 0? String.format(LocaleUtil.getDefaultFormatLocale(), "%1d ms",
                stats.avgRoundTripTimeInMilliseconds) : getString(R.string.lbl_na));
        mRoundTripTimeView.setInfoContentDescription(stats.avgRoundTripTimeInMilliseconds >= 0? String.format(LocaleUtil.getDefaultFormatLocale(), "%1d ms",
                stats.avgRoundTripTimeInMilliseconds) : getString(R.string.lbl_na_cd));

        // Each run posts the next one, keeping one refresh per second while a call is controlled.
        AndroidUtil.handler.postDelayed(mRefereshRunnable, 1000);
    }

    private void setCallState(CallEvent activeCall) {
        Call.State callState = Instance.Calls.getState(activeCall);
        Call.HoldStates holdStates = Instance.Calls.isHeld(activeCall);

        // Local hold is checked first, so when both sides hold the call the local text wins; with
        // no hold the library's state name is shown.
        if (holdStates.local == Call.HoldState.Held) {
            mCallStateView.setInfoText(getString(R.string.on_hold));
        } else if (holdStates.remote == Call.HoldState.Held) {
            mCallStateView.setInfoText(getString(R.string.placed_on_hold));
        } else {
            mCallStateView.setInfoText(callState.toString());
        }
    }

    private void setCodec(@NonNull CallEvent call) {
        String info = null;

        // codecs:{audio:{in:103,out:103},video:{in:104,out:104}}
        Json transient_ = call.transients.get("codecs");
        // A missing codecs transient leaves info null, so N/A is shown.
        if (transient_ != null) {
            Json audio = transient_.asDict().get("audio");
            if (audio != null) {
                info = getCodec(audio, Instance.System.getAudioCodecs());
            }
            Json video = transient_.asDict().get("video");
            if (video != null) {
                String videoInfo = getCodec(video, Instance.System.getVideoCodecs());
                // Joins as audio/video, e.g. audio "G722" and video "H264" give "G722/H264"; if
                // only one side resolves it appears alone.
                if (info == null) {
                    info = videoInfo;
                } else if (videoInfo != null) {
                    info = String.format("%s/%s", info, videoInfo);
                }
            }
        }

        if (info == null) {
            mCodecView.setInfoText(getString(R.string.lbl_na));
            mCodecView.setInfoContentDescription(getString(R.string.lbl_na_cd));
        } else {
            mCodecView.setInfoText(info);
            mCodecView.setInfoContentDescription(info);
        }
    }

    private @Nullable String getCodec(@NonNull Json direction, @NonNull CodecInfo[] systemCodecs) {
        // Only the outgoing payload number is matched; the incoming one is ignored.
        String number = Types.getString(direction.asDict().get("out"));
        for (CodecInfo codec : systemCodecs) {
            // equals is called on the codec's number, so a null number matches nothing and the
            // method returns null.
            if (codec.payloadNumber.equals(number)) {
                return codec.displayNameShort;
            }
        }
        return null;
    }

    /**
     * Adds a loss penalty (one per 5 percent) and a jitter penalty (one per 66 ms, as 1000 / 15 is
     * 66 in integer math), then maps the sum to 1 to 5 bars, never 0. Example: 12 percent loss
     * gives 2 and jitter 150000 gives 150 ms, adding 2 more, so index 4 returns 3 bars.
     */
    private int signalBarsFromPacketLoss(int packetLossPercentage, long jitter) {
        int index = 0;

        index += packetLossPercentage / 5;
        int jitterMs = (int) (jitter / 1000.0);
        // Jitter of one second or more is treated as no jitter at all.
        if (jitterMs >= 1000) {
            jitterMs = 0;
        }
        index += jitterMs / (1000 / 15);

        // Index 0 to 1 gives 5 bars, 2 to 3 gives 4, 4 gives 3, 5 gives 2, and 6 or more gives 1.
        if (index < 2) {
            return 5;
        } else if (index < 4) {
            return 4;
        } else if (index < 5) {
            return 3;
        } else if (index < 6) {
            return 2;
        }
        return 1;
    }

    public void setBars(int number) {
        // 0 and any value outside 1 to 5 keep the empty signal icon.
        int barsDrawable = R.drawable.signal_0;
        switch (number) {
            case 0:
                break;
            case 1:
                barsDrawable = R.drawable.signal_1;
                break;
            case 2:
                barsDrawable = R.drawable.signal_2;
                break;
            case 3:
                barsDrawable = R.drawable.signal_3;
                break;
            case 4:
                barsDrawable = R.drawable.signal_4;
                break;
            case 5:
                barsDrawable = R.drawable.signal_5;
                break;
        }

        // The bar count is passed as text alongside the chosen drawable.
        mSignalStrengthView.setInfoDrawable(barsDrawable, String.valueOf(number));
    }
}
