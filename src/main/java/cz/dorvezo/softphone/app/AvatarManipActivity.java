package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.media.MediaActivity;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.util.ViewUtil;

/**
 * An activity that lets the user make a picture (an avatar): taken with the camera or picked from the gallery, then
 * cropped, through {@link MediaActivity}. The picture lands in {@link #mPhoto}, then {@link #onCreateAvatarSuccess}
 * runs; if the user gives up, {@link #onCreateAvatarCancelled}.
 */
public class AvatarManipActivity extends SoftphoneActivity {
	private static final int REQUEST_CODE_AVATAR = 2001;
	/** The largest side of the picture, in pixels. */
	private static final int AVATAR_SIZE = 512;

	/** The picture made last, or null. */
	@Nullable protected Bitmap mPhoto;

	/** Asks the user for the picture's source (camera or gallery), then makes the picture. */
	protected void createAvatarPhoto() {
		String[] sources = {getString(R.string.avatar_take_photo), getString(R.string.avatar_choose_photo)};
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setItems(sources, (d, which) -> startActivityForResult(which == 0
						? MediaActivity.getCameraIntent(this, false, true)
						: MediaActivity.getGalleryIntent(this, sources[1], true, false, true), REQUEST_CODE_AVATAR))
				.setOnCancelListener(d -> onCreateAvatarCancelled())
				.create();
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CODE_AVATAR) return;
		Parcelable[] items = resultCode == RESULT_OK && data != null ? data.getParcelableArrayExtra(MediaActivity.RESULT_EXTRA_GALLERY_ITEMS) : null;
		Bitmap photo = items == null || items.length == 0 ? null : MediaUtils.getBitmap(((GalleryItem) items[0]).getUri());
		if (photo == null) {
			if (items != null) AndroidUtil.toast(false, R.string.cannot_load_image);
			onCreateAvatarCancelled();
			return;
		}
		float scale = Math.min(1f, AVATAR_SIZE / (float) Math.max(photo.getWidth(), photo.getHeight()));
		mPhoto = scale < 1f ? Bitmap.createScaledBitmap(photo, Math.round(photo.getWidth() * scale), Math.round(photo.getHeight() * scale), true) : photo;
		onCreateAvatarSuccess();
	}

	/** The picture is in {@link #mPhoto}. */
	protected void onCreateAvatarSuccess() {
	}

	/** The user made no picture. */
	protected void onCreateAvatarCancelled() {
	}
}
