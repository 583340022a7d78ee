package jp.minodex.guide.list.item;

/**
 * One level (title and value) of a LEVEL row of the place detail list.
 */
public class PlaceLevel {
    private String title;
    private String value;

    public PlaceLevel() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
