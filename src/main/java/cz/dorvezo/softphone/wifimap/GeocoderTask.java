package cz.dorvezo.softphone.wifimap;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Geocoder service wrapper for getting the country code of a location and interface for listening its results
 */
public class GeocoderTask extends AsyncTask<Location, Void, String> {

    private Geocoder mCoder;

    /**
     * Held weakly so a pending task does not keep the listener alive. If the listener has been
     * collected, the result is dropped.
     */
    private WeakReference<GeocoderTaskListener> mListener;

    /**
     *
     * @param context context used to create the geocoder
     * @param listener listener to call with country code when result is later found
     */
    public GeocoderTask(Context context, GeocoderTaskListener listener) {
        // Without a geocoder both fields stay null, so doInBackground returns null and the
        // listener is never called.
        if (Geocoder.isPresent()) {
            mCoder = new Geocoder(context);
            mListener = new WeakReference<>(listener);
        }
    }

    @Override
    protected String doInBackground(Location... locations) {
        if (mCoder == null || locations.length == 0 || locations[0] == null || isCancelled()) {
            return null;
        }
        try {
            // Only the first location is looked up, asking for a single address. An IOException
            // also ends in null.
            List<Address> addressList = mCoder.getFromLocation(locations[0].getLatitude(), locations[0].getLongitude(), 1);
            if (addressList != null && addressList.size() == 1 && addressList.get(0).getCountryCode() != null) {
                return addressList.get(0).getCountryCode();
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Drops the listener so a cancelled task never reports back.
        mListener = null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (mListener != null && mListener.get() != null) {
            mListener.get().onCountryCodeDetected(result);
        }
    }

    interface GeocoderTaskListener {
        void onCountryCodeDetected(@Nullable String countryCode);
    }
}
