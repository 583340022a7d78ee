/*
 * Gathers details about one location and fills the rows and section titles of a map fragment's
 * information panel with them. run() marks four lookups as in progress, then requests nearby
 * places, the elevation, a reverse geocode and hazard areas. The place, elevation and hazard
 * requests block one after another on the thread that runs run(). The geocoder reports back
 * through a callback, and that callback starts a separate thread for the commons lookup. Each
 * success handler clears its flag, parses the JSON and posts view changes through the fragment's
 * handler. The activity indicator stops only once all four flags are clear, so every path, success
 * or failure, must clear its own flag before reporting.
 */
package jp.minodex.guide.fragment;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.json.commons.LabelResponse;
import jp.minodex.core.json.google.component.Elevation;
import jp.minodex.core.json.google.response.ElevationResponse;
import jp.minodex.core.json.gsi.GSIElevationResponse;
import jp.minodex.core.json.minodex.PlaceResponse;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.log.LogData;
import jp.minodex.guide.log.Logger;

import org.json.JSONObject;

/**
 * isGoogle only ever goes from false to true, so running the same instance a second time goes
 * straight to the Google elevation service.
 */
class PlaceInformationLoader implements Runnable {

  /**
   * Provides the handler that receives every view change, plus the resources, the activity and the
   * hazard index helpers used below.
   */
  final PlaceMapFragment fragment;
  final Location         location;

  /**
   * Every write to these views happens inside a handler post, never directly on a fetch thread.
   */
  final TextView         placeSummaryTextView;
  final LinearLayout     locationNameRow;
  final LinearLayout     elevationRow;
  final LinearLayout     jmxRow;
  final LinearLayout     commonsSectionTitle;
  final LinearLayout     lAlertRow;

  final LinearLayout     hazardLandslideWarningSteepTerrainRow;
  final LinearLayout     hazardLandslideWarningSectionTitle;
  final LinearLayout     hazardLandslideWarningSedimentRow;
  final LinearLayout     hazardLandslideWarningLandslideRow;
  final LinearLayout     hazardInundationRow;
  final LinearLayout     hazardInundationSectionTitle;

  final ActivityIndicatorView indicatorView;

  /**
   * Passed only to the elevation request; the place, commons and hazard requests use HttpClient's
   * default.
   */
  private final int      TIMEOUT_MILISEC = 5000;

  /**
   * Picks which elevation service URLStringFactory targets. It starts false and is set true when
   * the first elevation attempt throws.
   */
  private boolean        isGoogle        = false;
  /**
   * Read by hideIndicator and written both by the thread running run() and by the separate commons
   * thread, hence volatile.
   */
  private volatile boolean isFetchingPlace = false;
  private volatile boolean isFetchingElevation = false;
  volatile boolean       isFetchingCommons = false;
  private volatile boolean isFetchingHazard = false;

  PlaceInformationLoader(PlaceMapFragment fragment, Location location, TextView placeSummaryTextView, LinearLayout locationNameRow, LinearLayout elevationRow,
      LinearLayout jmxRow, LinearLayout commonsSectionTitle, LinearLayout lAlertRow, LinearLayout hazardLandslideWarningSteepTerrainRow,
      LinearLayout hazardLandslideWarningSectionTitle, LinearLayout hazardLandslideWarningSedimentRow, LinearLayout hazardLandslideWarningLandslideRow,
      LinearLayout hazardInundationRow, LinearLayout hazardInundationSectionTitle, ActivityIndicatorView indicatorView) {
    this.fragment = fragment;
    this.location = location;
    this.placeSummaryTextView = placeSummaryTextView;
    this.locationNameRow = locationNameRow;
    this.elevationRow = elevationRow;
    this.jmxRow = jmxRow;
    this.commonsSectionTitle = commonsSectionTitle;
    this.lAlertRow = lAlertRow;
    this.hazardLandslideWarningSteepTerrainRow = hazardLandslideWarningSteepTerrainRow;
    this.hazardLandslideWarningSectionTitle = hazardLandslideWarningSectionTitle;
    this.hazardLandslideWarningSedimentRow = hazardLandslideWarningSedimentRow;
    this.hazardLandslideWarningLandslideRow = hazardLandslideWarningLandslideRow;
    this.hazardInundationRow = hazardInundationRow;
    this.hazardInundationSectionTitle = hazardInundationSectionTitle;
    this.indicatorView = indicatorView;
  }

