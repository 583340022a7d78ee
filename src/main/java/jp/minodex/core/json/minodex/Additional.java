/*
 * Holds one caption and value pair attached to a place and parcels it; Place keeps a list of these
 * and writes it with writeTypedList.
 */
package jp.minodex.core.json.minodex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An extra caption/value row of a place, {"title": string, "description": string}.
 */
public class Additional implements Parcelable {
    private String title;
    private String description;

    public Additional() {
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // title is written before description, the order in which the parcel constructor reads
        // them back; changing the order on only one side swaps the two values.
        dest.writeString(title);
        dest.writeString(description);
    }

    public static final Creator<Additional> CREATOR = new Creator<Additional>() {
        @Override
        public Additional createFromParcel(Parcel in) {
            return new Additional(in);
        }

        @Override
        public Additional[] newArray(int size) {
            return new Additional[size];
        }
    };

    private Additional(Parcel in) {
        title = in.readString();
        description = in.readString();
    }
}
