// Stand-in for the Google Maps Android API (play-services-maps): the real one draws inside the Google Play services app, which this host lacks.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Nothing needs loading here; returns ConnectionResult.SUCCESS (0). */
    public static int initialize(Context context) {
        return 0;
    }
}
