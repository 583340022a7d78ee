/*
 * Wraps one Commons record together with a list-row kind and a category string, and makes it
 * Parcelable so it can be passed between Android components through the CREATOR below.
 */
package jp.minodex.guide.list.item;

import android.os.Parcel;
import android.os.Parcelable;

import jp.minodex.core.json.commons.Commons;

public class CommonsItem implements Parcelable {

    private Commons commons;
    private ItemType type;
    private String category;

    public Commons getCommons() {
        return commons;
    }

    public void setCommons(Commons commons) {
        this.commons = commons;
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public CommonsItem() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Only the commons payload is parcelled; type and category are not.
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(this.commons, flags);
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public CommonsItem createFromParcel(Parcel in) {
            return new CommonsItem(in);
        }

        public CommonsItem[] newArray(int size) {
            return new CommonsItem[size];
        }
    };

    /**
     * Reads back exactly what writeToParcel wrote, using Commons' class loader so that the nested
     * Parcelable can be resolved.
     */
    private CommonsItem(Parcel in) {
        this.commons = in.readParcelable(Commons.class.getClassLoader());
    }

    /**
     * These are the kinds of list row. Because type is not written to the parcel, an item rebuilt
     * from a parcel has a null type and a null category until the caller sets them again.
     */
    public enum ItemType {
        NORMAL,
        ABOUT_L_ALERT,
        OTSU_WEB,
        NO_DATA,
        OTHER
    }
}