  @Override
  public void run() {
    // All four flags are set before any request starts, so a lookup that finishes early cannot
    // stop the indicator while the others are still pending.
    this.isFetchingPlace = true;
    this.isFetchingElevation = true;
    this.isFetchingCommons = true;
    this.isFetchingHazard = true;

    this.fetchPlace();
    this.fetchElevation();
    // The commons flag is cleared only by the geocoder callbacks or by fetchCommons, never by this
    // call itself.
    this.fetchReverseGeoCording();
    this.fetchHazard();
  }

  /**
   * Only reports the failure; it never clears a flag. Each caller clears its own flag first,
   * otherwise hideIndicator would keep the indicator running.
   */
  final void fetchFailure(Exception exception) {
    hideIndicator();

    LogData logData = new LogData();
    logData.prettyFunction = AppUtil.getTag();
    // A null exception still produces a log entry, with fixed placeholder text in place of the
    // message.
    if (exception != null) {
      logData.message = "Error occured. See exception message in \"response\". ";
      logData.response = exception.getMessage();
    } else {
      logData.message = "Unknown error occured.";
      logData.response = "No exception message.";
    }

    Logger.getInstance().send(this.fragment.getActivity(), logData);
  }

  public void fetchPlace() {
    try {
      Location location = this.location;
      int radius = UserDefaults.getInstance().getRadius();
      // Fixed category and latest-data flag for the places query; the radius comes from the user's
      // stored setting.
      String category = "6";
      boolean hasLatestData = true;
      String urlString = URLStringFactory.URLStringForPlaces(location, radius, category, hasLatestData);

      // A missing URL counts as a failed lookup, so the flag is cleared before reporting.
      if (urlString == null) {
        this.isFetchingPlace = false;
        this.fetchFailure(new Exception("URLString is null."));
        return;
      }
      Log.e(AppUtil.getTag(), urlString);

      String responseBody = HttpClient.getString(urlString);

      this.fetchPlaceSuccess(responseBody);

    } catch (Exception exception) {
      // Catches errors from the request and also from parsing in fetchPlaceSuccess, since that
      // call sits inside the try.
      this.isFetchingPlace = false;
      this.fetchFailure(exception);
    }
  }

  /**
   * Entry point that uses the stored location. The fallback also calls this method again once
   * isGoogle has been switched on.
   */
  private void fetchElevation() {
    Location location = this.location;
    this.fetchElevation(location);
  }

  private void fetchElevation(Location location) {
    // The URL depends on isGoogle, so the retry builds a different request for the same location.
    String urlString = URLStringFactory.URLStringForElevation(location, this.isGoogle, this.fragment.getActivity());

    if (urlString == null) {
      this.isFetchingElevation = false;
      this.fetchFailure(new Exception("URLString is null."));
      return;
    }
    Log.e(AppUtil.getTag(), urlString);

    String responseBody;
    try {
      responseBody = HttpClient.getString(urlString, this.TIMEOUT_MILISEC);

      // Parse once to validate the response; on failure fall back to the Google service
      double elevation = 0;
      if (this.isGoogle) {
        ElevationResponse elevationResponse = new Gson().fromJson(responseBody, ElevationResponse.class);
        // An empty Google result list is reported as a failure with no further retry.
        if (elevationResponse.getResults().size() <= 0) {
          this.isFetchingElevation = false;
          this.fetchFailure(new Exception("Invalid elevation response."));
          return;
        }
        // Only the first result is used.
        Elevation result = (Elevation) elevationResponse.getResults().toArray()[0];
        elevation = result.getElevation();
      } else {
        GSIElevationResponse elevationResponse = new Gson().fromJson(responseBody, GSIElevationResponse.class);
        elevation = elevationResponse.getElevation();
      }

    } catch (Exception exception) {
      // Example: the non-Google request times out after 5000 ms, isGoogle becomes true, and
      // fetchElevation() runs again with a Google URL. If that attempt also throws, the failure is
      // reported and the flag is cleared.
      if (this.isGoogle) {
        this.isFetchingElevation = false;
        this.fetchFailure(exception);
      } else {
        this.isGoogle = true;
        this.fetchElevation();
      }
      return;
    }

    // Reached only after a successful parse, so fetchElevationSuccess parses the same body again,
    // using the same service choice.
    this.fetchElevationSuccess(responseBody);
  }

