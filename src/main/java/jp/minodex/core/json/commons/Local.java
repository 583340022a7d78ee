/*
 * Holds one entry of the other-local area list and carries it between Android components as a
 * Parcelable. The class has no setters, so its strings are set only by the parcel constructor or
 * by code that fills the private fields directly; an unset field stays null.
 */
package jp.minodex.core.json.commons;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An area of the other-local list. Top-level entries (prefectures) have id and name; the entries
 * under one id (cities) have city.
 */
public class Local implements Parcelable {
    private String id;
    private String name;
    private String city;

    public Local() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, name, city, and the parcel constructor must read them back in exactly
        // that order, because a Parcel carries no field names.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(city);
    }

    public static final Creator<Local> CREATOR = new Creator<Local>() {
        @Override
        public Local createFromParcel(Parcel in) {
            return new Local(in);
        }

        @Override
        public Local[] newArray(int size) {
            return new Local[size];
        }
    };

    private Local(Parcel in) {
        id = in.readString();
        name = in.readString();
        city = in.readString();
    }
}
