/*
 * Shows a just-captured photo or video, named by a URI argument, and lets the user retake, discard
 * or accept it. onCreateView reads the argument, works out the media type from the URI's MIME type
 * and hides the system bars. It then shows either a zoomable image, or a video view with a media
 * controller and a play button. Accepting either hands the URI back for cropping, or saves a copy
 * and passes it on as one GalleryItem. The bottom controls track the bottom system inset, and
 * onDestroy stops playback and restores the bars.
 */
package cz.dorvezo.softphone.media.camera;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.media.MediaProvider;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.widget.CropableImageView;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlFragment;

/**
 * Display the media captured by the camera and allow user to cancel/accept it.
 * The bottom controls are padded by the bottom system bar inset.
 */
public class CameraResultFragment extends cz.dorvezo.app.Fragment implements MediaProvider, SystemUIControlFragment {
	public static final Log LOG = new Log(CameraResultFragment.class);
	/**
	 * Required argument key; its value is a URI string that handleArguments parses.
	 */
	public static final String ARG_URI = "mediaUri";

	private RelativeLayout mCameraPreviewBottomControls;
	private View mBottomControlsView;
	private Uri mMediaUri;
	private MediaType mMediaType;
	/**
	 * Set only for images, from the activity intent's "_crop_after" extra; when true, accept asks
	 * for cropping instead of saving.
	 */
	private boolean mToBeCropped;

	//video
	private View mVideoViewContainer;
	private VideoView mVideoView;
	private MediaController mMediaController;
	private ImageView mPlayButton;

	//photo
	private CropableImageView mImageView;

	@Override
	public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Must run first, because updateMediaView and the accept label both branch on mMediaType
		// set here; throws if the URI argument is missing.
		handleArguments();

		// Paired with restoreSystemBars in onDestroy.
		getSystemUIControlProvider().getSystemUIController().hideSystemBars();

		final View view = inflater.inflate(R.layout.fragment_camera_result, container, false);

		mPlayButton = view.findViewById(R.id.play_view);
		mVideoView = view.findViewById(R.id.video_view);
		mImageView = view.findViewById(R.id.image_view);
		mVideoViewContainer = view.findViewById(R.id.video_container);
		mBottomControlsView = view.findViewById(R.id.capture_result_bottom_controls);


		mImageView.setMaxZoom(5.0f);
		mImageView.setMinZoom(1.0f);

		mPlayButton.setOnClickListener(v -> onPlayClicked());
		// Runs after all views are bound, since it touches both the image and the video views; any
		// type other than VIDEO or IMAGE throws here.
		updateMediaView();

		mBottomControlsView.setVisibility(View.VISIBLE);
		view.findViewById(R.id.retake).setOnClickListener(v -> retake());
		view.findViewById(R.id.discard).setOnClickListener(v -> discard());

		TextView acceptView = view.findViewById(R.id.accept);
		acceptView.setOnClickListener(v -> accept());
		// Every type other than VIDEO gets the photo label.
		acceptView.setText(getString(mMediaType == MediaType.VIDEO ?
				R.string.lbl_use_video : R.string.lbl_use_photo));

		initBottomControls(view);

