/*
 * Lets the user pick a home position on a map and save it. onCreateView reads an optional starting
 * LatLng from the "lat_lng" argument and builds the navigation bar and the two map buttons.
 * onResume asks for the map asynchronously, and onMapReady registers a one-shot camera listener
 * and a long-press listener that both call setupBundledPlace. setupBundledPlace centres the camera
 * once, drops an animated pin at latLng, and rebuilds the navigation when the animation ends so
 * the save button reflects the new position. Saving writes the latitude and longitude to
 * UserDefaults; saving and cancel both remove the fragment and then notify the OnCloseListener.
 */
package jp.minodex.guide.fragment;

import android.location.Location;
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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.disaster.otsu.R;

public class PreferenceHomeFragment extends BaseContainerFragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
    /**
     * Left empty, so connectivity changes have no effect on this screen.
     */
    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean isConnected) {
    }

    /**
     * Invoked right after the removal transaction is committed, from both the save button and
     * cancel().
     */
    public interface OnCloseListener {
        void onClose();
    }

    // ----------------------------------------------------------------------------------------------
    private View view;
    /**
     * Receives the lifecycle calls forwarded below; it stays null when inflation returned no view,
     * which is why each lifecycle method checks it.
     */
    private CoreMapView mapView;
    /**
     * Candidate home position, set from the arguments, a long press or the
     * register-current-location button; while it is null the save button stays grey and has no
     * click listener.
     */
    private LatLng latLng;
    private String navigationTitleText;

    /**
     * Becomes true once the camera has been moved to a first position, so later pin drops leave
     * the user's camera where it is.
     */
    private boolean isArgLatLngPlotted = false;
    private PreferenceHomeFragment.OnCloseListener closeListener;

    // ----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            view = inflater.inflate(R.layout.preference_home_fragment, null);
            if (null != view) {
                // Maps is initialised before anything else touches it, so BitmapDescriptorFactory
                // in setupBundledPlace can be used.
                MapsInitializer.initialize(getActivity());
                this.mapView = (CoreMapView)view.findViewById(R.id.map);

                // The map view needs the host's lifecycle forwarded, starting here with the saved
                // state.
                this.mapView.onCreate(savedInstanceState);
                this.mapView.setFragment(this);

                if (null != getArguments()) {
                    // The starting point is optional; when it is absent latLng stays null until
                    // the user picks one.
                    this.latLng = (LatLng)getArguments().getParcelable("lat_lng");
                }
                // latLng must be read first, because setupNavigation decides from it whether the
                // save button is active.
                this.setupNavigation();
                this.setupMapSubview();
            }

            return view;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception during setup is printed and the fragment then has no view.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != this.mapView) {
            this.mapView.onResume();
            // Requested on every resume, so onMapReady and its listeners are set up again each
            // time the fragment comes back.
            this.mapView.getMapAsync(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != this.mapView) {
            this.mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != this.mapView) {
            this.mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (null != this.mapView) {
            this.mapView.onLowMemory();
        }
    }

    /**
     * Enables all gestures and wires the two listeners that place the pin. If latLng starts null,
     * the first camera change only centres on the device; a later long press then sets latLng, and
     * because isArgLatLngPlotted is already true the pin drops without moving the camera.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.mapView.setMap(googleMap);
        this.mapView.initializeMap();
        this.mapView.getMap().getUiSettings().setAllGesturesEnabled(true);
        // One-shot listener: the first camera change after the map is ready places the pin, then
        // unregisters itself so later pans do not redraw it.
        this.mapView.getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                PreferenceHomeFragment.this.setupBundledPlace();
                PreferenceHomeFragment.this.mapView.getMap().setOnCameraChangeListener(null);
            }
        });

        this.mapView.getMap().setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // A long press replaces the candidate, so the next save stores the pressed point.
                PreferenceHomeFragment.this.latLng = latLng;
                PreferenceHomeFragment.this.setupBundledPlace();
            }
        });
    }

    // ----------------------------------------------------------------------------------------------
    @Override
    public void onMapLoaded() {
        Log.e("MapView", "onMapLoaded: ");
    }

    // ----------------------------------------------------------------------------------------------
    private void setupNavigation() {
        LinearLayout navigation = (LinearLayout)this.view.findViewById(R.id.navigation);

        // コンテンツ部(title)
        View titleContainer = navigation.findViewById(R.id.navigation_title);
        // The title text is kept in a field as well as shown.
        this.navigationTitleText = this.getString(R.string.preference_home_initial_title_label);
        TextView titleLabel = (TextView)titleContainer.findViewById(android.support.v4.R.id.title);
        titleLabel.setText(this.navigationTitleText);

        // コンテンツ部(left)
        View leftButtonContainer = navigation.findViewById(R.id.left_button);
        TextView leftButtonLabel = (TextView)leftButtonContainer.findViewById(android.support.v4.R.id.title);
        leftButtonLabel.setText(this.getString(R.string.preference_home_navigation_left_label));
        leftButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceHomeFragment.this.cancel();
            }
        });

        // コンテンツ部(right)
        View rightButtonContainer = navigation.findViewById(R.id.right_button);
        TextView rightButtonLabel = (TextView)rightButtonContainer.findViewById(android.support.v4.R.id.title);
        rightButtonLabel.setText(this.getString(R.string.preference_home_navigation_right_label));
        // setupNavigation runs again after each pin animation, so this turns the button blue and
        // attaches the save listener once latLng is set.
        if (null != this.latLng) {
            rightButtonLabel.setTextColor(this.getResources().getColor(R.color.blue));
            rightButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 座標保存
                    if (null != PreferenceHomeFragment.this.latLng) {
                        UserDefaults.getInstance().setHomeLatitude(PreferenceHomeFragment.this.latLng.latitude);
                        UserDefaults.getInstance().setHomeLongitude(PreferenceHomeFragment.this.latLng.longitude);
                    }

                    // フラグメント削除
                    FragmentManager fm = PreferenceHomeFragment.this.getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.remove(PreferenceHomeFragment.this);
                    // Allowing state loss lets the removal go ahead even after the activity has
                    // saved its state, at the cost that it may be lost on restore.
                    transaction.commitAllowingStateLoss();

                    // コールバック
                    if (null != PreferenceHomeFragment.this.closeListener) {
                        PreferenceHomeFragment.this.closeListener.onClose();
                    }
                }
            });
        } else {
            rightButtonLabel.setTextColor(this.getResources().getColor(R.color.light_gray));
        }
    }

    // ----------------------------------------------------------------------------------------------
    public void cancel() {
        // フラグメント削除
        FragmentManager fm = PreferenceHomeFragment.this.getActivity().getSupportFragmentManager();
        // Mirrors the save path without writing coordinates; public so the host can close the
        // screen the same way.
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(PreferenceHomeFragment.this);
        transaction.commitAllowingStateLoss();

        // コールバック
        if (null != PreferenceHomeFragment.this.closeListener) {
            PreferenceHomeFragment.this.closeListener.onClose();
        }
    }

    // ----------------------------------------------------------------------------------------------
    private void setupMapSubview() {
        // Makes the device's last known location the candidate and redraws the pin; it silently
        // does nothing when no location is available.
        ImageButton currentLocationRegisterButton = (ImageButton)this.view.findViewById(R.id.enroll_current_location_button);
        currentLocationRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Location location = CoreLocationManager.getInstance().getLocation();
                if (location == null) return;
                PreferenceHomeFragment.this.latLng = new LatLng
                (
                    location.getLatitude(),
                    location.getLongitude()
                );
                PreferenceHomeFragment.this.setupBundledPlace();
            }
        });

        // Only moves the camera to the device at zoom 17; latLng and the pin are left unchanged.
        ImageButton currentLocationButton = (ImageButton) view.findViewById(R.id.current_location_button);
        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Location location = CoreLocationManager.getInstance().getLocation();
                if (location == null) return;
                LatLng latLng = new LatLng
                (
                    location.getLatitude(),
                    location.getLongitude()
                );
                mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f));
            }
        });
    }

    // ----------------------------------------------------------------------------------------------
    public void setupBundledPlace() {
        // With no candidate this only centres on the device location at zoom 17 and marks the
        // camera as placed, leaving no pin and no navigation rebuild.
        if (null == this.latLng) {
            LatLng latLng = new LatLng
            (
                CoreLocationManager.getInstance().getLocation().getLatitude(),
                CoreLocationManager.getInstance().getLocation().getLongitude()
            );
            this.mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f));
            this.isArgLatLngPlotted = true;
            return;
        }

        // The camera jumps to the candidate only the first time, so long presses after that do not
        // yank the view.
        if (!this.isArgLatLngPlotted) {
            this.mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(this.latLng, 17.0f));
            this.isArgLatLngPlotted = true;
        }

        // Rebuilding the navigation after the animation makes the save button reflect the new
        // latLng.
        CoreMapView.OnMarkerAnimationListener listener = new CoreMapView.OnMarkerAnimationListener() {
            @Override
            public void onDone() {
                if (PreferenceHomeFragment.this.isArgLatLngPlotted) {
                    PreferenceHomeFragment.this.setupNavigation();
                }
            }
        };
        this.mapView.setMarkerAnimationListener(listener);
        // Old markers are cleared first, so only one pin is ever shown.
        this.mapView.clearMarkers();
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_shelter_pin_red);
        this.mapView.setGestureEnabled(true);
        this.mapView.animateMarker(this.latLng, descriptor);
    }

    // ----------------------------------------------------------------------------------------------
    public void setCloseListener(PreferenceHomeFragment.OnCloseListener listener) {
        // Stored for the save and cancel paths; a null listener simply skips the callback.
        this.closeListener = listener;
    }

}