  private void fetchReverseGeoCording() {
    ReverseGeocoder.getInstance().doReverseGeocode(this.location, false, new ReverseGeocoder.ReverseGeocoderCallback() {

      @Override
      public void reverseGeocodingSuccess(String prefecture, String city) {
        // An empty string is not null, so the name row always ends up with the sub-locality
        // template.
        PlaceInformationLoader.this.activateVisiblityForLocationNameRow(prefecture, city, "");

        // The blocking commons request runs on its own new thread rather than on whatever thread
        // delivered the callback.
        new Thread(() -> PlaceInformationLoader.this.fetchCommons(prefecture, city)).start();
      }

      @Override
      public void reverseGeocodingFailure(Exception exception) {
        // With no prefecture or city, commons cannot be looked up, so its flag is cleared here.
        PlaceInformationLoader.this.isFetchingCommons = false;
        PlaceInformationLoader.this.fetchFailure(exception);
      }
    });
  }

  /**
   * Runs on the thread started from the geocoder callback; every outcome clears isFetchingCommons.
   */
  final void fetchCommons(String prefecture, String city) {
    try {
      String urlString = URLStringFactory.URLStringForCommonsMap(prefecture, city);

      if (urlString == null) {
        this.isFetchingCommons = false;
        this.fetchFailure(new Exception("URLString is null."));
        return;
      }
      Log.e(AppUtil.getTag(), urlString);

      String responseBody = HttpClient.getString(urlString);
      Log.e(AppUtil.getTag(), responseBody);

      this.fetchCommonsSuccess(responseBody);

    } catch (Exception exception) {
      exception.printStackTrace();
      this.isFetchingCommons = false;
      this.fetchFailure(exception);
    }
  }

  private void fetchHazard() {
    try {
      Location location = this.location;
      LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
      String urlString = URLStringFactory.URLForHazard(latLng);

      String responseBody = HttpClient.getString(urlString);

      GeoJSONObject geoJSONObject = GeoJSON.parse(responseBody);

      // Any parsed GeoJSON that is not a FeatureCollection is treated as a failed hazard lookup.
      if (!(geoJSONObject instanceof FeatureCollection)) {
        Exception exception = new Exception("URLString is null.");
        this.isFetchingHazard = false;
        this.fetchFailure(exception);
        return;
      }

      // The collection is serialised back to a JSONObject because the maps-utils GeoJsonLayer
      // takes that form.
      this.fetchHazardSuccess(geoJSONObject.toJSON());

    } catch (Exception exception) {
      this.isFetchingHazard = false;
      this.fetchFailure(exception);
    }
  }

  /**
   * The flag is cleared before parsing, so the indicator can stop once this and the other lookups
   * are done.
   */
  private void fetchPlaceSuccess(String responseBody) {
    this.isFetchingPlace = false;

    PlaceResponse placeResponse = new Gson().fromJson(responseBody, PlaceResponse.class);

    // Only the number of places is shown. For example, three places within the stored radius
    // display a count of 3.
    int count = placeResponse.getPlaces().size();
    this.activateVisiblityForPlaceSummaryTextView(count);
  }

  private void fetchElevationSuccess(String responseBody) {
    this.isFetchingElevation = false;

    double elevation = 0;
    if (this.isGoogle) {
      ElevationResponse elevationResponse = new Gson().fromJson(responseBody, ElevationResponse.class);
      // An empty result list clears the flag but shows no row and does not call hideIndicator.
      if (elevationResponse.getResults().size() <= 0) {
        return;
      }
      Elevation result = (Elevation) elevationResponse.getResults().toArray()[0];
      elevation = result.getElevation();

    } else {
      GSIElevationResponse elevationResponse = new Gson().fromJson(responseBody, GSIElevationResponse.class);
      elevation = elevationResponse.getElevation();
    }
    activateVisiblityForElevationRow(elevation);
  }

  private void fetchCommonsSuccess(String responseBody) {
    Log.e(AppUtil.getTag(), responseBody);

    this.isFetchingCommons = false;

    LabelResponse labelResponse = new Gson().fromJson(responseBody, LabelResponse.class);
    // Only the first entry of each list is used: the commons list feeds the L-alert row and the
    // jmx list feeds the jmx row.
    if (labelResponse.getCommons().size() > 0) {
      Commons commons = (Commons) labelResponse.getCommons().toArray()[0];
      this.activateVisiblityForLAlertRow(commons);
    }
    if (labelResponse.getJmx().size() > 0) {
      Commons commons = (Commons) labelResponse.getJmx().toArray()[0];
      this.activateVisiblityForJmxRow(commons);
    }
  }

