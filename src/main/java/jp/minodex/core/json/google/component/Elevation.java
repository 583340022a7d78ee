package jp.minodex.core.json.google.component;

/**
 * One result of the Google Elevation API. Only "elevation" (metres) is read.
 */
public class Elevation {
    private double elevation;

    public double getElevation() {
        return elevation;
    }
}
