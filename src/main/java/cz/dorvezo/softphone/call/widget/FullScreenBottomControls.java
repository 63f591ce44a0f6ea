/*
 * A button bar for full-screen calls with two groups: hangup, mute and camera for an established
 * call, and reject, answer and answer-with-video for an incoming one. updateCallControls shows
 * exactly one group at a time. Every button click goes through a field lambda to one method of the
 * nested OnClickListener, and the click is dropped while no listener is set. The constructor
 * styles each button from resources and shows the camera button only on devices reporting more
 * than one camera.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.widget.FloatActionButton;

public class FullScreenBottomControls extends RelativeLayout {
	private FloatActionButton mHangupButton;
	private FloatActionButton mMuteButton;
	private FloatActionButton mCameraButton;

	private FloatActionButton mRejectButton;
	private FloatActionButton mAnswerButton;
	private FloatActionButton mAnswerVideoButton;

	private View mEstablishedCallControlsView;
	private View mIncomingCallControlsView;
	private boolean mCameraButtonDisabled;

	/**
	 * The nested OnClickListener shadows View.OnClickListener inside this class, which is why the
	 * click fields below name View.OnClickListener in full.
	 */
	private OnClickListener mOnClickListener;

	/**
	 * Each lambda reads mOnClickListener at click time, so a listener set after construction still
	 * receives the clicks.
	 */
	View.OnClickListener mRejectClickListener = v -> {
		if (mOnClickListener != null) {
			mOnClickListener.onRejectClicked();
		}
	};

	View.OnClickListener mAnswerCallClickListener = v -> {
		if (mOnClickListener != null) {
			mOnClickListener.onAnswerClicked();
		}
	};

	View.OnClickListener mAnswerVideoCallClickListener = v -> {
		if (mOnClickListener != null) {
			mOnClickListener.onAnswerVideoClicked();
		}
	};

	View.OnClickListener mHangupClickListener = v -> {
		if (mOnClickListener != null) {
			mOnClickListener.onHangupClicked();
		}
	};

	View.OnClickListener mMuteClickListener = v -> {
		if (mOnClickListener != null) {
			mOnClickListener.onMuteClicked();
		}
	};

	View.OnClickListener mCameraClickListener = v -> {
		if (mOnClickListener != null) {
			mOnClickListener.onCameraClicked();
		}
	};

	public FullScreenBottomControls(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.full_screen_controls, this, true);

		mHangupButton = findViewById(R.id.hangup_btn);
		mMuteButton = findViewById(R.id.mute_btn);
		mCameraButton = findViewById(R.id.camera_btn);
		mRejectButton = findViewById(R.id.reject_btn);
		mAnswerButton = findViewById(R.id.answer_btn);
		mAnswerVideoButton = findViewById(R.id.answer_video_btn);
		mEstablishedCallControlsView = findViewById(R.id.established_call_controls);
		mIncomingCallControlsView = findViewById(R.id.incoming_call_controls);

		// Skin configuration
		Drawable endCallDrawable = AndroidUtil.getDrawable(R.drawable.ic_call_end_48dp);
		int endCallColor = AndroidUtil.getColor(R.color.end_call_btn_bg_color);
		DrawableUtil.decorateButton(mHangupButton, endCallDrawable, endCallColor, true);
		DrawableUtil.decorateButton(mMuteButton, AndroidUtil.getDrawable(R.drawable.ic_mic_off_24dp), AndroidUtil.getColor(R.color.call_control_item_bg), false);
		// (255 * 3) / 5 is 153 in integer math, about 60% of full alpha, and the camera button
		// below gets the same value.
		DrawableUtil.setButtonAlpha(mMuteButton, (255 * 3) / 5);
		DrawableUtil.decorateButton(mCameraButton, AndroidUtil.getDrawable(R.drawable.ic_camera_front_24dp), AndroidUtil.getColor(R.color.call_control_item_bg), false);
		DrawableUtil.setButtonAlpha(mCameraButton, (255 * 3) / 5);

		int answerColor = AndroidUtil.getColor(R.color.answer_call_bg_color);
		DrawableUtil.decorateButton(mRejectButton, AndroidUtil.getDrawable(R.drawable.ic_call_end_36dp), endCallColor, true);
		DrawableUtil.decorateButton(mAnswerButton, AndroidUtil.getDrawable(R.drawable.ic_videocam_off_36dp), answerColor, true);
		DrawableUtil.decorateButton(mAnswerVideoButton, AndroidUtil.getDrawable(R.drawable.ic_videocam_36dp), answerColor, true);

		mHangupButton.setOnClickListener(mHangupClickListener);
		mMuteButton.setOnClickListener(mMuteClickListener);
		mCameraButton.setOnClickListener(mCameraClickListener);
		mRejectButton.setOnClickListener(mRejectClickListener);
		mAnswerButton.setOnClickListener(mAnswerCallClickListener);
		mAnswerVideoButton.setOnClickListener(mAnswerVideoCallClickListener);
		// The camera button starts visible only when Camera.getNumberOfCameras() reports at least
		// two; setCameraVisible can change this later.
		setCameraVisible(Camera.getNumberOfCameras() > 1);

	}

	/**
	 * true shows the established-call group and hides the incoming group; false does the reverse.
	 */
	public void updateCallControls(boolean isEstablishedCall) {
		mEstablishedCallControlsView.setVisibility(isEstablishedCall ? VISIBLE : GONE);
		mIncomingCallControlsView.setVisibility(isEstablishedCall ? GONE : VISIBLE);
	}

	public void setCameraVisible(boolean isVisible) {
		mCameraButton.setVisibility(isVisible ? VISIBLE : GONE);
	}

	public void setMuteVisible(boolean isVisible) {
		mMuteButton.setVisibility(isVisible ? VISIBLE : GONE);
	}

	/**
	 * While mCameraButtonDisabled is true, the icon update is skipped and the current icon stays.
	 */
	public void setCameraDrawable(Drawable drawable) {
		if (!mCameraButtonDisabled) {
			mCameraButton.setIconDrawable(drawable);
		}
	}

	public void setMuteDrawable(Drawable drawable) {
		mMuteButton.setIconDrawable(drawable);
	}

	/**
	 * Takes the nested listener type, so it overloads rather than overrides
	 * View.setOnClickListener; clicks on the bar itself are not routed here.
	 */
	public void setOnClickListener(OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}

	public interface OnClickListener {
		void onAnswerClicked();

		void onAnswerVideoClicked();

		void onRejectClicked();

		void onHangupClicked();

		void onMuteClicked();

		void onCameraClicked();
	}
}
