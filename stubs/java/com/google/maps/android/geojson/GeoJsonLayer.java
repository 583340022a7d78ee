// Stand-in for android-maps-utils (GeoJsonLayer, GeoJsonFeature): the real one needs the Google Maps classes, which are stand-ins here; the app only reads features with it.
package com.google.maps.android.geojson;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Reads the features of a FeatureCollection, a Feature or a bare geometry; nothing is drawn. */
public class GeoJsonLayer {
    private final List<GeoJsonFeature> features = new ArrayList<GeoJsonFeature>();

    public GeoJsonLayer(GoogleMap map, JSONObject geoJson) {
        try {
            String type = geoJson.getString("type");
            if ("FeatureCollection".equals(type)) {
                JSONArray array = geoJson.getJSONArray("features");
                for (int i = 0; i < array.length(); i++) {
                    features.add(new GeoJsonFeature(array.getJSONObject(i).optJSONObject("properties")));
                }
            } else if ("Feature".equals(type)) {
                features.add(new GeoJsonFeature(geoJson.optJSONObject("properties")));
            } else {
                features.add(new GeoJsonFeature(null));
            }
        } catch (JSONException e) {
            // As the real parser: logged, and the features read so far are kept.
            Log.w("GeoJsonParser", "GeoJSON file could not be parsed.");
        }
    }

    public Iterable<GeoJsonFeature> getFeatures() {
        return features;
    }

    /** The layer is never drawn on a map, so there is nothing to take off. */
    public void removeLayerFromMap() {
    }
}
