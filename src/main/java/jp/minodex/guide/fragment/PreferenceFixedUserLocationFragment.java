/*
 * Lets the user pick a fixed location on a Google map and save it to UserDefaults. The starting
 * point comes from the "lat_lng" argument, and each long press moves the pin there. The navigation
 * bar is built from the current latLng, so the save button works only once a point exists. Marker
 * animation rebuilds the bar so a new pin turns saving on. Saving stores the coordinates,
 * reverse-geocodes them into prefecture and city names, then removes the fragment and notifies the
 * close listener.
 */
package jp.minodex.guide.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.component.Location;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.disaster.otsu.R;

public class PreferenceFixedUserLocationFragment extends BaseContainerFragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
	private View view;
	private CoreMapView mapView;
	/**
	 * Becomes true after the first camera move, from either branch of setupBundledPlace. Later
	 * calls, such as long presses, only redraw the marker and leave the camera where the user put
	 * it.
	 */
	private boolean isArgLatLngPlotted = false; // 引数の位置へのカメラワーク＆マーカー表示状態
	/**
	 * Null means no point has been chosen yet. While it is null, the save button is grey and has
	 * no click handler.
	 */
	private LatLng latLng; // 引数の位置
	private String navigationTitleText; // ナビゲーション見出し文字列
	/**
	 * Counts taps on the title. It lives on the fragment, so the count survives rebuilds of the
	 * navigation bar and never resets with time.
	 */
	private int tapCounter = 0;
	private OnCloseListener closeListener;

	public interface OnCloseListener {
		public abstract void onClose();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    try{
		        view = inflater.inflate(R.layout.preference_fixed_user_location_fragment, null);
		        if(view != null){
		        	// マッピング真髄
		            MapsInitializer.initialize(this.getActivity());
		            mapView = (CoreMapView) view.findViewById(R.id.map);
		            mapView.onCreate(savedInstanceState);
		            mapView.setFragment(this);

					// イベントハンドラ
			        if (getArguments() != null) {
			    		// This must run before setupNavigation, because that method decides from
			    		// latLng whether the save button is active.
			    		latLng = getArguments().getParcelable("lat_lng");
			        }
			        setupNavigation();
					setupMapSubview();
		        }
		        return view;
		    }
		    catch(Exception e){
		        e.printStackTrace();
		    }

		    // Any exception while inflating or setting up the map ends here. The fragment then has
		    // no view.
		    return null;
	}

	@Override
	public void onResume() {
		super.onResume();

		if(mapView != null) {
			mapView.onResume();
			// This runs on every resume, so onMapReady runs again each time and registers its
			// listeners anew.
			mapView.getMapAsync(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if(mapView != null) {
			mapView.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		if(mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
    	mapView.setMap(googleMap);
    	mapView.initializeMap();
    	// Google Mapで使用できるジェスチャーをすべて有効化
    	mapView.getMap().getUiSettings().setAllGesturesEnabled(true);
		// This is a one-shot listener: the first camera event after the map is ready places the
		// bundled point, then the listener removes itself.
		mapView.getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				setupBundledPlace();
				// 地図初期化時のカメライベントは呼ばれなくする
				mapView.getMap().setOnCameraChangeListener(null);
			}
		});
		mapView.getMap().setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng latLng) {
				// Replaces the chosen point. In setupBundledPlace the plotted flag is already
				// true, so only the marker moves and the camera stays put.
				PreferenceFixedUserLocationFragment.this.latLng = latLng;
				setupBundledPlace();
			}
		});
	}

	/**
	 * ナビゲーションの設定を行う
	 */
	private void setupNavigation() {
		final PreferenceFixedUserLocationFragment fragment = this;

		LinearLayout navigation = (LinearLayout)view.findViewById(R.id.navigation);
		navigation.setClickable(true);

		View titleButton = navigation.findViewById(R.id.navigation_title);
		navigationTitleText = getString(R.string.preference_fixed_user_location_title);
		TextView text = (TextView)titleButton.findViewById(android.support.v4.R.id.title);
		text.setText(navigationTitleText);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tapCounter++;
				// On the fourth tap the count goes back to 0 and the presentation flag flips. A
				// toast then shows the new state, read back from UserDefaults.
				if (tapCounter >= 4) {
					tapCounter = 0;
					UserDefaults.getInstance().setUseFixedUserLocationAsPresentation(
						!UserDefaults.getInstance().getUseFixedUserLocationAsPresentation());
					String message;
					if (UserDefaults.getInstance().getUseFixedUserLocationAsPresentation()) {
						message = getString(R.string.preference_fixed_user_location_message_enabled);
					} else
						message = getString(R.string.preference_fixed_user_location_message_disabled);
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				}
			}
		});

		View leftButton = navigation.findViewById(R.id.left_button);
		TextView leftTextView = (TextView)leftButton.findViewById(android.support.v4.R.id.title);
		leftTextView.setText(getString(R.string.preference_home_navigation_left_label));
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.cancel();
			}
		});

		View rightButton = navigation.findViewById(R.id.right_button);
		TextView rightTextView = (TextView)rightButton.findViewById(android.support.v4.R.id.title);
		rightTextView.setText(getString(R.string.preference_home_navigation_right_label));

		// Whether saving is enabled is fixed when the bar is built. The marker animation callback
		// in setupBundledPlace rebuilds the bar, which enables saving after the first long press.
		if (latLng != null) {
			rightTextView.setTextColor(getResources().getColor(R.color.blue));
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (latLng != null) {
						// 変更を保存
						Location location = new Location();
						location.setLat(latLng.latitude);
						location.setLng(latLng.longitude);
						// The coordinates are stored before the geocode request starts, so they
						// stay saved even if the geocode fails.
						UserDefaults.getInstance().setFixedUserLocation(location);
						// 更新された位置の都道府県を逆ジオコードから取得
						final android.location.Location loc = new android.location.Location("");
						loc.setLatitude(latLng.latitude);
						loc.setLongitude(latLng.longitude);
						ReverseGeocoder.getInstance().doReverseGeocode(loc, true, new ReverseGeocoder.ReverseGeocoderCallback() {
							@Override
							public void reverseGeocodingSuccess(String prefectureName, String cityName) {
								UserDefaults.getInstance().setPrefectureNameOfFixedUserLocation(prefectureName);
								UserDefaults.getInstance().setCityNameOfFixedUserLocation(cityName);
								fragment.cancel();
							}

							@Override
							public void reverseGeocodingFailure(Exception e) {
								Log.e(AppUtil.getTag(), "Exception occured.", e);
								fragment.cancel();
							}
						});
					} else {
						fragment.cancel();
					}
				}
			});
		} else {
			rightTextView.setTextColor(getResources().getColor(R.color.light_gray));
		}
	}

	public void cancel() {
		// A geocode answer that comes after the screen was closed (saved twice, or saved then
		// cancelled) finds it removed already.
		if (getActivity() == null) return;
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.remove(PreferenceFixedUserLocationFragment.this);
		// Allowing state loss lets the removal go through even when the geocode callback arrives
		// after the activity has saved its state.
		fragmentTransaction.commitAllowingStateLoss();

        // The listener is called right after the removal is queued, not after the transaction has
        // run.
        if (closeListener != null)
            closeListener.onClose();
	}

	/**
	 * 地図二ー関連のサブビューを設定する
	 */
	private void setupMapSubview() {
		final PreferenceFixedUserLocationFragment fragment = this;
		// 現在地に移動ボタン
		ImageButton locateSelfButton = (ImageButton)view.findViewById(R.id.current_location_button);
		locateSelfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				android.location.Location location = CoreLocationManager.getInstance().getLocation();
				// Without a current fix the button does nothing.
				if (location == null) return;
				LatLng target = new LatLng(location.getLatitude(),
					location.getLongitude());
				// Uses zoom 17, the same level setupBundledPlace uses.
				fragment.mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(target, 17.0f));
			}
		});
	}

	/**
	 * 引数にバンドルされている座標へカメラワークを行いシェルターを表示する
	 */
	public void setupBundledPlace() {
		if (latLng == null) {
			// With no chosen point, the camera centres on the device's current location and no
			// marker is drawn. Setting the flag stops later calls from moving the camera again.
			LatLng target = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(),
				CoreLocationManager.getInstance().getLocation().getLongitude());
			mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(target, 17.0f));
			isArgLatLngPlotted = true;
			return;
		}
		if (!isArgLatLngPlotted) {
			mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f));
			isArgLatLngPlotted = true;
		}

		final PreferenceFixedUserLocationFragment fragment = this;
		mapView.setMarkerAnimationListener(new CoreMapView.OnMarkerAnimationListener() {
			@Override
			public void onDone() {
				// The bar is rebuilt only after the first placement, so the save button picks up
				// the latLng just plotted.
				if (fragment.isArgLatLngPlotted)
					setupNavigation(); // ナビゲーションを設定し直す
			}
		});
		// Clearing first leaves a single pin on the map after each long press.
		mapView.clearMarkers();

        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.map_shelter_pin_red);
        mapView.setGestureEnabled(true);
        mapView.animateMarker(latLng, icon);
	}

	@Override
	public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean connected) {
	}

	/**
	 * Only one listener is kept, and a new call replaces the old one. cancel calls it each time
	 * the fragment removes itself.
	 */
	public void setCloseListener(OnCloseListener closeListener) {
		this.closeListener = closeListener;
	}

	@Override
	public void onMapLoaded() {
		
	}
}
