/*
 * Holds one PFIF person record and carries it, notes included, between Android components as a
 * Parcelable. The fields are filled through the setters and the notes list; getLastKnownLocation
 * and getMessage then derive a position and a message from those notes, scanning from first to
 * last so that the latest note wins. Pfif holds a list of these objects and parcels them with
 * writeTypedList, which calls writeToParcel here for each one.
 */
package jp.minodex.core.json.google.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A PFIF person, filled by hand from pfif:person. Absent tags are set as "", and callers rely on
 * the string getters never returning null. The notes are in list order, the last being the latest.
 */
public class Person implements Parcelable {
    private String personRecordId;
    private String entryDate;
    private String sourceDate;
    private String expiryDate;
    private String fullName;
    private String familyName;
    private String alternateNames;
    private String description;
    private String authorName;
    private String sex;
    private String age;
    private String dateOfBirth;
    private String homeCountry;
    private String homeNeighborhood;
    private String homePostalCode;
    private String homeState;
    private String homeCity;
    private String homeStreet;
    private String photoUrl;
    /**
     * Starts as an empty list so that getMessage and getLastKnownLocation work on a person with no
     * notes. After setNotes(null), or after reading a parcel that carried a null list, it is null,
     * and both methods then throw NullPointerException.
     */
    private List<Note> notes = new ArrayList<Note>();

    public Person() {
    }

    public String getPersonRecordId() {
        return personRecordId;
    }

    public void setPersonRecordId(String personRecordId) {
        this.personRecordId = personRecordId;
    }

    public String getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(String entryDate) {
        this.entryDate = entryDate;
    }

    public void setSourceDate(String sourceDate) {
        this.sourceDate = sourceDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getAlternateNames() {
        return alternateNames;
    }

    public void setAlternateNames(String alternateNames) {
        this.alternateNames = alternateNames;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getHomeCountry() {
        return homeCountry;
    }

    public void setHomeCountry(String homeCountry) {
        this.homeCountry = homeCountry;
    }

    public String getHomeNeighborhood() {
        return homeNeighborhood;
    }

    public void setHomeNeighborhood(String homeNeighborhood) {
        this.homeNeighborhood = homeNeighborhood;
    }

    public String getHomePostalCode() {
        return homePostalCode;
    }

    public void setHomePostalCode(String homePostalCode) {
        this.homePostalCode = homePostalCode;
    }

    public String getHomeState() {
        return homeState;
    }

    public void setHomeState(String homeState) {
        this.homeState = homeState;
    }

    public String getHomeCity() {
        return homeCity;
    }

    public void setHomeCity(String homeCity) {
        this.homeCity = homeCity;
    }

    public String getHomeStreet() {
        return homeStreet;
    }

    public void setHomeStreet(String homeStreet) {
        this.homeStreet = homeStreet;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * Returns the live list rather than a copy, so notes added through it are seen by
     * getLastKnownLocation and getMessage.
     */
    public List<Note> getNotes() {
        return notes;
    }

    /**
     * Stores the caller's list by reference, so later changes to that list show up here.
     */
    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    /**
     * The position of the last note whose lastKnownLocation is "lat,lng", or null when no note
     * has one.
     */
    public LatLng getLastKnownLocation() {
        // Starts null and is overwritten by every usable note, so after the loop it holds the
        // position of the last usable one.
        LatLng latLng = null;
        for (Note note : notes) {
            // A null or empty location is skipped without touching latLng, so a position from an
            // earlier note survives.
            if (note.getLastKnownLocation() == null || note.getLastKnownLocation().length() == 0) {
                continue;
            }
            // split drops trailing empty parts. "35.68,139.76" gives two parts and is used, while
            // "35.68," gives one part and "1,2,3" gives three, and both of those are skipped.
            String[] location = note.getLastKnownLocation().split(",");
            if (location.length != 2) {
                continue;
            }
            // Both parts go through Double.valueOf, so a two-part value with a non-numeric part,
            // such as "north,east", throws NumberFormatException out of this method instead of
            // being skipped. Surrounding spaces are accepted, as in "35.68, 139.76".
            latLng = new LatLng(Double.valueOf(location[0]), Double.valueOf(location[1]));
        }
        return latLng;
    }

    /**
     * The message (伝言) is the text of the last note, or "" without notes.
     */
    public String getMessage() {
        // The text of the last note is returned even when it is null or empty; no earlier note is
        // used as a fallback.
        return notes.isEmpty() ? "" : notes.get(notes.size() - 1).getText();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nineteen strings go in declaration order, with the notes list last. The parcel
        // constructor reads them in the same order, so a field added or moved on one side must be
        // matched on the other.
        dest.writeString(personRecordId);
        dest.writeString(entryDate);
        dest.writeString(sourceDate);
        dest.writeString(expiryDate);
        dest.writeString(fullName);
        dest.writeString(familyName);
        dest.writeString(alternateNames);
        dest.writeString(description);
        dest.writeString(authorName);
        dest.writeString(sex);
        dest.writeString(age);
        dest.writeString(dateOfBirth);
        dest.writeString(homeCountry);
        dest.writeString(homeNeighborhood);
        dest.writeString(homePostalCode);
        dest.writeString(homeState);
        dest.writeString(homeCity);
        dest.writeString(homeStreet);
        dest.writeString(photoUrl);
        // writeTypedList writes each Note through Note.writeToParcel without its class name, which
        // is why the reader passes Note.CREATOR.
        dest.writeTypedList(notes);
    }

    public static final Creator<Person> CREATOR = new Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    private Person(Parcel in) {
        personRecordId = in.readString();
        entryDate = in.readString();
        sourceDate = in.readString();
        expiryDate = in.readString();
        fullName = in.readString();
        familyName = in.readString();
        alternateNames = in.readString();
        description = in.readString();
        authorName = in.readString();
        sex = in.readString();
        age = in.readString();
        dateOfBirth = in.readString();
        homeCountry = in.readString();
        homeNeighborhood = in.readString();
        homePostalCode = in.readString();
        homeState = in.readString();
        homeCity = in.readString();
        homeStreet = in.readString();
        photoUrl = in.readString();
        // Builds a new ArrayList from the parcel, so the unparcelled person does not share its
        // notes list with the sender.
        notes = in.createTypedArrayList(Note.CREATOR);
    }
}
