/*
 * Holds one message record with its text fields, delivery counters and attachment list, and lets
 * Android pass it between components as a Parcel. Every value except the attachments is kept as a
 * String, including timestamps and counts, so any parsing is left to the code that reads them.
 * Getters and setters read and replace fields directly, with no checks. writeToParcel and the
 * private Parcel constructor form a pair: the constructor reads back the seventeen strings and
 * then the attachments in exactly the order they were written, and CREATOR is the only route to
 * that constructor.
 */
package jp.minodex.core.json.commons;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Bodyに世界標準災害メッセージが入ったオブジェクト
 */
public class Commons implements Parcelable {
    private String id;
    private String created_at; //作成日時
    private String updated_at; //更新日時
    private String commons_category; //カテゴリ
    private String commons_jisX0402;//自治体JIS X 0402
    private String detail_body;//本文
    private String detail_subtitle;//内容
    private String detail_title;//件名
    private String detail_url;//詳細URL
    private String feed_label;//種別
    private String feed_level;//緊急度
    /**
     * Error and sent counts are Strings like the other fields, so they are written and read with
     * writeString and may be null; nothing here checks that they hold digits.
     */
    private String number_of_error;
    private String number_of_sent;
    private String pn_body;
    private String pn_title;
    private String sent_at;//配信日時
    private String source_type;//発信源

    /**
     * The one non-string field; it is written after all the strings, so it must stay last in both
     * writeToParcel and the Parcel constructor.
     */
    private List<jp.minodex.core.json.commons.Attachment> attachments;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getCommons_category() {
        return commons_category;
    }

    public void setCommons_category(String commons_category) {
        this.commons_category = commons_category;
    }

    public String getCommons_jisX0402() {
        return commons_jisX0402;
    }

    public void setCommons_jisX0402(String commons_jisX0402) {
        this.commons_jisX0402 = commons_jisX0402;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getDetail_subtitle() {
        return detail_subtitle;
    }

    public void setDetail_subtitle(String detail_subtitle) {
        this.detail_subtitle = detail_subtitle;
    }

    public String getDetail_body() {
        return detail_body;
    }

    public void setDetail_body(String detail_body) {
        this.detail_body = detail_body;
    }

    public String getDetail_title() {
        return detail_title;
    }

    public void setDetail_title(String detail_title) {
        this.detail_title = detail_title;
    }

    public String getDetail_url() {
        return detail_url;
    }

    public void setDetail_url(String detail_url) {
        this.detail_url = detail_url;
    }

    public String getFeed_label() {
        return feed_label;
    }

    public void setFeed_label(String feed_label) {
        this.feed_label = feed_label;
    }

    public String getFeed_level() {
        return feed_level;
    }

    public void setFeed_level(String feed_level) {
        this.feed_level = feed_level;
    }

    public String getNumber_of_error() {
        return number_of_error;
    }

    public void setNumber_of_error(String number_of_error) {
        this.number_of_error = number_of_error;
    }

    public String getNumber_of_sent() {
        return number_of_sent;
    }

    public void setNumber_of_sent(String number_of_sent) {
        this.number_of_sent = number_of_sent;
    }

    public String getPn_body() {
        return pn_body;
    }

    public void setPn_body(String pn_body) {
        this.pn_body = pn_body;
    }

    public String getPn_title() {
        return pn_title;
    }

    public void setPn_title(String pn_title) {
        this.pn_title = pn_title;
    }

    public String getSent_at() {
        return sent_at;
    }

    public void setSent_at(String sent_at) {
        this.sent_at = sent_at;
    }

    public String getSource_type() {
        return source_type;
    }

    public void setSource_type(String source_type) {
        this.source_type = source_type;
    }

    /**
     * Returns the stored list itself, which may be null.
     */
    public List<jp.minodex.core.json.commons.Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<jp.minodex.core.json.commons.Attachment> attachments) {
        this.attachments = attachments;
    }

    @Override
    public int describeContents() {
        // Zero tells the Parcelable machinery that no flattened content needs special handling,
        // such as file descriptors; only Strings and a typed list are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the format: each writeString here must match the readString at the same
        // position in the Parcel constructor, because a Parcel carries no field names, and
        // swapping two writes would silently load one field's value into the other.
        dest.writeString(id);
        dest.writeString(created_at);
        dest.writeString(updated_at);
        dest.writeString(commons_category);
        dest.writeString(commons_jisX0402);
        dest.writeString(detail_body);
        dest.writeString(detail_subtitle);
        dest.writeString(detail_title);
        dest.writeString(detail_url);
        dest.writeString(feed_label);
        dest.writeString(feed_level);
        dest.writeString(number_of_error);
        dest.writeString(number_of_sent);
        dest.writeString(pn_body);
        dest.writeString(pn_title);
        dest.writeString(sent_at);
        dest.writeString(source_type);
        // writeTypedList writes the element count and then flattens each Attachment with its own
        // writeToParcel; a null list is recorded as such so the reader can restore null.
        dest.writeTypedList(attachments);
    }

    /**
     * Android uses this static CREATOR to rebuild Commons objects from a Parcel and to allocate
     * arrays of them; newArray returns an array of nulls of the requested size.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Commons createFromParcel(Parcel in) {
            return new Commons(in);
        }

        @Override
        public Commons[] newArray(int size) {
            return new Commons[size];
        }
    };

    /**
     * Private, so outside code gets a rebuilt instance only through CREATOR; it assumes the Parcel
     * is positioned at the first string that writeToParcel wrote.
     */
    private Commons(Parcel in) {
        id = in.readString();
        created_at = in.readString();
        updated_at = in.readString();
        commons_category = in.readString();
        commons_jisX0402 = in.readString();
        detail_body = in.readString();
        detail_subtitle = in.readString();
        detail_title = in.readString();
        detail_url = in.readString();
        feed_label = in.readString();
        feed_level = in.readString();
        number_of_error = in.readString();
        number_of_sent = in.readString();
        pn_body = in.readString();
        pn_title = in.readString();
        sent_at = in.readString();
        source_type = in.readString();

        // The attachments are read last, after all seventeen strings. A null list stays null.
        attachments = in.createTypedArrayList(Attachment.CREATOR);
    }
}
