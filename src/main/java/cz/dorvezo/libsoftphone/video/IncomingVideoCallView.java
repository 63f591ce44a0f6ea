package cz.dorvezo.libsoftphone.video;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Shows the video that comes from the other party of a call. The engine's incoming video driver renders into it
 * once the view is handed over with {@code Instance.Video.addIncomingPreview}.
 */
public class IncomingVideoCallView extends SurfaceViewRenderer {

	public IncomingVideoCallView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	/** The whole remote picture fits into the view. */
	public void initScalerParams() {
		// Fit keeps the whole remote picture and leaves bars where the aspect ratios differ;
		// nothing is cut off.
		setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
		setEnableHardwareScaler(true);
	}
}
