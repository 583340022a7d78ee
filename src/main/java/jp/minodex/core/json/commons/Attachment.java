package jp.minodex.core.json.commons;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One element of Commons.attachments: {"url": string}. The URL suffix decides the kind
 * (.mp3 sound; .jpeg, .jpg, .png image).
 */
public class Attachment implements Parcelable {
    private String url;

    public Attachment() {
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    private Attachment(Parcel in) {
        url = in.readString();
    }
}
