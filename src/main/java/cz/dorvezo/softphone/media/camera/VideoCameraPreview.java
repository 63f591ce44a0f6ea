package cz.dorvezo.softphone.media.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import cz.dorvezo.ali.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represent view for rendering camera preview. Its size can be changed by calling switchToCamera method.
 */
public class VideoCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final int PREFERRED_VIDEO_WIDTH = 1080;
	private static final int PREFERRED_VIDEO_HEIGHT = 1920;

	private static final Log LOG = new Log(VideoCameraPreview.class);
	private SurfaceHolder mHolder;
	private Camera mCamera;
	/**
	 * The first non-zero size seen is kept as the full area. Every later resize is computed from
	 * it and never from the shrunk size.
	 */
	int originalWidth;
	int originalHeight;
	/**
	 * Actual size of the live preview being shown on the screen.
	 */
	private Size mPreviewSize;
	/**
	 * Actual size of the camera preview.
	 */
	private Size mCameraSize;

	private boolean mInitialized = false;

	public VideoCameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera == null)
			return;

		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			LOG.error("Error setting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera == null)
			return;

		// Release the camera held by this preview.
		mCamera.release();
		// Cleared so repeated calls do nothing and surfaceCreated never touches a released camera.
		mCamera = null;
	}

	private void surfaceChanged(SurfaceHolder holder, int w, int h) {
		// Only the first reported size is stored. Later calls pass the shrunk preview size, which
		// must not overwrite it.
		if (originalWidth == 0) {
			originalWidth = w;
			originalHeight = h;
		}

		if (mCamera == null)
			return;

		if (mHolder.getSurface() == null) {
			// preview surface does not exist
			return;
		}

		// stop preview before making changes
		try {
			mCamera.stopPreview();
		} catch (Exception e) {
			// ignore: tried to stop a non-existent preview
		}

		// start preview with new settings
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			LOG.error("Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		surfaceChanged(holder, w, h);
	}

	public void switchToCamera(Camera camera) {
		if (!mInitialized) {
			mHolder = getHolder();
			mHolder.addCallback(this);
			if (originalWidth == 0) {
				originalWidth = getMeasuredWidth();
				originalHeight = getMeasuredHeight();
			}
			mInitialized = true;
		}

		// Releases the previously held camera before switching. Passing null only releases it and
		// resets the layout.
		surfaceDestroyed(mHolder);

		mCamera = camera;
		// Undoes any earlier shrink so the new camera's size is chosen against the full area.
		resetSizeToOriginal();

		if (mCamera != null) {
			mPreviewSize = handleCameraPreviewSize();

			surfaceChanged(mHolder, mPreviewSize.getWidth(), mPreviewSize.getHeight());
		}
	}

	private Size handleCameraPreviewSize() {
		// Camera sizes are landscape while the view is portrait, so camera width is matched to
		// view height.
		Camera.Size cameraPreviewSize = chooseBestFittingPreviewSize(originalHeight, originalWidth);
		mCameraSize = new Size(cameraPreviewSize.width, cameraPreviewSize.height);
		//Notify camera of the better fitting size
		Camera.Parameters cameraParameters = mCamera.getParameters();
		cameraParameters.setPreviewSize(cameraPreviewSize.width, cameraPreviewSize.height);
		mCamera.setParameters(cameraParameters);

		//if camera preview size provides the same images as the view size
		if ((double) cameraPreviewSize.width / cameraPreviewSize.height ==
			(double) originalHeight / originalWidth) {
			return new Size(originalWidth, originalHeight);
		} else {
			//adjust view so that the live preview is smaller but keeps its aspect ratio so that it snaps to bottom of the screen
			int scaledWidth = (int) (cameraPreviewSize.width * ((double) originalWidth / cameraPreviewSize.height));
			setX(0);
			setY(originalHeight - scaledWidth);
			setLayoutParams(new RelativeLayout.LayoutParams(originalWidth, scaledWidth));
			return new Size(originalWidth, scaledWidth);
		}
	}

	private void resetSizeToOriginal() {
		setX(0);
		setY(0);
		setLayoutParams(new RelativeLayout.LayoutParams(originalWidth, originalHeight));
	}

	/**
	 * Chooses the best fitting size for the camera which will provide preview with same aspect ratio as the size we got.
	 * If there are more, biggest is returned. If none has the same aspect ratio, the biggest size fitting into
	 * the given size is returned. A 1080x1080 size is returned right away when the given size is big enough.
	 *
	 * @param height Size of the SurfaceView to which the video will be rendered.
	 * @param width  Size of the SurfaceView to which the video will be rendered.
	 * @return Best fitting supported preview size.
	 */
	private Camera.Size chooseBestFittingPreviewSize(int height, int width) {
		double aspectRatio = (double) height / width;
		List<Camera.Size> supportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
		List<Camera.Size> sizesWithSameRatio = new ArrayList<>();
		List<Camera.Size> selectedSizes;
		// The 1080x1080 shortcut applies only when height is at least 1080 and width at least
		// 1920.
		boolean supported = height >= PREFERRED_VIDEO_WIDTH && width >= PREFERRED_VIDEO_HEIGHT;

		for (Camera.Size size : supportedPreviewSizes) {
			if (supported && size.width == PREFERRED_VIDEO_WIDTH && size.height == PREFERRED_VIDEO_WIDTH) {
				return size;
			}
			if ((double) size.width / size.height == aspectRatio) {
				sizesWithSameRatio.add(size);
			}
		}

		// With no exact ratio match, every supported size is considered instead.
		selectedSizes = sizesWithSameRatio.size() == 0 ? supportedPreviewSizes : sizesWithSameRatio;
		int maxSizeIndex = 0;
		for (int i = 0, pixelCount = 0; i < selectedSizes.size(); i++) {
			Camera.Size size = selectedSizes.get(i);
			// Same-ratio sizes are not bounded by the view, while fallback sizes must fit inside
			// it. If none fit, the first size is returned.
			if (size.width * size.height > pixelCount &&
				(selectedSizes == sizesWithSameRatio || size.width <= height && size.height <= width)) {
				maxSizeIndex = i;
				pixelCount = size.width * size.height;
			}
		}

		return selectedSizes.get(maxSizeIndex);
	}

	boolean isInitialized() {
		return mInitialized;
	}

	Size getCameraSize() {
		return mCameraSize;
	}
}
