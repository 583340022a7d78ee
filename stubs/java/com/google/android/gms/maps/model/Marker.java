// Stand-in for the Google Maps Android API (play-services-maps): the real one draws inside the Google Play services app, which this host lacks.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a GoogleMap; remove() takes it off the map's list. Equal only to itself. */
public final class Marker {
    private final List<Marker> map;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private LatLng position;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void remove() {
        map.remove(this);
    }

    /** This map opens no info windows, so there is none to hide. */
    public void hideInfoWindow() {
    }

    /** The host's part (not in the real API): the drawable the marker shows, 0 for the default pin. */
    public int getIconResourceId() {
        return icon == null ? 0 : icon.resourceId;
    }
}
