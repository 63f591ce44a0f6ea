/*
 * Provides a WebChromeClient that lets a WebView pick or capture files, show fullscreen custom
 * views and open new windows. It also answers page requests for microphone, camera and location
 * from the app's runtime permissions. The handler holds the pending file callback and the
 * temporary photo file, which both inner client classes use. Activity launches go to the
 * ClientHandlerListener, and the host must route results back through onActivityResult so the
 * pending callback is answered once and then cleared. Page permission prompts reach the app's
 * permission requests only when preferences exist and the WebView permission setting is on.
 * Otherwise the default WebChromeClient behaviour applies.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * clients of this class need to call the {@link #onActivityResult} method of this class from
 * their own onActivityResult to handle file selections.
 */
public class ChromeClientHandler {
    /**
     * default request code to use for file loads.  user needs to call onActivityResult to process
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1001;

    /**
     * Asked before offering camera capture; the camera entry appears only when all three are
     * granted.
     */
    private static final Permission PERMISSIONS =
            Permission.fromStrings(
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

    /**
     * Declared as the base class but always holds a ChromeClient21.
     */
    private ChromeClient19 mChromeClient;
    /**
     * The single file-chooser answer still pending; null when nothing waits.
     */
    private ValueCallback<Uri> mFileUriCallback;
    /**
     * Camera output target; onActivityResult reads it back when the picker returns no data URI.
     */
    private File mTempPhotoFile;
    /**
     * Counts the permission callbacks received for the current chooser; together with
     * mPermissionsGranted it decides when and how to build the chooser.
     */
    private int mAskedPermissionCount;
    private boolean mPermissionsGranted;
    private ClientHandlerListener mClientHandlerListener;

    public ChromeClientHandler(final ClientHandlerListener clientHandlerListener) {
        mClientHandlerListener = clientHandlerListener;
        mChromeClient = new ChromeClient21();
    }

    public WebChromeClient getWebChromeClient() {
        return mChromeClient;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving when no chooser is pending, are ignored.
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFileUriCallback == null) {
            return;
        }

        // Priority under RESULT_OK: first a data URI from the picker, then the camera photo saved
        // to external media when the temp file is non-empty. Any other outcome yields null, which
        // the WebView treats as a cancelled chooser.
        Uri result = resultCode == Activity.RESULT_OK
                ? data != null && !TextUtils.isEmpty(data.getDataString())
                ? Uri.parse(data.getDataString())
                : !FileStorageManager.isEmpty(mTempPhotoFile)
                ? FileStorageManager.save(mTempPhotoFile, FileStorageManager.MEDIA, FileStorageManager.EXTERNAL)
                : null
                : null;

        mFileUriCallback.onReceiveValue(result);
        // Cleared so a repeated result for the same code cannot answer twice.
        mFileUriCallback = null;
    }


    public interface ClientHandlerListener {
        /**
         * The default returns false, so no new window is created unless a listener overrides it.
         */
        default boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return false;
        }

        default void onStartActivityForResult(final Intent intent, final int requestCode) {

        }

        default void onShowCustomView(final View view) {

        }

