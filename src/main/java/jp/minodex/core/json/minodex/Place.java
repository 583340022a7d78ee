/*
 * Holds one place record and carries it between Android components as a Parcelable. A record comes
 * either from a server answer, which fills the private fields directly because the class has no
 * setters, or from a row of the local database through the copying constructor. Every getter
 * returns the stored string as it is, and any field the source lacked stays null.
 */
package jp.minodex.core.json.minodex;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A place (shelter, AED, ...) as the server sends it inside a section. Every value is a string,
 * numbers included: latitude and longitude are compared as text. storm_level and tsunami_level
 * are "n" or "n/m"; annotationImage names the pin in CamelCase, e.g. "ShelterPinAed".
 */
public class Place implements Parcelable {
    private String id;
    private String latitude;
    private String longitude;
    private String altitude;
    private String title;
    private String zipCode;
    private String address;
    private String tel;
    private String satelliteTel;
    private String fax;
    private String facility;
    private String facilityType;
    private String href;
    private String storm_level;
    private String strom_level;
    private String tsunami_level;
    private String annotationId;
    private String annotationImage;
    private String equipment;
    private String distance;
    private String content;
    /**
     * Null when the source has no additional rows, as for every place built from a database row. A
     * null list is written as null and read back as null, so callers must check it before
     * iterating.
     */
    private List<Additional> additional;

    public Place() {
    }

    /**
     * A place from a row of the local database, which lacks satelliteTel, fax, distance, content
     * and the additional rows.
     */
    public Place(jp.minodex.guide.db.Place place) {
        // Each value is copied by reference from the database row. identifier becomes id, and
        // storm_level and strom_level are copied into separate fields.
        id = place.identifier;
        latitude = place.latitude;
        longitude = place.longitude;
        altitude = place.altitude;
        title = place.title;
        zipCode = place.zipCode;
        address = place.address;
        tel = place.tel;
        facility = place.facility;
        facilityType = place.facilityType;
        href = place.href;
        storm_level = place.storm_level;
        strom_level = place.strom_level;
        tsunami_level = place.tsunami_level;
        annotationId = place.annotationId;
        annotationImage = place.annotationImage;
        equipment = place.equipment;
    }

    public String getId() {
        return id;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAltitude() {
        return altitude;
    }

    public String getTitle() {
        return title;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getAddress() {
        return address;
    }

    public String getTel() {
        return tel;
    }

    public String getSatelliteTel() {
        return satelliteTel;
    }

    public String getFax() {
        return fax;
    }

    public String getFacility() {
        return facility;
    }

    public String getFacilityType() {
        return facilityType;
    }

    public String getHref() {
        return href;
    }

    public String getStorm_level() {
        return storm_level;
    }

    public String getStrom_level() {
        return strom_level;
    }

    public String getTsunami_level() {
        return tsunami_level;
    }

    public String getAnnotationId() {
        return annotationId;
    }

    public String getAnnotationImage() {
        return annotationImage;
    }

    public String getEquipment() {
        return equipment;
    }

    /**
     * Set only from a server answer or a parcel; a place built from a database row returns null
     * here.
     */
    public String getDistance() {
        return distance;
    }

    public String getContent() {
        return content;
    }

    public List<Additional> getAdditional() {
        return additional;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All twenty-one strings go in declaration order, with the additional list last. The
        // parcel constructor must read them in the same order, because a Parcel carries no field
        // names and a single misplaced read shifts every later field.
        dest.writeString(id);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(altitude);
        dest.writeString(title);
        dest.writeString(zipCode);
        dest.writeString(address);
        dest.writeString(tel);
        dest.writeString(satelliteTel);
        dest.writeString(fax);
        dest.writeString(facility);
        dest.writeString(facilityType);
        dest.writeString(href);
        // storm_level and strom_level are separate fields, and each has its own slot in the
        // parcel, so neither can be dropped without also removing the matching read.
        dest.writeString(storm_level);
        dest.writeString(strom_level);
        dest.writeString(tsunami_level);
        dest.writeString(annotationId);
        dest.writeString(annotationImage);
        dest.writeString(equipment);
        dest.writeString(distance);
        dest.writeString(content);
        // writeTypedList writes each Additional without a class name, which is why the reader
        // passes Additional.CREATOR.
        dest.writeTypedList(additional);
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    private Place(Parcel in) {
        id = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        altitude = in.readString();
        title = in.readString();
        zipCode = in.readString();
        address = in.readString();
        tel = in.readString();
        satelliteTel = in.readString();
        fax = in.readString();
        facility = in.readString();
        facilityType = in.readString();
        href = in.readString();
        storm_level = in.readString();
        strom_level = in.readString();
        tsunami_level = in.readString();
        annotationId = in.readString();
        annotationImage = in.readString();
        equipment = in.readString();
        distance = in.readString();
        content = in.readString();
        // Builds a new ArrayList from the parcel, so the copy does not share its rows with the
        // sender.
        additional = in.createTypedArrayList(Additional.CREATOR);
    }
}