  private void fetchHazardSuccess(JSONObject jsonObject) {
    this.isFetchingHazard = false;

    // The layer has no map. It is used only to parse the features, which are never drawn here.
    GeoJsonLayer layer = new GeoJsonLayer(null, jsonObject);

    if (layer.getFeatures() == null) {
      this.hideIndicator();
    }

    List<GeoJsonFeature> features = Lists.newArrayList(layer.getFeatures());

    List<PlaceMapFragment.HazardInformation> hazards = new ArrayList<>();

    // Each fragment helper returns an index into features, or -1 when nothing matches. The order
    // of these four checks sets the list order, which decides which row later gets the key label.
    int landslideWarningSteepTerrainIndex = this.fragment.getHazardMaxRankIndexForSteepTerrain(features);
    if (landslideWarningSteepTerrainIndex != -1) {
      PlaceMapFragment.HazardInformation information = this.fragment.new HazardInformation(features.get(landslideWarningSteepTerrainIndex));
      hazards.add(information);
    }

    int landslideWarningSedimentIndex = this.fragment.getHazardMaxRankIndexForSediment(features);
    if (landslideWarningSedimentIndex != -1) {
      PlaceMapFragment.HazardInformation information = this.fragment.new HazardInformation(features.get(landslideWarningSedimentIndex));
      hazards.add(information);
    }

    int landslideWarningLandslideIndex = this.fragment.getHazardMaxRankIndexForLandslide(features);
    if (landslideWarningLandslideIndex != -1) {
      PlaceMapFragment.HazardInformation information = this.fragment.new HazardInformation(features.get(landslideWarningLandslideIndex));
      hazards.add(information);
    }

    int inundationIndex = this.fragment.getHazardMaxRankIndexForInundation(features);
    if (inundationIndex != -1) {
      PlaceMapFragment.HazardInformation information = this.fragment.new HazardInformation(features.get(inundationIndex));
      hazards.add(information);
    }

    this.activateVisiblityForHazardRow(hazards);
  }

  private void activateVisiblityForPlaceSummaryTextView(int count) {
    this.hideIndicator();

    final int placeCount = count;
    // The text is built on the handler's thread from values captured now, except the radius, which
    // is read again at display time.
    this.fragment.handler.post(() -> {
      // Skips the update if the fragment is detached, because getString needs an attached
      // fragment.
      if (!this.fragment.isAdded()) {
        return;
      }
      final int placeDistance = UserDefaults.getInstance().getRadius();
      this.placeSummaryTextView.setText(String.format(this.fragment.getString(R.string.map_information_place_summary_template), placeDistance, placeCount));
      this.placeSummaryTextView.setVisibility(View.VISIBLE);
    });
  }