        default void onHideCustomView() {

        }
    }

    private class ChromeClient21 extends ChromeClient19 {
        @Override
        public boolean onShowFileChooser(
                WebView webView, final ValueCallback<Uri[]> uriCallback, final FileChooserParams fileChooserParams) {
            super.onShowFileChooser(webView, uriCallback, fileChooserParams);

            // An earlier chooser still waiting is answered with null, closing it as cancelled
            // before it is replaced.
            if (mFileUriCallback != null) {
                mFileUriCallback.onReceiveValue(null);
                mFileUriCallback = null;
            }

            // Adapts the single-Uri callback to the array API: null stays null, and a URI becomes
            // a one-element array.
            mFileUriCallback = uri -> uriCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});

            final String[] permissions = PERMISSIONS.getPermissionStrings();

            // Counters are reset for each chooser because the permission callback builds on them.
            mAskedPermissionCount = 0;
            mPermissionsGranted = true;
            // The chooser is built only after the callback has run once per permission string. Any
            // denial removes the camera entry but still opens the file picker.
            PERMISSIONS.request((permission, status) -> {
                if (status != Permission.Status.Granted) {
                    handler().mPermissionsGranted = false;
                }
                handler().mAskedPermissionCount++;

                if (handler().mAskedPermissionCount != permissions.length) {
                    return;
                }

                final Context context = AndroidUtil.getContext();
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Camera capture is offered only when all permissions were granted and some app
                // handles ACTION_IMAGE_CAPTURE.
                if (handler().mPermissionsGranted && takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                    //Create a file to store captured image in it
                    File photoFile = null;

                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", FileStorageManager.getUri(handler().mTempPhotoFile));
                    } catch (IOException e) {
                        Toast.makeText(context, "Exception creating file", Toast.LENGTH_SHORT).show();
                    }

                    // If the temp file could not be created, the camera entry is dropped rather
                    // than sent without an output target.
                    if (photoFile != null) {
                        handler().mTempPhotoFile = photoFile;
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileStorageManager.getUri(handler().mTempPhotoFile));
                    } else {
                        takePictureIntent = null;
                    }
                } else {
                    takePictureIntent = null;
                }

                    // The file picker is always present and accepts any MIME type.
                    final Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType("*/*");

                    Intent[] intentArray;
                    if (takePictureIntent != null) {
                        intentArray = new Intent[]{ takePictureIntent };
                    } else {
                        intentArray = new Intent[0];
                    }

                    // The chooser wraps the picker and adds the camera intent, when present, as an
                    // extra initial entry.
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Browser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                    // Launched through the listener; the result must come back through
                    // onActivityResult.
                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            });
            // Returning true tells the WebView the app will answer uriCallback itself.
            return true;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // With no preferences or the setting off, the default WebChromeClient handling
            // applies.
            if (Instance.preferences == null || !GuiContext.instance().allowWebViewPermissions.get()) {
                super.onPermissionRequest(request);
                return;
            }

            // The total, the granted list and a one-element counter are shared by the lambdas so
            // the last answer decides the outcome.
            final int total = request.getResources().length;
            final List<String> granted = new ArrayList<>();
            final int[] answered = {0};
            for (final String resource : request.getResources()) {
                switch (resource) {
                    case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                        Permissions.MICROPHONE.request((permission, status) -> {
                            answerResource(request, total, resource,
                                    status == Permission.Status.Granted, granted, answered);
                        });
                        break;

                    case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                        Permissions.CAMERA.request((permission, status) -> {
                            answerResource(request, total, resource,
                                    status == Permission.Status.Granted, granted, answered);
                        });
                        break;

                    // Unsupported resources count as denied so the answer count can still reach
                    // the total.
                    default:
                        answerResource(request, total, resource, false, granted, answered);
                        break;
                }
            }

        }

        @Override
        public void onGeolocationPermissionsShowPrompt(
                String origin, GeolocationPermissions.Callback callback) {
            if (Instance.preferences == null || !GuiContext.instance().allowWebViewPermissions.get()) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                return;
            }

            final int[] answered = {0};
            final boolean[] granted = {false};
            // The location group may hold several permission strings; access is allowed if any one
            // is granted, once all have answered.
            Permissions.LOCATION.request((permission, status) -> {
                granted[0] |= status == Permission.Status.Granted;
                if (++answered[0] == Permissions.LOCATION.getPermissionStrings().length) {
                    // The third argument false asks the WebView not to remember this decision.
                    callback.invoke(origin, granted[0], false);
                }
            });
        }

        private void answerResource(final PermissionRequest request, final int total, final String resource,
                final boolean isGranted, final List<String> granted, final int[] answered) {
            if (isGranted) {
                granted.add(resource);
            }
            // Only the last answer acts. For example, with total 2, audio granted and video
            // denied, it grants just RESOURCE_AUDIO_CAPTURE.
            if (++answered[0] < total) {
                return;
            }
            // The request is denied when nothing was granted, so it is always answered.
            if (granted.isEmpty()) {
                request.deny();
            } else {
                request.grant(granted.toArray(new String[0]));
            }
        }

        private File createImageFile() throws IOException {
            // Locale.US keeps the timestamp in ASCII digits. createTempFile adds a unique part
            // after the "JPEG_<stamp>_" prefix plus ".jpg".
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";

            return File.createTempFile(imageFileName, ".jpg");
        }

        /**
         * Gives lambdas an explicit reference to the enclosing handler's fields.
         */
        private ChromeClientHandler handler() {
            return ChromeClientHandler.this;
        }
    }

    /**
     * Base client that forwards window creation, activity launches and fullscreen custom views to
     * the listener.
     */
    private class ChromeClient19 extends WebChromeClient {
        private CustomViewCallback mCustomViewCallback;

        /**
         * Stores the single-Uri callback and opens a picker filtered by acceptType, or any type
         * when it is null; capture is unused.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mFileUriCallback = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(acceptType == null ? "*/*" : acceptType);

            startActivityForResult(Intent.createChooser(intent, "File Browser"), INPUT_FILE_REQUEST_CODE);
        }

        @Override
        public boolean onCreateWindow(
                WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // A present listener fully decides whether a new window is created.
            if (mClientHandlerListener != null) {
                return mClientHandlerListener.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        public void startActivityForResult(final Intent intent, final int requestCode) {
            // Without a listener nothing launches, and the pending callback waits until the next
            // chooser replaces it.
            if (mClientHandlerListener == null) {
                return;
            }

            mClientHandlerListener.onStartActivityForResult(intent, requestCode);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then dismiss it
            if (mCustomViewCallback != null) {
                // A second show request hides the current view and drops the new one instead of
                // swapping them.
                onHideCustomView();
                return;
            }

            mCustomViewCallback = callback;
            mClientHandlerListener.onShowCustomView(view);
        }

        @Override
        public void onHideCustomView() {
            // Notifies the WebView that its custom view is gone, then clears the callback so a new
            // view can be shown.
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
            }

            mClientHandlerListener.onHideCustomView();
        }
    }
}
