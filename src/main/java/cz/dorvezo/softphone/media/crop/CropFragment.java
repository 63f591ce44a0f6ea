/*
 * Shows the image named by a URI argument so the user can crop and rotate it, then saves the
 * result and hands it to the host interface. onCreateView parses the URI, derives the media type
 * from its MIME type, wires the buttons and hides the system bars. onViewCreated then starts an
 * asynchronous Glide load, and doneLoadBitmap passes the bitmap to the crop view and enables
 * accept. Each failure path shown ends in onDiscard on the host interface, and onDestroy restores
 * the system bars hidden at creation.
 */
package cz.dorvezo.softphone.media.crop;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.media.MediaProvider;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlFragment;

public class CropFragment extends Fragment implements MediaProvider, SystemUIControlFragment {
	private static final Log LOG = new Log(CropFragment.class);

	private CropImageView mCropImageView = null;
	private MediaType mMediaType;
	private Uri mMediaUri;
	private boolean mShortFlow = false;
	private View mAcceptView;
	private ImageLoader mImageLoader;
	private View mLoadingView;


	/**
	 * Argument key whose string value must parse as a URI; onCreateView throws
	 * IllegalArgumentException when the arguments bundle or this value is missing.
	 */
	public static final String ARG_URI = "mediaUri";

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		getSystemUIControlProvider().getSystemUIController().hideSystemBars();
		if(getArguments()==null || getArguments().getString(ARG_URI) == null){
			throw new IllegalArgumentException("Invalid usage of CropFragment. ARG_URI argument needed!");
		}

		mMediaUri = Uri.parse(getArguments().getString(ARG_URI));

		// analyze mediaUri.
		String mimeType = MediaUtils.getMimeType(mMediaUri);
		// The media type derived here later chooses the generated file name in accept.
		mMediaType = MediaType.fromMimeType(mimeType);

		View res = inflater.inflate(R.layout.fragment_crop, container, false);

		mCropImageView = res.findViewById(R.id.cropView);
		mLoadingView = res.findViewById(R.id.loading);
		mAcceptView = res.findViewById(R.id.crop_image_ok);
		res.findViewById(R.id.crop_reset).setOnClickListener(v -> mCropImageView.reset());
		res.findViewById(R.id.crop_rotate_left).setOnClickListener(v -> mCropImageView.rotate(-90));
		res.findViewById(R.id.crop_rotate_right).setOnClickListener(v -> mCropImageView.rotate(90));
		res.findViewById(R.id.crop_image_ok).setOnClickListener(v -> accept());
		res.findViewById(R.id.crop_image_cancel).setOnClickListener(v -> cancel());
		final LinearLayout cropLayout = res.findViewById(R.id.crop_layout);
		// Bottom padding follows the live bottom system inset so the crop controls stay clear of
		// it; observing with the view lifecycle owner stops updates once the view is destroyed.
		getSystemUIControlProvider().getSystemUIController().getSystemBarsInsets().observe(getViewLifecycleOwner(),systemBarsInsets-> {

			cropLayout.setPadding(0,0,0,systemBarsInsets.getSystemWindowInsetBottom());
		});
		return res;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The loader is tied to this fragment through Glide.with and must exist before
		// startLoadBitmap runs.
		mImageLoader = new ImageLoader(Glide.with(this));
		startLoadBitmap(mMediaUri);
	}

	private void accept() {
		// A null result from the crop view is handled like a cancel.
		Bitmap bitmap = mCropImageView.getResult();

		if (bitmap == null)
		{
			cancel();
			return;
		}

		String filaName = MediaUtils.generateFileName(mMediaType);
		String type = MediaUtils.getMimeType(mMediaUri);
		// The cropped bitmap is written to external storage; a null URI means the save failed, so
		// the user gets a toast and the host gets onDiscard.
		Uri uri = FileStorageManager.save(bitmap, filaName, FileStorageManager.EXTERNAL);
		if (uri != null)
		{
			// The recorded MIME type is the one read from the source URI.
			GalleryItem galleryItem = new GalleryItem(uri, type);
			galleryItem.setTakenFrom(0);
			getInterface().onProvideMedia(new GalleryItem[]{galleryItem});
		}
		else
		{
			AndroidUtil.toast(false, R.string.cannot_save_image);
			getInterface().onDiscard();
		}
	}

	private void cancel() {
		getInterface().onDiscard();
	}

	private void doneLoadBitmap(Bitmap bitmap, RectF bitmapBounds, int rotation)
	{
		mLoadingView.setVisibility(View.GONE);
		// A zero-width or zero-height bitmap counts as a failed load, so for example a 0x480
		// result shows the error toast and discards.
		if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0)
		{
			mCropImageView.initialize(bitmap, rotation);
			mAcceptView.setEnabled(true);
		}
		else
		{
			AndroidUtil.toast(false, R.string.cannot_load_image);
			cancel();
		}
	}

	private void startLoadBitmap(Uri mediaUri)
	{
		if (mediaUri != null)
		{
			// Accept stays disabled until doneLoadBitmap succeeds, so the button cannot be pressed
			// before the crop view is initialized.
			mAcceptView.setEnabled(false);
			mLoadingView.setVisibility(View.VISIBLE);
			final int screenHeight = AndroidUtil.getScreenHeight();
			Rect originalbounds = new Rect();
			// The image is decoded to fit inside a screenHeight square while keeping its aspect
			// ratio, e.g. a 4000x3000 photo on a 2000-pixel-tall screen becomes 2000x1500; the
			// disk cache is skipped so no copy is written.
			mImageLoader.asBitmap()
					.load(mediaUri)
					// load at screen-height size
					.override(screenHeight)
					.fitCenter()
					// no disk caching, no file!
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.into(new CustomTarget<Bitmap>()
			{
				@Override
				public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
				{
					doneLoadBitmap(bitmap, new RectF(originalbounds), 0);
				}

				@Override
				public void onLoadFailed(@Nullable Drawable errorDrawable)
				{
					// A failed load shows a toast and discards, the same as a missing URI.
					super.onLoadFailed(errorDrawable);
					AndroidUtil.toast(false, R.string.cannot_load_image);
					cancel();
				}

				@Override
				public void onLoadCleared(@Nullable Drawable placeholder)
				{
				}
			});
		}
		else
		{
			AndroidUtil.toast(false, R.string.cannot_load_image);
			cancel();
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		getSystemUIControlProvider().getSystemUIController().restoreSystemBars();
	}
}
