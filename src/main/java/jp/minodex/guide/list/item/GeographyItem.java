/*
 * Carries one row of the geography tree and can be passed between screens as a Parcelable.
 * writeToParcel writes the six fields in a fixed order. The private Parcel constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package jp.minodex.guide.list.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the geography (shelter list) tree. href is the URL of the next level, or of the place
 * answer for a shelter list; type "governmentOfficeDetail" opens the map. shelterSubTypeId 0
 * means none.
 */
public class GeographyItem implements Parcelable {

    private int id;
    private String title;
    private String href;
    private String type;
    private int shelterSubTypeId;
    /**
     * It is written to and read from the parcel, but no getter is shown, so it is only set and
     * carried along.
     */
    private String providingStatus;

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

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getShelterSubTypeId() {
        return shelterSubTypeId;
    }

    public void setShelterSubTypeId(int shelterSubTypeId) {
        this.shelterSubTypeId = shelterSubTypeId;
    }

    public void setProvidingStatus(String providingStatus) {
        this.providingStatus = providingStatus;
    }

    public GeographyItem() {

    }

    @Override
    public int describeContents() {
        // Zero, because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match the reads in GeographyItem(Parcel). Changing the fields in only
        // one of them shifts every later value; for example, title would receive the href string.
        out.writeInt(id);
        out.writeString(title);
        out.writeString(href);
        out.writeString(type);
        out.writeInt(shelterSubTypeId);
        out.writeString(providingStatus);
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild the item from a
     * parcel, such as an Intent extra.
     */
    public static final Parcelable.Creator<GeographyItem> CREATOR
            = new Parcelable.Creator<GeographyItem>() {
        public GeographyItem createFromParcel(Parcel in) {
            return new GeographyItem(in);
        }

        // Returns an array of nulls of the given size for the platform to fill.
        public GeographyItem[] newArray(int size) {
            return new GeographyItem[size];
        }
    };

    private GeographyItem(Parcel in) {
        id = in.readInt();
        title = in.readString();
        href = in.readString();
        type = in.readString();
        shelterSubTypeId = in.readInt();
        providingStatus = in.readString();
    }
}
