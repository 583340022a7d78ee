/*
 * Holds the root of a Person Finder reply, which is the namespace string and the list of persons.
 * It parcels both so that the whole search result can move between Android components in one
 * piece.
 */
package jp.minodex.core.json.google.component;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The pfif:pfif root of a Person Finder search reply: its xmlns:pfif attribute and the persons.
 */
public class Pfif implements Parcelable {
    private String xmlns;
    /**
     * Has no initializer and stays null until setPersons is called. A null list is written as null
     * and read back as null.
     */
    private List<Person> persons;

    public Pfif() {
    }

    public void setXmlns(String xmlns) {
        this.xmlns = xmlns;
    }

    public List<Person> getPersons() {
        return persons;
    }

    public void setPersons(List<Person> persons) {
        this.persons = persons;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(xmlns);
        dest.writeTypedList(persons);
    }

    public static final Creator<Pfif> CREATOR = new Creator<Pfif>() {
        @Override
        public Pfif createFromParcel(Parcel in) {
            return new Pfif(in);
        }

        @Override
        public Pfif[] newArray(int size) {
            return new Pfif[size];
        }
    };

    private Pfif(Parcel in) {
        xmlns = in.readString();
        persons = in.createTypedArrayList(Person.CREATOR);
    }
}
