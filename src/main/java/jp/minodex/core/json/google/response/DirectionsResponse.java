package jp.minodex.core.json.google.response;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.json.google.component.Location;

/**
 * Google Directions API answer. Only the first route is used: its summary, the start of its first
 * leg, the end of its last leg and its overview polyline.
 */
public class DirectionsResponse {
    private List<Route> routes;

    public String getSummary() {
        return routes.get(0).summary;
    }

    /**
     * first is the destination (end of the last leg), second the origin (start of the first leg).
     */
    public Pair<LatLng, LatLng> getTerminalPoints() {
        List<Leg> legs = routes.get(0).legs;
        Location end = legs.get(legs.size() - 1).end_location;
        Location start = legs.get(0).start_location;
        return new Pair<LatLng, LatLng>(new LatLng(end.getLat(), end.getLng()), new LatLng(start.getLat(), start.getLng()));
    }

    /**
     * Decodes the route's overview polyline (Google's encoded polyline format, 1e-5 degrees).
     */
    public List<LatLng> getPolylinePoints() {
        String encoded = routes.get(0).overview_polyline.points;
        List<LatLng> points = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int result = 0;
                int shift = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat * 1e-5, lng * 1e-5));
        }
        return points;
    }

    private static class Route {
        private String summary;
        private List<Leg> legs;
        private Polyline overview_polyline;
    }

    private static class Leg {
        private Location start_location;
        private Location end_location;
    }

    private static class Polyline {
        private String points;
    }
}
