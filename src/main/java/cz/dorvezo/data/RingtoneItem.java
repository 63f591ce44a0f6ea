package cz.dorvezo.data;

import androidx.annotation.NonNull;

/**
 * A tone to ring or notify with: a {@link android.net.Uri}, or the name of a tone ("default", "silent" or one of
 * the app's bundled tones).
 */
public class RingtoneItem {
	/**
	 * Kept as Object because it holds either a Uri or a tone name; users must check which.
	 */
	@NonNull private final Object mResource;

	public RingtoneItem(@NonNull Object resource) {
		mResource = resource;
	}

	@NonNull
	public Object getResource() {
		return mResource;
	}
}