		return view;
	}

	private void initBottomControls(@NonNull View view) {
		mCameraPreviewBottomControls = view.findViewById(R.id.capture_result_bottom_controls);
		// Bound to the view lifecycle, so updates stop when the view is destroyed; each insets
		// value replaces only the bottom padding, leaving the other sides at zero.
		getSystemUIControlProvider().getSystemUIController().getSystemBarsInsets().observe(
			getViewLifecycleOwner(),
			insets -> mCameraPreviewBottomControls.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom()));
	}

	private void handleArguments() {
		if (getArguments() == null || getArguments().getString(ARG_URI) == null)
			throw new IllegalArgumentException("Invalid use of CameraResultFragment. ARG_URI and ARG_MEDIA_TYPE arguments needed!");

		mMediaUri = Uri.parse(getArguments().getString(ARG_URI));
		// The type comes from the URI's MIME type, not from an argument.
		mMediaType = MediaType.fromMimeType(MediaUtils.getMimeType(mMediaUri));

		if (mMediaType == MediaType.IMAGE)
			mToBeCropped = requireActivity().getIntent().getBooleanExtra("_crop_after", false);
	}

	private void updateMediaView() {
		if (mMediaType == MediaType.VIDEO) {
			showVideoControls();
			// The controller is anchored to the video view and drives it; playback itself waits
			// for the play button.
			mMediaController = new MediaController(getContext());
			mMediaController.setAnchorView(mVideoView);
			mMediaController.setMediaPlayer(mVideoView);
			mVideoView.setMediaController(mMediaController);
			mVideoView.setVideoURI(mMediaUri);
			mVideoView.requestFocus();
			mMediaController.setVisibility(View.VISIBLE);
			// onPrepared rewinds to the start and then registers the size-change listener.
			mVideoView.setOnPreparedListener(this::onPrepared);
		} else if (mMediaType == MediaType.IMAGE) {
			stopPlayer();
			mImageView.setVisibility(View.VISIBLE);
			mVideoViewContainer.setVisibility(View.GONE);
			Bitmap bitmap = MediaUtils.getBitmap(mMediaUri);
			mImageView.setImageBitmap(bitmap);
		} else {
			throw new IllegalArgumentException("Can not display media of type: " + mMediaType);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPlayer();
		getSystemUIControlProvider().getSystemUIController().restoreSystemBars();
	}

	private void stopPlayer() {
		// Stops only while playing, and guards null because the image path calls this too.
		if (mVideoView != null && mVideoView.isPlaying())
			mVideoView.stopPlayback();
	}

	private void onPrepared(MediaPlayer player) {
		mVideoView.seekTo(0);
		player.setOnVideoSizeChangedListener(this::onVideoSizeChanged);
	}

	private void onVideoSizeChanged(MediaPlayer player, int width, int height) {
		// On every size change the controller is re-attached and re-anchored to the video view.
		mVideoView.setMediaController(mMediaController);
		mMediaController.setAnchorView(mVideoView);
	}

	private void onPlayClicked() {
		// The play overlay is hidden once playback starts, and nothing here shows it again.
		mPlayButton.setVisibility(View.GONE);
		mVideoView.start();
	}

	private void showVideoControls() {
		mImageView.setVisibility(View.GONE);
		mPlayButton.setVisibility(View.VISIBLE);
		mVideoViewContainer.setVisibility(View.VISIBLE);
	}

	private void discard() {
		getInterface().onDiscard();
	}

	private void retake() {
		getInterface().onRetryProvider();
	}

	private void accept() {
		// Early return: nothing is saved, and the original URI goes to the crop step.
		if (mToBeCropped) {
			getInterface().onCropRequested(mMediaUri);
			return;
		}

		String filename = MediaUtils.generateFileName(mMediaType);
		String mimeType = MediaUtils.getMimeType(mMediaUri);

		// 2 = taken as video, 1 = taken as photo
		int takenFrom = mMediaType == MediaType.VIDEO ? 2 : 1;

		// Saves a copy under a generated name to external media storage; a null result means
		// saving failed.
		Uri saved = FileStorageManager.save(mMediaUri, filename, FileStorageManager.MEDIA, FileStorageManager.EXTERNAL);
		if (saved != null) {
			GalleryItem galleryItem = new GalleryItem(saved, mimeType);
			galleryItem.setTakenFrom(takenFrom);
			// Delivered as a one-element array.
			getInterface().onProvideMedia(new GalleryItem[]{galleryItem});
		} else {
			// On failure the user sees a toast, and the result is then discarded exactly as the
			// discard button does.
			AndroidUtil.toast(false, R.string.cannot_save_image);
			getInterface().onDiscard();
		}
	}
}
