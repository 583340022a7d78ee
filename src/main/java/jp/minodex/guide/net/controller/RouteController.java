package jp.minodex.guide.net.controller;

import jp.minodex.guide.fragment.RouteFragment;
import jp.minodex.guide.net.fetcher.RouteFetcher;

/**
 * Drives the route fetcher of the route screen; the route goes to the fragment's setDirections.
 */
public class RouteController {

    private RouteFetcher routeFetcher;

    public RouteController(RouteFragment fragment) {
        this.routeFetcher = new RouteFetcher(fragment);
    }

    /**
     * The route from the current location to the fragment's place, in its travel mode.
     */
    public void fetch() {
        this.routeFetcher.fetch();
    }
}
