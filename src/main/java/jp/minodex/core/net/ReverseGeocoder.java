/*
 * Turns a location into a prefecture and city by requesting a URL on a background thread and
 * parsing the JSON with Gson. It reports the answer on the handler's thread to every callback
 * waiting at that moment. Callers add a callback and start a request. The first result or failure
 * to arrive goes to all pending callbacks and empties the list, so callbacks added meanwhile share
 * that answer. A cached prefecture, city and threshold location stand in for a request when
 * canReverseGeocoding says no new lookup is needed, and clearCachedResult drops them.
 */
package jp.minodex.core.net;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.json.minodex.ReverseGeocodeResponse;
import jp.minodex.core.sensor.CoreLocationManager;

public class ReverseGeocoder {
    // Singleton implementation
    private static ReverseGeocoder ourInstance = new ReverseGeocoder();
    public static ReverseGeocoder getInstance() { return ourInstance; }

    private Location thresholdLocation;
    private String cachedPrefecture;
    private String cachedCity;

    /**
     * Added to on the caller's thread, and read and cleared inside handler posts.
     */
    private List<ReverseGeocoderCallback> callbacks = new ArrayList<>();
    private Handler handler = new Handler();

    public void clearCachedResult() {
        ReverseGeocoder.this.thresholdLocation = null;
        ReverseGeocoder.this.cachedPrefecture = null;
        ReverseGeocoder.this.cachedCity = null;
    }

    /**
     * Uses CoreLocationManager's current location, and on success writes the result into the
     * cache.
     */
    public void doReverseGeocode(ReverseGeocoderCallback callback) {
        callbacks.add(callback);
        doReverseGeocode();
    }

    /**
     * With willOverwriteThreshold false, the result still reaches the callbacks but leaves the
     * cache unchanged.
     */
    public void doReverseGeocode(final Location location, final boolean willOverwriteThreshold, ReverseGeocoderCallback callback) {
        callbacks.add(callback);
        doReverseGeocode(location, willOverwriteThreshold);
    }

    /**
     * Returns false without a current location and true when no threshold is stored yet. Otherwise
     * it asks the public check with the current location.
     */
    private boolean canReverseGeocoding() {
        if (! CoreLocationManager.getInstance().hasLocation()) {
            Log.e(AppUtil.getTag(), "No current location(default using). Return false.");
            return false;
        }

        if (this.thresholdLocation == null) {
            Log.e(AppUtil.getTag(), "No threshold location. Return true.");
            return true;
        }
        return canReverseGeocoding(CoreLocationManager.getInstance().getLocation());
    }

    /**
     * Whether a new reverse geocoding request is needed for the given location.
     * If this method returns false and a cached prefecture/city exists, the cached result is used.
     */
    public boolean canReverseGeocoding(Location location) { return true; }

    private void doReverseGeocode(final Location location, final boolean willOverwriteThreshold) {
        if (callbacks.size() < 1) {
            Log.e(AppUtil.getTag(), "No callback.");
            return;
        }

        // When no new lookup is needed but the cache is incomplete, it falls through to a request.
        if (! canReverseGeocoding(location)) {
            if (cachedPrefecture != null && cachedCity != null) {
                didSuccess(location, cachedPrefecture, cachedCity, willOverwriteThreshold);
                return;
            }
        }

        final String URLString = URLStringFactory.URLStringForReverseGeocoding(location);
        // A null URL fails straight away, without starting a thread.
        if (URLString == null) {
            didFail(new Exception("URLString is null."));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // No timeout is passed, so the connect wait is unbounded. Any non-null parse
                    // result is passed on, even if its fields are null.
                    String response = HttpClient.getString(URLString);
                    ReverseGeocodeResponse reverseGeocodeResponse = new Gson().fromJson(response, ReverseGeocodeResponse.class);
                    if (reverseGeocodeResponse == null) {
                        didFail(new Exception("Invalid reverse geocode response."));
                        return;
                    }
                    didSuccess(location, reverseGeocodeResponse.getPrefecture(), reverseGeocodeResponse.getCity(), willOverwriteThreshold);
                } catch (Exception e) {
                    e.printStackTrace();
                    didFail(e);
                }
            }
        }).start();
    }

    private void doReverseGeocode() {
        if (callbacks.size() < 1) {
            Log.e(AppUtil.getTag(), "No callback.");
            return;
        }

        Location location = CoreLocationManager.getInstance().getLocation();
        if (! canReverseGeocoding()) {
            if (cachedPrefecture != null && cachedCity != null) {
                didSuccess(location, cachedPrefecture, cachedCity, true);
                return;
            }
        }

        doReverseGeocode(location, true);
    }

    /**
     * The cache is updated only when overwriteThreshold is true. It is written on the handler's
     * thread.
     */
    private void didSuccess(final Location thresholdLocation, final String prefecture, final String city, final boolean overwriteThreshold) {
        // The callbacks run on the handler's thread even when the result came from the background
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (overwriteThreshold) {
                    ReverseGeocoder.this.thresholdLocation = thresholdLocation;
                    ReverseGeocoder.this.cachedPrefecture = prefecture;
                    ReverseGeocoder.this.cachedCity = city;
                }

                for (ReverseGeocoderCallback callback : callbacks) {
                    callback.reverseGeocodingSuccess(prefecture, city);
                }

                // Clearing after the loop means a later result finds no callbacks and, at most,
                // updates the cache.
                callbacks.clear();
            }
        });

    }

    private void didFail(final Exception error) {
        // Checked on the calling thread; the list can still change before the post runs.
        if (callbacks.size() < 1) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ReverseGeocoderCallback callback : callbacks) {
                    callback.reverseGeocodingFailure(error);
                }

                callbacks.clear();
            }
        });
    }

    public interface ReverseGeocoderCallback {
        void reverseGeocodingSuccess(String prefecture, String city);
        void reverseGeocodingFailure(Exception error);
    }
}
