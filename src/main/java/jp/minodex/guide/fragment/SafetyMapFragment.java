/*
 * Shows one person's last known location on a map, under a title bar with back and right-hand
 * buttons. onCreateView inflates the layout, passes the saved state to the map view and reads the
 * "person" parcelable from the arguments. Each onResume asks for the map asynchronously.
 * onMapReady sets a one-shot camera listener that places the person's marker and polylines. When
 * the marker is placed, and on each later marker tap, the camera moves to the marker, and the next
 * camera change inflates a callout and positions it above the marker's screen point. The other
 * lifecycle callbacks are forwarded to the map view, and onDestroy drops any pending handler
 * posts.
 */
package jp.minodex.guide.fragment;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.component.Person;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.MarkerExtra;
import jp.minodex.disaster.otsu.R;

public class SafetyMapFragment extends BaseContainerFragment
        implements OnMapReadyCallback , GoogleMap.OnMapLoadedCallback {
    /**
     * Root of the inflated layout; setupNavigation looks up the title bar through it, so it must
     * be set first.
     */
    private View view;
    private CoreMapView mapView;
    private Person person;
    private String navigationTitleText;
    /**
     * Bound to the looper of the thread that constructs the fragment; it carries only the delayed
     * callout post, which onDestroy clears.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean hasNetworkConnectivity) {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Inflated with no parent, so the layout's root layout params are not applied until
            // the fragment manager attaches the view.
            view = inflater.inflate(R.layout.safety_map_fragment, null);
            if(view != null) {
                // Prepares the Maps classes so that calls such as CameraUpdateFactory work before
                // a map is ready.
                MapsInitializer.initialize(getActivity());
                mapView = (CoreMapView)view.findViewById(R.id.map);
                // The map view needs its onCreate, with the same saved state, before the resume,
                // pause and destroy calls forwarded below.
                mapView.onCreate(savedInstanceState);
                mapView.setFragment(this);

                if(getArguments() != null) {
                    person = getArguments().getParcelable("person");
                }

                setupNavigation();
            }
            return view;
        }
        catch (Exception ex) {
            Log.e(AppUtil.getTag(), "Exception occured.", ex);
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mapView) {
            mapView.onResume();
            // Runs on every resume, so onMapReady and the placement listener can run more than
            // once; setupBundledPlace's marker check keeps a second pass from adding duplicates.
            mapView.getMapAsync(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != mapView) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending 500 ms callout post, so presentCallout does not run against a
        // destroyed map.
        handler.removeCallbacksAndMessages(null);
        if (null != mapView) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (null != mapView) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapView.setMap(googleMap);
        mapView.initializeMap();
        // The listener removes itself after its first call, so placement is tried only once for
        // each map-ready event, however often the camera moves.
        mapView.getMap().setOnCameraChangeListener(
                cameraPosition -> {
                    setupBundledPlace();
                    mapView.getMap().setOnCameraChangeListener(null);
                }
        );
    }

    @Override
    public void onMapLoaded() {
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Navigation
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void setupNavigation() {
        LinearLayout navigation = (LinearLayout)view.findViewById(R.id.navigation);
        // titile
        final View title = navigation.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.safety_read_caption_last_known_location);
        TextView titleLabel = (TextView)title.findViewById(R.id.title);
        titleLabel.setText(navigationTitleText);
        // left
        final View left = navigation.findViewById(R.id.left_button);
        ImageView disclosureImageView = (ImageView)left.findViewById(R.id.image);
        disclosureImageView.setImageResource(R.drawable.navigation_back_indicator);
        TextView leftLabel = (TextView)left.findViewById(R.id.title);
        leftLabel.setText(getString(R.string.safety_read_initial_title_label));
        left.setOnClickListener(
                view -> {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.remove(SafetyMapFragment.this);
                    // Allowing state loss avoids an exception when the activity has already saved
                    // its state, but the removal may not survive a state restore.
                    transaction.commitAllowingStateLoss();
                }
        );
        // right
        View right = navigation.findViewById(R.id.right_button);
        TextView rightLabel = (TextView)right.findViewById(R.id.title);
        rightLabel.setText(getString(R.string.safety_search_navigation_right_label));
        right.setOnClickListener(
                view -> AppConfig.getInstance().getMainActivity().onBackPressed()
        );
    }

    /**
     * Stops when there is no person, or when markers already exist. For example, after a second
     * resume the map view already holds one marker, so size() is 1 and nothing is added again.
     */
    public void setupBundledPlace() {
        if(person == null) {
            return;
        }

        if (mapView.getMarkers() != null && mapView.getMarkers().size() > 0) {
            return;
        }

        final Marker marker = mapView.addMarkers(person);
        mapView.drawPolylines(person);
        if (marker != null) {
            // Half a second after the markers are added, the same camera-then-callout path runs as
            // for a tap.
            handler.postDelayed(() -> presentCallout(marker), 500);
        }

        mapView.setGestureEnabled(true);
        if (mapView.getMap() != null) {
            mapView.getMap().setOnMarkerClickListener(
                    marker1 -> {
                        presentCallout(marker1);
                        return true;
                    }
            );
        }
    }

    private void clearCallout() {
    }

    private void presentCallout(Marker marker) {
        if(mapView.getMap() == null) {
            Log.e(AppUtil.getTag(), "Google map is null.");
            return;
        }

        clearCallout();

        // Finds the pair for the given marker by equals. Only a pair whose extra has a callout
        // acts, and the loop stops at the first one.
        for(final Pair<Marker, MarkerExtra> pair : mapView.getMarkers()) {
            if(marker.equals(pair.first)) {
                if(pair.second.hasCallout()) {
                    CameraUpdate update = CameraUpdateFactory.newLatLng(marker.getPosition());
                    // Animates to the marker in 310 ms, then replaces the map's single camera
                    // listener, so popupCallout runs on the next camera change instead of right
                    // away.
                    mapView.getMap().animateCamera(update, 310, null);
                    mapView.getMap().setOnCameraChangeListener(
                            cameraPosition -> popupCallout(pair)
                    );
                    break;
                }
            }
        }
    }

    /**
     * Builds a callout view from the pair's title and snippet and places it over the map layout,
     * centred on the marker and above it.
     */
    private void popupCallout(final Pair<Marker, MarkerExtra> pair) {
        LayoutInflater inflater = AppConfig.getInstance().getMainActivity().getLayoutInflater();
        final LinearLayout callout = (LinearLayout)inflater.inflate(R.layout.safety_map_callout, null);

        // title
        TextView title = (TextView)callout.findViewById(R.id.title);
        MarkerExtra extra = pair.second;
        title.setText(extra.getTitle());
        // description
        TextView description = (TextView)callout.findViewById(R.id.description);
        description.setText(extra.getSnippet());

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The fragment's view can be gone by the time a camera change arrives; the callout is then
        // dropped.
        if(getView() == null) {
            return;
        }
        final FrameLayout layout = (FrameLayout)getView().findViewById(R.id.map_layout);
        // Starts far off screen so the callout can be measured on a first layout pass without
        // flashing at the wrong place.
        params.topMargin = -9999;
        params.leftMargin = 8;
        params.rightMargin = 8;
        callout.setLayoutParams(params);
        layout.addView(callout);

        final LatLng coordinate = pair.first.getPosition();

        // Uses the projection of the camera at this moment, so the position matches the camera
        // after the animation that triggered this call.
        final Point point = mapView.getMap().getProjection().toScreenLocation(coordinate);
        callout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int w = callout.getMeasuredWidth();
                        int h = callout.getMeasuredHeight();
                        // Removed before the params change below, so the layout pass that change
                        // causes does not run this listener again.
                        callout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // Centres the callout on the marker horizontally and puts its bottom 38 dp
                        // above the marker point. For example, with the point at (540, 800), w
                        // 400, h 200 and density 3, leftMargin is 540 - 200 = 340 and topMargin is
                        // 800 - 200 - 114 = 486.
                        params.leftMargin = point.x - w / 2;
                        params.topMargin = point.y - h - (int) (getResources().getDisplayMetrics().density * 38);
                        callout.setLayoutParams(params);
                        // Hands the positioned callout to the map view, then adds back to the
                        // layout whatever getCallout returns, and shows it.
                        mapView.setCallout(callout);
                        layout.removeView(callout);
                        layout.addView(mapView.getCallout());
                        mapView.getCallout().setVisibility(View.VISIBLE);
                    }
                }
        );
        // Replaces the popupCallout listener, so later camera moves do not inflate another callout
        // each time.
        mapView.getMap().setOnCameraChangeListener(cameraPosition -> clearCallout());
    }
}