  /**
   * Shows the sub-locality template in place of the plain one whenever subLocality is non-null.
   */
  final void activateVisiblityForLocationNameRow(String prefecture, String city, String subLocality) {
    this.hideIndicator();

    this.fragment.handler.post(() -> {
      ((TextView) this.locationNameRow.findViewById(R.id.key)).setText(this.fragment.getString(R.string.map_information_key_location_name));

      TextView valueTextView = (TextView) this.locationNameRow.findViewById(R.id.value);
      valueTextView.setText(String.format(this.fragment.getString(R.string.map_information_value_location_name_template), prefecture, city));

      if (subLocality != null) {
        valueTextView.setText(String.format(this.fragment.getString(R.string.map_information_value_location_name_with_sublocality_template), prefecture, city, subLocality));
      }

      // Information-only rows hide the colour marker and the disclosure arrow.
      this.locationNameRow.findViewById(R.id.annotation_color).setVisibility(View.GONE);
      ((ImageView) this.locationNameRow.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
      this.locationNameRow.setVisibility(View.VISIBLE);
    });
  }

  private void activateVisiblityForElevationRow(double elevation) {
    this.hideIndicator();

    // The elevation double is formatted by the string resource template on the handler's thread.
    this.fragment.handler.post(() -> {
      ((TextView) this.elevationRow.findViewById(R.id.key)).setText(this.fragment.getString(R.string.map_information_key_elevation));
      ((TextView) this.elevationRow.findViewById(R.id.value)).setText(String.format(this.fragment.getString(R.string.map_information_value_elevation_template), elevation));

      this.elevationRow.findViewById(R.id.annotation_color).setVisibility(View.GONE);
      ((ImageView) this.elevationRow.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
      this.elevationRow.setVisibility(View.VISIBLE);
    });
  }

  private void activateVisiblityForJmxRow(Commons commons) {
    this.hideIndicator();

    this.fragment.handler.post(() -> {

      // Only levels 200, 400 and 500 produce a jmx row; any other level leaves it hidden.
      if (!commons.getFeed_level().equals("200") && !commons.getFeed_level().equals("400") && !commons.getFeed_level().equals("500")) {
        return;
      }

      // Resource names are built from the level. For example, level "400" looks up the color
      // map_information_jmx_400 and the string map_information_value_jmx_400. getIdentifier
      // returns 0 when a name does not exist.
      int rankValueColor = this.fragment.getResources().getIdentifier("map_information_jmx_" + commons.getFeed_level(), "color", this.fragment.getActivity().getPackageName());
      int rankValueResId = this.fragment.getResources().getIdentifier("map_information_value_jmx_" + commons.getFeed_level(), "string", this.fragment.getActivity().getPackageName());

      ((TextView) this.jmxRow.findViewById(R.id.key)).setText(this.fragment.getString(R.string.map_information_key_jmx));

      Log.e(AppUtil.getTag(), "Level " + commons.getFeed_level());
      ((TextView) this.jmxRow.findViewById(R.id.value)).setText(this.fragment.getString(rankValueResId));

      this.jmxRow.findViewById(R.id.annotation_color).setBackgroundColor(this.fragment.getResources().getColor(rankValueColor));

      // Tapping the row closes the action sheet and pushes a detail screen. This relies on the
      // parent fragment being a BaseContainerFragment, because of the cast.
      this.jmxRow.setOnClickListener((View v) -> {
        this.fragment.hideActionSheet();

        Bundle bundle = new Bundle();
        // The detail screen gets the category and the commons object itself, not a location.
        bundle.putString("prefecture", null);
        bundle.putString("city", null);
        bundle.putString("category", commons.getCommons_category());
        bundle.putParcelable("commons", commons);
        bundle.putString("navigation_back_text", this.fragment.getString(R.string.navigation_back_button_label));

        CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
        commonsDetailFragment.setArguments(bundle);

        ((BaseContainerFragment) this.fragment.getParentFragment()).pushFragment(commonsDetailFragment, true);
      });

      this.jmxRow.setVisibility(View.VISIBLE);

      ((TextView) this.commonsSectionTitle.findViewById(android.support.v4.R.id.title)).setText(this.fragment.getString(R.string.commons_initial_title_label));
      // Either commons row makes the shared section title visible.
      this.commonsSectionTitle.setVisibility(View.VISIBLE);
    });
  }

  private void activateVisiblityForLAlertRow(Commons commons) {
    this.hideIndicator();

    this.fragment.handler.post(() -> {

      // The L-alert row also accepts level 300, unlike the jmx row.
      if (!commons.getFeed_level().equals("200") && !commons.getFeed_level().equals("300") && !commons.getFeed_level().equals("400") && !commons.getFeed_level().equals("500")) {
        return;
      }

      // Same name-building scheme as the jmx row, but with the l_alert prefix.
      int rankValueColor = this.fragment.getResources().getIdentifier("map_information_l_alert_" + commons.getFeed_level(), "color", this.fragment.getActivity().getPackageName());
      int rankValueResId = this.fragment.getResources().getIdentifier("map_information_value_l_alert_" + commons.getFeed_level(), "string",
          this.fragment.getActivity().getPackageName());

      ((TextView) this.lAlertRow.findViewById(R.id.key)).setText(this.fragment.getString(R.string.map_information_key_jmx));
      ((TextView) this.lAlertRow.findViewById(R.id.value)).setText(this.fragment.getString(rankValueResId));

      this.lAlertRow.findViewById(R.id.annotation_color).setBackgroundColor(this.fragment.getResources().getColor(rankValueColor));

      // Opens the same detail screen as the jmx row, built from this row's commons entry.
      this.lAlertRow.setOnClickListener((View v) -> {
        this.fragment.hideActionSheet();

        Bundle bundle = new Bundle();
        bundle.putString("prefecture", null);
        bundle.putString("city", null);
        bundle.putString("category", commons.getCommons_category());
        bundle.putParcelable("commons", commons);
        bundle.putString("navigation_back_text", this.fragment.getString(R.string.navigation_back_button_label));

        CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
        commonsDetailFragment.setArguments(bundle);

        ((BaseContainerFragment) this.fragment.getParentFragment()).pushFragment(commonsDetailFragment, true);
      });

      this.lAlertRow.setVisibility(View.VISIBLE);

      ((TextView) this.commonsSectionTitle.findViewById(android.support.v4.R.id.title)).setText(this.fragment.getString(R.string.commons_initial_title_label));
      this.commonsSectionTitle.setVisibility(View.VISIBLE);
    });
  }

  /**
   * The list arrives in steep terrain, sediment, landslide, inundation order, as built in
   * fetchHazardSuccess. Each entry goes to the row that matches its type.
   */
  private void activateVisiblityForHazardRow(List<PlaceMapFragment.HazardInformation> hazards) {
    this.hideIndicator();

    this.fragment.handler.post(() -> {
      // Only the first configured hazard row gets the key label
      boolean hasActivated = false;
      Iterator<PlaceMapFragment.HazardInformation> informationItr = hazards.iterator();
      while (informationItr.hasNext()) {
        PlaceMapFragment.HazardInformation landslideWarningInformation = informationItr.next();

        // Example: if the list has only sediment and inundation types, the sediment row gets the
        // hazard key label and the inundation row shows its value with no key.
        if (landslideWarningInformation.getType().equals("landslide_warning_steep_terrain")) {
          this.configureHazardRow(this.hazardLandslideWarningSteepTerrainRow, landslideWarningInformation, hasActivated);

          ((TextView) this.hazardLandslideWarningSectionTitle.findViewById(android.support.v4.R.id.title)).setText(this.fragment.getString(R.string.map_hazard_landslide_warning_title));
          this.hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);

          hasActivated = true;
        }

        if (landslideWarningInformation.getType().equals("landslide_warning_sediment")) {
          this.configureHazardRow(this.hazardLandslideWarningSedimentRow, landslideWarningInformation, hasActivated);

          ((TextView) this.hazardLandslideWarningSectionTitle.findViewById(android.support.v4.R.id.title)).setText(this.fragment.getString(R.string.map_hazard_landslide_warning_title));
          this.hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);

          hasActivated = true;
        }

        if (landslideWarningInformation.getType().equals("landslide_warning_landslide")) {
          this.configureHazardRow(this.hazardLandslideWarningLandslideRow, landslideWarningInformation, hasActivated);

          ((TextView) this.hazardLandslideWarningSectionTitle.findViewById(android.support.v4.R.id.title)).setText(this.fragment.getString(R.string.map_hazard_landslide_warning_title));
          this.hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);

          hasActivated = true;
        }

        // Inundation uses its own section title, separate from the landslide section.
        if (landslideWarningInformation.getType().equals("inundation")) {
          this.configureHazardRow(this.hazardInundationRow, landslideWarningInformation, hasActivated);

          ((TextView) this.hazardInundationSectionTitle.findViewById(android.support.v4.R.id.title)).setText(this.fragment.getString(R.string.map_hazard_inundation_title));
          this.hazardInundationSectionTitle.setVisibility(View.VISIBLE);

          hasActivated = true;
        }

      }

    });

  }

  /**
   * Fills the value and marker colour from the hazard entry. The key label is set only while no
   * earlier row has been activated, so the group shows a single heading.
   */
  private void configureHazardRow(LinearLayout row, PlaceMapFragment.HazardInformation information, boolean hasActivated) {
    ((TextView) row.findViewById(R.id.value)).setText(information.getTitle());

    row.findViewById(R.id.annotation_color).setBackgroundColor(information.getColor());

    if (!hasActivated) {
      ((TextView) row.findViewById(R.id.key)).setText(this.fragment.getString(R.string.map_information_key_hazard));
    }

    ((ImageView) row.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
    row.setVisibility(View.VISIBLE);
  }

  /**
   * Stops the indicator only when no lookup is still marked in progress. Each caller clears its
   * own flag first, so the last lookup to finish is the one that stops it.
   */
  private void hideIndicator() {
    if (this.isFetchingPlace || this.isFetchingElevation || this.isFetchingCommons || this.isFetchingHazard) {
      return;
    }
    this.fragment.handler.post(() -> this.indicatorView.stop());
  }

}
