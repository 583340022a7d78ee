package jp.minodex.guide.fragment;

import jp.minodex.core.net.ReverseGeocoder;

class ReverseGeocodeCallback implements ReverseGeocoder.ReverseGeocoderCallback {

    final InformationLoader loader;
    ReverseGeocodeCallback(InformationLoader loader) {
        super();
        this.loader = loader;
    }

    @Override
    public void reverseGeocodingSuccess(final String prefecture, final String city) {

        loader.activateVisiblityForLocationNameRow(prefecture, city, "");

        new Thread(() -> loader.fetchCommons(prefecture, city)).start();
    }

    @Override
    public void reverseGeocodingFailure(Exception e) {
        // Clearing the flag lets hideIndicator stop the indicator, since fetchCommons never runs.
        loader.isFetchingCommons = false;
        loader.fetchFailure(e);
    }

}
