package jp.minodex.guide.net.controller;

import android.location.Location;

import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.fragment.PlaceMapFragment;
import jp.minodex.guide.list.item.GeographyItem;
import jp.minodex.guide.net.fetcher.ElevationFetcher;
import jp.minodex.guide.net.fetcher.LabelFetcher;
import jp.minodex.guide.net.fetcher.PlaceFetcher;

/**
 * Drives the fetchers of the place map screen. Each fetcher hands its answer straight to the
 * fragment: places to setPlaces, elevation to setElevation and the alert labels to setLabel.
 */
public class PlaceMapController {

    private PlaceMapFragment fragment;

    private PlaceFetcher placeFetcher;
    private ElevationFetcher elevationFetcher;
    private LabelFetcher labelFetcher;

    public PlaceMapController(PlaceMapFragment fragment) {
        this.fragment = fragment;
        this.placeFetcher = new PlaceFetcher(fragment);
        this.elevationFetcher = new ElevationFetcher(fragment);
        this.labelFetcher = new LabelFetcher(fragment);
    }

    /**
     * The places of a listed item (its href), with the elevation and alert labels of the current
     * location (the map indicator waits for all three).
     */
    public void fetch(GeographyItem item) {
        this.placeFetcher.fetch(item);
        Location location = CoreLocationManager.getInstance().getLocation();
        this.elevationFetcher.fetch(location);
        this.labelFetcher.fetch(location);
    }

    /**
     * Places, elevation and alert labels for the given location. A missing location counts as
     * "places done" (the elevation and label fetchers report their own failure).
     */
    public void fetch(Location location) {
        if (location != null) {
            this.placeFetcher.fetch(location);
        } else {
            this.fragment.setHasPlaces(true);
        }
        this.elevationFetcher.fetch(location);
        this.labelFetcher.fetch(location);
    }

    public PlaceFetcher getPlaceFetcher() {
        return this.placeFetcher;
    }
}
