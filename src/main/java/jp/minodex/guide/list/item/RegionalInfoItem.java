/*
 * Holds a regional link as a plain bean: a display name and a URL kept as an unparsed string, both
 * null until their setters run.
 */
package jp.minodex.guide.list.item;

/**
 * A regional link: name and URL.
 */
public class RegionalInfoItem {
    private String URLString;
    private String name;

    public RegionalInfoItem() {
    }

    public String getURLString() {
        return URLString;
    }

    public void setURLString(String URLString) {
        this.URLString = URLString;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
