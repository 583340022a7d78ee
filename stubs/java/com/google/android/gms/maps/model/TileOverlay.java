// Stand-in for the Google Maps Android API (play-services-maps): the real one draws inside the Google Play services app, which this host lacks.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A tile layer on a GoogleMap; remove() takes it off the map's list. This map asks the provider
 * for no tiles; getTileProvider (the host's part) lets a caller ask it as the real map would.
 */
public final class TileOverlay {
    private final List<TileOverlay> map;
    private final TileOverlayOptions options;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> map) {
        this.map = map;
        this.options = options;
    }

    public float getZIndex() {
        return options.getZIndex();
    }

    public TileProvider getTileProvider() {
        return options.getTileProvider();
    }

    public void remove() {
        map.remove(this);
    }
}
