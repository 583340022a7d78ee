/*
 * Shows a map of places around a bundled place, a list item or the map centre, and lays filter,
 * tile, AED, hazard and information sheets over it. onCreateView inflates the layout, starts the
 * asynchronous map load and wires the buttons. onMapReady then centres the map and, when only an
 * item was passed, asks the controller to fetch. The public setPlaces, addYellowPlaces,
 * addAEDPlaces, setElevation and setLabel methods take JSON strings and keep them, with has-flags,
 * in fields so later redraws can rebuild markers without a new fetch. Pan, search again and AED
 * toggling reset those flags so the next redraw fetches again. Sheets are views added to the
 * activity's content frame; the actionSheet field holds the current one, and hideActionSheet
 * removes it.
 */
package jp.minodex.guide.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonLayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.json.commons.LabelResponse;
import jp.minodex.core.json.google.component.Elevation;
import jp.minodex.core.json.google.response.ElevationResponse;
import jp.minodex.core.json.gsi.GSIElevationResponse;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.json.minodex.PlaceResponse;
import jp.minodex.core.json.minodex.Section;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.Filter;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.disaster.otsu.MainActivity;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.list.item.GeographyItem;
import jp.minodex.guide.net.controller.PlaceMapController;

/**
 * Fragment that is its own map-event listener, map-ready callback and map-loaded callback; each
 * view creation builds one CoreMapView reference and one PlaceMapController bound to this
 * instance.
 */
