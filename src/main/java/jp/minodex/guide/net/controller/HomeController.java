package jp.minodex.guide.net.controller;

import android.location.Location;

import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.net.fetcher.ElevationFetcher;
import jp.minodex.guide.net.fetcher.FeedFetcher;
import jp.minodex.guide.net.fetcher.LabelFetcher;
import jp.minodex.guide.net.fetcher.PlaceFetcher;

/**
 * Drives the fetchers of the home screen. Each fetcher hands its answer straight to the fragment:
 * places to setPlaces, elevation to setElevation, the alert labels to setLabel and the feed to
 * setFeed.
 */
public class HomeController {

    private HomeFragment fragment;

    private PlaceFetcher placeFetcher;
    private ElevationFetcher elevationFetcher;
    private LabelFetcher labelFetcher;
    private FeedFetcher feedFetcher;

    public HomeController(HomeFragment fragment) {
        this.fragment = fragment;
        this.placeFetcher = new PlaceFetcher(fragment);
        this.elevationFetcher = new ElevationFetcher(fragment);
        this.labelFetcher = new LabelFetcher(fragment);
        this.feedFetcher = new FeedFetcher(fragment);
    }

    /**
     * Everything for the current location, and the feed.
     */
    public void fetch() {
        this.fetch(CoreLocationManager.getInstance().getLocation());
        this.feedFetcher.fetch();
    }

    /**
     * Places, elevation and alert labels for the given location. The map indicator waits for all
     * three, so a missing location counts as "places done" (the elevation and label fetchers
     * report their own failure).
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
