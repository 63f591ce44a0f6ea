package cz.dorvezo.softphone.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

/**
 * Media files of messages: their types and names, decoding, copying picked content into attachments, and
 * compressing images before they are sent.
 */
public final class MediaUtils {
	private static final Log LOG = new Log(MediaUtils.class);

	/** Hears how the attachments of a message are processed ({@link ProcessMediaFilesTask}). */
	public interface OnProcessAttachmentsListener {
		default void onAttachmentProcess(@NonNull File file, int index) {
		}

		default void onAttachmentProcessed(@NonNull File file, int index) {
		}

		/**
		 * By default an attachment that can't be compressed is only logged.
		 */
		default void onAttachmentProcessError(@NonNull File file, int index) {
			LOG.warning("Attachment %d (%s) could not be compressed", index, file);
		}

		void onAllAttachmentsProcessed(@NonNull MessageEvent event);
	}

	/** Gets the message made for an attachment. */
	public interface OnMessageCreatedListener {
		void onMessageCreated(@NonNull MessageEvent messageEvent);
	}

	private MediaUtils() {
	}

	/** The MIME type by the file's extension. */
	@NonNull
	public static String getMimeType(@NonNull File file) {
		return FileUtil.getMimeType(file.getName());
	}

	/** The MIME type the content's provider tells, else the one of the uri's file name. */
	@NonNull
	public static String getMimeType(@NonNull Uri uri) {
		// The provider may throw or give no type; then the type comes from the display name's
		// extension, or from the uri string when there is no name.
		String type = null;
		try {
			type = FileUtil.getMimeType(uri);
		} catch (RuntimeException e) {
			LOG.debug("No type for %s: %s", uri, e);
		}
		if (TextUtils.isEmpty(type)) {
			String name = FileUtil.getFileNameFromUri(AndroidUtil.getContext(), uri);
			type = FileUtil.getMimeType(name == null ? uri.toString() : name);
		}
		return type;
	}

	/** A new file name for captured or edited media of that type: IMG_/VID_ with the time and its extension. */
	@NonNull
	public static String generateFileName(@NonNull MediaType mediaType) {
		// Local time to the second.
		CharSequence time = DateFormat.format("yyyyMMdd_HHmmss", new Date());
		boolean video = mediaType == MediaType.VIDEO;
		return AndroidUtil.getString(video ? R.string.captured_video_name : R.string.captured_image_name, time) + (video ? ".mp4" : ".jpg");
	}

	/** The image the uri holds (a content or file uri, or a path), or null if it can't be decoded. */
	@Nullable
	public static Bitmap getBitmap(@Nullable Uri uri) {
		if (uri == null) return null;
		// No scheme: the uri is taken as a plain file path.
		if (uri.getScheme() == null) return BitmapFactory.decodeFile(uri.toString());
		try (InputStream in = FileStorageManager.getInputStream(uri)) {
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (IOException | RuntimeException e) {
			LOG.warning("Cannot decode %s: %s", uri, e);
			return null;
		}
	}

	/**
	 * Copies the uri's content into a file of the application's own media, which the message then sends.
	 *
	 * @return the file, or null if the content can't be read.
	 */
	@Nullable
	public static File copyToAttachment(@NonNull Uri uri, @Nullable String mimeType) {
		String name = FileUtil.getFileNameFromUri(AndroidUtil.getContext(), uri);
		// A name without an extension gets a generated one, so the attachment's type can be told
		// from its name.
		if (TextUtils.isEmpty(name) || name.indexOf('.') < 0) {
			name = generateFileName(MediaType.fromMimeType(mimeType));
		}
		// The random prefix keeps two picks of the same name from overwriting each other.
		File file = FileStorageManager.createPrivateFile(UUID.randomUUID() + "_" + name, FileStorageManager.MEDIA);
		if (file == null) return null;
		try (InputStream in = FileStorageManager.getInputStream(uri); OutputStream out = new FileOutputStream(file)) {
			// A missing stream is turned into an exception so the catch deletes the empty file.
			if (in == null) throw new IOException("no content");
			byte[] buffer = new byte[8192];
			// read gives -1 at the end; the loop also stops on 0.
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return file;
		} catch (IOException | RuntimeException e) {
			LOG.warning("Cannot copy %s: %s", uri, e);
			//noinspection ResultOfMethodCallIgnored
			file.delete();
			return null;
		}
	}

	/** Makes a message to the conversation with the uri's content attached; nothing when it can't be read. */
	public static void getMessageWithAttachment(@NonNull Context context, @NonNull EventStream stream, @Nullable String body,
			@NonNull Uri uri, @NonNull OnMessageCreatedListener listener) {
		String mimeType = getMimeType(uri);
		File file = copyToAttachment(uri, mimeType);
		if (file == null) {
			// On failure the listener is not called.
			AndroidUtil.toast(false, R.string.lbl_not_valid_file);
			return;
		}
		MessageEvent message = new MessageEvent();
		message.setStream(stream);
		message.setBody(body);
		message.addAttachment(new EventAttachment(file, mimeType));
		listener.onMessageCreated(message);
	}

	/**
	 * Shrinks the image file in place when it is larger than {@code maxFileSize} bytes or than {@code maxResolution}
	 * pixels a side: scaled to fit and saved as JPEG with the best quality that fits the size.
	 */
	public static void compressImageFile(@NonNull File file, int maxFileSize, int maxResolution) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		// Decoding only the bounds reads the size without the pixels; a non-positive size means
		// the file can't be decoded.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Not an image: " + file);
		int side = Math.max(bounds.outWidth, bounds.outHeight);
		// Nothing is rewritten when both limits already hold.
		if (file.length() <= maxFileSize && side <= maxResolution) return;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (side / (options.inSampleSize * 2) >= maxResolution) options.inSampleSize *= 2;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap == null) throw new IOException("Cannot decode " + file);
		// Capped at 1, so an image is never enlarged.
		float scale = Math.min(1f, maxResolution / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
		if (scale < 1f) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90, 80, … 30; at 30 the result is kept even if still above maxFileSize.
		for (int quality = 90; ; quality -= 10) {
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			if (out.size() <= maxFileSize || quality <= 30) break;
		}
		// The file is overwritten only after compressing in memory, so a failure before this
		// leaves it as it was.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			out.writeTo(fos);
		}
		LOG.debug("Compressed %s to %d bytes", file.getName(), out.size());
	}
}
