/*
 * Wraps a Glide request manager to load avatar bitmaps for contacts, quick-dial items and
 * event-stream parties, and to load previews into image views. The avatar entry points resolve an
 * identity to a stored file path and turn it into a URI through the file storage manager. They end
 * in loadImage, which fetches a bitmap without disk caching and reports it, or null, through a
 * BitmapLoadListener. Lookups that find no record, file id or URI report null rather than skipping
 * the callback. Preview loading clears the view and shows an optionally transformed placeholder,
 * then picks a GIF or bitmap request with a matching view target that reports success or failure.
 */
package cz.dorvezo.imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Size;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.transform.Circular;
import cz.dorvezo.imageloader.transform.Rounded;
import cz.dorvezo.imageloader.transform.Transform;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.util.Units;

import java.io.File;

public class ImageLoader {
    /**
     * Every request in this class goes through this request manager, and so do the raw builders
     * handed out at the end.
     */
    private RequestManager mGlide;

    public ImageLoader(@NonNull RequestManager glide) {
        mGlide = glide;
    }

    public void loadEventStreamDrawables(@NonNull EventStream eventStream, @NonNull DrawablesLoadListener drawablesLoadListener) {
        // Each call creates a fresh collector, so its index-keyed array and counter never mix
        // between streams.
        new EventStreamDrawableLoader(eventStream, this, drawablesLoadListener).load();
    }

    /**
     * A quick-dial record id takes precedence over a contact id. With a size cap, the quick-dial
     * image goes through loadQuickDialAvatar with that cap. Without one, the file is loaded with
     * no override, unlike the three-argument overload, which derives a cap from isLargeImage. Here
     * isLargeImage affects only the contact branch.
     */
    public void loadStreamPartyAvatar(@NonNull StreamParty streamParty, boolean isLargeImage, @Nullable Integer maxSize, @NonNull BitmapLoadListener loadListener) {
        if (streamParty.quickDialRecordId != null) {
            QuickDialItem quickDialItem = QuickDialUtil.getStorage().getItem(streamParty.quickDialRecordId);
            if (quickDialItem != null) {
                if (maxSize != null) {
                    loadQuickDialAvatar(quickDialItem, maxSize.intValue(), loadListener);
                } else if (TextUtils.isEmpty(quickDialItem.getFileId())) {
                    loadListener.onBitmapLoadFinished(null);
                } else {
                    File path = SoftphoneGuiContext.instance().pathFromId(quickDialItem.getFileId(), quickDialItem.getFileExt());
                    loadImage(FileStorageManager.getUri(path), null, loadListener);
                }
            } else {
                loadListener.onBitmapLoadFinished(null);
            }
        } else if (streamParty.contactId != null) {
            loadContactAvatar(streamParty.contactId, isLargeImage, maxSize, loadListener);
        } else {
            loadListener.onBitmapLoadFinished(null);
        }
    }

    /**
     * Quick-dial ids win here too, but their cap comes from isLargeImage, while contacts are
     * loaded with no cap at all.
     */
    public void loadStreamPartyAvatar(@NonNull StreamParty streamParty, boolean isLargeImage, @NonNull BitmapLoadListener loadListener) {
        if (streamParty.quickDialRecordId != null) {
            loadQuickDialAvatar(streamParty.quickDialRecordId, isLargeImage, loadListener);
        } else if (streamParty.contactId != null) {
            loadContactAvatar(streamParty.contactId, isLargeImage, loadListener);
        } else {
            loadListener.onBitmapLoadFinished(null);
        }
    }

    public void loadContactAvatar(@NonNull ContactId contactId, boolean isLargeImage, @NonNull BitmapLoadListener loadListener) {
        loadContactAvatar(contactId, isLargeImage, null, loadListener);
    }

