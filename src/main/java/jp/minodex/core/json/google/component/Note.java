/*
 * Holds one PFIF note and carries it between Android components as a Parcelable. Its fields are
 * filled through the setters, and Person keeps a list of these notes and reads lastKnownLocation
 * and text from them to derive a position and a message. Some fields have only setters and are
 * kept so that they survive the parcel round trip.
 */
package jp.minodex.core.json.google.component;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A PFIF note of a person, filled by hand from pfif:note. lastKnownLocation is "lat,lng" or "".
 */
public class Note implements Parcelable {
    private String entryDate;
    private String sourceDate;
    private String lastKnownLocation;
    private String text;
    private String authorName;
    private String personRecordId;
    private String noteRecordId;
    private String photoUrl;

    public Note() {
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

    /**
     * Returned as stored, possibly null or empty; Person.getLastKnownLocation skips such notes and
     * any value that does not split into exactly two parts at commas.
     */
    public String getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void setLastKnownLocation(String lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setPersonRecordId(String personRecordId) {
        this.personRecordId = personRecordId;
    }

    public void setNoteRecordId(String noteRecordId) {
        this.noteRecordId = noteRecordId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All eight strings go in declaration order, and the parcel constructor reads them in the
        // same order; a new field must be added at the same position in both, or every later field
        // shifts.
        dest.writeString(entryDate);
        dest.writeString(sourceDate);
        dest.writeString(lastKnownLocation);
        dest.writeString(text);
        dest.writeString(authorName);
        dest.writeString(personRecordId);
        dest.writeString(noteRecordId);
        dest.writeString(photoUrl);
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    private Note(Parcel in) {
        entryDate = in.readString();
        sourceDate = in.readString();
        lastKnownLocation = in.readString();
        text = in.readString();
        authorName = in.readString();
        personRecordId = in.readString();
        noteRecordId = in.readString();
        photoUrl = in.readString();
    }
}
