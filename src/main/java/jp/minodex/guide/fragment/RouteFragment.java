/*
 * Shows a walking route on a map to the place carried in markerExtra and turns the camera to
 * follow the device's heading. onCreateView builds the location client and map view; onResume
 * requests the map asynchronously, and onMapReady stores it, connects the client and starts
 * RouteController's fetch. setDirections takes a Directions JSON response, draws polylines and
 * markers, shows the route summary as the title, and starts the one-second rendering loop, compass
 * updates and the map's location listener. render sets only the camera bearing, taken from the
 * location's bearing when it has one and otherwise from the last compass heading. onPause stops
 * the loop, disconnects the client and stops MotionManager.
 */
package jp.minodex.guide.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.json.google.response.DirectionsResponse;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.MarkerExtra;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.sensor.MotionManager;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.net.controller.RouteController;

public class RouteFragment extends Fragment
						   implements CoreMapView.OnMapEventListener,
									  OnMapReadyCallback,
									  GoogleMap.OnMapLoadedCallback {
	
	private View view;
	
	private String navigationBackText;
	
	private String travelMode;
	
	private RouteController controller;
	
	private MarkerExtra markerExtra;
	
	private CoreMapView mapView;
	
	private String summary;
	
	private GoogleApiClient googleApiClient;
	
	/**
	 * Last compass heading from MotionManager, used by render when the location has no bearing.
	 */
	float heading = 0.0f;
	
	private Handler renderingHandler = new Handler();
	
	private Runnable renderer = new Runnable() {
		@Override
		public void run() {
			// Renders with no location, so render falls back to the one held by
			// CoreLocationManager.
			render(null);
			// Reposts itself every 1000 ms until onPause removes it; onResume does not post it, so
			// it restarts only when setDirections runs.
			renderingHandler.postDelayed(renderer, 1000);
		}
	};
	
	GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle bundle) {
			Log.e(AppUtil.getTag(), "Connected !");
			
			LocationRequest mLocationRequest = LocationRequest.create();
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// Updates are requested every 10000 ms; the fastest interval, 1000 / 60, is integer
			// division giving 16 ms.
			mLocationRequest.setInterval(10000);
			mLocationRequest.setFastestInterval(1000 / 60);
			
			// With neither fine nor coarse permission, no updates are requested and render is
			// driven only by the timer and the map's location listener.
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
				return;
			}
			// The returned location is discarded.
			LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
			
			LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, locationListener);
		}
		
		@Override
		public void onConnectionSuspended(int i) {
		}
	};
	
	GoogleApiClient.OnConnectionFailedListener failedListener = new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
		}
	};
	
	/**
	 * Each fused location update renders with that location's bearing when it has one.
	 */
	LocationListener locationListener = location -> render(location);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null) {
			markerExtra = getArguments().getParcelable("marker_extra");
			navigationBackText = getArguments().getString("navigation_back_text");
		}
		
		// detach view from parent
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		
		// A new client is built on each view creation; it is connected in onMapReady and
		// disconnected in onPause.
		googleApiClient = new GoogleApiClient.Builder(getActivity())
				.addApi(LocationServices.API)
				.addConnectionCallbacks(connectionCallbacks)
				.addOnConnectionFailedListener(failedListener)
				.build();
		
		// setup layout
		try {
			view = inflater.inflate(R.layout.route_fragment, null);
			
			controller = new RouteController(this);
			
			// Fixed to walking and exposed through getTravelMode.
			travelMode = "walking";
			
			if (view != null) {
				MapsInitializer.initialize(getActivity());
				
				// create map view instance
				mapView = view.findViewById(R.id.map);
				// start (re)generating a map
				mapView.onCreate(savedInstanceState);
				// initialize map elements
				mapView.initializeMap();
				// set map-related listener
				mapView.setListener(this);
				mapView.setFragment(this);
			}
			
			setupLayout();
		} catch (Exception e) {
			Log.e(AppUtil.getTag(), "Exception occured.", e);
			// Any exception leaves the fragment with no view; mapView may already be set at that
			// point.
			return null;
		}
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (mapView != null) {
			mapView.onResume();
			// Requested on every resume, so onMapReady, and with it connect and fetch, runs again
			// after each resume.
			mapView.getMapAsync(this);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (mapView != null) {
			mapView.onPause();
		}
		
		// stop rendering timer
		renderingHandler.removeCallbacks(renderer);
		googleApiClient.disconnect();
		MotionManager.getInstance().stop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mapView != null) {
			mapView.onDestroy();
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		mapView.setMap(map);
		googleApiClient.connect();
		controller.fetch();
	}
	
	private void setupLayout() {
		// navigation
		setupNavigation();
		// map related subview (buttons, etc.)
		setupMapSubview();
	}
	
	private void setupNavigation() {
		LinearLayout navigation = view.findViewById(R.id.navigation);
		
		// initialize title
		LinearLayout titleLayout = navigation.findViewById(R.id.navigation_title);
		TextView titleTextView = titleLayout.findViewById(R.id.title);
		// summary is null until setDirections stores it and calls this method again.
		titleTextView.setText(summary);
		
		// initialize left button
		View leftLayout = navigation.findViewById(R.id.left_button);
		ImageView leftImageView = leftLayout.findViewById(R.id.image);
		leftImageView.setImageResource(R.drawable.navigation_back_indicator);
		TextView leftTitleTextView = leftLayout.findViewById(R.id.title);
		// Same rule as the settings screen: only labels under 6 characters replace the default.
		if (navigationBackText != null && navigationBackText.length() < 6) {
			leftTitleTextView.setText(navigationBackText);
		} else {
			leftTitleTextView.setText(getString(R.string.navigation_back_button_label));
		}
		leftLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConfig.getInstance().getMainActivity().onBackPressed();
			}
		});
	}
	
	private void setupMapSubview() {
		// current location button
		ImageButton currentLocationButton = view.findViewById(R.id.current_location_button);
		currentLocationButton.setOnClickListener(v -> {
			Location location = CoreLocationManager.getInstance().getLocation();
			// Does nothing until a location is known; otherwise centers on it at zoom 17 without
			// animation.
			if (location == null) return;
			LatLng latLng = new LatLng(
					location.getLatitude(),
					location.getLongitude());
			mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
		});
	}
	
	public CoreMapView getMapView() {
		return mapView;
	}
	
	public MarkerExtra getMarkerExtra() {
		return markerExtra;
	}
	
	public String getTravelMode() {
		return travelMode;
	}
	
	public void presentIndicator() {
		if (view == null) {
			Log.e(AppUtil.getTag(), "View is null.");
			return;
		}
		ActivityIndicatorView activityIndicatorView =
			(ActivityIndicatorView) view.findViewById(R.id.activity_indicator_view);
		if (activityIndicatorView != null) {
			activityIndicatorView.start();
		}
	}
	
	public void hideIndicator() {
		if (view == null) {
			Log.e(AppUtil.getTag(), "View is null.");
			return;
		}
		ActivityIndicatorView activityIndicatorView =
			(ActivityIndicatorView) view.findViewById(R.id.activity_indicator_view);
		if (activityIndicatorView != null) {
			activityIndicatorView.stop();
		}
	}
	
	public void setDirections(String jsonResponse) {
		// The map is initialized again before the route is drawn from the parsed response.
		mapView.initializeMap();
		
		DirectionsResponse response =
			new Gson().fromJson(jsonResponse, DirectionsResponse.class);
		mapView.drawPolylines(response);
		mapView.addMarkers(response, markerExtra);
		mapView.setGestureEnabled(true);
		
		summary = response.getSummary();
		
		setupNavigation();
		
		// Renders at once and schedules the next tick; each call starts another chain, and
		// removeCallbacks in onPause removes every pending post of the runnable.
		renderer.run();
		
		GoogleMap gmap = mapView.getMap();
		
		// Without a map, the drawing above still ran but compass and location following are not
		// started.
		if (null == gmap) return;
		
		MotionManager.getInstance().ready(getActivity(), newHeading -> {
			heading = newHeading;
		});
		
		MotionManager.getInstance().start();
		
		gmap.setOnMyLocationChangeListener(location -> {
			// Storing the location lets the timer-driven render and the current-location button
			// use it.
			CoreLocationManager.getInstance().setMapViewLocation(location);
			render(location);
		});
	}
	
	/**
	 * Chooses the bearing: with a location bearing of 90 and a compass heading of 45, the camera
	 * turns to 90; with no location or no bearing, to 45. Target, zoom and tilt are kept from the
	 * current camera position, and the turn animates over 210 ms.
	 */
	private void render(Location l) {
		GoogleMap gmap = mapView.getMap();
		
		if (null == gmap) return;
		
		if (l == null && CoreLocationManager.getInstance().hasLocation())
			l = CoreLocationManager.getInstance().getLocation();
		
		float doHeading = this.heading;
		if (l != null && l.hasBearing())
			doHeading = l.getBearing();
		
		Log.e(AppUtil.getTag(), "" + doHeading);
		
		gmap.animateCamera(
				CameraUpdateFactory.newCameraPosition(
					CameraPosition
						.builder(gmap.getCameraPosition())
						.bearing(doHeading)
						.build()),
				210,
				null);
	}
	
	//-----------the following overrides are for MapView
	@Override
	public void onMapLoaded() {
	}
	
	/**
	 * Click, zoom, pan and long-press events from the map view are ignored.
	 */
	@Override
	public void onClick() {
	}
	
	@Override
	public void onZoom() {
	}
	
	@Override
	public void onPan() {
	}
	
	@Override
	public void onLongPress() {
	}
}
