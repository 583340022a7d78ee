package jp.minodex.core.json.psn;

/**
 * An entry of the PSN area list, {"area_id": string, "name": string, "available": boolean}.
 * selected is screen state only and is not part of the JSON.
 */
public class Area {
    private String area_id;
    private String name;
    private boolean available;
    private transient boolean selected;

    public String getArea_id() {
        return area_id;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
