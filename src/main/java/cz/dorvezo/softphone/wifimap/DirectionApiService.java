package cz.dorvezo.softphone.wifimap;

import android.os.AsyncTask;

import androidx.annotation.MainThread;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Api Service for quering Google Maps Directions API
 *
 * NOTE destination and origin can be either a String
 * describing the location such as "Eiffel Tower, Paris, France"
 * or a Latitude/Longitude coordinate pair
 */
public class DirectionApiService {

    /**
     *
     * @param origin A human-readable location description or LatLng.
     * @param destination same as origin
     * @param mode travel mode
     * @param GPSApiKey Api key for google direction api
     * @param responseCallback callback fired when async task is finished or fails
     */
    @MainThread
    void getDirections(String origin, String destination, String mode, String GPSApiKey, ResponseCallback responseCallback) {
        // Each call creates a new task, because an AsyncTask instance can be executed only once.
        // execute() must be called from the main thread.
        HttpCommunicatorTask task = new HttpCommunicatorTask(origin, destination, mode, GPSApiKey, responseCallback);
        task.execute();
    }


    interface ResponseCallback {

        /**
         * @param result may be null when the request fails
         */
        void onResponse(DirectionApiResult result);
    }

    private static class HttpCommunicatorTask extends AsyncTask<Void, Void, DirectionApiResult> {

        final String origin;
        final String destination;
        final String mode;
        final String apiKey;
        final ResponseCallback responseCallback;

        public HttpCommunicatorTask(String origin, String destination, String mode, String apiKey, ResponseCallback responseCallback) {
            this.origin = origin;
            this.destination = destination;
            this.mode = mode;
            this.apiKey = apiKey;
            this.responseCallback = responseCallback;
        }

        @Override
        protected DirectionApiResult doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            try {
                // Each parameter is form-encoded so that spaces and '&' in place names cannot
                // split the query; "Eiffel Tower" becomes "Eiffel+Tower". All four must be
                // non-null, as URLEncoder.encode throws on null and that is not caught here.
                String encodedOrigin = URLEncoder.encode(origin, "UTF-8");
                String encodedDestination = URLEncoder.encode(destination, "UTF-8");
                String encodedMode = URLEncoder.encode(mode, "UTF-8");
                String encodedApiKey = URLEncoder.encode(apiKey, "UTF-8");

                URL url = new URL(AndroidUtil.getString(R.string.directions_api_url) +
                        ("?origin=" + encodedOrigin +
                                "&destination=" + encodedDestination +
                                "&mode=" + encodedMode +
                                "&key=" + encodedApiKey));
                connection = (HttpURLConnection) url.openConnection();
                // Any status other than 200 falls through to return null, so the callback gets
                // null, the same as after an IO failure.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder jsonResult = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without newlines. JSON whitespace between tokens does
                        // not matter, so the parsed result is the same.
                        jsonResult.append(line);
                    }
                    br.close();

                    return DirectionApiResult.parseFromString(jsonResult.toString());
                }

            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        @MainThread
        @Override
        protected void onPostExecute(DirectionApiResult directionsApiResult) {
            super.onPostExecute(directionsApiResult);

            // Runs on the main thread. The result is null on failure, so the callback must check
            // it.
            responseCallback.onResponse(directionsApiResult);

        }
    }

}
