/*
 * Lists the call audio routes that the softphone library reports as available, and switches the
 * call to the one the user taps. getAdapter takes a snapshot of the route array into mAudioRoutes
 * and builds one label per route, so a tapped position indexes straight back into that array. The
 * base class dismisses the dialog after each tap. Later route callbacks either refresh the shown
 * list or close it, depending on how many routes remain.
 */
package cz.dorvezo.softphone.call.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.call.adapter.CallActionItemAdapter;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog shown for selecting audio route
 */
public class AudioRouteSelectionDialog extends CallActionDialogFragment implements Listeners.OnAudioAvailableRoutesChanged, Listeners.OnAudioRouteChanged {

    /**
     * Snapshot taken in getAdapter; list positions map one to one onto this array, and onItemClick
     * relies on that mapping.
     */
    private AudioRoute[] mAudioRoutes;
    private AudioRouteAdapter mAudioRouteAdapter;

    @Override
    protected AudioRouteAdapter getAdapter() {
        mAudioRoutes = Instance.Audio.getAvailableCallAudioRoutes();
        List<SpannableString> dialogItems = new ArrayList<>();
        AudioRoute currentHardwareAudioRoute = Instance.Audio.getCurrentHardwareAudioRoute();

        // Stays 0 when no available route equals the current hardware route, so the first item is
        // then marked as checked.
        int currentSelectedItemIndex = 0;
        for (int i = 0; i < mAudioRoutes.length; i++) {
            AudioRoute audioRoute = mAudioRoutes[i];
            if (audioRoute == currentHardwareAudioRoute) currentSelectedItemIndex = i;
            String audioName = Util.getAudioRouteName(audioRoute);
            dialogItems.add(Util.getFontSpannableString(audioName));
        }

        // Kept in a field so onAudioRouteChanged can tell whether the list has been built yet.
        mAudioRouteAdapter = new AudioRouteAdapter(getActivity(), dialogItems, currentSelectedItemIndex);

        return mAudioRouteAdapter;
    }

    @Override
    protected void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Reads the snapshot, so position i is the route whose label was shown at i when the list
        // was built.
        Instance.Audio.setCallAudioRoute(mAudioRoutes[i]);
    }

    @Override
    public void onAudioAvailableRoutesChanged(@NonNull AudioRoute[] audioRoutes) {
        // Any change in the set of routes makes the built labels stale, so the dialog is closed
        // rather than rebuilt.
        dismiss();
    }

    @Override
    public void onAudioRouteChanged(@Nullable AudioRoute audioRoute) {
        AudioRoute[] audioRoutes = Instance.Audio.getAvailableCallAudioRoutes();
        if (mAudioRouteAdapter == null || audioRoutes.length <= 2) {
            // No adapter yet or at most two routes available, so the dialog is dismissed
            dismiss();
        } else {
            // Currently selected route was changed, but the routes are still the same, we only want to update the indicator
            mAudioRouteAdapter.notifyDataSetChanged();
        }
    }

    public class AudioRouteAdapter extends CallActionItemAdapter {

        public AudioRouteAdapter(Context context, List<SpannableString> items, int checkedItem) {
            super(context, items, checkedItem);
        }

        @Override
        protected Drawable getItemDrawable(int position) {
            // Re-queries the routes instead of reading mAudioRoutes, so the icon matches the label
            // only while the library returns the same order as when the labels were built.
            AudioRoute audioRoute = Instance.Audio.getAvailableCallAudioRoutes()[position];
            Drawable drawable = null;
            switch (audioRoute) {
                case Speaker:
                    drawable = Theme.getDrawable("@ic_volume_up_24dp");
                    break;
                case BluetoothA2DP:
                case BluetoothSCO:
                    drawable = Theme.getDrawable("@ic_route_bluetooth");
                    break;
                case Headset:
                    drawable = Theme.getDrawable("@ic_route_headset");
                    break;
                case Receiver:
                    drawable = Theme.getDrawable("@ic_route_receiver");
                    break;
            }
            // Stays null for any route not named in the switch, which gives an item without an
            // icon.
            return drawable;
        }
    }
}
