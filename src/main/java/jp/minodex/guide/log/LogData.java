/*
 * Holds the fields of one log entry; toString joins only the non-null fields into key:value pairs.
 */
package jp.minodex.guide.log;

public class LogData {
    public String message;
    public String prettyFunction;
    public String latitude;
    public String longitude;
    public String URL;
    public String response;

    public LogData() {
    }

    @Override
    public String toString() {
        String value = "";
        if (message != null) value += "message:" + String.valueOf(message) + ",";
        if (response != null) value += "response:" + String.valueOf(response) + ",";
        if (URL != null) value += "URL:" + String.valueOf(URL) + ",";
        if (prettyFunction != null) value += "pretty_function:" + String.valueOf(prettyFunction) + ",";
        // Location appears only when both coordinates are set. For example, "35.0" and "135.8"
        // give "location:35.0,135.8,". Each pair ends with a comma, and if every field is null the
        // result is an empty string.
        if (latitude != null && longitude != null) value += "location:" + String.valueOf(latitude) +
                "," + String.valueOf(longitude) + ",";
        return value;
    }
}
