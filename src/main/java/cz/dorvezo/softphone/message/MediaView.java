/*
 * Shows one media item inflated from media_view, either as a video with a play button and
 * MediaController or as a zoomable image, choosing between them from the MIME type of the URI.
 * updateView records the position and autoplay flag, marks the view unavailable, resolves the
 * MediaType and then configures the matching child views. Images are loaded through an ImageLoader
 * supplied by setImageLoader. Without one, the error icon is shown instead. Pausing, resuming and
 * preparing the video all depend on the MediaController built for the current video.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.widget.CropableImageView;

public class MediaView extends RelativeLayout {

    public static final String EXTRA_MEDIA_URI = "extra_media_uri";

    private MediaType mMediaType;
    private ImageView mPlayButton;
    private VideoView mVideoView;
    private CropableImageView mImageView;
    private View mVideoViewContainer;

    private MediaController mMediaController;
    private boolean mVideoAutoRun;
    private boolean mPaused;

    /**
     * Set true once the constructor has inflated the layout and false by updateView. Only
     * setViewAvailable sets it back to true.
     */
    private boolean mViewAvailable;
    private int mPosition;
    private ImageLoader mImageLoader;

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.media_view, this);

        mPlayButton = findViewById(R.id.play_view);
        mVideoView = findViewById(R.id.video_view);
        mImageView = findViewById(R.id.image_view);
        mVideoViewContainer = findViewById(R.id.video_container);

        mImageView.setMaxZoom(5f);
        mImageView.setMinZoom(1f);

        mPlayButton.setOnClickListener(view -> onPlayClicked());

        mViewAvailable = true;
    }

    public void updateView(Uri mediaUri, boolean videoAutoRun, int position) {
        // Marks the view unavailable before rebinding. Nothing in this class restores the flag
        // afterwards.
        setViewAvailable(false);
        mPosition = position;
        mVideoAutoRun = videoAutoRun;

        String mimeType = MediaUtils.getMimeType(mediaUri);
        mMediaType = MediaType.fromMimeType(mimeType);

        updateMediaView(mediaUri);
    }

    public boolean isTypeVideo() {
        return mMediaType == MediaType.VIDEO;
    }

    public void pausePlayer() {
        // A repeated pause, or a pause on an image, does nothing.
        if (!isTypeVideo() || mPaused) {
            return;
        }

        if (mPlayButton != null) {
            mPlayButton.setVisibility(VISIBLE);
        }

        if (mMediaController != null) {
            mMediaController.setVisibility(GONE);
        }

        // mPaused is set only if playback was actually running, so pausing a video that never
        // started leaves it unpaused while still showing the play button.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mPaused = true;
            mVideoView.pause();
        }
    }

    private void stopPlayer() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        }
    }

    private void onPrepared(MediaPlayer mp) {
        // Always restarts from the beginning once the video is prepared, and plays immediately
        // only when autoplay was requested.
        mVideoView.seekTo(0);
        mp.setOnVideoSizeChangedListener(this::onVideoSizeChanged);

        if (mVideoAutoRun) {
            mVideoView.start();
        }
    }

    private void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Reattaches the controller once the video size is known so it anchors to the resized
        // VideoView.
        mVideoView.setMediaController(mMediaController);
        mMediaController.setAnchorView(mVideoView);
    }

    /**
     * Assumes a video is bound, since mMediaController exists only after the video branch of
     * updateMediaView has run.
     */
    private void onPlayClicked() {
        mPaused = false;
        mMediaController.setVisibility(VISIBLE);
        mPlayButton.setVisibility(GONE);
        mVideoView.start();
    }

    private void updateMediaView(@NonNull Uri mediaUri) {

        if (mMediaType == MediaType.VIDEO) {

            // Update views states.
            mImageView.setVisibility(GONE);
            mPlayButton.setVisibility(mVideoAutoRun ? GONE : VISIBLE);
            mVideoViewContainer.setVisibility(VISIBLE);

            // Reset the media controller.
            mMediaController = new MediaController(getContext());
            mMediaController.setAnchorView(mVideoView);
            mMediaController.setMediaPlayer(mVideoView);
            mVideoView.setMediaController(mMediaController);

            // Set a video URI to the VideoView.
            mVideoView.setVideoURI(mediaUri);

            mVideoView.requestFocus();
            mMediaController.setVisibility(VISIBLE);
            mVideoView.setOnPreparedListener(this::onPrepared);

        } else {
            // Stops any video still playing before switching this view to show an image.
            stopPlayer();

            mImageView.setVisibility(VISIBLE);
            mVideoViewContainer.setVisibility(GONE);

            // Calling setImageLoader after updateView does not reload the image; the error icon
            // stays.
            if (mImageLoader == null) {
                mImageView.setImageResource(R.drawable.ic_gallery_icon_error);
            } else {
                mImageLoader.loadPreview(
                        mediaUri,
                        null,
                        mImageView,
                        getBitmapDimensions(mediaUri),
                        null,
                        (imageView, isBitmapLoaded) -> {
                            if (!isBitmapLoaded) {
                                imageView.setImageResource(R.drawable.ic_gallery_icon_error);
                            }
                        });
            }
        }
    }

    private Size getBitmapDimensions(@NonNull Uri uri) {
        // Read only the bounds of the saved image.
        BitmapFactory.Options resample = new BitmapFactory.Options();
        // Reads only the image header, so outWidth and outHeight are filled without allocating
        // pixels.
        resample.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(String.valueOf(uri), resample);

        int targetWidth = AndroidUtil.getScreenWidth();
        int targetHeight = AndroidUtil.getScreenHeight();
        int widthScale = (int) resample.outWidth / targetWidth;
        int heightScale = (int) resample.outHeight / targetWidth;
        // Integer division, clamped to at least 1. For example, a 4000x3000 image on a 1080x1920
        // screen gives widthScale 3 and heightScale 2, so scaleFactor is 2 and the result is
        // 2000x1500.
        int scaleFactor = Math.max(1, Math.min(widthScale, heightScale));

        // Determine how much to scale down the image.
        int width = resample.outWidth > targetWidth ? resample.outWidth / scaleFactor : resample.outWidth;
        int height = resample.outHeight > targetHeight ? resample.outHeight / scaleFactor : resample.outHeight;
        return new Size(width, height);
    }

    public boolean isPaused() {
        return mPaused;
    }

    public int getPosition() {
        return mPosition;
    }

    public boolean isViewAvailable() {
        return mViewAvailable;
    }

    public void setViewAvailable(boolean viewAvailable) {
        this.mViewAvailable = viewAvailable;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }
}
