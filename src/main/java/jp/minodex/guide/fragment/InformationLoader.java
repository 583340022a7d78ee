/*
 * Gathers information about one location on a background thread and fills the home screen rows
 * with it: nearby place count, elevation, place name, evacuation and weather alerts, and hazard
 * zones. run() marks all four fetches as in progress, then calls the place, elevation,
 * reverse-geocode and hazard fetches in turn, and the geocode callback starts the commons fetch on
 * its own thread. Each fetch clears its own isFetching flag on success or failure, and
 * hideIndicator stops the activity indicator only once all four are clear. Every view change is
 * posted to the fragment's handler and skipped if the fragment is no longer added.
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
 * Rows passed in are expected to contain key, value, annotation_color and
 * accessory_disclosure_indicator children, and section titles a support-library title view; the
 * loader only fills rows and makes them visible, never hides them again.
 */
class InformationLoader implements Runnable {
	
	/**
	 * Timeout in milliseconds used only for the elevation request; the place, commons and hazard
	 * requests call HttpClient.getString without one.
	 */
	private final int TIMEOUT_MILISEC = 5000;

	final HomeFragment homeFragment;
	
	final Location location;

    final TextView placeSummaryTextView;
    final LinearLayout locationNameRow;
    final LinearLayout elevationRow;
    final LinearLayout jmxRow; //!< 気象庁気象情報 Row
    final LinearLayout commonsSectionTitle; //!< 災害情報 SectionTitle
    final LinearLayout lAlertRow; //!< 避難勧告発令状況のRow
    final LinearLayout hazardLandslideWarningSteepTerrainRow; //!< 土砂災害警戒区域（急傾斜地）のRow
    final LinearLayout hazardLandslideWarningSectionTitle; //!< 土砂災害警戒区域 SectionTitle
    final LinearLayout hazardLandslideWarningSedimentRow; //!< 土砂災害警戒区域（土石流）のRow
    final LinearLayout hazardLandslideWarningLandslideRow; //!< 土砂災害警戒区域（地すべり）のRow
    final LinearLayout hazardInundationRow; //!< 浸水区域のRow
    final LinearLayout hazardInundationSectionTitle; //!< 浸水区域 SectionTitle
	final ActivityIndicatorView indicatorView;
	
	/**
	 * Selects the elevation source: false queries GSI, true Google. It flips to true on the first
	 * GSI failure and is read again by fetchElevationSuccess to pick the matching parser, so it
	 * must not change between the request and that call.
	 */
	private boolean isGoogle = false;
	/**
	 * One flag per fetch; volatile because the commons fetch runs on a separate thread while
	 * hideIndicator reads all four.
	 */
	private volatile boolean isFetchingPlace = false;
	private volatile boolean isFetchingElevation = false;
	/**
	 * Package-private so ReverseGeocodeCallback can clear it when geocoding fails and fetchCommons
	 * never runs.
	 */
	volatile boolean isFetchingCommons = false;
	private volatile boolean isFetchingHazard = false;

    InformationLoader(HomeFragment homeFragment, Location location, TextView placeSummaryTextView, LinearLayout locationNameRow, LinearLayout elevationRow, LinearLayout jmxRow, LinearLayout commonsSectionTitle, LinearLayout lAlertRow, LinearLayout hazardLandslideWarningSteepTerrainRow, LinearLayout hazardLandslideWarningSectionTitle, LinearLayout hazardLandslideWarningSedimentRow, LinearLayout hazardLandslideWarningLandslideRow, LinearLayout hazardInundationRow, LinearLayout hazardInundationSectionTitle, ActivityIndicatorView indicatorView) {
		super();
		this.homeFragment = homeFragment;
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
		// All flags are raised before any fetch starts, so one that finishes early cannot find the
		// others clear and stop the indicator too soon.
		isFetchingPlace = true;
		isFetchingElevation = true;
		isFetchingCommons = true;
		isFetchingHazard = true;
		// Place, elevation and hazard run one after another on this thread; commons runs on a
		// thread started from the geocode callback, so its finish relative to the others isn't
		// fixed.
		fetchPlace();
		fetchElevation();
		fetchReverseGeoCording();
		fetchHazard();
	}

