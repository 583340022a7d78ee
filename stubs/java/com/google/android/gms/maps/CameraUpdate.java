// Stand-in for the Google Maps Android API (play-services-maps): the real one draws inside the Google Play services app, which this host lacks.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move made by CameraUpdateFactory; the map applies it to its current camera. */
public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** A NaN zoom keeps the current one; a bounds update without size (width -1) uses the map view's size. */
    CameraPosition applyTo(CameraPosition current, int viewWidth, int viewHeight, float density) {
        if (position != null) {
            return position;
        }
        if (bounds == null) {
            return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom, current.tilt, current.bearing);
        }
        int w = width;
        int h = height;
        if (w < 0) {
            if (viewWidth == 0 || viewHeight == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            w = viewWidth;
            h = viewHeight;
        }
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double unit = 256 * density;
        double zoomX = Math.log(Math.max(1, w - 2 * padding) / ((east - west) * unit)) / Math.log(2);
        double zoomY = Math.log(Math.max(1, h - 2 * padding) / ((south - north) * unit)) / Math.log(2);
        LatLng center = new LatLng(Projection.lat((north + south) / 2), Projection.lng((west + east) / 2));
        return new CameraPosition(center, (float) Math.min(zoomX, zoomY), 0, 0);
    }
}
