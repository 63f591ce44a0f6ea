/*
 * Shows the details of the current call, including name, number, account, state, hold text,
 * elapsed time, audio energy bars and a lock for each secured stream. updateCallInfo applies a
 * CallInfo snapshot through the private setters, while the timer, energy bars, rate and locks are
 * driven by their own public methods. handleSecurity stores the last SecurityStatus and draws the
 * locks. Tapping a lock records its StreamType and notifies the OnSecureInfoClickListener, whose
 * handler is expected to call showSecureInfo(String, boolean, boolean). That method reads both
 * stored values to build a dialog.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.softphone.call.CallInfo;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.CheatSheet;
import cz.dorvezo.util.ViewUtil;

public class CallInfoView extends RelativeLayout {

	private AppCompatTextView mNameView;
	private TextView mNumberView;
	private TextView mIncomingAccountTitle;
	private Chronometer mCallElapsedTimeView;
	private TextView mHoldTextView;
	private ImageView mInfoView;
	private TextView mHdTextView;
	private ImageView mInEnergyBars;
	private ImageView mOutEnergyBars;
	private ImageView mSwapCallView;
	private TextView mRateTextView;
	/**
	 * Offset added to log10(energy)/4 in getScaledEnergy, so an energy of 1.0 maps to the top bar
	 * index.
	 */
	private static final int BAR_TOTAL = 4;
	/**
	 * Outgoing bar drawables indexed by the scaled energy 0 to 4; the incoming array below has the
	 * same five-level layout.
	 */
	private int[] mOutBarsIndicator = {R.drawable.bar_0, R.drawable.bar_1, R.drawable.bar_2,
			R.drawable.bar_3, R.drawable.bar_4};
	private int[] mInBarsIndicator = {R.drawable.in_bar_0, R.drawable.in_bar_1, R.drawable.in_bar_2,
			R.drawable.in_bar_3, R.drawable.in_bar_4};
	private TextView mCallStateView;
	private SecurityLockView mAudioStreamView;
	private SecurityLockView mVideoStreamView;
	/**
	 * Set when a lock view is tapped and read by showSecureInfo to choose between the audio and
	 * video stream.
	 */
	private StreamType mStreamType;
	/**
	 * Last status accepted by handleSecurity; a null or unencrypted status leaves the previous
	 * value in place.
	 */
	private SecurityStatus mSecurityStatus;
	private OnSecureInfoClickListener mOnSecureInfoClickListener;
	private boolean mIsRecordingTimeStarted;
	/**
	 * Read by startEventElapsedTime so the timer is not started in conference mode.
	 */
	private boolean mIsConferenceMode;

	public CallInfoView(final Context ctx, final AttributeSet attrs) {
		super(ctx, attrs);

		final LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.call_info, this, true);

		mNameView = findViewById(R.id.name_field);
		mNumberView = findViewById(R.id.number_field);
		mIncomingAccountTitle = findViewById(R.id.incoming_account_title);
		mCallElapsedTimeView = findViewById(R.id.call_time);
		mHoldTextView = findViewById(R.id.hold_view);
		mInfoView = findViewById(R.id.call_info);
		mHdTextView = findViewById(R.id.hd_voice);
		CheatSheet.setup(mInfoView);
		mInEnergyBars = findViewById(R.id.in_energy_bars);
		mOutEnergyBars = findViewById(R.id.out_energy_bars);
		mSwapCallView = findViewById(R.id.swap_call);
		mRateTextView = findViewById(R.id.call_rate);

		mCallStateView = findViewById(R.id.call_state);
		mAudioStreamView = findViewById(R.id.audio_secure_layout);
		mVideoStreamView = findViewById(R.id.video_secure_layout);

		// Each lock only records which stream was tapped; the dialog itself comes from the
		// listener calling the public showSecureInfo.
		mAudioStreamView.setOnClickListener(v -> showSecureInfo(StreamType.AUDIO));
		mVideoStreamView.setOnClickListener(v -> showSecureInfo(StreamType.VIDEO));
	}

	/**
	 * Conference mode hides the timer and switches the name, number and account title to the
	 * conference text sizes; normal mode restores the timer and the normal sizes.
	 */
	private void setConferenceMode(boolean conferenceMode) {
		mIsConferenceMode = conferenceMode;
		Resources res = getResources();
		if (conferenceMode) {
			mCallElapsedTimeView.setVisibility(GONE);
			setAutoSizeText(mNameView, R.dimen.call_name_min_text_size_conference, R.dimen.call_name_text_size_conference);
			mNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize((R.dimen.call_number_text_size_conference)));
			mIncomingAccountTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize((R.dimen.call_number_text_size_conference)));
		}
		else {
			mCallElapsedTimeView.setVisibility(VISIBLE);
			setAutoSizeText(mNameView, R.dimen.call_name_min_text_size_normal, R.dimen.call_name_text_size_normal);
			mNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize((R.dimen.call_number_text_size_normal)));
			mIncomingAccountTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize((R.dimen.call_number_text_size_normal)));
		}
	}

	private void setAutoSizeText(@NonNull AppCompatTextView textView, int minTextSizeId, int maxTextSizeId) {
		// The name text shrinks uniformly between the two dimensions in 1 px steps, all values
		// taken as pixels.
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView,
				AndroidUtil.getDimension(minTextSizeId),
				AndroidUtil.getDimension(maxTextSizeId),
				1,
				TypedValue.COMPLEX_UNIT_PX);
	}


	/**
	 * base is a Chronometer base on the SystemClock.elapsedRealtime() clock; in conference mode
	 * the timer is stopped and hidden instead.
	 */
	public void startEventElapsedTime(long base) {
		if (!mIsConferenceMode) {
			setElapsedTimeVisibility(VISIBLE);
			mCallElapsedTimeView.setBase(base);
			mCallElapsedTimeView.start();
		}
		else {
			stopEventElapsedTime();
		}
	}

	public void stopEventElapsedTime() {
		mCallElapsedTimeView.stop();
		// Clearing the text keeps a stale time from showing if the view becomes visible again
		// before the next start.
		mCallElapsedTimeView.setText("");
		setElapsedTimeVisibility(GONE);
	}

	private void setElapsedTimeVisibility(int visibility) {
		mCallElapsedTimeView.setVisibility(visibility);
	}

	/**
	 * Order matters: changeHoldState runs last, so its choice of elapsed-time visibility overrides
	 * the one setConferenceMode made.
	 */
	public void updateCallInfo(@NonNull CallInfo callInfo) {
		displayIfCallHd(callInfo.isCallHd());
		setConferenceMode(callInfo.isConferenceMode());
		showSwapCall(callInfo.isShowSwapCall());
		setIncomingAccountTitle(callInfo.getIncomingAccountTitle());
		setCurrentCallState(callInfo.getCurrentCallState());
		setUsername(callInfo.getCallUsername());
		setUserNumber(callInfo.getCallNumber());
		changeHoldState(callInfo.getCallHoldState());
	}

	private void showSwapCall(boolean isShowSwapCall) {
		mSwapCallView.setVisibility(isShowSwapCall ? VISIBLE : GONE);
	}

	private void setUsername(String username) {
		mNameView.setText(username);
	}

	private void setUserNumber(String number) {
		mNumberView.setText(number);
	}

	private void setIncomingAccountTitle(String title) {
		mIncomingAccountTitle.setText(title);
	}

	private void setCurrentCallState(String callState) {
		mCallStateView.setText(callState);
	}

	/**
	 * Sets the visibility of HD voice reflecting the actual call status.
	 */
	private void displayIfCallHd(boolean isCallHd) {
		mHdTextView.setVisibility(isCallHd ? VISIBLE : GONE);
	}

	/**
	 * Changes the visibility of HOLD view according to the call state.
	 * A non-empty hold text shows the HOLD view and hides the elapsed time.
	 *
	 * @param holdText - hold status text, empty when the call is not on hold
	 */
	public void changeHoldState(String holdText) {
		mHoldTextView.setText(holdText);
		// holdText must not be null because length() is called on it; an empty string hides the
		// hold view and shows the timer.
		mHoldTextView.setVisibility(holdText.length() > 0 ? VISIBLE : GONE);
		mCallElapsedTimeView.setVisibility(holdText.length() > 0 ? GONE : VISIBLE);
	}


	public void handleSecurity(SecurityStatus security, boolean callSetup) {
		// Returns before storing the status, so the locks and mSecurityStatus keep whatever they
		// held before.
		if (security == null || security.audio.state == SecurityStatus.State.Unencrypted) {
			return;
		}
		mSecurityStatus = security;

		// Only active streams get their lock updated; the lock of an inactive stream is left as it
		// was.
		if (security.audio != null && security.audio.active) {
			handleSecurity(security.audio, mAudioStreamView, callSetup);
		}

		if (security.video != null && security.video.active) {
			handleSecurity(security.video, mVideoStreamView, callSetup);
		}

	}

	/**
	 * For ZRTP through a MITM, the lock is green or red by the cache trust flag during call setup
	 * with a cache entry, and plain locked otherwise. Any other stream gets the plain lock if
	 * Encrypted, else the open lock. The view is then made visible.
	 */
	public void handleSecurity(SecurityStatus.Stream stream, SecurityLockView view, boolean callSetup) {

		int lockIcon = 0;

		if (stream.keyExchange == SecurityStatus.KeyExchange.ZRTP && stream.zrtp != null && stream.zrtp.mitm) {
			if (callSetup && stream.zrtp.cache != null) {
				// 0x10: the MITM (PBX) is trusted
				if ((stream.zrtp.cache.flags & 0x10) != 0) {
					lockIcon = R.drawable.locked_green_m;
				}
				else {
					lockIcon = R.drawable.locked_red_m;
				}
			}
			else {
				lockIcon = R.drawable.locked;
			}
		}
		else {
			if (stream.state == SecurityStatus.State.Encrypted) {
				lockIcon = R.drawable.locked;
			}
			else {
				lockIcon = R.drawable.unlocked;
			}
		}

		// The label names the key exchange, and a null key exchange is shown as None.
		view.setSecurityText(getText(stream.keyExchange));
		view.setSecureImage(lockIcon);

		view.setVisibility(View.VISIBLE);

	}


	public void hideSecurityLockViews() {
		mAudioStreamView.setVisibility(GONE);
		mVideoStreamView.setVisibility(GONE);
	}

	private String getText(SecurityStatus.KeyExchange keyExchange) {
		// Null becomes None, and any constant not listed in the switch also falls to the None
		// text.
		if (keyExchange == null) {
			keyExchange = SecurityStatus.KeyExchange.None;
		}
		switch (keyExchange) {
			case ZRTP:
				return SecurityStatus.KeyExchange.ZRTP.toString();
			case SDES:
				return SecurityStatus.KeyExchange.SDES.toString();
			case DTLS:
				return SecurityStatus.KeyExchange.DTLS.toString();
			default:
				return SecurityStatus.KeyExchange.None.toString();
		}
	}

	public void setOnCallInfoClickListener(View.OnClickListener l) {
		mInfoView.setOnClickListener(l);
	}

	/**
	 * Values outside 0 to 4 are ignored, leaving the previous drawable and description in place;
	 * the description is the bar index as text.
	 */
	private void setEnergyBars(ImageView root, int value, int[] bars) {
		if (value >= 0 && value <= 4) {
			root.setImageDrawable(DrawableUtil.getRtlMirroredDrawable(AndroidUtil.getDrawable(bars[value])));
			root.setContentDescription(String.valueOf(value));
		}
	}

	private void updateIncomingAudioEnergyBars(float incomingEnergy) {
		mInEnergyBars.setVisibility(View.VISIBLE);
		setEnergyBars(mInEnergyBars, getScaledEnergy(incomingEnergy), mInBarsIndicator);
	}

	private void updateOutgoingAudioEnergyBars(float outgoingEnergy) {
		mOutEnergyBars.setVisibility(View.VISIBLE);
		setEnergyBars(mOutEnergyBars, getScaledEnergy(outgoingEnergy), mOutBarsIndicator);
	}

	public void updateAudioEnergyBars(float incomingEnergy, float outgoingEnergy) {
		updateIncomingAudioEnergyBars(incomingEnergy);
		updateOutgoingAudioEnergyBars(outgoingEnergy);
	}

	public void hideAudioEnergyBars() {
		mInEnergyBars.setVisibility(View.GONE);
		mOutEnergyBars.setVisibility(View.GONE);
	}

	/**
	 * Energy below 1e-6 gives 0; otherwise the result is 4 + log10(energy)/4, truncated. For
	 * example, 1.0 gives 4, 0.01 gives 3.5 → 3 and 1e-5 gives 2.75 → 2. Energy of 10 000 or more
	 * yields 5 or above, which setEnergyBars ignores.
	 */
	private int getScaledEnergy(float energy) {
		return (int) (energy < 0.000001f ? 0 : (BAR_TOTAL + Math.log10(energy) / 4));
	}

	public interface OnSecureInfoClickListener {
		void onSecureInfoClicked();
	}

	private void showSecureInfo(StreamType streamType) {
		mStreamType = streamType;
		if (mOnSecureInfoClickListener != null) {
			mOnSecureInfoClickListener.onSecureInfoClicked();
		}
	}

	/**
	 * Must follow handleSecurity and a lock tap, since it reads mSecurityStatus and mStreamType.
	 * The SAS always comes from the audio stream: its confirmed SAS, or the MITM SAS in
	 * parentheses when the confirm info is not valid.
	 */
	public void showSecureInfo(String remotePartyName, boolean showRemotePartyName, boolean showMitmInfo) {
		final SecurityStatus.Stream audio = mSecurityStatus.audio;
		String sas;
		if (audio.zrtp == null) {
			sas = "";
		}
		else if (!audio.zrtp.confirmInfoValid) {
			sas = "("+audio.zrtp.confirmInfoFromMitmSas+")";
		}
		else {
			sas = audio.zrtp.confirmInfoSas;
		}

		final SecurityStatus.Stream stream = mStreamType == StreamType.AUDIO ? mSecurityStatus.audio : mSecurityStatus.video;
		int streamTitle = mStreamType == StreamType.AUDIO ? R.string.audio_stream : R.string.video_stream;

		AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
		ad.setTitle(streamTitle);

		// Unlike the SAS source, this test uses the stream being shown.
		boolean isMitmSas = stream.zrtp != null && !stream.zrtp.confirmInfoValid;
		StringBuilder sb = new StringBuilder();
		// && binds before ||. A MITM SAS is shown only when longer than 2 characters, so a bare
		// "()" from an empty MITM SAS is dropped; any other non-empty SAS is shown.
		if (isMitmSas && sas.length() > 2 || !isMitmSas && !TextUtils.isEmpty(sas)) {
			sb.append(sas).append("\n");
		}

		if (stream.keyExchange == SecurityStatus.KeyExchange.ZRTP && showRemotePartyName) {
			// A null or empty remote name is replaced by the localized unknown-party text.
			String remoteName = TextUtils.isEmpty(remotePartyName) ? AndroidUtil.getString(R.string.unknown_party) : remotePartyName;
			sb.append(remoteName).append("\n");
		}
		if (stream.zrtp != null && stream.zrtp.mitm && showMitmInfo) {
			// Uses the same cache trust flag that handleSecurity tests for the green lock.
			if (stream.zrtp.cache != null && (stream.zrtp.cache.flags & 0x10) != 0) {
				sb.append(AndroidUtil.getString(R.string.pbx_trusted));
			}
			else {
				sb.append(AndroidUtil.getString(R.string.pbx_untrusted));
			}
			sb.append("\n");
		}
		// The cipher suite description always ends the message, with no trailing newline.
		sb.append(stream.cipherSuite.description);

		ad.setMessage(sb.toString());

		ad.setPositiveButton(R.string.ok, null);
		AlertDialog dialog = ad.create();
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}

	/**
	 * A null text hides the view with INVISIBLE, so the rate view keeps its layout space.
	 */
	public void setRateText(String rateText){
		if(rateText != null) {
			mRateTextView.setText(rateText);
			mRateTextView.setVisibility(View.VISIBLE);
		}
		else {
			mRateTextView.setVisibility(View.INVISIBLE);
		}
	}

	public void setOnSecureInfoClickListener(OnSecureInfoClickListener onSecureInfoClickListener) {
		mOnSecureInfoClickListener = onSecureInfoClickListener;
	}

	public enum StreamType {
		AUDIO,
		VIDEO
	}
}