	//-------------------------------------------------------------
	// 失敗
	//-------------------------------------------------------------
	/**
	 * 取得失敗
	 * @param e
	 */
	final void fetchFailure(Exception e) {
		// Callers clear their own flag before calling this, so the indicator stops here if the
		// failing fetch was the last one outstanding. A null exception is logged with fixed
		// placeholder text.
		hideIndicator();
		LogData logData = new LogData();
		logData.prettyFunction = AppUtil.getTag();
		if(e != null) {
			logData.message = "Error occured. See exception message in \"response\". ";
			logData.response = e.getMessage();
		} else {
			logData.message = "Unknown error occured.";
			logData.response = "No exception message.";
		}

        Logger.getInstance().send(homeFragment.getActivity(), logData);
	}
	
	//-------------------------------------------------------------
	// 情報スポット
	//-------------------------------------------------------------
	/**
	 * 情報スポット取得
	 */
	public void fetchPlace() {
		try {
			// The user's radius also appears in the summary text; a limit of 6 is passed into the
			// URL.
			final int radius = UserDefaults.getInstance().getRadius();
			final int limit = 6;
			String urlString = URLStringFactory.URLStringForPlaces(location, radius, String.valueOf(limit), true);
			// A null URL counts as a failure; the flag is cleared first so fetchFailure can stop
			// the indicator.
			if(urlString == null) {
				isFetchingPlace = false;
				fetchFailure(new Exception("URLString is null."));
				return;
			}
			Log.e(AppUtil.getTag(), urlString);
			String response = HttpClient.getString(urlString);
			// A parse error inside fetchPlaceSuccess is caught below and reported like a network
			// error.
			fetchPlaceSuccess(response);
		} catch (Exception e) {
			isFetchingPlace = false;
			fetchFailure(e);
		}
	}
	
	//-------------------------------------------------------------
	// 標高
	//-------------------------------------------------------------
	/**
	 * 標高取得
	 */
	private void fetchElevation() {
		fetchElevation(location);
	}

	/**
	 * 標高取得<br />
	 * 国土地理院で失敗した場合は Google で再取得する
	 * @param location
	 */
	private void fetchElevation(Location location) {
		// The URL depends on isGoogle, so this one method serves both the GSI attempt and the
		// Google retry.
		String urlString = URLStringFactory.URLStringForElevation(location, isGoogle, homeFragment.getActivity());
		// A null URL ends the elevation fetch without trying the other source.
		if(urlString == null) {
			isFetchingElevation = false;
			fetchFailure(new Exception("URLString is null."));
			return;
		}
		Log.e(AppUtil.getTag(), urlString);

		String response;
		try {
			// The response is parsed here as well as in fetchElevationSuccess, so a malformed
			// response throws inside this try and reaches the fallback below.
			response = HttpClient.getString(urlString, TIMEOUT_MILISEC);
			if(isGoogle) {
				Gson gson = new Gson();
				ElevationResponse elevationResponse = gson.fromJson(response, ElevationResponse.class);
				// An empty Google result list is reported as a failure with no further retry.
				if(elevationResponse.getResults().size() <= 0) {
					isFetchingElevation = false;
					fetchFailure(new Exception("Invalid elevation response."));
					return;
				}
				// The value is discarded; reading it only makes a bad first result throw inside
				// the try.
				Double.valueOf(((Elevation) elevationResponse.getResults().toArray()[0]).getElevation());
			} else {
				GSIElevationResponse gsiElevationResponse = new Gson().fromJson(response, GSIElevationResponse.class);
				Double.valueOf(gsiElevationResponse.getElevation());
			}
		} catch (Exception e) {
			// A GSI failure switches to Google and retries once through the no-argument overload;
			// a failure on Google ends the fetch. For example, a GSI timeout after 5000 ms leads
			// to one Google request, and if that also throws, fetchFailure gets its exception.
			if(isGoogle) {
				isFetchingElevation = false;
				fetchFailure(e);
			} else {
				isGoogle = true;
				fetchElevation();
			}
			// Returns whether or not a retry ran, since the retry reports its own success or
			// failure.
			return;
		}

		fetchElevationSuccess(response);
	}
	
