/*
 * Requests the elevation at a location and passes the raw response text to a HomeFragment or a
 * PlaceMapFragment. It first tries the non-Google service, whose response is parsed as
 * GSIElevationResponse. If the download or the parse fails, it flips isGoogle and runs the whole
 * fetch again against Google; a failure on that second attempt goes to fetchFailure. Network work
 * runs on a new thread, while indicator and fragment updates are posted to the inherited handler.
 * isGoogle stays set on the instance, so later fetches on the same object go straight to Google.
 */
package jp.minodex.guide.net.fetcher;

import android.location.Location;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.Gson;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.json.google.response.ElevationResponse;
import jp.minodex.core.json.gsi.GSIElevationResponse;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.fragment.PlaceMapFragment;

public class ElevationFetcher extends Fetcher {

    /**
     * The timeout in milliseconds passed to HttpClient.getString for each elevation request.
     */
    private static int TIMEOUT_MILISEC = 5000;
    private boolean isGoogle = false;
    public ElevationFetcher(Fragment f) {
        super(f);
    }

    public void fetch() {
        fetch(CoreLocationManager.getInstance().getLocation());
    }

    public void fetch(final Location location) {
        presentIndicator();
        final String URLString = URLStringFactory.URLStringForElevation(location, this.isGoogle, this.fragment.getActivity());
        // With no URL the fetch cannot go on. setHasPlaces(true) is called first so that the
        // hasPlaces check in hideIndicator can pass and the indicator can be removed.
        if (URLString == null) {
            if (this.fragment instanceof HomeFragment) {
                ((HomeFragment) this.fragment).setHasPlaces(true);
            }
            if (this.fragment instanceof PlaceMapFragment) {
                ((PlaceMapFragment) this.fragment).setHasPlaces(true);
            }
            fetchFailure(new Exception("URLString is null."));
            this.handler.post(new Runnable() {
                public void run() {
                    hideIndicator();
                }
            });
            return;
        }
        Log.e(AppUtil.getTag(), URLString);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String response = null;
                try {
                    response = HttpClient.getString(URLString, TIMEOUT_MILISEC);
                    // Parsing only validates the response; a failure falls back to the other service.
                    if (isGoogle) {
                        ElevationResponse elevationResponse = new Gson().fromJson(response, ElevationResponse.class);
                    } else  {
                        GSIElevationResponse elevationResponse = new Gson().fromJson(response, GSIElevationResponse.class);
                    }
                } catch (final Exception e) {
                    // Only a failure of the Google attempt is final; the first failure is
                    // swallowed and triggers a retry.
                    if (isGoogle) {
                        if (fragment instanceof HomeFragment) {
                            ((HomeFragment) fragment).setHasPlaces(true);
                        }
                        if (fragment instanceof PlaceMapFragment) {
                            ((PlaceMapFragment) fragment).setHasPlaces(true);
                        }
                        fetchFailure(e);
                        handler.post(new Runnable() {
                            public void run() {
                                hideIndicator();
                            }
                        });
                    } else {
                        // isGoogle is set before the retry so that both the URL and the parsing
                        // branch use the Google variant. The retry is started from this worker
                        // thread and opens another thread.
                        isGoogle = true;
                        // The retry uses the location passed in.
                        fetch(location);
                    }
                    return;
                }
                // This line is reached only when parsing succeeded. The raw string is forwarded
                // together with isGoogle, which tells which of the two formats was read.
                fetchSuccess(response);
            }
        });
        thread.start();
    }

    public void fetchSuccess(final String response) {
        this.handler.post(new Runnable() {
            public void run() {
                hideIndicator();
                // A fragment that was detached while the request ran is skipped, so no view update
                // reaches it.
                if (!fragment.isAdded()) {
                    return;
                }
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment)fragment).setElevation(response, isGoogle);
                }
                if (fragment instanceof PlaceMapFragment) {
                    ((PlaceMapFragment)fragment).setElevation(response, isGoogle);
                }
            }
        });
    }

    /**
     * The change is posted rather than applied directly, so this can be called from the worker
     * thread during a retry.
     */
    public void presentIndicator() {
        this.handler.post(new Runnable() {
            public void run() {
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment)fragment).presentMapIndicator();
                }
                if (fragment instanceof PlaceMapFragment) {
                    ((PlaceMapFragment)fragment).presentIndicator();
                }
            }
        });
    }

    public void hideIndicator() {
        this.handler.post(new Runnable() {
            public void run() {
                if (fragment instanceof HomeFragment) {
                    // The map indicator is removed only once the fragment reports both places and
                    // a label; the failure paths set hasPlaces first so that this check can pass.
                    if (((HomeFragment)fragment).hasPlaces() && ((HomeFragment)fragment).hasLabel()) {
                        ((HomeFragment)fragment).hideMapIndicator();
                    }
                }
                if (fragment instanceof PlaceMapFragment) {
                    if (((PlaceMapFragment)fragment).hasPlaces() && ((PlaceMapFragment)fragment).hasLabel()) {
                        ((PlaceMapFragment)fragment).hideIndicator();
                    }
                }
            }
        });
    }
}
