package cz.dorvezo.softphone.wifimap;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Interface for providing data about wifi hotspots (collectively "map data")
 * given GPS coordinates of two corners of the rectangular area.
 */
public interface WifiMapProvider {

    //region CONSTANTS
    int PROGRESS_INITIAL = 0;
    /**
     * Pending states use 0–3, errors the 100s and the empty result 200. The IntDef below lists
     * every accepted value, so a new code must be added there as well.
     */
    int PROGRESS_PENDING_NETWORK = 1;
    int PROGRESS_PENDING_DATABASE = 2;
    int PROGRESS_PENDING_PROCESSING = 3;

    int PROGRESS_ERROR_GENERAL = 100;
    int PROGRESS_ERROR_NETWORK = 101;

    int PROGRESS_NO_DATA = 200;
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PROGRESS_INITIAL, PROGRESS_PENDING_NETWORK, PROGRESS_PENDING_DATABASE, PROGRESS_PENDING_PROCESSING,
            PROGRESS_ERROR_GENERAL, PROGRESS_ERROR_NETWORK, PROGRESS_NO_DATA})
    @interface Progress {
    }
    //endregion

    interface ResultCallback {
        /**
         * @param hotspots fetched hotspots (can be empty array if there is nothing to draw on map)
         */
        void onResult(@NonNull Hotspot[] hotspots);
    }

    interface ProgressCallback {
        void onProgress(long ofTotal);
    }

    interface ProcessingCallback {
        /**
         * Called when processing of the fetched data starts
         */
        public void onProcessingStarted();
    }

    /**
     * The area is given by its top-right and bottom-left corners. The center and current position
     * are passed separately from it. All three callbacks are required.
     */
    int fetch(double topRightLatitude, double topRightLongitude,
              double bottomLeftLatitude, double bottomLeftLongitude,
              double centerLatitude, double centerLongitude,
              double currentLatitude, double currentLongitude,
              @NonNull ResultCallback resultCallback,
              @NonNull ProgressCallback progressCallback,
              @NonNull ProcessingCallback processingCallback);

    boolean interrupt();
}
