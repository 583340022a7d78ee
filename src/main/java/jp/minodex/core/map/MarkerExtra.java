package jp.minodex.core.map;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import jp.minodex.core.json.minodex.Place;

/**
 * What a map marker stands for: its position, callout title and snippet, and the place, if any.
 * A marker without a title (for example a dropped pin) has no callout.
 */
public class MarkerExtra implements Parcelable {

    private LatLng latLng;
    private String title;
    private String snippet;
    private Place place;

    public MarkerExtra() {

    }

    public MarkerExtra(LatLng latLng, String title, String snippet, Place place) {
        this.latLng = latLng;
        this.title = title;
        this.snippet = snippet;
        this.place = place;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * May be null when the marker is not a place.
     */
    public Place getPlace() {
        return place;
    }

    public boolean hasCallout() {
        return title != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(this.latLng, flags);
        out.writeString(this.title);
        out.writeString(this.snippet);
        out.writeParcelable(this.place, flags);
    }

    public static final Parcelable.Creator<MarkerExtra> CREATOR
            = new Parcelable.Creator<MarkerExtra>() {
        public MarkerExtra createFromParcel(Parcel in) {
            return new MarkerExtra(in);
        }

        public MarkerExtra[] newArray(int size) {
            return new MarkerExtra[size];
        }
    };

    private MarkerExtra(Parcel in) {
        this.latLng = in.readParcelable(LatLng.class.getClassLoader());
        this.title = in.readString();
        this.snippet = in.readString();
        this.place = in.readParcelable(Place.class.getClassLoader());
    }
}
