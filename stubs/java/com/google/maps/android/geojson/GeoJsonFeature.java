// Stand-in for android-maps-utils (GeoJsonLayer, GeoJsonFeature): the real one needs the Google Maps classes, which are stand-ins here; the app only reads features with it.
package com.google.maps.android.geojson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Properties are kept as Strings, as the real parser does (the number 11 becomes "11", JSON null stays null). */
public class GeoJsonFeature {
    private final Map<String, String> properties = new HashMap<String, String>();

    GeoJsonFeature(JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            properties.put(key, json.isNull(key) ? null : json.getString(key));
        }
    }

    public boolean hasProperty(String key) {
        return properties.containsKey(key);
    }

    public String getProperty(String key) {
        return properties.get(key);
    }
}
