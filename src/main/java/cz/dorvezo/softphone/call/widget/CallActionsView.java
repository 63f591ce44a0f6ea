/*
 * Builds the row of in-call action buttons (home, mute, speaker, video, full screen and CRM info)
 * from the call_actions layout and keeps their look in step with the call. Clicks other than home
 * go to the CallActionsListener set from outside and are dropped while none is set; home opens
 * HomeActivity directly. The owner passes the current CallFunctions to updateControls, which
 * enables, disables or hides buttons and reads mute and audio-route state from Instance.Audio. The
 * mute and speaker buttons are repainted with the shared highlight colour mColor.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.util.CheatSheet;
import cz.dorvezo.softphone.widget.FloatActionButton;

public class CallActionsView extends FrameLayout {

	private FloatActionButton mHomeButton;
	private FloatActionButton mMuteButton;
	private FloatActionButton mSpeakerButton;
	private FloatActionButton mVideoButton;
    private FloatActionButton mFullScreenButton;
    private FloatActionButton mCrmInfoButton;

	/**
	 * Highlight fill behind the mute and speaker buttons; 0 means no highlight, so an unmuted mute
	 * button and a speaker button on the receiver route or with no route stay plain.
	 */
	private int mColor;
	/**
	 * Public, so it can be assigned directly as well as through setCallActionsListener; each click
	 * listener checks it for null at click time.
	 */
	public CallActionsListener mCallActionsListener;

	public enum DrawableType {
		Home, Mute, Speaker, Video,
	}

	View.OnClickListener mSpeakerClickListener = v -> {
		if (mCallActionsListener != null) {
			mCallActionsListener.onSpeakerClicked();
		}

	};

	View.OnClickListener mMuteClickListener = v -> {
		if (mCallActionsListener != null) {
			mCallActionsListener.onMuteClicked();
		}
	};

	View.OnClickListener mVideoClickListener = v -> {
		if (mCallActionsListener != null) {
			mCallActionsListener.onCameraClicked();
		}
	};

	/**
	 * Does not go through the listener; FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity
	 * forward and finishes the activities stacked above it, rather than pushing a second copy.
	 */
	View.OnClickListener mHomeClickListener = v -> {
		Context context = getContext();
		Intent homeIntent = new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(homeIntent);
	};

    View.OnClickListener mFullScreenClickListener = v -> {
        if (mCallActionsListener != null) {
            mCallActionsListener.onFullScreenClicked();
        }
    };

    View.OnClickListener mCrmInfoClickListener = v -> {
        if (mCallActionsListener != null) {
            mCallActionsListener.onCrmInfoClicked();
        }
    };


	public CallActionsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflating into this view must come first, since every findViewById below looks for
		// children of call_actions.
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.call_actions, this);

		mHomeButton = (FloatActionButton) findViewById(R.id.home_btn);
		mMuteButton = (FloatActionButton) findViewById(R.id.mute_btn);
		mSpeakerButton = (FloatActionButton) findViewById(R.id.speaker_btn);
		mVideoButton = (FloatActionButton) findViewById(R.id.video_btn);
        mFullScreenButton = (FloatActionButton) findViewById(R.id.full_screen_btn);
        mCrmInfoButton = (FloatActionButton) findViewById(R.id.crm_btn);

		CheatSheet.setup(mHomeButton);
		CheatSheet.setup(mMuteButton);
		CheatSheet.setup(mVideoButton);
        CheatSheet.setup(mFullScreenButton);
		CheatSheet.setup(mSpeakerButton);
		CheatSheet.setup(mCrmInfoButton);

		// Read once here and reused by setAudioRouteIcon and changeMuteState, so all active states
		// share one colour.
		mColor = AndroidUtil.getColor(R.color.call_action_button_circle_pressed_bg);
		final int rippleColor = AndroidUtil.getColor(R.color.call_action_button_pressed_bg);

		mHomeButton.setButtonBackground(0, 0);
		mMuteButton.setButtonBackground(0, 1);
		mSpeakerButton.setButtonBackground(0, 1);
		mVideoButton.setButtonBackground(0, 0);
        mFullScreenButton.setButtonBackground(0, 0);
		mCrmInfoButton.setButtonBackground(0, 1);

		mHomeButton.setBackgroundRippleColor(rippleColor);
		mMuteButton.setBackgroundRippleColor(rippleColor, 1);
		mSpeakerButton.setBackgroundRippleColor(rippleColor, 1);
		mVideoButton.setBackgroundRippleColor(rippleColor);
        mFullScreenButton.setBackgroundRippleColor(rippleColor);
		mCrmInfoButton.setBackgroundRippleColor(rippleColor, 1);

		// These are the starting icons; setAudioRouteIcon later replaces the speaker icon, and
		// setVideoActionDrawable replaces the video icon.
		setActionDrawable(mHomeButton, AndroidUtil.getDrawable(R.drawable.ic_home_24dp));
		setActionDrawable(mMuteButton, AndroidUtil.getDrawable(R.drawable.ic_mic_off_24dp));
		setActionDrawable(mSpeakerButton, AndroidUtil.getDrawable(R.drawable.ic_volume_up_24dp));
		setActionDrawable(mVideoButton, AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
        setActionDrawable(mFullScreenButton, AndroidUtil.getDrawable(R.drawable.ic_fullscreen_48dp));
		setActionDrawable(mCrmInfoButton, AndroidUtil.getDrawable(R.drawable.ic_crm_info));

		mMuteButton.setOnClickListener(mMuteClickListener);
		mSpeakerButton.setOnClickListener(mSpeakerClickListener);
		mVideoButton.setOnClickListener(mVideoClickListener);
		mHomeButton.setOnClickListener(mHomeClickListener);
        mFullScreenButton.setOnClickListener(mFullScreenClickListener);
		mCrmInfoButton.setOnClickListener(mCrmInfoClickListener);

		// Vertical two-colour gradient with square corners, set as the whole bar's background.
		GradientDrawable bgGrad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { AndroidUtil.getColor(R.color.ca_linear_gradient_top),
						AndroidUtil.getColor(R.color.ca_linear_gradient_bottom) });
		bgGrad.setCornerRadius(0f);
		setBackground(bgGrad);

	}

	/**
	 * Updates the call actions views. Gets call actions and sets buttons to enable or disabled
	 * @param actions
	 */
	public void updateControls(CallFunctions actions) {
		// A null CallFunctions leaves every button as it was.
		if (actions == null) {
			return;
		}

		// Mute and speaker state are only read from Instance.Audio when that action is available,
		// so a disabled button keeps its last look.
		if (actions.mute) {
			changeMuteState(Instance.Audio.isMuted());
		}

		if (actions.speaker) {
			setAudioRouteIcon(Instance.Audio.getCurrentHardwareAudioRoute());
		}

		// Home, mute and speaker stay in place and are only disabled, while video, full screen and
		// CRM are removed with GONE so the row closes up.
		mHomeButton.setEnabled(actions.main);
		mMuteButton.setEnabled(actions.mute);
		mSpeakerButton.setEnabled(actions.speaker);
		mVideoButton.setVisibility(actions.video ? VISIBLE : GONE);
		mFullScreenButton.setVisibility(actions.fullScreenVideo ? VISIBLE : GONE);
		mCrmInfoButton.setVisibility(actions.crm ? VISIBLE : GONE);
	}

	/**
	 * Picks the speaker button's icon and highlight from the route; null or an unlisted route
	 * gives the volume icon with no highlight.
	 */
	public void setAudioRouteIcon(@Nullable AudioRoute route) {
		int iconId = R.drawable.ic_volume_up_24dp;
		int background = 0; // default is no highlight
		if (route != null) {
			switch (route) {
				case BluetoothSCO:
				case BluetoothA2DP:
					iconId = R.drawable.ic_route_bluetooth;
					background = mColor;
					break;
				case Speaker:
					iconId = R.drawable.ic_volume_up_24dp;
					background = mColor;
					break;
				case Headset:
					iconId = R.drawable.ic_route_headset;
					background = mColor;
					break;
				// Receiver is the only route that never gets a highlight.
				case Receiver:
					final int availableRoutesCount = Instance.Audio.getAvailableCallAudioRoutes().length;
					// Example: if the available routes are receiver and speaker (2), the icon
					// stays the volume icon; with a Bluetooth route added (3), it shows the
					// receiver icon.
					if (availableRoutesCount <= 2) {
						// only a few routes available, keep the speaker icon
						iconId = R.drawable.ic_volume_up_24dp;
					}
					else {
						iconId = R.drawable.ic_route_receiver;
					}
					break;
			}
		}
		setActionDrawable(mSpeakerButton, AndroidUtil.getDrawable(iconId));
		mSpeakerButton.setButtonBackground(background, 1);
	}
	/**
	 * Update bottom action drawable
	 * @param actionButton
	 * @param drawable
	 */
	public void setActionDrawable(FloatActionButton actionButton, Drawable drawable) {
		// Sizes the button to the drawable's intrinsic width and height before setting it, so
		// icons of different sizes (24dp and 48dp here) are not stretched to one size; the
		// drawable must not be null.
		actionButton.setLayoutDimensions(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		actionButton.setIconDrawable(drawable);
	}

	public void setVideoActionDrawable(Drawable video) {
		setActionDrawable(mVideoButton, video);
	}

    /**
     * Lets the full-screen button be shown or hidden without a full updateControls pass; the next
     * updateControls overrides it with CallFunctions.fullScreenVideo.
     */
    public void updateFullScreenVideoButtonVisibility(boolean visibility) {
	    mFullScreenButton.setVisibility(visibility ? VISIBLE : GONE);
    }

	public void setCallActionsListener(CallActionsListener listener) {
		mCallActionsListener = listener;
	}

	public interface CallActionsListener {
		void onMuteClicked();
		void onSpeakerClicked();
		void onCameraClicked();
        void onFullScreenClicked();
		void onCrmInfoClicked();
	}

	/**
	 * Change Mute button background state(on/off)
	 * @param mute mute state
	 */
	public void changeMuteState(boolean mute) {
		int background = 0;
		if (mute) {
			background = mColor;
		}
		// Same colour rule as the speaker highlight, so an active mute and an active route look
		// alike.
		mMuteButton.setButtonBackground(background, 1);
	}
}
