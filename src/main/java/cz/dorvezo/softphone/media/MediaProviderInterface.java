package cz.dorvezo.softphone.media;

import android.net.Uri;

import cz.dorvezo.softphone.message.data.GalleryItem;

/**
 * What the media providing fragments ({@link MediaProvider}) tell the activity that hosts them.
 */
public interface MediaProviderInterface {
	/** The media is ready: the activity hands it on. */
	void onProvideMedia(GalleryItem[] items);

	/** The photo should be cropped first. */
	void onCropRequested(Uri photoPath);

	/** The user wants to capture or pick again. */
	void onRetryProvider();

	/** The user gave up. */
	void onDiscard();
}
