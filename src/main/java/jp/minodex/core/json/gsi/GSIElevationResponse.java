package jp.minodex.core.json.gsi;

/**
 * GSI elevation answer, {"elevation": number, "hsrc": string}. The field is numeric on purpose:
 * GSI answers "-----" where it has no data, and the parse failure then falls back to Google.
 */
public class GSIElevationResponse {
    private double elevation;

    public double getElevation() {
        return elevation;
    }
}
