package cz.dorvezo.libsoftphone.internal.video.providers;

import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaCodec;
import android.media.MediaFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.internal.video.VideoCallConfig;

import java.nio.ByteBuffer;

import org.webrtc.EglBase;
import org.webrtc.VideoFrame;

/**
 * A source of the outgoing video: captures frames, hands them to the preview and the encoder, and the encoded
 * data to its callback. {@link WebrtcCameraDataProvider} sends from a camera, {@link BlackCameraDataProvider}
 * sends black frames when there is no camera to send from.
 */
public abstract class OutgoingVideoDataProvider {

	/** Receives what a provider produces. */
	public interface OnDataReadyCallback {
		/** An encoded buffer is ready to be sent. */
		void gotEncodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);

		/** The encoder's output format is known (or changed). */
		void outputFormatChanged(MediaFormat format);

		/** A captured frame, for the previews. */
		void onFrame(VideoFrame videoFrame);
	}

	@Nullable protected OnDataReadyCallback mOnDataReadyCallback;

	protected OutgoingVideoDataProvider(@Nullable OnDataReadyCallback onDataReadyCallback) {
		mOnDataReadyCallback = onDataReadyCallback;
	}

	public abstract void start(VideoCallConfig config);

	public abstract void stop();

	public abstract void pause();

	public abstract boolean isRunning();

	@Nullable
	public abstract CameraInfo getCurrentCameraInfo();

	public abstract void requestKeyframe();

	/** Releases what the provider holds; it can't be started again. */
	public void deInit() {
		// By default releasing is just stopping.
		stop();
	}

	/** Whether the provider can send from the camera of that id. */
	public static boolean canHandleCameraId(@NonNull OutgoingVideoDataProvider provider, @Nullable String cameraId) {
		// Without a camera id only the black-frame provider fits.
		if (cameraId == null) {
			return provider instanceof BlackCameraDataProvider;
		}
		if (provider instanceof BlackCameraDataProvider) {
			return BlackCameraDataProvider.canHandleCameraId(cameraId);
		}
		// Any other kind of provider never fits a camera id.
		return provider instanceof WebrtcCameraDataProvider && WebrtcCameraDataProvider.canHandleCameraId(cameraId);
	}

	/** A provider for the camera of that id: the camera's own, or black frames when the device has no such camera. */
	@NonNull
	public static OutgoingVideoDataProvider getInstanceForCamera(@Nullable String cameraId, EglBase.Context rootContext,
			@Nullable OnDataReadyCallback callback) {
		// A null id or a camera the WebRTC provider can't handle falls back to black frames, so a
		// provider is always returned.
		if (cameraId != null && WebrtcCameraDataProvider.canHandleCameraId(cameraId)) {
			return new WebrtcCameraDataProvider(callback, rootContext);
		}
		return new BlackCameraDataProvider(callback, rootContext);
	}

	/** Describes the camera from its characteristics. */
	@NonNull
	public static CameraInfo getCameraInfo(@NonNull String cameraId, @NonNull CameraCharacteristics characteristics) {
		CameraInfo info = new CameraInfo();
		info.id = cameraId;
		// The name is built from the id: id "1" gives "Camera 1".
		info.name = "Camera " + cameraId;
		Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
		// External or unreported facing leaves the position unset.
		if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
			info.position = CameraInfo.Position.Front;
		} else if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
			info.position = CameraInfo.Position.Back;
		}
		Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
		// Degrees map to a rotation index by quarter turns: 90 gives 1, 270 gives 3, 360 wraps to
		// 0; no value gives 0.
		info.orientation = CameraInfo.Rotation.values()[orientation == null ? 0 : (orientation / 90) % 4];
		Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
		// A missing value counts as no flash.
		info.hasFlash = flash != null && flash;
		// Torch support is taken to be the same as flash support.
		info.hasTorch = info.hasFlash;
		return info;
	}
}
