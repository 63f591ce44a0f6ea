/*
 * Runs a media-picking flow that first asks for the needed runtime permissions, then either opens
 * a file picker (document or gallery mode) or shows a camera screen, and returns the chosen media
 * to the caller as a GalleryItem array. Callers build the launching intent with the static
 * get*Intent helpers, and onCreate turns its extras into permission groups plus a follow-up
 * listener. PermissionsFragment reads those groups back through requestPermissions() and answers
 * through onPermissionResult. Every screen is a fragment placed in one container by
 * requestFragment, and an empty container after back, a denial or a dismissed picker ends the
 * activity with RESULT_CANCELED. A SystemUIController built in onCreate lets fragments hide or
 * restore the system bars.
 */
package cz.dorvezo.softphone.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.dorvezo.ali.Log;
import cz.dorvezo.camera.CameraFragment;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.media.camera.CameraResultFragment;
import cz.dorvezo.softphone.media.crop.CropFragment;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlActivity;
import cz.dorvezo.util.systemUIcontroller.SystemUIController;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaActivity extends SAFActivity
		implements CameraFragment.CameraFragmentInterface, PermissionsFragment.PermissionFragmentInterface, MediaProviderInterface, SystemUIControlActivity {
	private static final Log LOG = new Log(MediaActivity.class);

	@Retention(RetentionPolicy.SOURCE)
	@IntDef({TYPE_DOCUMENT, TYPE_GALLERY, TYPE_CAMERA})
	public @interface MeadiaType {}
	/**
	 * Holds TYPE_DOCUMENT, TYPE_GALLERY or TYPE_CAMERA; onCreate reads it with a default of -1,
	 * and a missing value cancels the activity at once.
	 */
	public static final String EXTRA_MEDIA_SOURCE_TYPE = "_media_source_type";

	/**
	 * The enable flags default to true when absent, so a caller must pass false to exclude a kind;
	 * EXTRA_SINGLE_IMAGE defaults to false, which allows multiple selection.
	 */
	public static final String EXTRA_ENABLE_IMAGE = "_enable_image";
	public static final String EXTRA_ENABLE_VIDEO = "_enable_video";
	public static final String EXTRA_ENABLE_AUDIO = "_enable_audio";
	public static final String EXTRA_SINGLE_IMAGE = "_single_image";
	/**
	 * Read only in onFilesSelected, after selection; when true, only the first selected file goes
	 * on to the crop screen.
	 */
	public static final String EXTRA_CROP_AFTER = "_crop_after";

	public static final String EXTRA_TITLE = "_title";

	/**
	 * The value is always a GalleryItem array, even when a single item is returned.
	 */
	public static final String RESULT_EXTRA_GALLERY_ITEMS = "gallery_item_list";

	/**
	 * Used in {@link #EXTRA_MEDIA_SOURCE_TYPE } Extra to request file picker activity
	 */
	public static final int TYPE_DOCUMENT = 0;

	/**
	 * Used in {@link #EXTRA_MEDIA_SOURCE_TYPE } Extra to request Gallery selection
	 */
	public static final int TYPE_GALLERY = 1;

	/**
	 * Used in {@link #EXTRA_MEDIA_SOURCE_TYPE } Extra to request camera capture
	 */
	public static final int TYPE_CAMERA = 2;

	public static final int TYPE_CROP = 3;




	private FrameLayout mContainer;

	private @MeadiaType
	int mMediaType;

	@FunctionalInterface
	public interface OnPermissionListener {
		void onPermission(boolean isGranted, List<Integer> permissions);
	}

	/**
	 * Follow-up step set by requestPermissions(listener) and called only from onPermissionResult
	 * after a grant.
	 */
	private OnPermissionListener mPermissionListener;
	/**
	 * Permission group ids from PermissionsFragment, filled in onCreate before requestPermissions
	 * is called; the same list comes back in every permission result.
	 */
	private List<Integer> mPermissionGroups = new ArrayList<>();

	private SystemUIController systemUIController;

	/**
	 * Added to the window when bars are hidden and cleared on restore, alongside the decor view
	 * flags.
	 */
	private static final int WINDOW_HIDE_UI_FLAGS = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN;
	/**
	 * Mirrors the last hide or restore call so onWindowFocusChanged can hide the bars again.
	 */
	private boolean uiHidden = false;

	@Override
	protected void onCreate(Bundle savedInstanceStatei) {
		super.onCreate(savedInstanceStatei);
		setContentView(R.layout.media_activity);
		mContainer = findViewById(R.id.fragment_container);
		mMediaType = getIntent().getIntExtra(EXTRA_MEDIA_SOURCE_TYPE, -1);
		boolean enableImage = getIntent().getBooleanExtra(EXTRA_ENABLE_IMAGE, true);
		boolean enableVideo = getIntent().getBooleanExtra(EXTRA_ENABLE_VIDEO, true);
		boolean enableAudio = getIntent().getBooleanExtra(EXTRA_ENABLE_AUDIO, true);
		boolean singleImage = getIntent().getBooleanExtra(EXTRA_SINGLE_IMAGE, false);
		// True only for document mode on Android N or newer; it is passed to openFilePicker as its
		// third argument.
		boolean nonOpenable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mMediaType == TYPE_DOCUMENT;
		Set<MediaType> set = new HashSet<>();
		// The early return also skips creating systemUIController, so getSystemUIController
		// returns null in that case.
		if (mMediaType == -1) {
			cancelActivity();
			LOG.error("Media Type was not set to MediaActivity");
			return;
		}
		switch (mMediaType) {
			case TYPE_DOCUMENT:
				mPermissionGroups.add(PermissionsFragment.STORAGE_READ);
				if (mMediaType == MediaActivity.TYPE_DOCUMENT) {
					set.add(MediaType.TEXT);
					set.add(MediaType.APPLICATION);
					if (enableAudio) {
						set.add(MediaType.AUDIO);
					}
				}
				// The lambda captures set, singleImage and nonOpenable and runs only after the
				// permission fragment reports success.
				requestPermissions((b, permission) -> openFilePicker(set, singleImage, nonOpenable));
				break;
			case TYPE_GALLERY:
				if (enableImage) {
					set.add(MediaType.IMAGE);
				}
				if (enableVideo) {
					set.add(MediaType.VIDEO);
				}
				mPermissionGroups.add(PermissionsFragment.STORAGE_READ);
				requestPermissions((b, permission) -> openFilePicker(set, singleImage, nonOpenable));
				break;
			case TYPE_CAMERA:
				mPermissionGroups.add(PermissionsFragment.CAMERA);
				// Capture flags handed to CameraFragment as arguments; the bundle always has two
				// entries, so requestFragment applies it.
				Bundle extras = new Bundle();
				extras.putBoolean("_capture_image", enableImage);
				extras.putBoolean("_capture_video", enableVideo);
				requestPermissions((isGranted, permissions) -> requestFragment(CameraFragment.class, extras));
				break;
			default:
				break;
		}

		systemUIController = new SystemUIController() {
			@Override
			public void hideSystemBars() {
				getWindow().addFlags(WINDOW_HIDE_UI_FLAGS);
				View decorView = getWindow().getDecorView();
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				uiHidden = true;
			}

			@Override
			public void restoreSystemBars() {
				getWindow().clearFlags(WINDOW_HIDE_UI_FLAGS);
				View decorView = getWindow().getDecorView();
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				uiHidden = false;
			}

			@Override
			public View getRootView() {
				return mContainer;
			}
		};
	}

	@Override
	protected void onStart() {
		// If super.onStart throws SecurityException, the whole back stack is popped and the
		// activity is recreated, so onCreate runs again and restarts the permission flow from the
		// same intent.
		try {
			super.onStart();
		} catch (SecurityException e) {
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			recreate();
		}
	}

	@Override
	public void onBackPressed() {
		// super pops the top back-stack entry; if no view is left in the container afterwards, the
		// caller receives RESULT_CANCELED.
		super.onBackPressed();
		if (mContainer.getChildCount() == 0) {
			cancelActivity();
		}
	}

	private void requestFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
		String fragmentName = fragmentClass.getName();
		Fragment fragment;
		// Fragments are tagged with their class name, so a fragment of the same class that is
		// already present is reused instead of created again.
		Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(fragmentName);
		if (oldFragment != null) {
			fragment = oldFragment;
		} else {
			try {
				// Class.newInstance needs a public no-argument constructor; on failure the error
				// is logged and the current screen stays as it is.
				fragment = fragmentClass.newInstance();
			} catch (IllegalAccessException | InstantiationException e) {
				LOG.error("wrong fragment requested");
				e.printStackTrace();
				return;
			}
		}

		// Null or empty args leave the fragment's existing arguments untouched.
		if (args != null && !args.isEmpty()) {
			fragment.setArguments(args);
		}

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

		fragmentTransaction.replace(mContainer.getId(), fragment, fragmentName);

		// Only a newly created fragment other than PermissionsFragment gets a back-stack entry.
		// Back from a result screen therefore returns to the camera screen, and the permission
		// screen is never a back target.
		if (oldFragment == null && !(fragment instanceof PermissionsFragment)) {
			fragmentTransaction.addToBackStack(fragment.getTag());
		}

		fragmentTransaction.commit();
	}

	/**
	 * Removes only the first fragment whose exact class matches, so subclasses are skipped, and
	 * commits that removal on its own; optionally pops the entire back stack too.
	 */
	private void removeFragment(Class<? extends Fragment> fragmentClass, boolean removeFromBackStack) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (!fragment.getClass().equals(fragmentClass)) continue;
			fragmentTransaction.remove(fragment).commit();
			if (removeFromBackStack) {
				getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			break;
		}
	}

	private void requestPermissions(OnPermissionListener listener) {
		mPermissionListener = listener;
		// With an empty group list no fragment is shown and the listener is never called; every
		// onCreate branch adds a group first.
		if (!mPermissionGroups.isEmpty()) {
			requestFragment(PermissionsFragment.class, null);
		}
	}

	public void cancelActivity() {
		// Clearing the back stack before finishing leaves no fragment entries behind the cancelled
		// result.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		finishWithResult(RESULT_CANCELED, null);
	}

	public void finishWithResult(GalleryItem galleryItem) {
		Intent returnIntent = new Intent();
		// A single item is wrapped in a one-element array, so callers read the same extra type in
		// both overloads.
		returnIntent.putExtra(RESULT_EXTRA_GALLERY_ITEMS, new GalleryItem[]{galleryItem});
		finishWithResult(RESULT_OK, returnIntent);
	}

	public void finishWithResult(GalleryItem[] galleryItems) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(RESULT_EXTRA_GALLERY_ITEMS, galleryItems);
		finishWithResult(RESULT_OK, returnIntent);
	}

	private void finishWithResult(int resultCode, @Nullable Intent data) {
		setResult(resultCode, data);
		finish();
	}

	public static Intent getCameraIntent(Context context, boolean withVideo, boolean withCroppingStep) {
		// Overload that always enables image capture.
		return getCameraIntent(context, true, withVideo, withCroppingStep);
	}

	public static Intent getCameraIntent(Context context, boolean withImage, boolean withVideo, boolean withCroppingStep) {
		Intent intent = new Intent(context, MediaActivity.class);
		intent.putExtra(MediaActivity.EXTRA_MEDIA_SOURCE_TYPE, MediaActivity.TYPE_CAMERA);
		intent.putExtra(MediaActivity.EXTRA_ENABLE_IMAGE, withImage);
		intent.putExtra(MediaActivity.EXTRA_ENABLE_VIDEO, withVideo);
		intent.putExtra(MediaActivity.EXTRA_CROP_AFTER, withCroppingStep);
		return intent;
	}

	public static Intent getDocumentsIntent(Context context, String title, boolean allowAudio) {
		// Image, video and single-selection extras are left unset; document mode does not read the
		// first two, and the missing single flag means multiple selection.
		Intent intent = new Intent(context, MediaActivity.class);
		intent.putExtra(MediaActivity.EXTRA_MEDIA_SOURCE_TYPE, MediaActivity.TYPE_DOCUMENT);
		intent.putExtra(MediaActivity.EXTRA_ENABLE_AUDIO, allowAudio);
		intent.putExtra(MediaActivity.EXTRA_TITLE, title);
		return intent;
	}

	public static Intent getGalleryIntent(Context context, String title, boolean singleImage, boolean allowVideo, boolean withCroppingStep) {
		// Overload that always enables images.
		return getGalleryIntent(context, title, singleImage, true, allowVideo, withCroppingStep);
	}

	public static Intent getGalleryIntent(Context context, String title, boolean singleImage, boolean allowImage, boolean allowVideo, boolean withCroppingStep) {
		Intent intent = new Intent(context, MediaActivity.class);
		intent.putExtra(MediaActivity.EXTRA_MEDIA_SOURCE_TYPE, MediaActivity.TYPE_GALLERY);
		intent.putExtra(MediaActivity.EXTRA_ENABLE_IMAGE, allowImage);
		intent.putExtra(MediaActivity.EXTRA_ENABLE_VIDEO, allowVideo);
		intent.putExtra(MediaActivity.EXTRA_SINGLE_IMAGE, singleImage);
		intent.putExtra(MediaActivity.EXTRA_CROP_AFTER, withCroppingStep);
		intent.putExtra(MediaActivity.EXTRA_TITLE, title);
		return intent;
	}

	public GalleryItem[] getGalleryItems(List<Uri> uris) {
		// Keeps the input order and takes each MIME type from FileUtil.getMimeType; an empty list
		// yields an empty array.
		List<GalleryItem> items = new ArrayList<>();
		for (Uri uri : uris) {
			items.add(new GalleryItem(uri, FileUtil.getMimeType(uri)));
		}
		return items.toArray(new GalleryItem[]{});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive flags are applied again on every focus change while the bars are meant to be
		// hidden.
		if (uiHidden) {
			systemUIController.hideSystemBars();
		}
	}

	@Override
	public List<Integer> requestPermissions() {
		// Returns the live list rather than a copy, so the fragment sees the groups added in
		// onCreate.
		return mPermissionGroups;
	}

	@Override
	public void onPermissionResult(boolean granted, List<Integer> permissions) {
		// Clearing the permission fragment and the back stack first makes the follow-up screen,
		// such as CameraFragment, the new base of the container.
		removeFragment(PermissionsFragment.class, true);
		// On denial the activity is cancelled and the stored listener is not run.
		if (!granted) {
			cancelActivity();
			LOG.error("missing permissions in MediaActivity");
			return;
		}
		if (mPermissionListener != null) {
			mPermissionListener.onPermission(granted, permissions);
		}
	}

	@Override
	public SystemUIController getSystemUIController() {
		return systemUIController;
	}

	@Override
	public void onCameraResult(File cameraFile, MediaType type) {
		Bundle arguments = new Bundle();
		// The captured file becomes a content Uri string under "mediaUri" for
		// CameraResultFragment; the media type argument is not forwarded.
		arguments.putString("mediaUri", FileStorageManager.getUri(cameraFile).toString());
		requestFragment(CameraResultFragment.class, arguments);
	}

	@Override
	public void onFilesSelected(List<Uri> uris) {
		// With cropping on, only the first URI is used; for example, three selected images send
		// just the first one to CropFragment.
		if (getIntent().getExtras().getBoolean(EXTRA_CROP_AFTER, false)) {
			onCropRequested(getGalleryItems(uris)[0].getUri());
		} else {
			onProvideMedia(getGalleryItems(uris));
		}
	}

	@Override
	public void onDismiss() {
		// A dismissed picker is treated the same as a cancel.
		onDiscard();
	}

	@Override
	public int getCameraUseCase() {
		return 7;
	}

	@Override
	public int getFlashUiModeSetting() {
		return 1;
	}

	@Override
	public boolean shouldShowCapturingUi() {
		return true;
	}

	@Override
	public void onProvideMedia(GalleryItem[] items) {
		// Expects at least one item; either branch returns a GalleryItem array under
		// RESULT_EXTRA_GALLERY_ITEMS.
		if (items.length > 1) {
			finishWithResult(items);
		} else {
			finishWithResult(items[0]);
		}
	}

	@Override
	public void onCropRequested(Uri photoPath) {
		Bundle arguments = new Bundle();
		arguments.putString("mediaUri", photoPath.toString());
		requestFragment(CropFragment.class, arguments);
	}

	@Override
	public void onRetryProvider() {
		// Works like back: from CameraResultFragment it pops back to CameraFragment, and from the
		// base screen it cancels the activity.
		onBackPressed();
	}

	@Override
	public void onDiscard() {
		cancelActivity();
	}
}
