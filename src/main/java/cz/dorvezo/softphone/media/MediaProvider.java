package cz.dorvezo.softphone.media;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

/**
 * A fragment of {@link MediaActivity} that provides media (the camera result, the crop): it reports to its
 * activity through {@link MediaProviderInterface}.
 */
public interface MediaProvider {
	/** Implemented by the fragment. */
	@Nullable
	FragmentActivity getActivity();

	default MediaProviderInterface getInterface() {
		// Null when the fragment is detached. The cast throws if the host activity does not
		// implement MediaProviderInterface.
		return (MediaProviderInterface) getActivity();
	}
}
