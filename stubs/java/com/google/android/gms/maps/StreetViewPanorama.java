// Stand-in for the Google Maps Android API (play-services-maps): the real one draws inside the Google Play services app, which this host lacks.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/** There is no Street View imagery here: no search finds a panorama, so the location stays null. */
public class StreetViewPanorama {
    StreetViewPanorama() {
    }

    public void setPosition(LatLng position) {
    }

    public StreetViewPanoramaLocation getLocation() {
        return null;
    }
}
