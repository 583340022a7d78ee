package jp.minodex.core.map;

import java.util.List;

import jp.minodex.core.application.AppConfig;

/**
 * One place category of the map filter: its id in the API, title, icon, the annotation image key
 * of its places, and whether its pins are shown.
 */
public class Filter {
    private int id;
    private String title;
    private String image;
    private String key;
    private boolean on;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * The annotationImage of the places in this category, e.g. "ShelterPinAed".
     */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    /**
     * 施設種別名: the title of the default filter whose key is the given annotation image, or null
     * when none matches (or the filters cannot be read yet).
     */
    public static String facilityType(String annotationImage) {
        List<Filter> filters = AppConfig.getInstance().defaultFilters();
        if (filters == null || annotationImage == null) {
            return null;
        }
        for (Filter filter : filters) {
            if (annotationImage.equals(filter.getKey())) {
                return filter.getTitle();
            }
        }
        return null;
    }
}
