package jp.minodex.guide.list.item;

import jp.minodex.core.json.commons.Local;

/**
 * A row of the other-local area list.
 */
public class CommonsOtherLocalItem {
    private Local local;

    public CommonsOtherLocalItem() {
    }

    public Local getLocal() {
        return local;
    }

    public void setLocal(Local local) {
        this.local = local;
    }
}
