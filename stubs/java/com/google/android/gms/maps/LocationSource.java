// Stand-in for the Google Maps Android API (play-services-maps): the real one draws inside the Google Play services app, which this host lacks.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
