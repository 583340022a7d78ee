// Stand-in for the Google Maps Android API (play-services-maps): the real one draws inside the Google Play services app, which this host lacks.
package com.google.android.gms.maps.model;

/** Where a Street View panorama was found; with no imagery here, none is ever made. */
public final class StreetViewPanoramaLocation {
    private StreetViewPanoramaLocation() {
    }
}