	//-------------------------------------------------------------
	// 逆ジオコーディング
	//-------------------------------------------------------------
	/** 逆ジオコーディング */
	private void fetchReverseGeoCording() {
		// Results arrive in ReverseGeocodeCallback, which shows the place name and starts
		// fetchCommons on success, or clears the commons flag on failure.
		ReverseGeocoder.getInstance().doReverseGeocode(location, false, new ReverseGeocodeCallback(this));
	}
	
	//-------------------------------------------------------------
	// 災害情報・災害履歴
	//-------------------------------------------------------------
	/**
	 * 災害情報・災害履歴
	 * @param prefecture
	 * @param city
	 */
	final void fetchCommons(String prefecture, String city) {
		// Runs on the thread ReverseGeocodeCallback starts, with the prefecture and city it
		// received.
		try {
			String urlString = URLStringFactory.URLStringForCommonsMap(prefecture, city);
			if(urlString == null) {
				isFetchingCommons = false;
				fetchFailure(new Exception("URLString is null."));
				return;
			}
			Log.e(AppUtil.getTag(), urlString);
			String response = HttpClient.getString(urlString);
			Log.e(AppUtil.getTag(), response);
			fetchCommonsSuccess(response);
		} catch (Exception e) {
            e.printStackTrace();
			isFetchingCommons = false;
			fetchFailure(e);
		}
	}

	//-------------------------------------------------------------
	// ハザード情報
	//-------------------------------------------------------------
	/**
	 * ハザード情報取得
	 */
	private void fetchHazard() {
		try {
			// The URL is built from the raw latitude and longitude; a response that doesn't parse
			// as a FeatureCollection is reported as a failure.
			String urlString = URLStringFactory.URLForHazard(new LatLng(location.getLatitude(), location.getLongitude()));
			String response = HttpClient.getString(urlString);
			GeoJSONObject json = GeoJSON.parse(response);
			if(!(json instanceof FeatureCollection)) {
				Exception e = new Exception("URLString is null.");
				isFetchingHazard = false;
				fetchFailure(e);
				return;
			}

			FeatureCollection featureCollection = (FeatureCollection) json;
			// Converted back to a JSONObject because GeoJsonLayer in fetchHazardSuccess takes
			// org.json input.
			JSONObject jsonObject = featureCollection.toJSON();
			fetchHazardSuccess(jsonObject);
		} catch (Exception e) {
			isFetchingHazard = false;
			fetchFailure(e);
		}
	}

	//-------------------------------------------------------------
	// 成功
	//-------------------------------------------------------------
	/**
	 * 情報スポット取得成功
	 * @param response
	 */
	private void fetchPlaceSuccess(String response) {
		// The flag is cleared before activateVisiblityForPlaceSummaryTextView calls hideIndicator,
		// so the indicator can stop if this was the last fetch. Only the number of places is used.
		isFetchingPlace = false;
		Gson gson = new Gson();
		PlaceResponse placeResponse = gson.fromJson(response, PlaceResponse.class);
		int size = placeResponse.getPlaces().size();
		activateVisiblityForPlaceSummaryTextView(size);
	}
	
	/**
	 * 標高取得成功
	 * @param response
	 */
	private void fetchElevationSuccess(String response) {
		// isGoogle tells which source produced this response, since a GSI failure set it before
		// the Google retry.
		isFetchingElevation = false;
		if(isGoogle) {
			Gson gson = new Gson();
			ElevationResponse elevationResponse = gson.fromJson((String) response, ElevationResponse.class);
			// An empty result list shows no elevation row; the flag is already cleared above.
			if(elevationResponse.getResults().size() <= 0) return;
			activateVisiblityForElevationRow(Double.valueOf(((Elevation) elevationResponse.getResults().toArray()[0]).getElevation()));
		} else {
			Gson gson = new Gson();
			GSIElevationResponse elevationResponse = gson.fromJson((String) response, GSIElevationResponse.class);
			double elevation = elevationResponse.getElevation();
			activateVisiblityForElevationRow(Double.valueOf(elevation));
		}
	}
	
