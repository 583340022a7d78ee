package jp.minodex.guide.list.item;

/**
 * A row of the person detail list. Only MAP rows (the last known location) react to a tap.
 */
public class SafetyReadItem {
    private String caption;
    private String value;
    private ItemType type;

    public SafetyReadItem() {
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

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public enum ItemType {
        TITLE,
        NORMAL,
        MAP
    }
}
