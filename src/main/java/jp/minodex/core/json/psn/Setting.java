package jp.minodex.core.json.psn;

/**
 * A PSN area the device is registered for, {"area_id": string, "name": string}.
 */
public class Setting {
    private String area_id;
    private String name;

    public String getArea_id() {
        return area_id;
    }

    public String getName() {
        return name;
    }
}
