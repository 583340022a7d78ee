/*
 * Holds one row of a detail list as a plain bean. type selects how the row is shown, and subtitle,
 * body and url carry its text and target.
 */
package jp.minodex.guide.list.item;

/**
 * A row of the Commons detail list: body, link or attachment.
 */
public class CommonsDetailItem {
    /**
     * Stays null, not UNKNOWN, until setType is called, so a reader may meet either one.
     */
    private Type type;
    private String subtitle;
    private String body;
    private String url;

    public CommonsDetailItem() {
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Attachments are split by media kind into sound and image.
     */
    public enum Type {
        UNKNOWN,
        CONTENT,
        LINK,
        ATTACHMENT_SOUND,
        ATTACHMENT_IMAGE
    }
}
