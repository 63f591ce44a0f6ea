/*
 * Declares a single callback that receives non-null attachment progress updates.
 */
package cz.dorvezo.libsoftphone.callback;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.AttachmentProgressInfo;

public interface ContentUploadProgressCallback {
	void onProgressUpdate(@NonNull AttachmentProgressInfo attachmentProgressInfo);
}
