package jp.minodex.core.json.minodex;

import java.util.List;

/**
 * One section of a place answer, {"title": string, "results": [Place]}.
 */
public class Section {
    private String title;
    private List<Place> results;

    public List<Place> getResults() {
        return results;
    }
}
