package jp.minodex.guide.list.item;

import jp.minodex.core.json.commons.Commons;

/**
 * A row of the per-category Commons list. A null commons marks the no-data row.
 */
public class CommonsMoreItem {
    private Commons commons;

    public CommonsMoreItem() {
    }

    public Commons getCommons() {
        return commons;
    }

    public void setCommons(Commons commons) {
        this.commons = commons;
    }
}
