// Stand-in for the Google Maps Android API (play-services-maps): the real one draws inside the Google Play services app, which this host lacks.
package com.google.android.gms.maps;

/** Only a parameter type here; no option is read. */
public final class GoogleMapOptions {
}
