/*
 * Fetches directions to the place carried by the RouteFragment's marker extra, using the
 * fragment's travel mode and activity to build the URL. The response is downloaded on a new thread
 * and passed to setDirections through handler; every cast assumes the fragment is a RouteFragment.
 */
package jp.minodex.guide.net.fetcher;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.map.MarkerExtra;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.fragment.RouteFragment;

public class RouteFetcher extends Fetcher {

    public RouteFetcher(Fragment fragment) {
        super(fragment);
    }

    @Override
    public void fetch() {
        presentIndicator();
        MarkerExtra markerExtra = ((RouteFragment)fragment).getMarkerExtra();
        // A missing marker extra or a place without latitude or longitude ends the call before any
        // request, with the indicator hidden through handler.
        if (markerExtra == null) {
            fetchFailure(new Exception("Marker extra is null."));
            handler.post(this::hideIndicator);
            return;
        }
        Place place = markerExtra.getPlace();

        if (place.getLatitude() == null || place.getLongitude() == null) {
            fetchFailure(new Exception("Place has no lat/lng."));
            handler.post(this::hideIndicator);
            return;
        }

        try {
            // The coordinates are converted with Double.valueOf; a value it cannot convert throws
            // and is reported by the catch below.
            final String URLString = URLStringFactory.URLStringForGoogleDirection(
                    new LatLng(Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude())),
                    ((RouteFragment) fragment).getTravelMode(),
                    fragment.getActivity());

            if (URLString == null) {
                fetchFailure(new Exception("URLString is null."));
                handler.post(this::hideIndicator);
                return;
            }
            Log.e(AppUtil.getTag(), URLString);

            new Thread(() -> {
                try {
                    String response = HttpClient.getString(URLString);
                    fetchSuccess(response);
                }
                catch (Exception e) {
                    // Failures after the URL is built call fetchFailure without posting
                    // hideIndicator.
                    fetchFailure(e);
                }
            }).start();
        }
        catch (Exception e) {
            fetchFailure(e);
        }
    }

    @Override
    public void fetchSuccess(String response) {
        handler.post(() -> {
            // hideIndicator runs before the isAdded check, so it is called even when the
            // directions are then dropped.
            hideIndicator();
            if (!fragment.isAdded()) {
                return;
            }
            ((RouteFragment) fragment).setDirections(response);
        });
    }

    @Override
    public void presentIndicator() {
        ((RouteFragment) fragment).presentIndicator();
    }

    @Override
    public void hideIndicator() {
        ((RouteFragment) fragment).hideIndicator();
    }
}