	/**
	 * 災害情報・災害履歴
	 * @param response
	 */
	private void fetchCommonsSuccess(String response) {
		Log.e(AppUtil.getTag(), response);
		// The flag is cleared and hideIndicator called before parsing, because neither row method
		// below runs when both lists are empty.
		isFetchingCommons = false;
		hideIndicator();
		Gson gson = new Gson();
		LabelResponse labelResponse = gson.fromJson(response, LabelResponse.class);
		// Only the first entry of each list is shown: commons feeds the evacuation row and jmx the
		// weather row. Both set the same section title, so it appears if either row does.
		if(labelResponse.getCommons().size() > 0) {
			// 避難勧告発令状況
			Commons commons = (Commons) labelResponse.getCommons().toArray()[0];
			activateVisiblityForLAlertRow(commons);
		}
		if(labelResponse.getJmx().size() > 0) {
			// 気象庁気象情報
			Commons jmx = (Commons) labelResponse.getJmx().toArray()[0];
			activateVisiblityForJmxRow(jmx);
		}
	}

	/**
	 * ハザード情報取得成功
	 * @param jsonObject
	 */
	private void fetchHazardSuccess(JSONObject jsonObject) {
		// Each getHazardMaxRankIndexFor… method returns an index into features or -1, so at most
		// one feature per category is kept, in the order steep terrain, sediment, landslide,
		// inundation.
		isFetchingHazard = false;

		// Built with a null map; here it only turns the JSON into GeoJsonFeature objects.
		GeoJsonLayer layer = new GeoJsonLayer(null, jsonObject);
		if(layer.getFeatures() == null) {
			hideIndicator();
		}
		List<GeoJsonFeature> features = Lists.newArrayList(layer.getFeatures());
		List<HomeFragment.HazardInformation> hazards = new ArrayList<>();

		int landslide1_index = homeFragment.getHazardMaxRankIndexForSteepTerrain(features);
		if(landslide1_index != -1) hazards.add(homeFragment.new HazardInformation(features.get(landslide1_index)));
		int landslide2_index = homeFragment.getHazardMaxRankIndexForSediment(features);
		if(landslide2_index != -1) hazards.add(homeFragment.new HazardInformation(features.get(landslide2_index)));
		int landslide3_index = homeFragment.getHazardMaxRankIndexForLandslide(features);
		if(landslide3_index != -1) hazards.add(homeFragment.new HazardInformation(features.get(landslide3_index)));
		int inundation_index = homeFragment.getHazardMaxRankIndexForInundation(features);
		if(inundation_index != -1) hazards.add(homeFragment.new HazardInformation(features.get(inundation_index)));

		activateVisiblityForHazardRow(hazards);
	}