    public void loadNotificationAvatar(@NonNull StreamParty streamParty, boolean isLargeImage, @NonNull BitmapLoadListener loadListener) {
        // Passing Units.dp(40.0f) as the cap means notification avatars always take the capped
        // route, including the quick-dial branch of the overload above.
        loadStreamPartyAvatar(streamParty, isLargeImage, Units.dp(40.0f), loadListener);
    }

    public void loadContactAvatar(@NonNull ContactId contactId, boolean isLargeImage, @Nullable Integer maxSize, @NonNull BitmapLoadListener loadListener) {
        Json.Dict contactDict;
        // A null id, or an id whose source the filter helper rejects, yields a null dictionary
        // without querying Instance.Contacts and ends in a null result.
        if (contactId != null && ContactFilterHelper.isValidContactSource(contactId.source)) {
            contactDict = Instance.Contacts.get(contactId);
        } else {
            contactDict = null;
        }

        if (contactDict != null) {
            // The dictionary is wrapped in a Contact so the photo path getters below can be used.
            loadContactAvatar(new Contact(contactDict), isLargeImage, maxSize, loadListener);
        } else {
            loadListener.onBitmapLoadFinished(null);
        }
    }

    public void loadContactAvatar(@NonNull Contact contact, boolean isLargeImage, @NonNull BitmapLoadListener loadListener) {
        loadContactAvatar(contact, isLargeImage, null, loadListener);
    }

    public void loadContactAvatar(@NonNull Contact contact, boolean isLargeImage, @Nullable Integer maxSize, @NonNull BitmapLoadListener loadListener) {
        // isLargeImage picks the large or the regular photo path. Whatever URI the storage manager
        // returns, null included, is handled by loadImage.
        Uri uri = FileStorageManager.getUri(isLargeImage ? contact.getLargePhotoPath() : contact.getPhotoPath());
        loadImage(uri, maxSize, loadListener);
    }

    public void loadQuickDialAvatar(@NonNull String quickDialRecordId, boolean isLargeImage, @NonNull BitmapLoadListener loadListener) {
        QuickDialItem quickDialItem = QuickDialUtil.getStorage().getItem(quickDialRecordId);
        loadQuickDialAvatar(quickDialItem, isLargeImage, loadListener);
    }

    public void loadQuickDialAvatar(@NonNull QuickDialItem quickDialItem, boolean isLargeImage, @NonNull BitmapLoadListener loadListener) {
        int customImageMaxSize;
        if (isLargeImage) {
            // Large quick-dial images are capped at the screen width. Small ones use the
            // dimen_qd_icon dimension truncated to whole pixels, so 48.7 becomes 48.
            customImageMaxSize = AndroidUtil.getScreenWidth();
        } else {
            customImageMaxSize = (int) AndroidUtil.getResources().getDimension(R.dimen.dimen_qd_icon);
        }
        // The String overload passes a null item when storage has no such record, so this check
        // covers both callers.
        if (quickDialItem != null) {
            loadQuickDialAvatar(quickDialItem, customImageMaxSize, loadListener);
        } else {
            loadListener.onBitmapLoadFinished(null);
        }
    }

    public void loadQuickDialAvatar(@NonNull QuickDialItem quickDialItem, int customImageMaxSize, @NonNull BitmapLoadListener loadListener) {
        // TextUtils.isEmpty treats a null id and an empty id alike, and both end in a null result
        // before any path is built.
        if (TextUtils.isEmpty(quickDialItem.getFileId())) {
            loadListener.onBitmapLoadFinished(null);
            return;
        }
        File path = SoftphoneGuiContext.instance().pathFromId(quickDialItem.getFileId(), quickDialItem.getFileExt());
        Uri uri = FileStorageManager.getUri(path);
        loadImage(uri, customImageMaxSize, loadListener);
    }

