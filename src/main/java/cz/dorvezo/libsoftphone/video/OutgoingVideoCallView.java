package cz.dorvezo.libsoftphone.video;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Previews the video that this side sends. The engine's outgoing video driver renders the camera's frames into it
 * once the view is handed over with {@code Instance.Video.addOutgoingPreview}.
 */
public class OutgoingVideoCallView extends SurfaceViewRenderer {

	public OutgoingVideoCallView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	/** The camera picture fills the (small) preview; it is drawn above the incoming video. */
	public void initScalerParams() {
		// Fill crops the camera picture so it covers the whole preview with no bars.
		setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
		setEnableHardwareScaler(true);
		// Puts this surface above another SurfaceView in the window (the incoming video), which
		// would otherwise cover it.
		setZOrderMediaOverlay(true);
	}
}