	//-------------------------------------------------------------
	//	有効化
	//-------------------------------------------------------------
	/**
	 * 情報スポットを表示
	 * @param count
	 */
	private void activateVisiblityForPlaceSummaryTextView(final int count) {
		hideIndicator();
		// The view work is posted to the fragment's handler, and isAdded is checked when it runs,
		// since the fragment may have been detached during the network call.
		homeFragment.handler.post(() -> {
			if(homeFragment.isAdded()) {
				// For example, radius 500 and 3 places fill the template's two integer slots with
				// 500 and 3.
				String text = String.format(
						homeFragment.getString(R.string.map_information_place_summary_template),
						Integer.valueOf(UserDefaults.getInstance().getRadius()),
						Integer.valueOf(count));
				placeSummaryTextView.setText(text);
				placeSummaryTextView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * 所在地を表示
	 * @param prefecture
	 * @param city
	 * @param sublocality
	 */
	final void activateVisiblityForLocationNameRow(final String prefecture, final String city, final String sublocality) {
		// The place name has no flag of its own; it belongs to the commons step, whose flag stays
		// raised until fetchCommons finishes.
		hideIndicator();
		homeFragment.handler.post(() -> {
			if(!homeFragment.isAdded()) return;
			// 所在地
			TextView keyTextView = (TextView) locationNameRow.findViewById(R.id.key);
			keyTextView.setText(homeFragment.getString(R.string.map_information_key_location_name));
			TextView locationNameTextView = (TextView) locationNameRow.findViewById(R.id.value);
			// The two-part template is set first and replaced by the three-part one whenever
			// sublocality is non-null; ReverseGeocodeCallback passes "", which is non-null, so
			// that call ends with the three-part template and an empty third value.
			String locationName = String.format(
					homeFragment.getString(R.string.map_information_value_location_name_template),
					prefecture, city);
			locationNameTextView.setText(locationName);
			if(sublocality != null) {
				locationName = String.format(
						homeFragment.getString(R.string.map_information_value_location_name_with_sublocality_template),
						prefecture, city, sublocality);
				locationNameTextView.setText(locationName);
			}
			// This row has no colour level and no click listener, so both the colour block and the
			// arrow are hidden.
			locationNameRow.findViewById(R.id.annotation_color).setVisibility(View.GONE);
			ImageView imageView = (ImageView) locationNameRow.findViewById(R.id.accessory_disclosure_indicator);
			imageView.setVisibility(View.GONE);
			locationNameRow.setVisibility(View.VISIBLE);
		});
	}
	
	/**
	 * 標高を表示
	 * @param elevation
	 */
	private void activateVisiblityForElevationRow(final double elevation) {
		hideIndicator();
		homeFragment.handler.post(() -> {
			if(!homeFragment.isAdded()) return;
			// 標高
			TextView keyTextView = (TextView) elevationRow.findViewById(R.id.key);
			keyTextView.setText(homeFragment.getString(R.string.map_information_key_elevation));
			TextView valueTextView = (TextView) elevationRow.findViewById(R.id.value);
			// The elevation is passed as a double, so the template's format specifier must accept
			// a floating value.
			String value = String.format(
					homeFragment.getString(R.string.map_information_value_elevation_template),
					elevation);
			valueTextView.setText(value);
			elevationRow.findViewById(R.id.annotation_color).setVisibility(View.GONE);
			ImageView imageView = (ImageView) elevationRow.findViewById(R.id.accessory_disclosure_indicator);
			imageView.setVisibility(View.GONE);
			elevationRow.setVisibility(View.VISIBLE);
		});
	}

	/**
	 * 気象庁気象情報
	 * @param jmx
	 */
	private void activateVisiblityForJmxRow(final Commons jmx) {
		hideIndicator();
		homeFragment.handler.post(() -> {
			if (!homeFragment.isAdded()) return;
			// Nothing is shown when the level is missing or not 200, 400 or 500; the row keeps its
			// earlier visibility.
			if (jmx.getFeed_level() == null) return;
			// レベル「200」、「400」、「500」の場合のみ
			if (!jmx.getFeed_level().equals("200") && !jmx.getFeed_level().equals("400") && !jmx.getFeed_level().equals("500"))
				return;
			// Resource names are built from the level: level "400" looks up color
			// map_information_jmx_400 and string map_information_value_jmx_400, so each accepted
			// level needs both resources; getIdentifier returns 0 for a missing name.
			int colorID = homeFragment.getResources().getIdentifier("map_information_jmx_" + jmx.getFeed_level(), "color", homeFragment.getActivity().getPackageName());
			int strID = homeFragment.getResources().getIdentifier("map_information_value_jmx_" + jmx.getFeed_level(), "string", homeFragment.getActivity().getPackageName());
			TextView keyTextView = (TextView) jmxRow.findViewById(R.id.key);
			keyTextView.setText(homeFragment.getString(R.string.map_information_key_jmx));
			Log.e(AppUtil.getTag(), "Level " + jmx.getFeed_level());
			TextView valueTextView = (TextView) jmxRow.findViewById(R.id.value);
			valueTextView.setText(homeFragment.getString(strID));
			jmxRow.findViewById(R.id.annotation_color).setBackgroundColor(homeFragment.getResources().getColor(colorID));
			// Tapping hides the action sheet and pushes a CommonsDetailFragment carrying this
			// entry, with prefecture and city set to null; the parent fragment must be a
			// BaseContainerFragment for the cast to succeed.
			jmxRow.setOnClickListener(v -> {
				homeFragment.hideActionSheet();
				Bundle bundle = new Bundle();
				bundle.putString("prefecture", null);
				bundle.putString("city", null);
				bundle.putString("category", jmx.getCommons_category());
				bundle.putParcelable("commons", jmx);
				bundle.putString("navigation_back_text", homeFragment.getString(
						R.string.navigation_back_button_label));
				CommonsDetailFragment fragment = new CommonsDetailFragment();
				fragment.setArguments(bundle);
				((BaseContainerFragment) homeFragment.getParentFragment()).pushFragment(fragment, true);
			});
			jmxRow.setVisibility(View.VISIBLE);
			TextView titleTextView = (TextView) commonsSectionTitle.findViewById(android.support.v4.R.id.title);
			titleTextView.setText(homeFragment.getString(R.string.commons_initial_title_label));
			commonsSectionTitle.setVisibility(View.VISIBLE);
		});
	}

	/**
	 * 避難勧告発令状況
	 * @param lAlert
	 */
	private void activateVisiblityForLAlertRow(final Commons lAlert) {
		hideIndicator();
		homeFragment.handler.post(() -> {
			if (!homeFragment.isAdded()) return;
			// Accepts levels 200 through 600 in steps of 100; level "300" maps to color
			// map_information_l_alert_300 and string
			// value_location_analysis_commons_evacuation_order_300.
			if (lAlert == null) return;
			if (lAlert.getFeed_level() == null) return;
			// レベル「200」、「300」、「400」、「500」、「600」の場合のみ
			if (!lAlert.getFeed_level().equals("200") &&
					!lAlert.getFeed_level().equals("300") &&
					!lAlert.getFeed_level().equals("400") &&
					!lAlert.getFeed_level().equals("500") &&
					!lAlert.getFeed_level().equals("600")) return;
			int colorID = homeFragment.getResources().getIdentifier(
					"map_information_l_alert_" + lAlert.getFeed_level(), "color",
					homeFragment.getActivity().getPackageName());
			int strID = homeFragment.getResources().getIdentifier(
					"value_location_analysis_commons_evacuation_order_" + lAlert.getFeed_level(), "string",
					homeFragment.getActivity().getPackageName());
			TextView keyTextView = (TextView) lAlertRow.findViewById(R.id.key);
			keyTextView.setText(homeFragment.getString(R.string.map_information_key_l_alert));
			TextView valueTextView = (TextView) lAlertRow.findViewById(R.id.value);
			valueTextView.setText(homeFragment.getString(strID));
			lAlertRow.findViewById(R.id.annotation_color).setBackgroundColor(homeFragment.getResources().getColor(colorID));
			// Same detail navigation as the weather row, with this alert as the commons argument.
			lAlertRow.setOnClickListener(v -> {
				homeFragment.hideActionSheet();
				Bundle bundle = new Bundle();
				bundle.putString("prefecture", null);
				bundle.putString("city", null);
				bundle.putString("category", lAlert.getCommons_category());
				bundle.putParcelable("commons", lAlert);
				bundle.putString("navigation_back_text", homeFragment.getString(
						R.string.navigation_back_button_label));
				CommonsDetailFragment fragment = new CommonsDetailFragment();
				fragment.setArguments(bundle);
				((BaseContainerFragment) homeFragment.getParentFragment()).pushFragment(fragment, true);
			});
			lAlertRow.setVisibility(View.VISIBLE);
			TextView titleTextView = (TextView) commonsSectionTitle.findViewById(android.support.v4.R.id.title);
			titleTextView.setText(homeFragment.getString(R.string.commons_initial_title_label));
			commonsSectionTitle.setVisibility(View.VISIBLE);
		});
	}

	/**
	 * ハザード情報
	 * @param hazards
	 */
	private void activateVisiblityForHazardRow(final List<HomeFragment.HazardInformation> hazards) {
		hideIndicator();
		homeFragment.handler.post(() -> {
			if(!homeFragment.isAdded()) return;
			// configureHazardRow writes the key label only while isFound is false, so only the
			// first hazard row configured is labelled. With just sediment and inundation present,
			// the sediment row gets the label and the inundation row keeps its existing key text.
			boolean isFound = false;
			for (HomeFragment.HazardInformation hazard : hazards) {
				// The three landslide types share one section title, which may be set up to three
				// times with the same text; types matching no branch are ignored.
				if(hazard.getType().equals("landslide_warning_steep_terrain")) {
					configureHazardRow(hazardLandslideWarningSteepTerrainRow, hazard, isFound);
					TextView titleTextView = (TextView) hazardLandslideWarningSectionTitle.findViewById(android.support.v4.R.id.title);
					titleTextView.setText(homeFragment.getString(R.string.map_hazard_landslide_warning_title));
					hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);
					isFound = true;
				}
				if(hazard.getType().equals("landslide_warning_sediment")) {
					configureHazardRow(hazardLandslideWarningSedimentRow, hazard, isFound);
					TextView titleTextView = (TextView) hazardLandslideWarningSectionTitle.findViewById(android.support.v4.R.id.title);
					titleTextView.setText(homeFragment.getString(R.string.map_hazard_landslide_warning_title));
					hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);
					isFound = true;
				}
				if(hazard.getType().equals("landslide_warning_landslide")) {
					configureHazardRow(hazardLandslideWarningLandslideRow, hazard, isFound);
					TextView titleTextView = (TextView) hazardLandslideWarningSectionTitle.findViewById(android.support.v4.R.id.title);
					titleTextView.setText(homeFragment.getString(R.string.map_hazard_landslide_warning_title));
					hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);
					isFound = true;
				}
				if(hazard.getType().equals("inundation")) {
					configureHazardRow(hazardInundationRow, hazard, isFound);
					TextView titleTextView = (TextView) hazardInundationSectionTitle.findViewById(android.support.v4.R.id.title);
					titleTextView.setText(homeFragment.getString(R.string.map_hazard_inundation_title));
					hazardInundationSectionTitle.setVisibility(View.VISIBLE);
					isFound = true;
				}
			}
		});
	}

	/**
	 * ハザード情報の項目設定
	 * @param rowView
	 * @param hazard
	 * @param isFound
	 */
	private void configureHazardRow(LinearLayout rowView, HomeFragment.HazardInformation hazard, boolean isFound) {
		// Runs on the handler thread, called only from the posted block above; the title and
		// colour come from the HazardInformation.
		TextView valueTextView = (TextView) rowView.findViewById(R.id.value);
		valueTextView.setText(hazard.getTitle());
		rowView.findViewById(R.id.annotation_color).setBackgroundColor(hazard.getColor());
		if(!isFound) {
			TextView keyTextView = (TextView) rowView.findViewById(R.id.key);
			keyTextView.setText(homeFragment.getString(R.string.map_information_key_hazard));
		}
		ImageView imageView = (ImageView) rowView.findViewById(R.id.accessory_disclosure_indicator);
		imageView.setVisibility(View.GONE);
		rowView.setVisibility(View.VISIBLE);
	}

	/**
	 * インディケータを非表示に
	 */
	private void hideIndicator() {
		// Does nothing while any fetch is outstanding. Since each caller clears its own flag
		// first, the last fetch to finish triggers the stop; more than one late caller may each
		// post it.
		if(!isFetchingPlace && !isFetchingElevation && !isFetchingCommons && !isFetchingHazard) {
			homeFragment.handler.post(() -> indicatorView.stop());
		}
	}
	
}
