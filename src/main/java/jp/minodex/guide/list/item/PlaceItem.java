package jp.minodex.guide.list.item;

import java.util.List;

/**
 * A row of the place detail list. geti18nValue is the value as displayed.
 */
public class PlaceItem {
    private String caption;
    private String value;
    private List<PlaceLevel> levels;
    private ItemType type;

    public PlaceItem() {
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * There is no translation table, so the displayed value is the value itself.
     */
    public String geti18nValue() {
        return value;
    }

    public List<PlaceLevel> getLevels() {
        return levels;
    }

    public void setLevels(List<PlaceLevel> levels) {
        this.levels = levels;
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public enum ItemType {
        TITLE,
        AED_ELEVATION,
        LEVEL,
        NORMAL,
        DISCLOSURE_INDICATOR,
        DISCLOSURE_INDICATOR_AND_LARGE_FONT
    }
}
