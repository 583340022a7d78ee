/*
 * Wraps the Pfif root of a Person Finder reply so that the result can be parcelled as a single
 * object.
 */
package jp.minodex.core.json.google.response;

import android.os.Parcel;
import android.os.Parcelable;

import jp.minodex.core.json.google.component.Pfif;

/**
 * A Person Finder search reply, built by hand from the PFIF XML.
 */
public class PersonFinderResponse implements Parcelable {
    private Pfif pfif;

    public PersonFinderResponse() {
    }

    public Pfif getPfif() {
        return pfif;
    }

    public void setPfif(Pfif pfif) {
        this.pfif = pfif;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records Pfif's class name before its contents so that the reader can
        // find its CREATOR. A null pfif is written as null and read back as null.
        dest.writeParcelable(pfif, flags);
    }

    public static final Creator<PersonFinderResponse> CREATOR = new Creator<PersonFinderResponse>() {
        @Override
        public PersonFinderResponse createFromParcel(Parcel in) {
            return new PersonFinderResponse(in);
        }

        @Override
        public PersonFinderResponse[] newArray(int size) {
            return new PersonFinderResponse[size];
        }
    };

    private PersonFinderResponse(Parcel in) {
        // Pfif's class loader resolves the class name that writeParcelable wrote.
        pfif = in.readParcelable(Pfif.class.getClassLoader());
    }
}