public class PlaceMapFragment extends CoreFragment implements CoreMapView.OnMapEventListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
    /**
     * Null until onCreateView finds it in the layout; the lifecycle forwards check for null,
     * because creation can fail and return no view.
     */
    private CoreMapView mapView;
    /**
     * Built in onCreateView with this fragment; both extra-set fetch methods return early while it
     * is null.
     */
    private PlaceMapController controller;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment;
     * setupLayout posts the delayed callout restore through it.
     */
    Handler handler = new Handler();

    /**
     * Comes from the "navigation_back_text" argument; setupNavigation shows it only when it is
     * shorter than 6 characters.
     */
    private String navigationBackText;

    /**
     * Found in setupMapSubview; setElevation stores its input but skips display while this is
     * null, and presentInformation copies its text when it is visible.
     */
    private TextView elevationView;
    
    /**
     * Parcelable "item" argument; when it is set and no place was passed, onMapReady fetches for
     * it, and its title wins in the navigation bar.
     */
    private GeographyItem item;
    /**
     * Parcelable "place" argument, or the only place of a one-place answer; setupBundledPlace
     * draws it as a single marker.
     */
    private Place place;
    /**
     * Marker selection captured in onPause and presented again 310 ms after the view is rebuilt in
     * setupLayout.
     */
    private Place selectedPlace;
    
    /**
     * Raw JSON of the last place answer, kept so filter changes and elevation answers can redraw
     * markers without a new fetch; onPan and setupBundledPlace set it back to null.
     */
    private String placeResponseString;
    /**
     * Raw elevation JSON, parsed in the shape chosen by elevationIsGoogle.
     */
    private String elevationResponseString;
    /**
     * Raw label JSON; setupMapSubview applies it again when the view is rebuilt after an answer
     * has already arrived.
     */
    private String labelResponseString;
    
    /**
     * Parsed form of labelResponseString; presentInformation reads its jmx and commons lists.
     */
    private LabelResponse labelResponse;
    
    /**
     * Each has-flag is set when its answer arrives and cleared by search again; the public has and
     * setHas accessors below expose them.
     */
    private boolean hasPlaces;
    private boolean hasElevation;
    private boolean hasLabel;
    // -1: not known yet, as "search again" sets it before its fetch.
    private double elevation = -1;
    /**
     * When true, setElevation parses a results list and takes its first entry; when false, it
     * parses the GSI shape with a single value.
     */
    private boolean elevationIsGoogle;
    /**
     * True once the extra filter-7 set has been asked for or merged; while it is false and filter
     * 7 is on, setPlaces fetches that set before drawing.
     */
    private boolean hasYellowPlaces;
    
    /**
     * Same role as hasYellowPlaces for the filter-8 set; pan, AED toggling and search again clear
     * both flags.
     */
    private boolean hasAEDPlaces;

    /**
     * Filter switches read by index: setPlaces checks indexes 7 and 8, the filter sheet toggles
     * them in pairs, and addMarkers receives the whole list.
     */
    private List<Filter> filters = AppConfig.getInstance().defaultFilters();
    /**
     * Copy taken before AED-only mode; restoreFilters rebuilds filters from it and sets it to
     * null, so a restore with no backup does nothing. It starts as a fresh default list, so the
     * first restore works even when no backup was taken.
     */
    private List<Filter> filterBackup = AppConfig.getInstance().defaultFilters();

    /**
     * Its selected state is the AED-only switch that toggleAED reads and flips.
     */
    private ImageButton mapAEDButton = null;

    private ImageButton hazardButton = null;
    /**
     * Hidden during setup and shown once a hazard mode or overlay is chosen; it opens the legend
     * sheet.
     */
    private ImageButton hazardLegendButton = null;
    
    /**
     * The sheet currently shown, or null; hideActionSheet removes it from the content frame and
     * clears it.
     */
    private LinearLayout actionSheet;

    private GeoJsonLayer hazardLayer = null;

    /**
     * Banner that presentHazardZoomMessageIfNeeded shows with a zoom-up or zoom-down text when the
     * zoom is outside 14 to 22.
     */
    private LinearLayout zoomMessageForHazard = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A view kept in the view field from an earlier creation is detached from its old parent
     * before a fresh layout replaces it. Any exception during setup is printed and null is
     * returned, so the fragment shows no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (null != view) {
            ViewGroup parent = (ViewGroup) view.getParent();

            if (null != parent) {
                parent.removeView(view);
            }
        }
        
        try {
            // Inflated without a parent, so the container's layout params are not applied and the
            // caller attaches the returned view.
            view = inflater.inflate(R.layout.place_map_fragment, null);

            controller = new PlaceMapController(this);

            if (null != view) {
                // The Maps SDK must be initialised before CameraUpdateFactory and the map view are
                // used.
                MapsInitializer.initialize(this.getActivity());

                mapView = (CoreMapView) view.findViewById(R.id.map);
                // A MapView-style view needs onCreate with the saved state before getMapAsync; the
                // same bundle is forwarded.
                mapView.onCreate(savedInstanceState);
                mapView.setFragment(this);

                // Asynchronous: onMapReady runs later, while setupLayout below runs at once, so
                // nothing in setupLayout may depend on the map object.
                mapView.getMapAsync(this);

                // Arguments are read before setupLayout because setupNavigation titles the bar
                // from place and item.
                if (null != getArguments()) {
                    item = getArguments().getParcelable("item");
                    place = getArguments().getParcelable("place");
                    navigationBackText = getArguments().getString("navigation_back_text");
                }

                setupLayout();
            }

            return view;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Map views need each lifecycle call forwarded; mapView is null when view creation failed.
        if (null != mapView) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (null != mapView) {
            // Cleared first, so a pause with nothing selected does not let setupLayout reopen an
            // older selection.
            selectedPlace = null;

            if (null != mapView.getSelectedPlace()) {
                selectedPlace = mapView.getSelectedPlace();
            }

            // setMyLocationEnabled throws a SecurityException without a location permission, so it
            // is switched off only when fine or coarse location is granted.
            if (null != mapView.getMap() && (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) || PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION))) {
                mapView.getMap().setMyLocationEnabled(false);
            }

            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (null != mapView) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if(null != mapView) {
            mapView.onLowMemory();
        }
    }

    /**
     * Stores the map, then centres on the bundled place with its marker, or uses the default
     * initialisation. A camera listener runs setupBundledPlace on the first camera change and then
     * removes itself, so it runs only once.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.mapView.setMap(map);

        final PlaceMapFragment fragment = this;

        this.mapView.getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                fragment.setupBundledPlace();
                fragment.mapView.getMap().setOnCameraChangeListener(null);
            }
        });
        
        LatLng latLng = null;
        
        if (null != this.place) {
            latLng = new LatLng(Double.valueOf(this.place.getLatitude()), Double.valueOf(this.place.getLongitude()));
            
            this.mapView.initializeMap(latLng);
            
            this.mapView.addMarker(this.place);
        } else {
            this.mapView.initializeMap();
        }

        // Fetch for the item only when no place was passed, since a place is drawn directly above.
        if (null != this.item && null == place) {
            this.controller.fetch(this.item);
        }
    }

    @Override
    public void onMapLoaded() {
        // Only logs; all map setup is done in onMapReady.
        Log.e("MapView", "onMapLoaded: ");
    }

    /**
     * Builds the navigation bar and map buttons, then 310 ms later selects the place remembered by
     * onPause again and opens its callout.
     */
    private void setupLayout() {
        setupNavigation();
        setupMapSubview();
        
        final PlaceMapFragment fragment = this;
        
        // fragment.selectedPlace is read when the runnable runs, 310 ms later, not when it is
        // posted, so a value set in between is the one used.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(AppUtil.getTag(), "selectedPlace is " + ((null == fragment.selectedPlace) ? "null." : "not null."));
                
                Place selectedPlace = fragment.selectedPlace;
                
                if (null != selectedPlace) {
                    fragment.mapView.setSelectedPlace(selectedPlace);
                    fragment.mapView.presentSelectedCallout();
                }
            }
        }, 310L);
    }
    
    /**
     * Title order: item title over place title over the default label, because later assignments
     * overwrite. The back label is navigationBackText when it is under 6 characters, otherwise the
     * default; "Home" (4) is shown, while "Previous page" (13) falls back.
     */
    private void setupNavigation() {
        LinearLayout navigation = (LinearLayout) this.view.findViewById(R.id.navigation);

        View navigationTitle = navigation.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.place_initial_title_label);
        
        if (null != this.place) {
            navigationTitleText = this.place.getTitle();
        }
        
        if (null != this.item) {
            navigationTitleText = this.item.getTitle();
        }
        
        ((TextView) navigationTitle.findViewById(android.support.v4.R.id.title)).setText(navigationTitleText);
        
        View leftButton = navigation.findViewById(R.id.left_button);
        ((ImageView) leftButton.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);

        TextView leftButtonTitle = (TextView) leftButton.findViewById(android.support.v4.R.id.title);

        if (null != this.navigationBackText && this.navigationBackText.length() < 6) {
            leftButtonTitle.setText(this.navigationBackText);
        } else {
            leftButtonTitle.setText(getString(R.string.navigation_back_button_label));
        }
        
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back press goes through the main activity's own handling rather than being
                // handled here.
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });
        
        View rightButton = navigation.findViewById(R.id.right_button);

        final PlaceMapFragment fragment = this;
        
        // Search again clears every has-flag and the elevation so each answer for the new centre
        // counts as new, then fetches around the map centre instead of the device location.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng latLng = fragment.mapView.getCenterLatLng();

                Location location = new Location("map_center_location");
                
                location.setLatitude(latLng.latitude);
                location.setLongitude(latLng.longitude);
                
                fragment.hasPlaces = false;
                fragment.hasElevation = false;
                fragment.hasLabel = false;
                fragment.hasYellowPlaces = false;
                fragment.hasAEDPlaces = false;
                
                fragment.elevation = -1;
                
                fragment.controller.fetch(location);
            }
        });
        
        ((TextView) rightButton.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.navigation_search_again_button_label));
    }

    /**
     * Shows only the map container, wires each map button, matches the AED button to the current
     * filters, hides the legend button and zoom banner, applies any stored label, and hides the AR
     * button.
     */
    private void setupMapSubview() {
        mapView.setListener(this);
        
        elevationView = (TextView) this.view.findViewById(R.id.elevation_view);

        View homeSubview = this.view.findViewById(R.id.home_container);
        View mapSubview = this.view.findViewById(R.id.map_container);
        View arSubview = this.view.findViewById(R.id.ar_container);
        
        homeSubview.setVisibility(View.GONE);
        mapSubview.setVisibility(View.VISIBLE);
        arSubview.setVisibility(View.GONE);
        
        final PlaceMapFragment fragment = this;
        
        ImageButton button = null;
        
        button = (ImageButton) mapSubview.findViewById(R.id.map_button_tile);
        
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.presentMapTileActionSheet();
            }
        });
        
        button = (ImageButton) mapSubview.findViewById(R.id.map_button_filter);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.presentMapFilterActionSheet();
            }
        });
        
        mapAEDButton = (ImageButton) mapSubview.findViewById(R.id.map_button_aed);
        
        mapAEDButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.toggleAED();
            }
        });
        
        // The button state comes from the filters: isAEDOnly is true when no filter other than id
        // 9 is on, which includes the case where all are off.
        if (fragment.isAEDOnly()) {
            mapAEDButton.setImageResource(R.drawable.map_button_aed_selected);
            mapAEDButton.setSelected(true);
        } else {
            mapAEDButton.setImageResource(R.drawable.map_button_aed_deselected);
            mapAEDButton.setSelected(false);
        }

        // Hazard button.
        hazardButton = (ImageButton) mapSubview.findViewById(R.id.map_button_hazard);

        hazardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.presentHazardActionSheet();
            }
        });

        // Hazard Legend button.
        hazardLegendButton = (ImageButton) mapSubview.findViewById(R.id.map_button_legend);

        hazardLegendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.presentHazardLegendActionSheet();
            }
        });

        // Hide hazard Legend button.
        hazardLegendButton.setVisibility(View.GONE);

        this.zoomMessageForHazard = (LinearLayout) mapSubview.findViewById(R.id.map_zoom_message_for_hazard);
        this.zoomMessageForHazard.setVisibility(View.GONE);
        
        // Information.
        ImageButton informationButton = (ImageButton) mapSubview.findViewById(R.id.map_button_information);

        informationButton.setImageResource(R.drawable.map_button_information_for_map_location);

        informationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The information sheet is built for the current map centre, not for the device
                // location.
                LatLng latLng = fragment.mapView.getCenterLatLng();

                Location location = new Location("map_center_location");
                
                location.setLatitude(latLng.latitude);
                location.setLongitude(latLng.longitude);
                
                fragment.presentInformation(location);
            }
        });
        
        // A label answer that arrived before this view existed is applied now from the stored
        // string.
        if (null != this.labelResponseString) {
            setLabel(this.labelResponseString);
        }

        button = (ImageButton) mapSubview.findViewById(R.id.map_button_ar);
        button.setVisibility(View.GONE);
        
        this.mapView.setOnMarkerClickEnabled(true);
        this.mapView.setGestureEnabled(true);
    }

    public CoreMapView getMapView() {
        return this.mapView;
    }

    /**
     * Draws the bundled place only when the map has no markers, so a full marker load is not
     * overwritten. Setting placeResponseString to null stops setElevation from redrawing the list
     * over the single marker, since it redraws only with a stored answer.
     */
    public void setupBundledPlace() {
        if (null == this.place) {
            return;
        }

        if (null == this.mapView.getMarkers() || 0 == this.mapView.getMarkers().size()) {
            this.placeResponseString = null;

            this.mapView.setOnMarkerClickEnabled(true);
            this.mapView.setGestureEnabled(true);
            this.mapView.addMarker(this.place);
        }
    }

    /**
     * Stores the answer first, so a later redraw works even while mapView is missing. It then
     * starts at most one extra fetch and returns; addYellowPlaces and addAEDPlaces pass merged
     * JSON back here. Example: filters 7 and 8 on, three places, both flags false: the first call
     * fetches the filter-7 set, the second the filter-8 set, and the third draws.
     */
    public void setPlaces(String placeResponseString) {
        this.hasPlaces = true;
        this.placeResponseString = placeResponseString;

        if (null == this.mapView) {
            return;
        }

        // A null or empty string parses to null; isOnePlace is then false, so extra fetches can
        // still start, but nothing is drawn below.
        PlaceResponse response = new Gson().fromJson(this.placeResponseString, PlaceResponse.class);
        // One place (a listed one) goes straight to its own branch below, without the extra sets;
        // a later redraw fetches them around it, the map centre by then.
        boolean isOnePlace = null != response && 1 == response.getPlaces().size();

        if (filters.get(7).isOn() && ! this.hasYellowPlaces && ! isOnePlace) {
            this.fetchYellowPlaces();
            return;
        }

        if (filters.get(8).isOn() && ! this.hasAEDPlaces && ! isOnePlace) {
            this.fetchAEDPlaces();
            return;
        }
        
        // Two or more places: the map is initialised again before the centre is read, and
        // addMarkers gets the filters, the elevation (-1 if none yet) and that centre.
        if (null != response && 1 < response.getPlaces().size()) {
            this.mapView.initializeMap();
            
            LatLng center = this.mapView.getCenterLatLng();

            this.mapView.addMarkers(response, filters, this.elevation, center);

            this.mapView.setOnMarkerClickEnabled(true);
            this.mapView.setGestureEnabled(true);
        } else if (null != response && 0 < response.getPlaces().size()) {
            // Exactly one place replaces the bundled place, and setupBundledPlace draws it only if
            // the map has no markers; with zero places nothing happens.
            this.place = response.getPlaces().get(0);
            this.setupBundledPlace();
            this.hideIndicator();
        }
    }

    /**
     * Appends the extra answer's sections to the stored answer and redraws through setPlaces; the
     * stored answer's other fields stay as they were. With no stored answer, the extra one is
     * drawn as it is.
     */
    public void addYellowPlaces(String placeResponseString) {
        this.hideIndicator();
        
        // Set before setPlaces, so the redraw it triggers does not fetch the same set again while
        // filter 7 is on.
        this.hasYellowPlaces = true;
        
        if (null == this.placeResponseString) {
            this.setPlaces(placeResponseString);
        } else {
            PlaceResponse response = new Gson().fromJson(this.placeResponseString, PlaceResponse.class);
            PlaceResponse additionalResponse = new Gson().fromJson(placeResponseString, PlaceResponse.class);

            Collection<Section> sections = response.getSections();
            sections.addAll(additionalResponse.getSections());
            response.setSections(sections);
            
            this.setPlaces(new Gson().toJson(response));
        }
    }

    /**
     * Same merge as addYellowPlaces for the filter-8 set, without hiding the indicator.
     */
    public void addAEDPlaces(String placeResponseString) {
        // Set before setPlaces; otherwise filter 8 being on would send setPlaces straight back to
        // fetchAEDPlaces.
        this.hasAEDPlaces = true;
        
        if (null == this.placeResponseString) {
            this.setPlaces(placeResponseString);
        } else {
            PlaceResponse response = new Gson().fromJson(this.placeResponseString, PlaceResponse.class);
            PlaceResponse additionalResponse = new Gson().fromJson(placeResponseString, PlaceResponse.class);

            Collection<Section> sections = response.getSections();
            sections.addAll(additionalResponse.getSections());
            response.setSections(sections);

            this.setPlaces(new Gson().toJson(response));
        }
    }

    /**
     * Stores the answer and shows it only if the label view exists. With elevationIsGoogle, the
     * first result's value is used, or the label is hidden and the method returns when there are
     * no results; otherwise the GSI single value is used. A known value with a stored place answer
     * triggers a redraw so markers get it.
     */
    public void setElevation(String elevationResponseString, boolean elevationIsGoogle) {
        this.hasElevation = true;
        
        this.elevationResponseString = elevationResponseString;
        this.elevationIsGoogle = elevationIsGoogle;

        if (null == this.elevationView) {
            return;
        }
        
        if (this.elevationIsGoogle) {
            ElevationResponse response = new Gson().fromJson(this.elevationResponseString, ElevationResponse.class);

            if (0 < response.getResults().size()) {
                // getResults is a collection, so the first element is taken through toArray.
                Elevation elevation = (Elevation) response.getResults().toArray()[0];

                this.elevation = elevation.getElevation();

                this.elevationView.setText(String.format(getString(R.string.map_elevation_current_location_template), elevation.getElevation()));
                this.elevationView.setVisibility(View.VISIBLE);
            } else {
                this.elevationView.setVisibility(View.GONE);
                return;
            }
        } else {
            GSIElevationResponse gsiResponse = new Gson().fromJson(this.elevationResponseString, GSIElevationResponse.class);

            this.elevation = gsiResponse.getElevation();

            this.elevationView.setText(String.format(getString(R.string.map_elevation_current_location_template), gsiResponse.getElevation()));
            this.elevationView.setVisibility(View.VISIBLE);
        }
        
        // Redraws only when the elevation is known and a place answer is stored; a measured value
        // of exactly -1 is also treated as unknown here.
        if (-1 != this.elevation && this.hasPlaces && null != this.placeResponseString) {
            this.setPlaces(this.placeResponseString);
        }
    }
    
    /**
     * Parses the label answer. For the first commons entry and the first jmx entry, it sets the
     * l-alert and weather button images by feed level and makes each button push a
     * CommonsDetailFragment. An empty list leaves its button as it was.
     */
    public void setLabel(String labelResponseString) {
        this.hasLabel = true;
        this.labelResponseString = labelResponseString;

        this.labelResponse = new Gson().fromJson(this.labelResponseString, LabelResponse.class);
        
        View mapSubview = this.view.findViewById(R.id.map_container);
        
        ImageButton weatherButton = (ImageButton) mapSubview.findViewById(R.id.map_button_weather);
        ImageButton lAlertButton = (ImageButton) mapSubview.findViewById(R.id.map_button_l_alert);
        
        if (0 < this.labelResponse.getCommons().size()) {
            final Commons commons = (Commons) this.labelResponse.getCommons().toArray()[0];

            // The drawable is found by name: "map_button_l_alert_" plus the feed level, so level 3
            // gives map_button_l_alert_3; getIdentifier returns 0 when no such drawable exists.
            lAlertButton.setImageResource(getResources().getIdentifier("map_button_l_alert_" + commons.getFeed_level(), "drawable", getActivity().getPackageName()));

            final PlaceMapFragment fragment = this;
            
            lAlertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Prefecture and city are sent as null; the detail screen gets the category
                    // and the whole Commons entry.
                    Bundle arguments = new Bundle();

                    arguments.putString("prefecture", null);
                    arguments.putString("city", null);
                    arguments.putString("category", commons.getCommons_category());

                    arguments.putParcelable("commons", commons);
                    arguments.putString("navigation_back_text", fragment.getString(R.string.navigation_back_button_label));

                    CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
                    commonsDetailFragment.setArguments(arguments);

                    ((BaseContainerFragment) fragment.getParentFragment()).pushFragment(commonsDetailFragment, true);
                }
            });
        }
        
        // Same as the commons branch above, but for the weather button, with the
        // "map_button_weather_" image prefix.
        if (0 < this.labelResponse.getJmx().size()) {
            final Commons commons = (Commons) this.labelResponse.getJmx().toArray()[0];
            
            weatherButton.setImageResource(getResources().getIdentifier("map_button_weather_" + commons.getFeed_level(), "drawable", getActivity().getPackageName()));

            final PlaceMapFragment fragment = this;

            weatherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle arguments = new Bundle();

                    arguments.putString("prefecture", null);
                    arguments.putString("city", null);
                    arguments.putString("category", commons.getCommons_category());

                    arguments.putParcelable("commons", commons);
                    arguments.putString("navigation_back_text", fragment.getString(R.string.navigation_back_button_label));

                    CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
                    commonsDetailFragment.setArguments(arguments);

                    ((BaseContainerFragment) fragment.getParentFragment()).pushFragment(commonsDetailFragment, true);
                }
            });
        }
    }
    
    public boolean hasPlaces() {
        return this.hasPlaces;
    }
    
    /**
     * Lets callers clear the flag; with hasPlaces false, setElevation does not redraw markers.
     */
    public void setHasPlaces(boolean hasPlaces) {
        this.hasPlaces = hasPlaces;
    }

    public boolean hasElevation() {
        return this.hasElevation;
    }

    public void setHasElevation(boolean hasElevation) {
        this.hasElevation = hasElevation;
    }

    public boolean hasLabel() {
        return this.hasLabel;
    }

    public void setHasLabel(boolean hasLabel) {
        this.hasLabel = hasLabel;
    }

    @Override
    public void onClick() {
    }

    @Override
    public void onLongPress() {
    }

    /**
     * A pan makes the stored answer and both extra-set flags stale, so the next setPlaces chain
     * fetches around the new centre; the zoom range for hazard overlays is checked again.
     */
    @Override
    public void onPan() {
        this.hasYellowPlaces = false;
        this.hasAEDPlaces = false;
        this.placeResponseString = null;

        this.presentHazardZoomMessageIfNeeded();
    }

    @Override
    public void onZoom() {
    }
    
    private void presentMapTileActionSheet() {
        actionSheet = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.map_tile, null);

        final PlaceMapFragment fragment = this;

        actionSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.hideActionSheet();
            }
        });
        
        ((ImageButton) actionSheet.findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.hideActionSheet();
            }
        });

        LinearLayout row = null;
        ImageButton button = null;
        
        row = (LinearLayout) actionSheet.findViewById(R.id.dev);
        button = (ImageButton) row.findViewById(R.id.button);
        
        button.setBackgroundDrawable((this.mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_DEV)) ? this.getResources().getDrawable(R.drawable.map_tile_dev_on) : this.getResources().getDrawable(R.drawable.map_tile_dev_off));
        
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.mapView.setTileMode(AppConfig.MAP_TILE_MODE_DEV);
                fragment.view.findViewById(R.id.map_gsi_copyright).setVisibility(View.GONE);
                fragment.hideActionSheet();
            }
        });
        
        ((TextView) row.findViewById(android.support.v4.R.id.title)).setText(this.getString(R.string.map_tile_title_dev));
        
        row = (LinearLayout) actionSheet.findViewById(R.id.std);
        button = (ImageButton) row.findViewById(R.id.button);

        button.setBackgroundDrawable((this.mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GSI_STD)) ? this.getResources().getDrawable(R.drawable.map_tile_gsi_std_on) : this.getResources().getDrawable(R.drawable.map_tile_gsi_std_off));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_STD);
                fragment.view.findViewById(R.id.map_gsi_copyright).setVisibility(View.VISIBLE);
                fragment.hideActionSheet();
            }
        });

        ((TextView) row.findViewById(android.support.v4.R.id.title)).setText(this.getString(R.string.map_tile_title_gsi_std));
        
        row = (LinearLayout) actionSheet.findViewById(R.id.pale);
        button = (ImageButton) row.findViewById(R.id.button);

        button.setBackgroundDrawable((this.mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GSI_PALE)) ? this.getResources().getDrawable(R.drawable.map_tile_gsi_pale_on) : this.getResources().getDrawable(R.drawable.map_tile_gsi_pale_off));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_PALE);
                fragment.view.findViewById(R.id.map_gsi_copyright).setVisibility(View.VISIBLE);
                fragment.hideActionSheet();
            }
        });

        ((TextView) row.findViewById(android.support.v4.R.id.title)).setText(this.getString(R.string.map_tile_title_gsi_pale));
        
        row = (LinearLayout) actionSheet.findViewById(R.id.ort);
        button = (ImageButton) row.findViewById(R.id.button);
        
        button.setBackgroundDrawable((this.mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GSI_ORT)) ? this.getResources().getDrawable(R.drawable.map_tile_gsi_ort_on) : this.getResources().getDrawable(R.drawable.map_tile_gsi_ort_off));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_ORT);
                fragment.view.findViewById(R.id.map_gsi_copyright).setVisibility(View.VISIBLE);
                fragment.hideActionSheet();
            }
        });

        ((TextView) row.findViewById(android.support.v4.R.id.title)).setText(this.getString(R.string.map_tile_title_gsi_ort));
        
        row = (LinearLayout) actionSheet.findViewById(R.id.relief);
        button = (ImageButton) row.findViewById(R.id.button);

        button.setBackgroundDrawable((this.mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GSI_RELIEF)) ? this.getResources().getDrawable(R.drawable.map_tile_gsi_relief_on) : this.getResources().getDrawable(R.drawable.map_tile_gsi_relief_off));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_RELIEF);
                fragment.view.findViewById(R.id.map_gsi_copyright).setVisibility(View.VISIBLE);
                fragment.hideActionSheet();
            }
        });

        ((TextView) row.findViewById(android.support.v4.R.id.title)).setText(this.getString(R.string.map_tile_title_gsi_relief));

        // Added on top of the activity's root content frame, so it covers the whole screen, not
        // just this fragment.
        FrameLayout container = (FrameLayout) getActivity().findViewById(android.R.id.content);
        container.addView(actionSheet);
    }

    /**
     * Four rows start at filter indexes 0, 2, 4 and 6, and each shows two consecutive filters, so
     * only indexes 0 to 7 can appear.
     */
    private void presentMapFilterActionSheet() {
        actionSheet = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.map_filter, null);

        final PlaceMapFragment fragment = this;

        actionSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.hideActionSheet();
            }
        });
        
        ((ImageButton) actionSheet.findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.hideActionSheet();
            }
        });

        this.setupMapFilterActionSheetRow(R.id.first_row, 0);
        this.setupMapFilterActionSheetRow(R.id.second_row, 2);
        this.setupMapFilterActionSheetRow(R.id.third_row, 4);
        this.setupMapFilterActionSheetRow(R.id.forth_row, 6);

        FrameLayout container = (FrameLayout) getActivity().findViewById(android.R.id.content);
        container.addView(actionSheet);
    }

    /**
     * Closes any open sheet and does nothing without a hazard mode. The volcano mode is handed to
     * the activity. Any other mode gets a legend image, or for active faults a WebView of a
     * bundled HTML asset.
     */
    private void presentHazardLegendActionSheet() {
        if (null != actionSheet) {
            hideActionSheet();
        }

        if (null == this.mapView.getHazardMode()) {
            return;
        }

        if (AppConfig.MAP_HAZARD_MODE_VOLCANO.equals(this.mapView.getHazardMode())) {
            MainActivity activity = (MainActivity) getActivity();
            activity.presentVolcanoLegend("VolcanoLegendMtFuji.plist");
            return;
        }

        actionSheet = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.map_hazard_legend, null);

        final PlaceMapFragment fragment = this;

        actionSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.hideActionSheet();
            }
        });

        ((ImageButton) actionSheet.findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.hideActionSheet();
            }
        });

        final ImageView imageView = (ImageView) actionSheet.findViewById(R.id.image_view);

        // The landslide-warning image is the default for every mode except inundation, which
        // replaces it, and active fault, which hides it.
        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.map_legend_landslide_warning));

        if (AppConfig.MAP_HAZARD_MODE_INUNDATION.equals(this.mapView.getHazardMode())) {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.map_legend_inundation));
        }

        if (AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT.equals(this.mapView.getHazardMode())) {
            imageView.setVisibility(View.GONE);

            WebView webView = (WebView) actionSheet.findViewById(R.id.web_view);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setAppCacheEnabled(false);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setBuiltInZoomControls(true);
            // A zero ARGB value is fully transparent, so the sheet shows behind the page.
            webView.setBackgroundColor(0x00000000);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(AppUtil.i18nAssetURL("file:///android_asset/hazard_legend_active_fault.html", getActivity()));
        }

        FrameLayout container = (FrameLayout) getActivity().findViewById(android.R.id.content);
        container.addView(actionSheet);
    }

    /**
     * Replaces any open sheet with the hazard chooser, whose buttons
     * reloadOtsuHazardActionSheetButtons builds.
     */
    private void presentHazardActionSheet() {
        if (null != actionSheet) {
            hideActionSheet();
        }

        final PlaceMapFragment fragment = this;

        actionSheet = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.map_hazard, null);

        actionSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.hideActionSheet();
            }
        });

        Button closeButton = (Button) actionSheet.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.hideActionSheet();
            }
        });

        reloadOtsuHazardActionSheetButtons();

        FrameLayout container = (FrameLayout) getActivity().findViewById(android.R.id.content);
        container.addView(actionSheet);
    }

    /**
     * Single-mode hazard button. Tapping the current mode clears it and hides the legend button;
     * tapping another mode selects it and shows the legend button. The camera zoom is first
     * clamped into minZoomLevel to maxZoomLevel, keeping target, tilt and bearing; zoom 11 with
     * range 14 to 22 moves to 14.
     */
    private void setupHazardActionSheetButton(int viewId, float minZoomLevel, float maxZoomLevel, final String mode, int selectedImageId, int deselectedImageId, int titleId) {
        LinearLayout container = (LinearLayout) actionSheet.findViewById(viewId);

        ImageButton button = (ImageButton) container.findViewById(R.id.button);

        button.setBackgroundDrawable(((null != this.mapView.getHazardMode()) && this.mapView.getHazardMode().equals(mode)) ? this.getResources().getDrawable(selectedImageId) : this.getResources().getDrawable(deselectedImageId));
        
        final PlaceMapFragment fragment = this;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hazardMode = mode;

                fragment.hazardLegendButton.setVisibility(View.GONE);

                if ((null != fragment.mapView.getHazardMode()) && fragment.mapView.getHazardMode().equals(mode)) {
                    hazardMode = null;
                } else {
                    fragment.hazardLegendButton.setVisibility(View.VISIBLE);
                }

                float zoomLevel = fragment.mapView.getMap().getCameraPosition().zoom;
                float tilt = fragment.mapView.getMap().getCameraPosition().tilt;
                float bearing = fragment.mapView.getMap().getCameraPosition().bearing;
                LatLng target = fragment.mapView.getMap().getCameraPosition().target;

                // moveCamera jumps without animation, so the new zoom is in place before
                // setHazardMode runs.
                if (zoomLevel < minZoomLevel) {
                    CameraPosition position = new CameraPosition(target, minZoomLevel, tilt, bearing);
                    CameraUpdate positionUpdate = CameraUpdateFactory.newCameraPosition(position);
                    fragment.mapView.getMap().moveCamera(positionUpdate);
                }

                if (zoomLevel > maxZoomLevel) {
                    CameraPosition position = new CameraPosition(target, maxZoomLevel, tilt, bearing);
                    CameraUpdate positionUpdate = CameraUpdateFactory.newCameraPosition(position);
                    fragment.mapView.getMap().moveCamera(positionUpdate);
                }

                fragment.mapView.setHazardMode(hazardMode);
                fragment.hideActionSheet();
            }
        });

        ((TextView) container.findViewById(android.support.v4.R.id.title)).setText(this.getString(titleId));
    }

    /**
     * Fills one row with the filter at filterId and, if it exists, the next one. A tap toggles the
     * filter, swaps its image to the _on or _off drawable, then either starts an extra fetch or
     * clears markers and redraws from the stored answer. A filter with id 6 or 9 ends setup early
     * and leaves the rest of the row unconfigured.
     */
    private void setupMapFilterActionSheetRow(int rowId, final int filterId) {
        // Needs the sheet inflated first; presentMapFilterActionSheet calls this only after
        // inflating it.
        if (null == this.actionSheet) {
            return;
        }

        LinearLayout row = (LinearLayout) this.actionSheet.findViewById(rowId);

        Filter filter = this.filters.get(filterId);

        if (filter.getId() == 6 || filter.getId() == 9) {
            return;
        }

        // The image is resolved by name: a filter with image "x" that is on resolves
        // "drawable/x_on", and one that is off resolves "drawable/x_off".
        String imageName = "drawable/" + this.filters.get(filterId).getImage() + (this.filters.get(filterId).isOn() ? "_on" : "_off");
        final int addedImageId = this.getResources().getIdentifier(imageName, null, this.getActivity().getPackageName());

        final PlaceMapFragment fragment = this;

        LinearLayout button = (LinearLayout) row.findViewById(R.id.first_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.filters.get(filterId).setOn(!fragment.filters.get(filterId).isOn());

                String updatedImageName = "drawable/" + fragment.filters.get(filterId).getImage() + (fragment.filters.get(filterId).isOn() ? "_on" : "_off");

                final int updatedImageId = fragment.getResources().getIdentifier(updatedImageName, null, fragment.getActivity().getPackageName());

                ImageView buttonImage = (ImageView) v.findViewById(R.id.image);

                buttonImage.setImageResource(updatedImageId);

                // Turning filter 8 on fetches its extra set; any other change, including turning
                // it off, clears markers and redraws from placeResponseString.
                if (filterId == 8 && fragment.filters.get(filterId).isOn()) {
                    fragment.fetchAEDPlaces();
                } else {
                    fragment.mapView.clearMarkers();
                    fragment.setPlaces(fragment.placeResponseString);
                }
            }
        });

        ImageView buttonImage = (ImageView) button.findViewById(R.id.image);

        buttonImage.setImageResource(addedImageId);

        ((TextView) button.findViewById(android.support.v4.R.id.title)).setText(this.filters.get(filterId).getTitle());

        // With 8 filters, filterId 6 gives next index 7, which exists; a filterId of 7 would give
        // 8, which is past the last index 7, so the second button is hidden.
        int nextFilterId = filterId + 1;

        if (nextFilterId > this.filters.size() - 1) {
            ((LinearLayout) row.findViewById(R.id.second_button)).setVisibility(View.GONE);
        } else {
            Filter nextFilter = this.filters.get(nextFilterId);

            if (nextFilter.getId() == 6 || nextFilter.getId() == 9) {
                return;
            }

            String nextImageName = "drawable/" + this.filters.get(nextFilterId).getImage() + (this.filters.get(nextFilterId).isOn() ? "_on" : "_off");
            final int nextAddedImageId = this.getResources().getIdentifier(nextImageName, null, this.getActivity().getPackageName());

            final PlaceMapFragment nextFragment = this;

            final int finalNextFilterId = nextFilterId;

            LinearLayout nextButton = (LinearLayout) row.findViewById(R.id.second_button);

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextFragment.filters.get(finalNextFilterId).setOn(!nextFragment.filters.get(finalNextFilterId).isOn());

                    String nextUpdatedImageName = "drawable/" + nextFragment.filters.get(finalNextFilterId).getImage() + (nextFragment.filters.get(finalNextFilterId).isOn() ? "_on" : "_off");

                    final int nextUpdatedImageId = nextFragment.getResources().getIdentifier(nextUpdatedImageName, null, nextFragment.getActivity().getPackageName());

                    ImageView nextButtonImage = (ImageView) v.findViewById(R.id.image);

                    nextButtonImage.setImageResource(nextUpdatedImageId);

                    // Index 7 fetches only while its set is missing; index 8 fetches every time it
                    // is turned on; any other change, or a set already present, redraws from the
                    // stored answer.
                    if (finalNextFilterId == 7 && nextFragment.filters.get(finalNextFilterId).isOn() && ! nextFragment.hasYellowPlaces) {
                        nextFragment.fetchYellowPlaces();
                    } else if (finalNextFilterId == 8 && nextFragment.filters.get(finalNextFilterId).isOn()) {
                        nextFragment.fetchAEDPlaces();
                    } else {
                        nextFragment.mapView.clearMarkers();
                        nextFragment.setPlaces(nextFragment.placeResponseString);
                    }
                }
            });

            ImageView nextButtonImage = (ImageView) nextButton.findViewById(R.id.image);

            nextButtonImage.setImageResource(nextAddedImageId);

            ((TextView) nextButton.findViewById(android.support.v4.R.id.title)).setText(this.filters.get(nextFilterId).getTitle());
        }
    }

    /**
     * Does nothing when no sheet is open; otherwise it detaches the sheet from the content frame
     * and clears the field, so the next present starts with none.
     */
    final void hideActionSheet() {
        if (null == this.actionSheet) {
            return;
        }

        FrameLayout container = (FrameLayout) getActivity().findViewById(android.R.id.content);
        container.removeView(this.actionSheet);

        this.actionSheet = null;
    }
    
    /**
     * Needs the controller and a map centre. With no stored answer, it sends a full fetch at the
     * centre with true; with one, it sends a fetch at the centre with false and "6".
     */
    private void fetchYellowPlaces() {
        if (null == this.controller || null == this.mapView.getCenterLatLng()) {
            return;
        }
        
        if (null == placeResponseString) {
            Location location = new Location("map_center_location");
            
            location.setLatitude(mapView.getCenterLatLng().latitude);
            location.setLongitude(mapView.getCenterLatLng().longitude);
            
            this.controller.getPlaceFetcher().fetch(location, true);
        } else {
            Location location = new Location("map_center_location");
            
            location.setLatitude(mapView.getCenterLatLng().latitude);
            location.setLongitude(mapView.getCenterLatLng().longitude);

            // Set when the fetch is sent, so a redraw before its answer sends no second one.
            this.hasYellowPlaces = true;
            this.controller.getPlaceFetcher().fetch(location, false, "6");
        }
    }

    /**
     * Same as fetchYellowPlaces but passes "9" and sets hasAEDPlaces before sending, so a redraw
     * before the answer sends no second fetch.
     */
    private void fetchAEDPlaces() {
        if (null == this.controller || null == this.mapView.getCenterLatLng()) {
            return;
        }

        if (null == placeResponseString) {
            Location location = new Location("map_center_location");

            location.setLatitude(mapView.getCenterLatLng().latitude);
            location.setLongitude(mapView.getCenterLatLng().longitude);

            this.controller.getPlaceFetcher().fetch(location, true);
        } else {
            Location location = new Location("map_center_location");

            location.setLatitude(mapView.getCenterLatLng().latitude);
            location.setLongitude(mapView.getCenterLatLng().longitude);

            this.hasAEDPlaces = true;
            this.controller.getPlaceFetcher().fetch(location, false, "9");
        }
    }

    /**
     * Both flags are cleared first so the fetches below always run. Turning on backs up the
     * filters, leaves only id 9 on and fetches that set. Turning off restores the filters, sends a
     * full fetch at the map centre, and fetches the filter-7 set as well when index 7 is on.
     */
    private void toggleAED() {
        this.hasYellowPlaces = false;
        this.hasAEDPlaces = false;

        if (null != this.mapAEDButton && !this.mapAEDButton.isSelected()) {
            this.mapAEDButton.setImageResource(R.drawable.map_button_aed_selected);
            this.mapAEDButton.setSelected(true);
            
            this.backupFilters();
            
            for (Filter filter : this.filters) {
                // Every filter is set, and only those with id 9 end up on, so isAEDOnly becomes
                // true.
                filter.setOn((9 == filter.getId()));
            }
            
            this.fetchAEDPlaces();
        } else {
            if (null != this.mapAEDButton) {
                this.mapAEDButton.setImageResource(R.drawable.map_button_aed_deselected);
                this.mapAEDButton.setSelected(false);
            }
            
            this.restoreFilters();
            
            Location location = new Location("map_center_location");
            
            location.setLatitude(mapView.getCenterLatLng().latitude);
            location.setLongitude(mapView.getCenterLatLng().longitude);

            // A full fetch at the map centre with true, whatever placeResponseString holds.
            this.controller.getPlaceFetcher().fetch(location, true);
            
            if (filters.get(7).isOn()) {
                this.fetchYellowPlaces();
            }
        }
    }
    
    /**
     * Builds new Filter objects field by field (id, title, image, key, on) from the backup, then
     * drops the backup, so a second call does nothing.
     */
    private void restoreFilters() {
        if (null == this.filterBackup) {
            return;
        }

        this.filters = new ArrayList<>(this.filterBackup.size());

        Filter backup;

        for (Filter filter : this.filterBackup) {
            backup = new Filter();

            backup.setId(filter.getId());
            backup.setTitle(filter.getTitle());
            backup.setImage(filter.getImage());
            backup.setKey(filter.getKey());
            backup.setOn(filter.isOn());

            this.filters.add(backup);
        }

        this.filterBackup = null;
    }

    /**
     * Copies each filter into a new object, so toggling filters later leaves the saved on states
     * unchanged.
     */
    private void backupFilters() {
        this.filterBackup = new ArrayList<>(this.filters.size());

        Filter backup;

        for (Filter filter : this.filters) {
            backup = new Filter();

            backup.setId(filter.getId());
            backup.setTitle(filter.getTitle());
            backup.setImage(filter.getImage());
            backup.setKey(filter.getKey());
            backup.setOn(filter.isOn());

            this.filterBackup.add(backup);
        }
    }
    
    /**
     * True when every filter that is on has id 9; a list with all filters off also gives true.
     */
    private boolean isAEDOnly() {
        for (Filter filter : this.filters) {
            if (filter.isOn() && filter.getId() != 9) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Holds the color, title and type that the three getHazardFeature methods derive from one
     * GeoJSON feature; as an inner class it uses the fragment's methods and resources.
     */
    class HazardInformation {
        private Integer color;
        private String title;
        private String type;

        public HazardInformation(GeoJsonFeature feature) {
            setColor(getHazardFeatureColor(feature));
            setTitle(getHazardFeatureTitle(feature));
            setType(getHazardFeatureType(feature));
        }

        public Integer getColor() {
            return color;
        }

        public void setColor(Integer color) {
            this.color = color;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Opens the information sheet with a spinner. A background thread then posts to the UI thread,
     * which fills rows from data already held: the elevation text when the elevation label is
     * visible, and the first jmx and commons entries of labelResponse with images chosen by feed
     * level.
     */
    private void presentInformation(Location location) {
        final PlaceMapFragment fragment = this;
        
        actionSheet = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.map_information, null);

        actionSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.hideActionSheet();
            }
        });
        
        ImageButton closeButton = (ImageButton) actionSheet.findViewById(R.id.close_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.hideActionSheet();
            }
        });
        
        ((TextView) actionSheet.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.map_information_title_map_location));
        
        final ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) actionSheet.findViewById(R.id.activity_indicator_view);
        final LinearLayout locationNameRow = (LinearLayout) actionSheet.findViewById(R.id.location_name_row);
        final LinearLayout elevationRow = (LinearLayout) actionSheet.findViewById(R.id.elevation_row);
        final LinearLayout commonsSectionTitle = (LinearLayout) actionSheet.findViewById(R.id.commons_section_title);
        final LinearLayout jmxRow = (LinearLayout) actionSheet.findViewById(R.id.jmx_row);
        final LinearLayout lAlertRow = (LinearLayout) actionSheet.findViewById(R.id.l_alert_row);

        final LinearLayout hazardLandslideWarningSectionTitle = (LinearLayout) actionSheet.findViewById(R.id.hazard_landslide_warning_section_title);
        final LinearLayout hazardLandslideWarningSteepTerrainRow = (LinearLayout) actionSheet.findViewById(R.id.hazard_landslide_warning_steep_terrain_row);
        final LinearLayout hazardLandslideWarningSedimentRow = (LinearLayout) actionSheet.findViewById(R.id.hazard_landslide_warning_sediment_row);
        final LinearLayout hazardLandslideWarningLandslideRow = (LinearLayout) actionSheet.findViewById(R.id.hazard_landslide_warning_landslide_row);

        final LinearLayout hazardInundationSectionTitle = (LinearLayout) actionSheet.findViewById(R.id.hazard_inundation_section_title);
        final LinearLayout hazardInundationRow = (LinearLayout) actionSheet.findViewById(R.id.hazard_inundation_row);

        final TextView placeSummaryView = (TextView) actionSheet.findViewById(R.id.place_summary_view);
        
        activityIndicatorView.start();
        
        // Fills the information rows from the data already loaded for this map.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Returns when the fragment has lost its activity, since the UI-thread post needs
                // one.
                if (null == location || null == fragment.getActivity()) {
                    return;
                }

                // Views may only be changed on the UI thread, so all row updates are posted there.
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityIndicatorView.setVisibility(View.GONE);

                        if (null != fragment.elevationView && View.VISIBLE == fragment.elevationView.getVisibility()) {
                            ((TextView) elevationRow.findViewById(android.support.v4.R.id.title)).setText(fragment.elevationView.getText());
                            elevationRow.setVisibility(View.VISIBLE);
                        }

                        // Without a label answer, only the elevation row can appear; the spinner
                        // is already hidden.
                        if (null == fragment.labelResponse) {
                            return;
                        }

                        if (0 < fragment.labelResponse.getJmx().size()) {
                            Commons jmx = (Commons) fragment.labelResponse.getJmx().toArray()[0];

                            ((ImageView) jmxRow.findViewById(R.id.image)).setImageResource(fragment.getResources().getIdentifier("map_button_weather_" + jmx.getFeed_level(), "drawable", fragment.getActivity().getPackageName()));

                            commonsSectionTitle.setVisibility(View.VISIBLE);
                            jmxRow.setVisibility(View.VISIBLE);
                        }

                        if (0 < fragment.labelResponse.getCommons().size()) {
                            Commons lAlert = (Commons) fragment.labelResponse.getCommons().toArray()[0];

                            ((ImageView) lAlertRow.findViewById(R.id.image)).setImageResource(fragment.getResources().getIdentifier("map_button_l_alert_" + lAlert.getFeed_level(), "drawable", fragment.getActivity().getPackageName()));

                            commonsSectionTitle.setVisibility(View.VISIBLE);
                            lAlertRow.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();

        FrameLayout container = (FrameLayout) getActivity().findViewById(android.R.id.content);
        container.addView(actionSheet);
    }

    /**
     * Overlays show only at zoom 14 to 22, both ends included. Zoom 12 hides them and shows the
     * zoom-up text; 23 hides them and shows the zoom-down text; 14 shows them with no banner.
     * Without a map, projection or camera position, the banner is hidden and the overlays are left
     * alone.
     */
    private void presentHazardZoomMessageIfNeeded() {
        if (null == this.mapView.getMap() || null == this.mapView.getMap().getProjection() || null == this.mapView.getMap().getCameraPosition()) {
            hideZoomMessageForHazard();
            return;
        }

        float zoomLevel = this.mapView.getMap().getCameraPosition().zoom;

        if (14 <= zoomLevel && zoomLevel <= 22) {
            hideZoomMessageForHazard();
            this.mapView.showOtsuHazardOverlays();
        } else {
            this.mapView.hideOtsuHazardOverlays();

            if (14 > zoomLevel) {
                showZoomUpMessageForHazard();
            } else {
                showZoomDownMessageForHazard();
            }
        }
    }

    private void hideZoomMessageForHazard() {
        // The banner is found in setupMapSubview, so before that all three banner methods do
        // nothing.
        if (null == this.zoomMessageForHazard) {
            return;
        }

        this.zoomMessageForHazard.setVisibility(View.GONE);
    }

    private void showZoomUpMessageForHazard() {
        if (null == this.zoomMessageForHazard) {
            return;
        }

        TextView textView = (TextView) this.zoomMessageForHazard.findViewById(R.id.map_zoom_message_text_for_hazard);
        textView.setText(getString(R.string.map_zoom_up_message_for_hazard));
        this.zoomMessageForHazard.setVisibility(View.VISIBLE);
    }

    private void showZoomDownMessageForHazard() {
        if (null == this.zoomMessageForHazard) {
            return;
        }

        TextView textView = (TextView) this.zoomMessageForHazard.findViewById(R.id.map_zoom_message_text_for_hazard);
        textView.setText(getString(R.string.map_zoom_down_message_for_hazard));
        this.zoomMessageForHazard.setVisibility(View.VISIBLE);
    }

    // Hazard Data Handler.
    private int getHazardFeatureColor(GeoJsonFeature feature) {
        // Color lookup tries A31_001 first: values 11 to 15 and 21 to 27 each map to a fixed
        // color, and any other value falls through to the A33 checks. A33_001 "3" has its own
        // color; other values are joined with A33_002. Returns 0 when A33_002 is missing and
        // Integer.MIN_VALUE when nothing matches.
        if (feature.hasProperty("A31_001")) {
            String propertyValue = feature.getProperty("A31_001");

            switch (propertyValue) {
            case "27":
                return 0x807f007f;
            case "26":
                return 0x80ff7fff;
            case "25":
                return 0x807f7fff;
            case "24":
                return 0x8000ffff;
            case "23":
                return 0x807fffff;
            case "22":
                return 0x807fff7f;
            case "21":
                return 0x80ffff00;
            case "15":
                return 0x807f007f;
            case "14":
                return 0x8000ffff;
            case "13":
                return 0x807fffff;
            case "12":
                return 0x807fff7f;
            case "11":
                return 0x80ffff00;
            default:
                break;
            }
        }

        if (feature.hasProperty("A33_001")) {
            if (feature.getProperty("A33_001").equals("3")) {
                return 0x800000ff;
            } else {
                if (!feature.hasProperty("A33_002")) {
                    return 0;
                }

                // The values are joined as strings, not added: A33_001 "1" and A33_002 "2" give
                // "12".
                String levels = String.format("%s%s", feature.getProperty("A33_001"), feature.getProperty("A33_002"));

                switch (levels) {
                case "11":
                    return 0x8000ff00;
                case "12":
                    return 0x80007f00;
                case "21":
                    return 0x80ffff00;
                case "22":
                    return 0x80ff0000;
                default:
                    break;
                }
            }
        }

        return Integer.MIN_VALUE;
    }

    private String getHazardFeatureTitle(GeoJsonFeature feature) {
        // Same key rules as the color lookup, returning string resources; it returns null where
        // the color lookup returns 0 or Integer.MIN_VALUE.
        if (feature.hasProperty("A31_001")) {
            String propertyValue = feature.getProperty("A31_001");

            switch (propertyValue) {
            case "27":
                return getString(R.string.message_hazard_inundation_27);
            case "26":
                return getString(R.string.message_hazard_inundation_26);
            case "25":
                return getString(R.string.message_hazard_inundation_25);
            case "24":
                return getString(R.string.message_hazard_inundation_24);
            case "23":
                return getString(R.string.message_hazard_inundation_23);
            case "22":
                return getString(R.string.message_hazard_inundation_22);
            case "21":
                return getString(R.string.message_hazard_inundation_21);
            case "15":
                return getString(R.string.message_hazard_inundation_15);
            case "14":
                return getString(R.string.message_hazard_inundation_14);
            case "13":
                return getString(R.string.message_hazard_inundation_13);
            case "12":
                return getString(R.string.message_hazard_inundation_12);
            case "11":
                return getString(R.string.message_hazard_inundation_11);
            default:
                break;
            }
        }

        if (feature.hasProperty("A33_001")) {
            if (feature.getProperty("A33_001").equals("3")) {
                return getString(R.string.message_hazard_landslide_warning_3);
            } else {
                if (!feature.hasProperty("A33_002")) {
                    return null;
                }

                String levels = String.format("%s%s", feature.getProperty("A33_001"), feature.getProperty("A33_002"));

                switch (levels) {
                    case "11":
                        return getString(R.string.message_hazard_landslide_warning_11);
                    case "12":
                        return getString(R.string.message_hazard_landslide_warning_12);
                    case "21":
                        return getString(R.string.message_hazard_landslide_warning_21);
                    case "22":
                        return getString(R.string.message_hazard_landslide_warning_22);
                    default:
                        break;
                }
            }
        }

        return null;
    }

    private String getHazardFeatureType(GeoJsonFeature feature) {
        // Any A31_001 gives "inundation" whatever its value. A33_001 "3", "1" or "2" give the
        // three landslide-warning types, and any other A33_001 value gives null.
        if (feature.hasProperty("A31_001")) {
            return "inundation";
        }

        if (feature.hasProperty("A33_001")) {
            if (feature.getProperty("A33_001").equals("3")) {
                return "landslide_warning_landslide";
            }

            switch (feature.getProperty("A33_001")) {
            case "1":
                return "landslide_warning_steep_terrain";
            case "2":
                return "landslide_warning_sediment";
            }
        }

        return null;
    }

    /**
     * Index of the highest A33_002 rank among landslide-warning features with A33_001 "1".
     */
    final int getHazardMaxRankIndexForSteepTerrain(List<GeoJsonFeature> features) {
        return getHazardMaxRankIndexForLandslideWarningWithValidateNumber(features, 1);
    }

    /**
     * Same as the steep-terrain lookup, for features with A33_001 "2".
     */
    final int getHazardMaxRankIndexForSediment(List<GeoJsonFeature> features) {
        return getHazardMaxRankIndexForLandslideWarningWithValidateNumber(features, 2);
    }

    /**
     * Returns the index of the first feature with A33_001 "3" and type "landslide_warning", or -1
     * when none has both. The index counts every feature in the list, matching or not.
     */
    final int getHazardMaxRankIndexForLandslide(List<GeoJsonFeature> features) {
        int rank = 0;

        int rankMaxIndex = -1;

        int valueInt;

        for (GeoJsonFeature feature : features) {
            if (feature.hasProperty("A33_001") && feature.getProperty("A33_001").equals("3") && feature.hasProperty("type") && feature.getProperty("type").equals("landslide_warning")) {
                valueInt = Integer.valueOf(feature.getProperty("A33_001"));

                if (3 == valueInt) {
                    return rank;
                }
            }

            rank++;
        }

        return rankMaxIndex;
    }
    
    /**
     * Scans features with type "inundation" and an A31_001 value. Returns at once on 15 or 27;
     * otherwise returns the index of the largest value, the later one on ties because of <=.
     * Values 12, 22, 13 at indexes 0, 1, 2 give 1. -1 when none match. A non-numeric value throws
     * NumberFormatException.
     */
    final int getHazardMaxRankIndexForInundation(List<GeoJsonFeature> features) {
        int rank = 0;

        int rankMaxIndex = -1;

        int maxRank = 0;
        int valueInt;

        for (GeoJsonFeature feature : features) {
            if (feature.hasProperty("A31_001") && feature.hasProperty("type") && feature.getProperty("type").equals("inundation")) {
                valueInt = Integer.valueOf(feature.getProperty("A31_001"));

                if (15 == valueInt || 27 == valueInt) {
                    return rank;
                }

                if (maxRank <= valueInt) {
                    rankMaxIndex = rank;
                    maxRank = valueInt;
                }
            }

            rank++;
        }

        return rankMaxIndex;
    }

    /**
     * Same scan for A33_002 among features whose A33_001 equals validateNumber and whose type is
     * "landslide_warning"; a value of 2 returns at once. With validateNumber 1 and A33_002 values
     * 1 and 1 at indexes 0 and 3, the result is 3.
     */
    private int getHazardMaxRankIndexForLandslideWarningWithValidateNumber(List<GeoJsonFeature> features, int validateNumber) {
        int rank = 0;

        int maxRank = 0;

        int rankMaxIndex = -1;
        int valueInt;

        for (GeoJsonFeature feature : features) {
            if (feature.hasProperty("A33_001") && feature.getProperty("A33_001").equals(String.valueOf(validateNumber))) {
                if (feature.hasProperty("A33_002") && feature.hasProperty("type") && feature.getProperty("type").equals("landslide_warning")) {
                    valueInt = Integer.valueOf(feature.getProperty("A33_002"));

                    if (2 == valueInt) {
                        return rank;
                    }

                    if (maxRank <= valueInt) {
                        rankMaxIndex = rank;
                        maxRank = valueInt;
                    }
                }
            }

            rank++;
        }

        return rankMaxIndex;
    }

    /**
     * The button image shows whether mapView has the overlay for mode. A tap toggles the button
     * from the overlay state, reports the mode and Y or N through AppUtil.gaiSend, adds or removes
     * the overlay, then rebuilds all sheet buttons.
     */
    private void setupOtsuHazardActionSheetButton(int viewId, final String mode, int selectedImageId, int deselectedImageId, int titleId) {
        LinearLayout container = (LinearLayout) actionSheet.findViewById(viewId);

        final ImageButton button = (ImageButton) container.findViewById(R.id.button);

        button.setImageResource(this.mapView.hasHazardOverlay(mode) ? selectedImageId : deselectedImageId);

        final PlaceMapFragment fragment = this;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new selection is the opposite of the overlay state before the change, so it
                // equals whether the overlay is being added.
                boolean isSelected = fragment.toggleOtsuHazardButton(mode, button, deselectedImageId, selectedImageId);

                // GAI.
                AppUtil.gaiSend(fragment.getActivity(), String.format("\u5730\u56f3\u753b\u9762-\u30cf\u30b6\u30fc\u30c9\u9078\u629e(%s=%s)", mode, (isSelected ? "Y" : "N")));

                fragment.doOtsuHazard(mode, isSelected);
                // All buttons are rebuilt because removing the last prediction overlay can add the
                // sediment overlay, which changes another button.
                fragment.reloadOtsuHazardActionSheetButtons();
            }
        });

        ((TextView) container.findViewById(android.support.v4.R.id.title)).setText(this.getString(titleId));
    }

    /**
     * Six buttons, each bound to a mode with its on and off images and title; called when the
     * sheet opens and after every tap.
     */
    private void reloadOtsuHazardActionSheetButtons() {
        this.setupOtsuHazardActionSheetButton(
                R.id.active_fault,
                AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT,
                R.drawable.map_hazard_active_fault_on, R.drawable.map_hazard_active_fault_off,
                R.string.map_hazard_active_fault_title);

        this.setupOtsuHazardActionSheetButton(
                R.id.landslide,
                AppConfig.MAP_HAZARD_MODE_LANDSLIDE,
                R.drawable.map_hazard_landslide_on, R.drawable.map_hazard_landslide_off,
                R.string.map_hazard_landslide_title);

        this.setupOtsuHazardActionSheetButton(
                R.id.otsu_sediment,
                AppConfig.MAP_HAZARD_MODE_OTSU_SEDIMENT,
                R.drawable.map_hazard_otsu_sediment_on, R.drawable.map_hazard_otsu_sediment_off,
                R.string.map_hazard_otsu_sediment_title);

        this.setupOtsuHazardActionSheetButton(
                R.id.inundation,
                AppConfig.MAP_HAZARD_MODE_INUNDATION,
                R.drawable.map_hazard_inundation_on, R.drawable.map_hazard_inundation_off,
                R.string.map_hazard_inundation_title);

        this.setupOtsuHazardActionSheetButton(
                R.id.otsu_seismic_intencity,
                AppConfig.MAP_HAZARD_MODE_OTSU_SEISMIC_INTENCITY,
                R.drawable.map_hazard_otsu_seismicintencity_on, R.drawable.map_hazard_otsu_seismicintencity_off,
                R.string.map_hazard_otsu_seismic_intencity_title);

        this.setupOtsuHazardActionSheetButton(
                R.id.otsu_liquefaction,
                AppConfig.MAP_HAZARD_MODE_OTSU_LIQUEFACTION,
                R.drawable.map_hazard_otsu_liquefaction_on, R.drawable.map_hazard_otsu_liquefaction_off,
                R.string.map_hazard_otsu_liquefaction_title);
    }

    /**
     * Adding goes through presentHazard with the range 14 to 22, the same range
     * presentHazardZoomMessageIfNeeded uses for showing overlays. Removing drops the overlay for
     * that mode.
     */
    private void doOtsuHazard(String modeName, boolean isAdd) {
        if (isAdd) {
            this.presentHazard(14f, 22f, modeName);
            return;
        }

        this.mapView.removeOtsuHazardOverlay(modeName);

        // Falls back to the sediment overlay when the last prediction overlay is removed.
        if ((modeName.equals(AppConfig.MAP_HAZARD_MODE_OTSU_SEISMIC_INTENCITY) || modeName.equals(AppConfig.MAP_HAZARD_MODE_OTSU_LIQUEFACTION)) && !isAdd && this.mapView.getOtsuHazardOverlaysCount() == 0) {
            this.mapView.addOtsuHazardOverlay(AppConfig.MAP_HAZARD_MODE_OTSU_SEDIMENT);
        }
    }

    /**
     * Clamps the zoom into the range while keeping target, tilt and bearing, sets the overlay
     * mode, and shows the legend button if any overlay exists. Zoom 10 becomes 14, and 22.5
     * becomes 22.
     */
    private void presentHazard(float minZoomLevel, float maxZoomLevel, String hazardMode) {
        float zoomLevel = this.mapView.getMap().getCameraPosition().zoom;
        float tilt = this.mapView.getMap().getCameraPosition().tilt;
        float bearing = this.mapView.getMap().getCameraPosition().bearing;
        LatLng target = this.mapView.getMap().getCameraPosition().target;

        if (zoomLevel < minZoomLevel) {
            CameraPosition position = new CameraPosition(target, minZoomLevel, tilt, bearing);
            CameraUpdate positionUpdate = CameraUpdateFactory.newCameraPosition(position);
            this.mapView.getMap().moveCamera(positionUpdate);
        }

        if (zoomLevel > maxZoomLevel) {
            CameraPosition position = new CameraPosition(target, maxZoomLevel, tilt, bearing);
            CameraUpdate positionUpdate = CameraUpdateFactory.newCameraPosition(position);
            this.mapView.getMap().moveCamera(positionUpdate);
        }

        this.mapView.setOtsuHazardMode(hazardMode);

        if (null != this.hazardLegendButton && this.mapView.hasHazardOverlays()) {
            this.hazardLegendButton.setVisibility(View.VISIBLE);
        }
    }

    // TOP hazard handlers.
    private void doOtsuHazardLandslide() {
        // Landslide, inundation and active fault form the assumption group: toggling one deselects
        // both prediction buttons but leaves the other two buttons of this group as they are.
        this.selectOtsuHazardAssumptionButtons(
                AppConfig.MAP_HAZARD_MODE_LANDSLIDE,
                R.id.otsu_top_landslide_button,
                R.drawable.otsu_top_landslide_button, R.drawable.otsu_top_landslide_button_selected);
    }

    private void doOtsuHazardInundation() {
        this.selectOtsuHazardAssumptionButtons(
                AppConfig.MAP_HAZARD_MODE_INUNDATION,
                R.id.otsu_top_inundation_button,
                R.drawable.otsu_top_inundation_button, R.drawable.otsu_top_inundation_button_selected);
    }

    private void doOtsuHazardActiveFault() {
        this.selectOtsuHazardAssumptionButtons(
                AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT,
                R.id.otsu_top_active_fault_button,
                R.drawable.otsu_top_active_fault_button, R.drawable.otsu_top_active_fault_button_selected);
    }

    private void presentOtsuHazardLegend() {
        // The localised asset URL from i18nAssetURL is handed to the activity's presentModalWeb.
        String url = AppUtil.i18nAssetURL("file:///android_asset/otsu_hazard_legend.html", this.getActivity());

        final MainActivity activity = (MainActivity) this.getActivity();
        activity.presentModalWeb(url, "");
    }

    private void doOtsuHazardSemisticItencity() {
        // Seismic intensity and liquefaction are the prediction group: selecting one deselects the
        // other button and all assumption buttons.
        this.selectOtsuHazardPredictionButtons(
                AppConfig.MAP_HAZARD_MODE_OTSU_SEISMIC_INTENCITY,
                R.id.otsu_top_semistic_intencity_button,
                R.drawable.otsu_top_semistic_intencity_button, R.drawable.otsu_top_semistic_intencity_button_selected);
    }

    private void doOtsuHazardLiquefaction() {
        this.selectOtsuHazardPredictionButtons(
                AppConfig.MAP_HAZARD_MODE_OTSU_LIQUEFACTION,
                R.id.otsu_top_liquefaction_button,
                R.drawable.otsu_top_liquefaction_button, R.drawable.otsu_top_liquefaction_button_selected);
    }

    /**
     * Toggles the top button from the overlay state, deselects the prediction buttons, reports the
     * mode and Y or N, then adds or removes the overlay.
     */
    private void selectOtsuHazardAssumptionButtons(String modeName, int buttonId, int deselectImageId, int selectImageId) {
        boolean isAdd = this.toggleOtsuHazardButton(modeName, buttonId, deselectImageId, selectImageId);
        this.deselectOtsuHazardPredictionButtons();

        // GAI.
        AppUtil.gaiSend(this.getActivity(), String.format("\u30c8\u30c3\u30d7-\u30cf\u30b6\u30fc\u30c9\u9078\u629e(%s=%s)", modeName, (isAdd ? "Y" : "N")));

        doOtsuHazard(modeName, isAdd);
    }

    /**
     * Toggles the top button, then deselects every assumption button and the partner prediction
     * button by resetting their images and selected state, reports, and adds or removes the
     * overlay.
     */
    private void selectOtsuHazardPredictionButtons(String modeName, int buttonId, int deselectImageId, int selectImageId) {
        boolean isAdd = this.toggleOtsuHazardButton(modeName, buttonId, deselectImageId, selectImageId);
        this.deselectOtsuHazardAssumptionButton();

        int correspondingButtonId;
        int correspondingButtonDeselectImageId;

        Log.e(AppUtil.getTag(), modeName);

        // Chooses the partner button: seismic intensity pairs with liquefaction, and any other
        // mode pairs with seismic intensity.
        if (modeName.equals(AppConfig.MAP_HAZARD_MODE_OTSU_SEISMIC_INTENCITY)) {
            Log.e(AppUtil.getTag(), "A");
            correspondingButtonId = R.id.otsu_top_liquefaction_button;
            correspondingButtonDeselectImageId = R.drawable.otsu_top_liquefaction_button;
        } else {
            Log.e(AppUtil.getTag(), "B");
            correspondingButtonId = R.id.otsu_top_semistic_intencity_button;
            correspondingButtonDeselectImageId = R.drawable.otsu_top_semistic_intencity_button;
        }

        this.deselectOtsuHazardButton(correspondingButtonId, correspondingButtonDeselectImageId);

        // GAI.
        AppUtil.gaiSend(this.getActivity(), String.format("\u30c8\u30c3\u30d7-\u30cf\u30b6\u30fc\u30c9\u9078\u629e(%s=%s)", modeName, (isAdd ? "Y" : "N")));

        doOtsuHazard(modeName, isAdd);
    }

    private boolean toggleOtsuHazardButton(String modeName, int buttonId, int deselectImageId, int selectImageId) {
        // Finds the top button by id in this fragment's view and delegates to the ImageButton
        // overload.
        ImageButton button = (ImageButton) this.view.findViewById(buttonId);
        return this.toggleOtsuHazardButton(modeName, button, deselectImageId, selectImageId);
    }

    /**
     * Selected becomes true when mapView has no overlay for the mode yet, so a tap that adds is a
     * selection. The image is set to the deselected one, then switched to the selected one if so.
     * Returns the new selection.
     */
    private boolean toggleOtsuHazardButton(String modeName, ImageButton button, int deselectImageId, int selectImageId) {
        button.setSelected(!this.mapView.hasHazardOverlay(modeName));
        button.setImageResource(deselectImageId);

        if (button.isSelected()) {
            button.setImageResource(selectImageId);
        }

        return button.isSelected();
    }

    private void deselectOtsuHazardPredictionButtons() {
        this.deselectOtsuHazardButtons(
                new int[]{R.id.otsu_top_semistic_intencity_button, R.id.otsu_top_liquefaction_button},
                new int[]{R.drawable.otsu_top_semistic_intencity_button, R.drawable.otsu_top_liquefaction_button});
    }

    private void deselectOtsuHazardAssumptionButton() {
        this.deselectOtsuHazardButtons(
                new int[]{R.id.otsu_top_landslide_button, R.id.otsu_top_inundation_button, R.id.otsu_top_active_fault_button},
                new int[]{R.drawable.otsu_top_landslide_button, R.drawable.otsu_top_inundation_button, R.drawable.otsu_top_active_fault_button});
    }

    /**
     * ids and images are paired by position; lengths that differ only log and change nothing.
     */
    private void deselectOtsuHazardButtons(int[] ids, int[] deselectImageIds) {
        if (ids.length != deselectImageIds.length) {
            Log.e(AppUtil.getTag(), "IDs and resources count are not matched.");
            return;
        }

        for (int i = 0; i < ids.length; i++) {
            this.deselectOtsuHazardButton(ids[i], deselectImageIds[i]);
        }
    }

    private void deselectOtsuHazardButton(int buttonId, int deselectImageId) {
        // Clears the selected state and shows the deselected image; the overlay for that button is
        // not touched here.
        ImageButton button = (ImageButton) this.view.findViewById(buttonId);
        button.setSelected(false);
        button.setImageResource(deselectImageId);
    }
}