    /**
     * This is the single exit for avatar loads. The listener gets the bitmap, or null for a null
     * URI or a failed load.
     */
    public void loadImage(@Nullable Uri uri, Integer customImageMaxSize, @NonNull BitmapLoadListener imageLoadListener) {
        if (uri == null) {
            imageLoadListener.onBitmapLoadFinished(null);
            return;
        }

        RequestBuilder<Bitmap> bitmapRequestBuilder = mGlide
                .asBitmap()
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        if (customImageMaxSize != null) {
            // override(n) is the same as override(n, n), so a cap of 120 asks Glide for a 120 by
            // 120 target size.
            bitmapRequestBuilder.override(customImageMaxSize);
        }
        // Without override, this CustomTarget's default size lets Glide decode at the original
        // size.
        bitmapRequestBuilder.into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                imageLoadListener.onBitmapLoadFinished(resource);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                imageLoadListener.onBitmapLoadFinished(null);
            }

            // This is left empty because the target keeps no reference to the delivered bitmap.
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    /**
     * The File and Uri overloads narrow the accepted sources before the shared Object-based
     * implementation runs.
     */
    public void loadPreview(@Nullable File imageFile, @Nullable Drawable placeHolder, @NonNull ImageView imageView, @NonNull Size size, @Nullable Transform transform, @NonNull ImageViewLoadListener imageViewLoadListener) {
        loadPreviewInternal(imageFile, placeHolder, imageView, size, transform, imageViewLoadListener);
    }

    public void loadPreview(@Nullable Uri uri, @Nullable Drawable placeHolder, @NonNull ImageView imageView, @NonNull Size size, @Nullable Transform transform, @NonNull ImageViewLoadListener imageViewLoadListener) {
        loadPreviewInternal(uri, placeHolder, imageView, size, transform, imageViewLoadListener);
    }

