package cz.dorvezo.libsoftphone.event;

/**
 * Progress of an attachment's upload, as a {@link cz.dorvezo.libsoftphone.callback.ContentUploadProgressCallback}
 * receives it.
 */
public class AttachmentProgressInfo {
}
