package jp.minodex.core.json.minodex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Place answer, {"sections": [Section], "nearBy": radius in km, ...}. Sections of other answers
 * are appended to it and it is written back with Gson, so the places are only kept in the sections.
 * nearBy is the radius that would find places when none came back.
 */
public class PlaceResponse {
    private Collection<Section> sections = new ArrayList<Section>();
    private String nearBy;

    public Collection<Section> getSections() {
        return sections;
    }

    public void setSections(Collection<Section> sections) {
        this.sections = sections;
    }

    public String getNearBy() {
        return nearBy;
    }

    /**
     * The places of all sections in order, never null.
     */
    public List<Place> getPlaces() {
        List<Place> places = new ArrayList<Place>();
        if (sections != null) {
            for (Section section : sections) {
                if (section.getResults() != null) {
                    places.addAll(section.getResults());
                }
            }
        }
        return places;
    }
}
