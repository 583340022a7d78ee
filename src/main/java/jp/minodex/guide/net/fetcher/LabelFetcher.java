/*
 * Turns a location into a label for the map screen. It reverse-geocodes the location to a
 * prefecture and city and builds a URL from them. It then downloads the response on a new thread
 * and, through handler, passes it to setLabel on a HomeFragment or PlaceMapFragment. The
 * isFetching flag allows one request at a time and is cleared on every success and failure path.
 * On each failure the fragment is marked as having places before hideIndicator runs, because
 * hideIndicator hides the map indicator only once hasPlaces() and hasElevation() both hold.
 */
package jp.minodex.guide.net.fetcher;

import android.location.Location;
import android.support.v4.app.Fragment;
import android.util.Log;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.fragment.PlaceMapFragment;

public class LabelFetcher extends Fetcher {

    private String prefecture = null;
    private String city = null;
    /**
     * Set before the reverse-geocode starts and cleared when the label is delivered or any step
     * fails; while it is set, further fetch calls return at once and are not queued.
     */
    private boolean isFetching = false;

    public LabelFetcher(Fragment fragment) {
        super(fragment);
    }

    @Override
    public void fetch() {
        fetch(CoreLocationManager.getInstance().getLocation());
    }

    public void fetch(Location location) {
        // While the main activity holds a GCM intent, no request is made and isFetching is left
        // untouched.
        if (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().getGcmIntent() != null) {
            return;
        }
        if (this.isFetching) {
            return;
        }
        this.isFetching = true;
        // The indicator is shown before the asynchronous geocode; each exit path below posts
        // hideIndicator through handler.
        presentIndicator();
        ReverseGeocoder.getInstance().doReverseGeocode(location, true, new ReverseGeocoder.ReverseGeocoderCallback() {
            @Override
            public void reverseGeocodingSuccess(String prefecture, String city) {
                final String URLString = URLStringFactory.URLStringForCommonsMap(prefecture, city);

                // A null URL ends the request with the same steps as a geocoding failure: mark
                // places, clear the flag, report, hide.
                if (URLString == null) {
                    if (fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).setHasPlaces(true);
                    }
                    if (fragment instanceof PlaceMapFragment) {
                        ((PlaceMapFragment) fragment).setHasPlaces(true);
                    }
                    // The flag is reset here directly because fetchSuccess, the other place that
                    // clears it, is never reached on this path.
                    isFetching = false;
                    fetchFailure(new Exception("URLString is null."));
                    // Like every other indicator change in this class, hideIndicator goes through
                    // handler rather than running in the geocoder callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideIndicator();
                        }
                    });
                    return;
                }
                Log.e(AppUtil.getTag(), URLString);

                LabelFetcher.this.prefecture = prefecture;
                LabelFetcher.this.city = city;
                // HttpClient.getString returns the body directly, so it runs on a new thread;
                // fetchSuccess then hands the result back through handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String response = HttpClient.getString(URLString);
                            fetchSuccess(response);
                        }
                        catch (Exception e) {
                            // Any exception from the download or from fetchSuccess takes the same
                            // flag, failure and indicator steps as a null URL.
                            if (fragment instanceof HomeFragment) {
                                ((HomeFragment) fragment).setHasPlaces(true);
                            }
                            if (fragment instanceof PlaceMapFragment) {
                                ((PlaceMapFragment) fragment).setHasPlaces(true);
                            }
                            isFetching = false;
                            fetchFailure(e);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideIndicator();
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void reverseGeocodingFailure(Exception e) {
                // A geocoding failure ends the request the same way, so the indicator check in
                // hideIndicator can pass and the next fetch is accepted.
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).setHasPlaces(true);
                }
                if (fragment instanceof PlaceMapFragment) {
                    ((PlaceMapFragment) fragment).setHasPlaces(true);
                }
                isFetching = false;
                fetchFailure(e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideIndicator();
                    }
                });
            }
        });
    }

    @Override
    public void fetchSuccess(final String response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The flag and indicator are reset before the isAdded check, so a detached
                // fragment still leaves the fetcher ready for the next call.
                isFetching = false;
                hideIndicator();

                // A fragment that is no longer added gets no label and the response is dropped.
                if (!fragment.isAdded()) {
                    return;
                }

                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).setLabel(response);
                }
                if (fragment instanceof PlaceMapFragment) {
                    ((PlaceMapFragment) fragment).setLabel(response);
                }
            }
        });
    }

    @Override
    public void presentIndicator() {
        if (fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).presentMapIndicator();
        }
        if (fragment instanceof PlaceMapFragment) {
            ((PlaceMapFragment) fragment).presentIndicator();
        }
    }

    @Override
    public void hideIndicator() {
        if (fragment instanceof HomeFragment) {
            // The indicator stays up until both places and elevation are reported; the failure
            // paths set hasPlaces to true first so this check can pass.
            if (((HomeFragment) fragment).hasPlaces() && ((HomeFragment) fragment).hasElevation()) {
                ((HomeFragment) fragment).hideMapIndicator();
            }
        }
        if (fragment instanceof PlaceMapFragment) {
            if (((PlaceMapFragment) fragment).hasPlaces() && ((PlaceMapFragment) fragment).hasElevation()) {
                ((PlaceMapFragment) fragment).hideIndicator();
            }
        }
    }
}
