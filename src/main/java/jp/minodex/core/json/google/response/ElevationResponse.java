package jp.minodex.core.json.google.response;

import java.util.ArrayList;
import java.util.Collection;

import jp.minodex.core.json.google.component.Elevation;

/**
 * Google Elevation API answer, {"results": [{"elevation": number, ...}], "status": string}. Only
 * the first result is used; results stays an empty list when the JSON lacks it.
 */
public class ElevationResponse {
    private Collection<Elevation> results = new ArrayList<Elevation>();

    public Collection<Elevation> getResults() {
        return results;
    }
}
