package jp.minodex.core.json.google.component;

/**
 * A point as {"lat": number, "lng": number}, the shape Google uses. Also the user's fixed
 * location, which is stored in the preferences as this JSON.
 */
public class Location {
    private double lat;
    private double lng;

    public Location() {
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
