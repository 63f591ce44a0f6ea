/*
 * Collects one avatar drawable per party of an event stream. Each party's bitmap is requested
 * through the image loader and turned into a drawable. The drawable is stored at the party's
 * index, and the listener gets the whole array once the last callback arrives.
 */
package cz.dorvezo.imageloader;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

class EventStreamDrawableLoader {
    private final EventStream mEventStream;
    private ImageLoader.DrawablesLoadListener mDrawablesLoadListener;
    private ImageLoader mImageLoader;
    private Drawable[] mDrawables;
    private int mCount;

    EventStreamDrawableLoader(@NonNull EventStream eventStream, @NonNull ImageLoader imageLoader, @NonNull ImageLoader.DrawablesLoadListener drawablesLoadListener) {
        mDrawablesLoadListener = drawablesLoadListener;
        mImageLoader = imageLoader;
        mEventStream = eventStream;
    }

    void load() {
        mDrawables = new Drawable[mEventStream.getStreamPartyCount()];
        for (int i = 0; i < mEventStream.getStreamPartyCount(); i++) {
            StreamParty streamParty = mEventStream.getStreamParty(i);
            loadDrawable(streamParty, i);
        }
    }

    private void loadDrawable(@NonNull StreamParty streamParty, final int streamPartyIndex) {
        mImageLoader.loadStreamPartyAvatar(streamParty, false, bitmap -> {
            Drawable drawable = DrawableUtil.applyAvatarFunctions(streamParty, bitmap);
            // Storing by index keeps the array in party order even when loads finish out of order.
            mDrawables[streamPartyIndex] = drawable;
            mCount++;

            // This fires once, when the callback count reaches the number of parties; with three
            // parties, the third finished load triggers it.
            if (mCount == mDrawables.length) {
                mDrawablesLoadListener.onDrawablesLoadingFinished(mDrawables);
            }
        });
    }
}
