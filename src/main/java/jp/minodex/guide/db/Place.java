/*
 * Maps one place to a row of the ActiveAndroid table Place. Each public String field is saved in
 * the column named by its @Column annotation, and Model supplies the row id. Because every column
 * name is written out, renaming a field keeps the column.
 */
package jp.minodex.guide.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A place stored for offline use, one column per value of the server's place (all text).
 * identifier holds the server id, since Model owns Id.
 */
@Table(name = "Place")
public class Place extends Model {
    /**
     * コンストラクタ
     */
    public Place() {
    }

    /**
     * Kept apart from Model's row id so that a saved row can be matched back to the server's
     * place; nothing here makes it unique.
     */
    @Column(name = "identifier")
    public String identifier;

    /**
     * Coordinates are stored as text, so they must be parsed before any numeric use or ordering.
     */
    @Column(name = "latitude")
    public String latitude;

    @Column(name = "longitude")
    public String longitude;

    @Column(name = "altitude")
    public String altitude;

    @Column(name = "title")
    public String title;

    @Column(name = "zipCode")
    public String zipCode;

    @Column(name = "address")
    public String address;

    @Column(name = "tel")
    public String tel;

    @Column(name = "facility")
    public String facility;

    @Column(name = "facilityType")
    public String facilityType;

    @Column(name = "href")
    public String href;

    /**
     * This is its own column, distinct from strom_level below; setting one leaves the other
     * unchanged.
     */
    @Column(name = "storm_level")
    public String storm_level;

    @Column(name = "strom_level")
    public String strom_level;

    @Column(name = "tsunami_level")
    public String tsunami_level;

    @Column(name = "annotationId")
    public String annotationId;

    @Column(name = "annotationImage")
    public String annotationImage;

    @Column(name = "equipment")
    public String equipment;
}
