package cz.dorvezo.libsoftphone.permission;

import androidx.annotation.NonNull;

/**
 * Receives the user's answer to a permission request.
 */
public interface PermissionCallback {
	/**
	 * Called once per request, on the fragment's answer or at once when it can't ask.
	 */
	void onPermissionResult(@NonNull Permission.Status status);
}
