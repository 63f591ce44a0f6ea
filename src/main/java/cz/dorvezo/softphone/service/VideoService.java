package cz.dorvezo.softphone.service;

import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.widget.VideoView;

/**
 * The in-call bubble of a video call: a small window above other applications that shows the call's video.
 * Tapping it returns to the call screen ({@link InCallOverlayService}).
 */
public class VideoService extends InCallOverlayService {

	private VideoView mVideoView;

	@Override
	protected View getView() {
		// The bubble's size goes into the shared window params before the view is returned, since
		// the view is added with those params.
		mVideoView = new VideoView(this, null);
		mWindowParams.width = AndroidUtil.getDimension(R.dimen.video_bubble_width);
		mWindowParams.height = AndroidUtil.getDimension(R.dimen.video_bubble_height);

		CallEvent call = GuiCallHandler.getInstance().getControlledCall();
		if (call != null) {
			mVideoView.setIncomingCall(call);
		}
		// The outgoing preview shows only when a call is controlled and video is being sent.
		boolean sending = call != null && Instance.Calls.isVideoAvailable(call).outgoing;
		mVideoView.setOutgoingViewVisibility(sending ? View.VISIBLE : View.GONE);
		return mVideoView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The view exists only if getView ran.
		if (mVideoView != null) {
			mVideoView.destroy();
			mVideoView = null;
		}
	}
}
