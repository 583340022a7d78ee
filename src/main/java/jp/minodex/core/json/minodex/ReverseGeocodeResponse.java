package jp.minodex.core.json.minodex;

/**
 * The municipality of a point, {"prefecture": string, "city": string}.
 */
public class ReverseGeocodeResponse {
    private String prefecture;
    private String city;

    public String getPrefecture() {
        return prefecture;
    }

    public String getCity() {
        return city;
    }
}
