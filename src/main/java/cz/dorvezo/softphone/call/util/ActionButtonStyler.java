/*
 * Fills a call control button from an action item. The title is set at once, and the icon is
 * loaded asynchronously only when the item has a drawable file. The icon request is sized to the
 * call-action dimension, skips Glide's disk cache and is center-cropped. A failed load shows a
 * fixed DTMF-commands icon instead.
 */
package cz.dorvezo.softphone.call.util;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import cz.dorvezo.actionbutton.ActionButtonItem;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.call.widget.CallControlButton;

import java.io.File;

public class ActionButtonStyler {

    private ImageLoader mImageLoader;

    /**
     * Glide's override with one value uses it for both width and height, so icons are requested
     * square.
     */
    private int mButtonSize = AndroidUtil.getDimension(R.dimen.call_action_item_height);

    public ActionButtonStyler(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    public void apply(CallControlButton button, ActionButtonItem item) {

        File drawableFile = item.getDrawableFile();

        // With no file, the button's current icon is left unchanged.
        if (drawableFile != null) {
            loadIcon(button, drawableFile);
        }

        // The title is set before the icon arrives, since the load completes later through the
        // target callbacks.
        button.setActionTitle(item.getDisplayName());
    }

    private void loadIcon(CallControlButton actionButton, File file) {
        mImageLoader.load(file)
                .override(mButtonSize)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .into(new CustomTarget<Drawable>() {
                    // Nothing is done when the load is cleared, so the last drawable stays on the
                    // button.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        actionButton.setActionDrawable(AndroidUtil.getDrawable(R.drawable.ic_dtmf_commands));
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        actionButton.setActionDrawable(resource);
                    }
                });
    }
}
