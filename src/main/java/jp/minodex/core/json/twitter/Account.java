package jp.minodex.core.json.twitter;

/**
 * A Twitter account of the list, {"account_name", "timeline_url", "profile_image_url"}.
 */
public class Account {
    public String account_name;
    public String timeline_url;
    public String profile_image_url;
}