    private void loadPreviewInternal(@Nullable Object uriOrFile, @Nullable Drawable placeHolder, @NonNull ImageView imageView, @Nullable Size size, @Nullable Transform transform, @NonNull ImageViewLoadListener imageViewLoadListener) {
        // Clearing first cancels any earlier request bound to this view, so an older, slower load
        // cannot overwrite the new image.
        mGlide.clear(imageView);
        if (placeHolder != null) {
            // The placeholder is set directly on the view, outside Glide's transform pipeline, so
            // applyTransform shapes it by hand.
            imageView.setImageDrawable(transform != null ? applyTransform(placeHolder, transform) : placeHolder);
        }
        boolean isFile = uriOrFile instanceof File;
        if (isFile || uriOrFile instanceof Uri) {
            // GIF detection compares the lower-case suffix exactly, so a file named clip.GIF is
            // decoded as a bitmap.
            boolean isGIF = isFile ? ((File) uriOrFile).getName().endsWith(".gif") : FileUtil.getFileNameFromUri(AndroidUtil.getContext(), (Uri) uriOrFile).endsWith(".gif");
            // Video is judged from the MIME type. The flag is final so the anonymous bitmap target
            // can read it.
            final boolean isVideo = MediaType.fromMimeType(isFile ? MediaUtils.getMimeType((File) uriOrFile) : MediaUtils.getMimeType((Uri) uriOrFile)) == MediaType.VIDEO;
            RequestOptions imageRequestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            if (transform != null) {
                // transform.get() supplies the Glide transformation for the loaded image, matching
                // what applyTransform did to the placeholder.
                imageRequestOptions.transform(transform.get());
            }
            if (size != null) {
                imageRequestOptions.override(size.getWidth(), size.getHeight());
            }
            // Raw types let one variable hold either the GIF or the bitmap request. The target
            // chosen below must follow the same isGIF decision, or the resource type will not
            // match.
            RequestBuilder builder = isGIF ? mGlide.asGif() : mGlide.asBitmap();
            builder = builder
                    .apply(imageRequestOptions)
                    .load(uriOrFile);

            CustomViewTarget targetBuilder;
            if (isGIF) {
                targetBuilder = new CustomViewTarget<ImageView, GifDrawable>(imageView) {
                        @Override
                        public void onResourceReady(@NonNull GifDrawable resource, @Nullable Transition<? super GifDrawable> transition) {
                            // The animation is stopped, attached to the view and then started, so
                            // playback runs on the drawable the view now shows.
                            resource.stop();
                            imageView.setImageDrawable(resource);
                            resource.start();
                            imageViewLoadListener.onImageViewLoadFinished(imageView, true);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            imageViewLoadListener.onImageViewLoadFinished(imageView, false);
                        }

                        @Override
                        public void onResourceCleared(@Nullable Drawable placeholder) {
                            imageView.setImageDrawable(placeholder);
                        }
                    };
            } else {
                targetBuilder = new CustomViewTarget<ImageView, Bitmap>(imageView) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // For videos, a play icon is drawn on a circle whose diameter is 1.1
                            // times the icon width, and both are merged over the frame. A 72 px
                            // icon gets a 79 px circle.
                            if (isVideo) {
                                Bitmap drawable = AvatarDrawable.drawableToBitmap(AndroidUtil.getDrawable(R.drawable.ic_play_arrow_24px));
                                Bitmap roundedPlayBackround = DrawableUtil.getCircleCropBitmap(DrawableUtil.getColorBitmap(AndroidUtil.getResources().getColor(R.color.play_video_btn_bg_color), (int)(drawable.getWidth() * 1.1f)));
                                imageView.setImageDrawable(
                                        new BitmapDrawable(AndroidUtil.getResources(), DrawableUtil.mergeOverlayImage(resource, roundedPlayBackround, drawable)));
                            } else {
                                imageView.setImageDrawable(new BitmapDrawable(AndroidUtil.getResources(), resource));
                            }
                            imageViewLoadListener.onImageViewLoadFinished(imageView, true);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            imageViewLoadListener.onImageViewLoadFinished(imageView, false);
                        }

                        @Override
                        public void onResourceCleared(@Nullable Drawable placeholder) {
                            // When Glide clears this target, such as through the clear call at the
                            // start of a later preview, the view shows the placeholder Glide
                            // passes in.
                            imageView.setImageDrawable(placeholder);
                        }
                    };
            }
            builder.into(targetBuilder);
        } else {
            // Any other source, including null, reports failure right away and leaves any
            // placeholder in place.
            imageViewLoadListener.onImageViewLoadFinished(imageView, false);
        }
    }

    /**
     * For Rounded, the first and last rounding values are the two arguments to
     * getRoundedCornerBitmap, so {8, 8, 0, 0} passes 8 and 0. Circular crops to a circle. Any
     * other transform, or null, returns the drawable unchanged.
     */
    public static Drawable applyTransform(Drawable drawable, Transform transform) {
        Bitmap roundedBitmap = null;
        if (transform instanceof Rounded) {
            int[] rounding = ((Rounded) transform).getRounding();
            roundedBitmap = DrawableUtil.getRoundedCornerBitmap(drawable, rounding[0], rounding[rounding.length - 1]);
        }
        if (transform instanceof Circular) {
            roundedBitmap = DrawableUtil.getCircleCropBitmap(drawable);
        }
        return roundedBitmap != null ? new BitmapDrawable(AndroidUtil.getResources(), roundedBitmap) : drawable;
    }

    /**
     * These are thin passthroughs for callers that build and configure their own Glide request.
     */
    public RequestBuilder<Drawable> load(@NonNull String url) {
        return mGlide.load(url);
    }

    public RequestBuilder<Drawable> load(@NonNull File file) {
        return mGlide.load(file);
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return mGlide.asBitmap();
    }

    public interface DrawablesLoadListener {
        /**
         * The array is indexed like the stream's parties, and the listener is called once all of
         * them have reported.
         */
        void onDrawablesLoadingFinished(@NonNull Drawable[] drawable);
    }

    public interface ImageViewLoadListener {
        void onImageViewLoadFinished(ImageView imageView, boolean isSuccess);
    }

    public interface BitmapLoadListener {
        /**
         * bitmap is null whenever no image could be resolved or loaded.
         */
        void onBitmapLoadFinished(@Nullable Bitmap bitmap);
    }
}
