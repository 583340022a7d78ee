package jp.minodex.guide.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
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
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.json.commons.FeedResponse;
import jp.minodex.core.json.commons.LabelResponse;
import jp.minodex.core.json.google.component.Elevation;
import jp.minodex.core.json.google.response.ElevationResponse;
import jp.minodex.core.json.gsi.GSIElevationResponse;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.json.minodex.PlaceResponse;
import jp.minodex.core.json.minodex.Section;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.Filter;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.sensor.CoreMotionInterface;
import jp.minodex.core.sensor.CoreMotionManager;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.core.view.ViewAnimation;
import jp.minodex.core.view.ViewHeightAnimation;
import jp.minodex.disaster.otsu.MainActivity;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.db.Additional;
import jp.minodex.guide.net.controller.HomeController;
import jp.minodex.guide.view.ArDirectionIndicatorView;
import jp.minodex.guide.view.ArIndicatorView;
import jp.minodex.guide.view.ArMeasureView;
import jp.minodex.guide.view.ArPlaceIndicatorView;
import jp.ogwork.camerafragment.camera.CameraFragment;
import jp.ogwork.camerafragment.camera.CameraSurfaceView;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class is a Fragment class for home presentation.
 */
public class HomeFragment extends Fragment implements CoreMapView.OnMapEventListener,
        CoreMotionInterface.CoreMotionUpdateListener,
        OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback {

    /**
     * The view instance.
     */
    private View view;

    /**
     * Whether if layout detail information is for the map or not.
     * This parameter is used to not presenting such sub views few second after panned.
     */
    private boolean didLayoutMapDetail;

    /**
     * Home controller.
     */
    private HomeController controller;

    /**
     * Cached height.
     */
    private int containerHeight = 0;

    /**
     * The search mode.
     */
    private HomeFragment.SearchMode searchMode = SearchMode.CURRENT;

    /**
     * My location information title.
     */
    private String locationInformationTitle;

    /**
     * Whether if the map is panned or not.
     * If the panned map, use map center location.
     */
    private boolean isMapPanned;

    /**
     * The last map center location instance.
     */
    private Location lastMapCenterLocation;

    /**
     * The layout mode.
     */
    LayoutMode layoutMode;

    /**
     * If places has set or not.
     */
    private boolean hasPlaces;

    /**
     * If label has set or not.
     */
    private boolean hasLabel;

    /**
     * If elevation has set or not.
     */
    private boolean hasElevation;

    /**
     * Device heading in degrees.
     */
    private long heading;

    /**
     * The direction between device and home.
     */
    private long compassHomeIndicatorHeading;

    /**
     * The direction heading.
     */
    private long compassDirectionHeading;

    /**
     * Ths direction between device and place.
     */
    private long compassPlaceIndicatorHeading;

    /**
     * Whether if map removed or not.
     */
    private boolean isMapRemoved;

    /**
     * Action sheet layout.
     */
    private LinearLayout actionSheet;

    /**
     * Alert layout.
     */
    private LinearLayout alert;

    /**
     * Layout mode constant
     */
    enum LayoutMode {
        /**
         * NONE is set only while the preference home screen covers AR. setupLayout then takes the
         * camera fragment and the map view out of the layout, and layoutAR puts the map view back.
         */
        HOME, MAP, AR, NONE
    }

    /**
     * Activity indicator type.
     */
    private enum IndicatorType {
        /**
         * Each value names the layout whose activity indicator getActivityIndicatorView looks up
         * by the shared indicator id.
         */
        REGIONAL_INFO, DISASTER_INFO, MAP
    }

    /**
     * Search mode
     */
    private enum SearchMode {
        /**
         * CURRENT measures searches and marker distances from the device location, and MAP
         * measures them from the map centre. setPlaces, fetchYellowPlaces, fetchAEDPlaces and
         * toggleAED all read this mode.
         */
        CURRENT, MAP
    }

    /**
     * Map.
     */
    private CoreMapView mapView;

    /**
     * Place summary sub view.
     */
    private TextView placeSummaryView;

    /**
     * Main camera fragment.
     */
    private CameraFragment cameraFragment;

    /**
     * Display.
     */
    private Display display;

    /**
     * Compass view if AR mode.
     */
    private FrameLayout compass;

    /**
     * Elevation view subview.
     */
    private TextView elevationView;

    /**
     * The place response string.
     */
    private String placeResponseString;

    /**
     * The elevation response string.
     */
    private String elevationResponseString;

    /**
     * Whether if the elevation is google or not.
     */
    private boolean elevationIsGoogle;

    /**
     * The label response string.
     */
    private String labelResponseString;

    /**
     * The label response instance.
     */
    private LabelResponse labelResponse;

    /**
     * The elevation string format.
     */
    private String elevationStringFormat;

    /**
     * The elevation value.
     */
    private double elevation;

    /**
     * The indicator view container instance.
     */
    private View informationViewContainer;

    /**
     * The layout for indicator view instance.
     */
    private FrameLayout arViewContainer;

    /**
     * Constant for fragment.
     */
    protected static final String TAG_CAMERA_FRAGMENT = "camera";
    /**
     * Home view selected place.
     */
    private Place selectedPlace;

    /**
     * The list instance of ArPlaceIndicatorView.
     */
    private List<ArPlaceIndicatorView> placeIndicatorViews;

    /**
     * The list instance of ArDirectionIndicatorView.
     */
    private List<ArDirectionIndicatorView> directionIndicatorViews;

    /**
     * The measure view.
     */
    private ArMeasureView majorView;

    /**
     * The needle view: represents direction.
     */
    private ImageView needleView;

    /**
     * The previously selected place.
     */
    private Place arOldPlace;

    /**
     * The distance to home view.
     */
    double arHomeDistance = -1;

    /**
     * The direction to home view.
     */
    double arHomeDirection = -1;

    /**
     * The distance to the selected place.
     */
    private double arPlaceDistance = -1;

    /**
     * The direction to the selected place.
     */
    private double arPlaceDirection = -1;

    /**
     * Compass home indicator view.
     */
    private FrameLayout compassHomeView;

    /**
     * Compass place indicator view.
     */
    private FrameLayout compassPlaceView;

    /**
     * Compass direction view.
     */
    private ImageView compassDirectionView;

    /**
     * Rendering Handler instance.
     */
    private Handler renderingHandler;

    /**
     * Rendering Runnable instance.
     */
    private Runnable renderer;

    /**
     * Whether if AR is rendeinrg now or not
     */
    private boolean isArRendering;

    /**
     * Trial count for AED fetching especially is on launching application
     */
      private int trialCountForAED;

    /**
     * AED button view on map
     */
    private ImageButton mapAEDButton;

    /**
     * Hazard button view on map
     */
    private ImageButton hazardButton;

    /**
     * Hazard legend button view on map
     */
    private ImageButton hazardLegendButton;

    /**
     * Hazard layer
     */
    private GeoJsonLayer hazardLayer;

    /**
     * Zoom message for hazard
     */
    private LinearLayout zoomMessageForHazard;

    /**
     * Otsu feeds.
     */
    private List<Commons> otsuFeeds;

    /**
     * Home Feed layout
     */
    private LinearLayout feedFirstView, feedSecondView;

    /**
     * Home Feed response instance
     */
    private FeedResponse feedResponse;

    /**
     * Home Feed index
     */
    private int feedFirstIndex, feedSecondIndex;

    /**
     * Home feed duration
     */
    static long FEED_DURATION = 6000;


    /**
     * Home feed timer
     */
    Timer feedTimer;

    /**
     * Home view handler
     */
    Handler handler;

    /**
     * Previous filter instance for restoring on cancellation
     */
    List<Filter> filterBackup;

    /**
     * Filters
     */
    List<Filter> filters;

    /**
     * Constructor.
     */
    public HomeFragment() {
        // Fields are set up here rather than in onCreate, so they survive view re-creation:
        // onCreateView inflates a new view but keeps filters, handlers and the stored response
        // strings.
        super();
        // The filter list is read by position elsewhere: setupMapFilterActionSheetRow covers
        // indices 0 to 7, and setPlaces reads 7 and 8. Toggles change these Filter objects in
        // place until the back button or restoreFilters replaces the list.
        filters = AppConfig.getInstance().defaultFilters();
        // A Handler made with no Looper argument posts to the thread that built the fragment. The
        // render loop and every handler.post below rely on that being the main thread.
        renderingHandler = new Handler();
        handler = new Handler();
        // Worker threads started by startAr fill these lists while render and stopAr iterate them
        // on the main thread inside synchronized blocks. The wrappers make the single add calls
        // atomic, and the explicit synchronized blocks cover iteration.
        placeIndicatorViews = Collections.synchronizedList(new ArrayList<ArPlaceIndicatorView>());
        directionIndicatorViews = Collections.synchronizedList(new ArrayList<ArDirectionIndicatorView>());
        // Counts the delayed retries fetchAEDPlaces makes while no usable location is known. It is
        // reset to zero after five.
        trialCountForAED = 0;
        // The renderer reschedules itself after each render, so once started it runs every 210 ms
        // until renderingHandler.removeCallbacks(renderer) in onPause or stopAr. onUpdate starts
        // it on the first sensor update in AR, guarded by isArRendering.
        renderer = new Runnable() {
            @Override
            public void run() {
                HomeFragment.this.render();
                renderingHandler.postDelayed(this, 210);
            }
        };

        // These stay null until setupMapSubview finds them in the MAP or HOME container. toggleAED
        // and the zoom message helpers check for null before touching them.
        mapAEDButton = null;
        hazardButton = null;
        hazardLegendButton = null;
        hazardLayer = null;
        zoomMessageForHazard = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every attach starts in HOME, so a fragment re-attached after being in MAP or AR comes
        // back to the home layout when its map is ready.
        layoutMode = LayoutMode.HOME;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment keeps its last root view. If that view is still inside a parent it is
        // detached before a fresh layout is inflated in its place.
        if (view != null) {
            ViewGroup parent = (ViewGroup)view.getParent();
            if(parent != null) {
                parent.removeView(view);
            }
        }

        try {
            // Inflating with a null parent means the container's layout parameters are not applied
            // to the root here. The fragment manager adds the returned view itself.
            view = inflater.inflate(R.layout.home_fragment, null);
            // Each new view gets its own controller bound to this fragment. The controller's
            // answers come back through the public setters in this class.
            controller = new HomeController(this);

            WindowManager windowManager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
            // The display width is read later by renderIndicatorView and the measure view to turn
            // degrees of heading into pixels.
            display = windowManager.getDefaultDisplay();

            if (view != null) {
                informationViewContainer = view.findViewById(R.id.information_view_container);
                arViewContainer = (FrameLayout)view.findViewById(R.id.ar_view_container);

                // MapsInitializer.initialize prepares the Maps classes before CoreMapView, a
                // MapView-based view, is created and used.
                MapsInitializer.initialize(getActivity());

                mapView = (CoreMapView)view.findViewById(R.id.map);
                // The map view's lifecycle calls must follow the fragment's. onCreate here, then
                // onResume, onPause, onDestroy and onLowMemory below, with the GoogleMap itself
                // arriving later through getMapAsync.
                mapView.onCreate(savedInstanceState);
                mapView.setFragment(this);
            }

            return view;
        } catch (Exception e) {
            // On any failure the message is logged and no view is returned. A null message is
            // replaced so Log.e is never passed a null string.
            Log.e(AppUtil.getTag(), e.getMessage() == null ? "No message." : e.getMessage());
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view through AppUtil.gaiSend each time the home screen comes to the
        // front.
        AppUtil.gaiSend(getActivity(), "トップ");
        if (mapView != null) {
            mapView.onResume();
            // getMapAsync is called on every resume, so onMapReady runs again and rebuilds the
            // layout for the current mode with the current map.
            mapView.getMapAsync(this);
            mapView.initializeMap();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The map centre at the time of pausing is saved so it can be read after the map view has
        // gone through onPause.
        if (mapView.getCenterLatLng() != null) {
            Location location = new Location("map_center_location");
            location.setLatitude(mapView.getCenterLatLng().latitude);
            location.setLongitude(mapView.getCenterLatLng().longitude);
            lastMapCenterLocation = location;
        }

        // Cancels the feed rotation timer so it does not keep firing while the screen is away.
        // setFeed or layoutHome starts it again.
        stopFeed();

        if (mapView != null) {
            // The selection is copied out of the map view before it pauses. layoutMap later reads
            // selectedPlace and restores its callout 310 ms after the markers are redrawn.
            selectedPlace = null;

            if (mapView.getSelectedPlace() != null) {
                selectedPlace = mapView.getSelectedPlace();
            }

            if (mapView.getMap() != null) {
                // The my-location layer is switched off while paused. setMyLocationEnabled needs a
                // location permission, so it is only called when either the fine or the coarse
                // permission is granted.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mapView.getMap().setMyLocationEnabled(false);
                }
            }

            mapView.onPause();
        }

        // Stops the AR render loop even if not in AR, since removeCallbacks on a runnable that is
        // not queued does nothing.
        if (renderer != null) {
            renderingHandler.removeCallbacks(renderer);
        }

        if (layoutMode == LayoutMode.AR) {
            // In AR the camera fragment, indicator views and motion sensors are released as well.
            // Otherwise the camera and sensors would stay in use behind another screen.
            stopAr();
        }

        // Overlays live in the activity's content frame, not in this fragment's view, so they
        // would stay on top of other screens unless removed here.
        hideAlert();
        hideActionSheet();
        hideHelp();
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
    public void onMapReady(final GoogleMap map) {
        // The map must be handed to CoreMapView before initializeMap and before any call that goes
        // through mapView.getMap(). Until then getMap() returns null and setPlaces and setLabel
        // only store their data.
        mapView.setMap(map);
        mapView.initializeMap();

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Turns on the blue my-location dot only with a location permission. The same check
            // guards every setMyLocationEnabled call in this class.
            mapView.getMap().setMyLocationEnabled(true);
        }

        // Online means the main activity exists and reports a network connection. Both branches
        // call setupLayout, but only the online branch clears the flags and fetches.
        if (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            setupLayout();

            // Flags and elevation are cleared before the answers arrive, so they start from a
            // clean state. An elevation of -1 means none yet. HOME has fetched in layoutHome.
            if (layoutMode == LayoutMode.HOME || layoutMode == LayoutMode.AR) {
                // In HOME these flags are cleared after setupLayout has already called layoutHome,
                // which sent controller.fetch, so the answers that arrive later set them again.
                this.hasPlaces = false;
                this.hasElevation = false;
                this.hasLabel = false;
                this.elevation = -1;
                if (layoutMode == LayoutMode.AR) {
                    // AR has no fetch inside layoutAR, so the refresh is started here.
                    controller.fetch();
                }
            }
        } else {
            if (mapView != null) {
                // Without a network the map falls back to the GSI standard tiles before the layout
                // is built from stored or local data.
                mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_STD);
            }
            setupLayout();
        }
    }

    @Override
    public void onMapLoaded() {

    }

    /**
     * Setup layout with current mode.
     */
    final void setupLayout() {
        if (mapView != null) {
            // Any open callout is closed on every mode change, so layoutMap must restore the
            // selected callout itself after a delay.
            mapView.clearCallout();
        }

        if (layoutMode == LayoutMode.HOME) {
            layoutHome();
        } else if (layoutMode == LayoutMode.MAP) {
            // Reports the map-expanded screen through AppUtil.gaiSend whenever MAP is laid out,
            // including returns to MAP from AR.
            AppUtil.gaiSend(getActivity(), "トップ-マップ拡大");
            layoutMap();
        } else if (layoutMode == LayoutMode.AR) {
            layoutAR();
        } else if (layoutMode == LayoutMode.NONE) {
            // The camera fragment and the map view are removed while NONE is shown. isMapRemoved
            // tells layoutAR to add the map view back at index 0, below the buttons in the same
            // layout.
            removeCameraFragment();
            ((FrameLayout)view.findViewById(R.id.map_layout)).removeView(mapView);
            isMapRemoved = true;
        }
    }

    /**
     * Layout home mode.
     */
    private void layoutHome() {
        // Clears the remembered selection so a later switch to MAP does not restore a callout from
        // an earlier session.
        selectedPlace = null;

        // Make sure to disappear the AR view container.
        arViewContainer.setVisibility(View.GONE);

        // Set informationViewContainer visible.
        informationViewContainer.setVisibility(View.VISIBLE);

        // The fragment becomes the map's listener so a tap calls onClick, which turns HOME into
        // MAP, and pans call onPan.
        mapView.setListener(this);

        // Set notice views.
        placeSummaryView = (TextView)view.findViewById(R.id.place_summary_view);
        // The elevation view is looked up here and again in setElevation, because setElevation may
        // be called before any layout.
        elevationView = (TextView)view.findViewById(R.id.elevation_view);

        // Set default
        searchMode = SearchMode.CURRENT;
        // With didLayoutMapDetail false, onPan does not touch the map-detail buttons until
        // setupMapSubview's one-second delay in MAP sets it again.
        didLayoutMapDetail = false;

        View mapContainerView = view.findViewById(R.id.map_container);

        // Label buttons are hidden on the home screen. In MAP, setupLabels shows them again once
        // labelResponse is known.
        ImageButton weatherButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_weather);
        ImageButton alertButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_l_alert);
        ImageView centerView = (ImageView)view.findViewById(R.id.map_center);

        if (weatherButton != null) {
            weatherButton.setVisibility(View.GONE);
        }

        if (alertButton != null) {
            alertButton.setVisibility(View.GONE);
        }

        if (centerView != null) {
            centerView.setVisibility(View.VISIBLE);
        }

        ((MainActivity)getActivity()).presentTab();

        FrameLayout mapLayout = (FrameLayout)view.findViewById(R.id.map_layout);
        // Weight 0.45 gives the map a share of the parent LinearLayout next to its siblings. MAP
        // uses 1.0 and AR 0.6 for the same layout.
        mapLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                0.45f));

        // Wires the five hazard buttons of the home toolbar. Their handlers only change overlays
        // and button icons, not the mode.
        setupOtsuToolBar();

        setupNavigation();
        // setupMapSubview must follow setupNavigation and run after layoutMode is set, since both
        // branch on the mode to decide which containers and buttons to show.
        setupMapSubview();

        if (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            // Each new search fetches the extra place sets for its own point.
            this.hasYellowPlaces = false;
            // Both extra-set flags are cleared so the setPlaces call for this new fetch can ask
            // for yellow and AED places again at its own point.
            this.hasAEDPlaces = false;
            // The answers come back asynchronously through setPlaces, setElevation, setLabel and
            // setFeed, which redraw what they can once the map is ready.
            controller.fetch();
        } else {
            if (placeResponseString == null) {
                // Offline, places are built from the local tables around the current location. If
                // that gives nothing, the string stays null and setPlaces stops at its null check,
                // since Gson returns null for a null string.
                this.generatePlaceResponseStringForCurrentLocationFromDB();
            }

            this.setPlaces(placeResponseString);

            if (this.elevationResponseString != null) {
                // Offline, the last elevation and label answers are replayed, so the screen shows
                // what was fetched before the connection went away.
                this.setElevation(this.elevationResponseString, this.elevationIsGoogle);
            }

            if (this.labelResponseString != null) {
                this.setLabel(this.labelResponseString);
            }

            try {
                // Offline, the feed shows the bundled no-data asset. setFeed then shows the
                // no-data placeholder text and does not start a rotation timer.
                this.setFeed(AppUtil.loadTextAsset("feed_no_data.json", getActivity()));
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "Exception occured.", e);
            }
        }
    }

    /**
     * Layout map mode.
     */
    private void layoutMap() {
        // Make sure to disappear the AR view container.
        arViewContainer.setVisibility(View.GONE);

        // Set informationViewContainer gone.
        informationViewContainer.setVisibility(View.GONE);

        ((MainActivity)getActivity()).hideTab();

        FrameLayout mapLayout = (FrameLayout)view.findViewById(R.id.map_layout);
        // Weight 1.0 lets the map take the whole height while the information container is GONE.
        mapLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

        if (placeResponseString == null) {
            // MAP is drawn from the stored response, so without a network and without an earlier
            // answer the local tables are used, as in HOME.
            this.generatePlaceResponseStringForCurrentLocationFromDB();
        }

        // Redraws markers from the stored string with the current filters. setPlaces may instead
        // send a yellow or AED fetch and draw when that answer arrives.
        this.setPlaces(placeResponseString);

        if (this.elevationResponseString != null) {
            this.setElevation(this.elevationResponseString, this.elevationIsGoogle);
        }

        if (this.labelResponseString != null) {
            this.setLabel(this.labelResponseString);
        }

        setupNavigation();
        setupMapSubview();

        // Restore the selected place callout after a short delay.
        final HomeFragment self = this;
        // The 310 ms delay lets the marker redraw finish before the callout is re-opened.
        // setupLayout cleared callouts at the start of this relayout.
        handler.postDelayed(() -> {
            Log.e(AppUtil.getTag(), "selectedPlace is " + (selectedPlace == null ? "null." : "not null."));

            // Reads the field when the runnable runs, not when it is posted, so a selection
            // cleared in between is not restored.
            Place place = self.selectedPlace;
            if (place != null) {
                self.mapView.setSelectedPlace(place);
                self.mapView.presentSelectedCallout();
            }
        }, 310);
    }

    /**
     * Layout AR mode.
     */
    private void layoutAR() {
        // Set informationViewContainer gone.
        informationViewContainer.setVisibility(View.GONE);

        // Set default
        didLayoutMapDetail = false;

        ImageView centerView = (ImageView)view.findViewById(R.id.map_center);

        if (centerView != null) {
            centerView.setVisibility(View.GONE);
        }

        FrameLayout mapLayout = (FrameLayout)view.findViewById(R.id.map_layout);
        // The map layout may have been hidden or taken out for NONE, so it is made visible and
        // re-weighted to 0.6 to share the height with the camera.
        mapLayout.setVisibility(View.VISIBLE);
        mapLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.6f));

        if (isMapRemoved) {
            // Index 0 puts the map view below the buttons and overlays inside the same
            // FrameLayout.
            mapLayout.addView(mapView, 0);
            isMapRemoved = false;
        }

        setupNavigation();
        setupMapSubview();
    }

    /**
     * Setup navigation.
     */
    private void setupNavigation() {
        // The bar holds two alternative layouts. HOME shows the layout_otsu one with a single
        // preference button, and MAP and AR show layout_normal with title, back and right buttons.
        LinearLayout navigationView = (LinearLayout)this.view.findViewById(R.id.navigation);
        LinearLayout normalLayout = (LinearLayout)this.view.findViewById(R.id.layout_normal);
        FrameLayout otsuLayout = (FrameLayout)this.view.findViewById(R.id.layout_otsu);
        View titleView = navigationView.findViewById(R.id.navigation_title);
        View leftButtonView = navigationView.findViewById(R.id.left_button);
        View rightButtonView = navigationView.findViewById(R.id.right_button);

        final HomeFragment self = this;

        // The three branches rebind click listeners on each call. Views found here are shared
        // between modes, so each branch must overwrite the listener left by the previous mode.
        if (layoutMode == LayoutMode.HOME) {
            navigationView.setBackgroundResource(R.color.white);

            normalLayout.setVisibility(View.GONE);
            otsuLayout.setVisibility(View.VISIBLE);

            // In HOME the right button is taken from the layout_otsu layout instead of the one
            // found above in the shared bar.
            rightButtonView = navigationView.findViewById(R.id.right_button_otsu);
            TextView rightButtonTitleView = (TextView)rightButtonView.findViewById(android.support.v4.R.id.title);
            rightButtonTitleView.setText(getString(R.string.navigation_preference_button_label));
            rightButtonView.setOnClickListener(view -> {
                // The bar is switched back to the normal layout before the preference screen is
                // pushed.
                normalLayout.setVisibility(View.VISIBLE);
                otsuLayout.setVisibility(View.GONE);

                self.presentPreference();
            });
        } else if (layoutMode == LayoutMode.MAP) {
            navigationView.setBackgroundResource(R.drawable.navigation_view);

            normalLayout.setVisibility(View.VISIBLE);
            otsuLayout.setVisibility(View.GONE);

            // Set titleView
            TextView titleTextView = (TextView)titleView.findViewById(android.support.v4.R.id.title);
            titleTextView.setText(getString(R.string.map_initial_title_label));
            titleTextView.setVisibility(View.VISIBLE);

            // Set leftButtonView
            ((ImageView)leftButtonView.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
            ((TextView)leftButtonView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.navigation_back_button_label));
            // stopAr is called even from MAP. It null-checks each AR view it removes and replaces
            // the indicator lists with empty ones, so it also works when AR never started.
            leftButtonView.setOnClickListener(view -> {
                self.stopAr();

                // Leaving MAP throws away filter changes, including AED-only mode, by taking fresh
                // default filters. The tiles go back to the DEV mode.
                self.filters = AppConfig.getInstance().defaultFilters();
                mapView.setTileMode(AppConfig.MAP_TILE_MODE_DEV);
                self.layoutMode = LayoutMode.HOME;
                self.setupLayout();
            });

            // Set rightButton
            rightButtonView.setOnClickListener(view -> {
                AppUtil.gaiSend(getActivity(), "地図画面-再検索ボタン");
                // The action sheet offers a new search from the device location or from the map
                // centre, and both reset the fetched flags.
                self.presentMapSearchAgainActionSheet();
            });

            ((TextView)rightButtonView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.navigation_search_again_button_label));
        } else if (layoutMode == LayoutMode.AR) {
            navigationView.setBackgroundResource(R.drawable.navigation_view);

            normalLayout.setVisibility(View.VISIBLE);
            otsuLayout.setVisibility(View.GONE);

            // Set titleView
            TextView arTitleTextView = (TextView)titleView.findViewById(android.support.v4.R.id.title);
            arTitleTextView.setText(getString(R.string.map_initial_title_label));
            arTitleTextView.setVisibility(View.VISIBLE);

            // Set leftButtonView
            ((ImageView)leftButtonView.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
            ((TextView)leftButtonView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.navigation_back_button_label));
            leftButtonView.setOnClickListener(view -> {
                // Leaving AR releases the camera and sensors before the layout is rebuilt for
                // HOME.
                stopAr();

                self.filters = AppConfig.getInstance().defaultFilters();
                mapView.setTileMode(AppConfig.MAP_TILE_MODE_DEV);
                self.layoutMode = LayoutMode.HOME;
                self.setupLayout();
            });

            // Set rightButton
            rightButtonView.setOnClickListener(arRefreshButtonView -> {
                // The refresh clears the fetched flags and elevation, and removes the current
                // place, measure and direction views from the AR container. The place list is not
                // rebuilt here.
                self.hasPlaces = false;
                self.hasElevation = false;
                self.hasLabel = false;
                self.elevation = -1;

                if (placeIndicatorViews != null) {
                    for (ArPlaceIndicatorView indicatorView : placeIndicatorViews) {
                        FrameLayout container = (FrameLayout)arViewContainer.findViewById(R.id.ar_subview_container);
                        container.removeView(indicatorView);
                    }
                }

                if (majorView != null) {
                    FrameLayout container = (FrameLayout)arViewContainer.findViewById(R.id.ar_subview_container);
                    container.removeView(majorView);
                }

                if (directionIndicatorViews != null) {
                    for (ArDirectionIndicatorView indicatorView : directionIndicatorViews) {
                        FrameLayout container = (FrameLayout)arViewContainer.findViewById(R.id.ar_subview_container);
                        container.removeView(indicatorView);
                    }
                }

                // Fetches fresh data for the current position. setPlaces then redraws the map
                // markers when the answer arrives.
                controller.fetch();
            });

            ((TextView)rightButtonView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.navigation_refresh_button_label));
        }
    }

    /**
     * Setup map subview.
     */
    private void setupMapSubview() {
        // Exactly one of the three containers is visible per mode, and each branch sets all three.
        View homeContainerView = this.view.findViewById(R.id.home_container);
        View mapContainerView = this.view.findViewById(R.id.map_container);
        View arContainerView = this.view.findViewById(R.id.ar_container);

        if (layoutMode == LayoutMode.HOME) {
            View gsiCopyright = this.view.findViewById(R.id.map_gsi_copyright);
            // The GSI attribution is hidden in HOME. presentMapTileActionSheet shows it again when
            // a GSI tile mode is chosen.
            gsiCopyright.setVisibility(View.GONE);

            final HomeFragment self = this;

            // Set default elevation string format for this location.
            elevationStringFormat = getString(R.string.map_elevation_current_location_template);

            // Set AED button
            mapAEDButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_aed);
            // The AED listener is attached in HOME as well. The button sits in map_container,
            // which HOME hides, so it only matters after a switch to MAP.
            mapAEDButton.setOnClickListener(view -> {
                AppUtil.gaiSend(self.getActivity(), "地図画面-AEDボタン");
                self.toggleAED();
            });

            // HOME always starts with AED off in the button's own state. toggleAED reads
            // isSelected to decide whether it is turning AED on or off.
            mapAEDButton.setImageResource(R.drawable.map_button_aed_deselected);
            mapAEDButton.setSelected(false);

            // Remove all hazard layers
            mapView.setHazardMode(null);

            if (hazardLayer != null) {
                hazardLayer.removeLayerFromMap();
            }

            // Set Center view
            ImageView centerView = (ImageView)this.view.findViewById(R.id.map_center);

            // Set information button
            ImageButton informationButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_information);
            // Sets the information button's image in HOME. In MAP it starts with the
            // current-location icon and switches to the map-location icon after a pan or a
            // map-centre search.
            informationButton.setImageResource(R.drawable.map_button_information_for_map_location);

            if (centerView != null) {
                centerView.setVisibility(View.GONE);
            }

            hideZoomMessageForHazard();

            // Adjust container views
            homeContainerView.setVisibility(View.VISIBLE);
            mapContainerView.setVisibility(View.GONE);
            arContainerView.setVisibility(View.GONE);

            // Present otsu hazard overlay
            mapView.initializeMap();
            // All the toolbar hazard overlays are removed, then the sediment overlay alone is
            // turned on. The home map therefore starts from the same overlay each time it is laid
            // out.
            mapView.removeOtsuHazardOverlay(AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT);
            mapView.removeOtsuHazardOverlay(AppConfig.MAP_HAZARD_MODE_LANDSLIDE);
            mapView.removeOtsuHazardOverlay(AppConfig.MAP_HAZARD_MODE_INUNDATION);
            mapView.removeOtsuHazardOverlay(AppConfig.MAP_HAZARD_MODE_OTSU_SEDIMENT);
            mapView.removeOtsuHazardOverlay(AppConfig.MAP_HAZARD_MODE_OTSU_SEISMIC_INTENCITY);
            mapView.removeOtsuHazardOverlay(AppConfig.MAP_HAZARD_MODE_OTSU_LIQUEFACTION);
            mapView.setOtsuHazardMode(AppConfig.MAP_HAZARD_MODE_OTSU_SEDIMENT);
        } else if (layoutMode == LayoutMode.MAP) {
            homeContainerView.setVisibility(View.GONE);
            mapContainerView.setVisibility(View.VISIBLE);
            arContainerView.setVisibility(View.GONE);

            // Marker taps and gestures stay off for the first second of MAP and are turned back on
            // by the delayed block below, so the expand tap cannot also select a marker.
            mapView.setOnMarkerClickEnabled(false);
            mapView.setGestureEnabled(false);

            final HomeFragment self = this;

            // Set tile button
            ImageButton tileButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_tile);
            // Each button below sends an analytics event through AppUtil.gaiSend before it opens
            // its sheet or changes state.
            tileButton.setOnClickListener(tileButtonView -> {
                AppUtil.gaiSend(self.getActivity(), "地図画面-マップボタン");
                self.presentMapTileActionSheet();
            });

            // Set filter button
            ImageButton filterButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_filter);
            filterButton.setOnClickListener(view -> {
                AppUtil.gaiSend(self.getActivity(), "地図画面-フィルタボタン");
                self.presentMapFilterActionSheet();
            });

            // Set AED button
            mapAEDButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_aed);
            mapAEDButton.setOnClickListener(view -> {
                AppUtil.gaiSend(self.getActivity(), "地図画面-AEDボタン");
                self.toggleAED();
            });

            // Update AED button status from filters
            if (this.isAEDOnly()) {
                // isAEDOnly returns true when no filter other than id 9 is on. With every filter
                // off the button therefore also shows as selected.
                mapAEDButton.setImageResource(R.drawable.map_button_aed_selected);
                mapAEDButton.setSelected(true);
            } else {
                mapAEDButton.setImageResource(R.drawable.map_button_aed_deselected);
                mapAEDButton.setSelected(false);
            }

            // Set hazard button
            hazardButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_hazard);
            hazardButton.setOnClickListener(hazardButtonView -> {
                AppUtil.gaiSend(self.getActivity(), "地図画面-ハザードボタン");
                self.presentHazardActionSheet();
            });

            // Set hazard legend button
            hazardLegendButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_legend);
            hazardLegendButton.setOnClickListener(view -> {
                AppUtil.gaiSend(self.getActivity(), "地図画面-凡例ボタン");
                self.presentOtsuHazardLegend();
            });

            // The legend button is shown only when the map view reports a hazard mode that has a
            // legend. presentHazard can show it later when overlays are added.
            if (mapView.needHazardLegend()) {
                hazardLegendButton.setVisibility(View.VISIBLE);
            } else {
                hazardLegendButton.setVisibility(View.GONE);
            }

            // Set zoom message for hazard
            zoomMessageForHazard = (LinearLayout)mapContainerView.findViewById(R.id.map_zoom_message_for_hazard);
            zoomMessageForHazard.setVisibility(View.GONE);

            // Set AR button
            ImageButton arButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_ar);
            arButton.setOnClickListener(view -> {
                AppUtil.gaiSend(self.getActivity(), "地図画面-ARボタン");

                // AR needs motion sensors. Without them an alert is shown and the mode stays MAP.
                if (!CoreMotionManager.getInstance().enableSensor()) {
                    self.presentArUnavailableAlert();
                    return;
                }

                self.layoutMode = LayoutMode.AR;

                self.setupLayout();
            });

            // Set default location information title
            locationInformationTitle = getString(R.string.map_information_title_current_location);

            // Reset until the next pan. While false, the information button looks up the device
            // location rather than the map centre.
            isMapPanned = false;

            // Set information button
            ImageButton informationButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_information);
            informationButton.setImageResource(R.drawable.map_button_information_for_current_location);

            if (searchMode == SearchMode.MAP) {
                // After a map-centre search the button keeps the map-location icon when MAP is
                // laid out again.
                informationButton.setImageResource(R.drawable.map_button_information_for_map_location);
            }

            informationButton.setOnClickListener(informationButtonView -> {
                AppUtil.gaiSend(self.getActivity(), "地図画面-地図中心の情報");

                // Starts from the device location and replaces it with the map centre after a pan.
                // presentInformation then finds the nearest local place to whichever point was
                // chosen.
                Location location = CoreLocationManager.getInstance().getLocation();

                if (self.isMapPanned) {
                    LatLng latLng = self.mapView.getCenterLatLng();
                    location = new Location("map_center_location");
                    location.setLatitude(latLng.latitude);
                    location.setLongitude(latLng.longitude);
                }

                self.presentInformation(location);
            });

            // Can be interacted from 1.00s later.
            self.handler.postDelayed(() -> {
                // After one second the map becomes interactive again.
                self.mapView.setOnMarkerClickEnabled(true);
                self.mapView.setGestureEnabled(true);

                if (self.mapView.getMap() != null) {
                    // Without a location permission the return skips setupLabels, the
                    // didLayoutMapDetail flag and the listener as well as the location layer, so
                    // onPan stays silent until the next relayout.
                    if (ActivityCompat.checkSelfPermission(self.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(self.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    self.mapView.getMap().setMyLocationEnabled(true);
                }

                // Label buttons are built only after the delay, from whatever labelResponse holds
                // at that moment.
                self.setupLabels();
                self.didLayoutMapDetail = true;
                // The listener is set last so pans made during the delay do not reach onPan's MAP
                // branch before the detail views exist.
                self.mapView.setListener(self);
            }, 1000);
        } else if (layoutMode == LayoutMode.AR) {
            homeContainerView.setVisibility(View.GONE);
            mapContainerView.setVisibility(View.GONE);
            arContainerView.setVisibility(View.VISIBLE);

            final HomeFragment self = this;

            // Set home button
            ImageButton homeButton = (ImageButton)arContainerView.findViewById(R.id.map_button_home);
            // The home point from AR goes through NONE, which takes the camera and the map view
            // out while the preference home is presented. When it closes, ModalCloseListener puts
            // the map view back and starts AR again with the home distance recomputed.
            homeButton.setOnClickListener(view -> {
                // The camera and sensors are released before the mode changes to NONE, which takes
                // the camera fragment and the map view out of the layout.
                stopAr();

                self.layoutMode = LayoutMode.NONE;
                self.setupLayout();

                // MainActivity shows the preference home screen and calls this callback when it
                // closes. The callback hands control to ModalCloseListener.
                AppConfig.getInstance().getMainActivity().presentPreferenceHome(/* home button clicked */ new AppCommonCallback() {
                    public void execute(Object object) {
                        new ModalCloseListener(self).onModalClose();
                    }
                });
            });

            // Set map button
            ImageButton mapButton = (ImageButton)arContainerView.findViewById(R.id.map_button_map);
            mapButton.setOnClickListener(view -> {
                // Going from AR to MAP releases the camera first. layoutMap then hides the AR
                // container.
                stopAr();

                self.layoutMode = LayoutMode.MAP;
                self.setupLayout();
            });

            // The camera fragment needs the container's measured width and height to size its
            // preview. Waiting for a global layout pass ensures they are non-zero.
            final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so later layout passes do not add a
                    // second camera fragment or start AR again.
                    arViewContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // The container's current size is passed in as the bounds that the preview
                    // size choice and scaling in addCameraFragment work from.
                    addCameraFragment(arViewContainer.getWidth(), arViewContainer.getHeight(), R.id.ar_camera_container);

                    // Start AR
                    startAr();
                }
            };

            // The listener is registered before the container is made visible, so the layout pass
            // caused by the visibility change is not missed.
            arViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(listener);

            // Set visible after adding layout.
            arViewContainer.setVisibility(View.VISIBLE);

            // Can be interacted from 1.00s later.
            handler.postDelayed(() -> {
                // Same one-second delay as MAP, but in AR only gestures, marker taps and the
                // location layer are restored, without labels or the pan listener.
                self.mapView.setOnMarkerClickEnabled(true);
                self.mapView.setGestureEnabled(true);

                if (self.mapView.getMap() != null) {
                    if (ActivityCompat.checkSelfPermission(self.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(self.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        self.mapView.getMap().setMyLocationEnabled(true);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Generate place response string for current location.
     */
    private void generatePlaceResponseStringForCurrentLocationFromDB() {
        // Get UserDefaults radius and change UNIT from KM to M.
        int radius = UserDefaults.getInstance().getRadius() * 1000;

        // The bounding box around the current location comes from CoreLocationManager. For
        // example, a radius setting of 3 asks for a box 3000 m on each side of the device.
        double lat1 = CoreLocationManager.getInstance().latitudeFromRadiusInMeter(radius);
        double lat2 = CoreLocationManager.getInstance().latitudeToRadiusInMeter(radius);
        double lon1 = CoreLocationManager.getInstance().longitudeFromRadiusInMeter(radius);
        double lon2 = CoreLocationManager.getInstance().longitudeToRadiusInMeter(radius);

        // Any bound at or below zero ends the method without building a response, and
        // placeResponseString keeps its previous value, which may be null.
        if (lat1 <= 0 || lat2 <= 0 || lon1 <= 0 || lon2 <= 0) {
            return;
        }

        String placeResponseTemplate;
        String placeTemplate;
        String additionalTemplate;

        // The three templates are asset text files with format placeholders. If any fails to load,
        // nothing is built.
        try {
            placeResponseTemplate = AppUtil.loadTextAsset("place_response_template.txt", getActivity());
            placeTemplate = AppUtil.loadTextAsset("place_template.txt", getActivity());
            additionalTemplate = AppUtil.loadTextAsset("additional_template.txt", getActivity());
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "Exception occured on loading template.");
            return;
        }

        // The user's limit caps the number of rows, so the offline response may hold fewer places
        // than the box contains.
        int limit = UserDefaults.getInstance().getLimit();

        // ActiveAndroid query over the bounding box. Rows come back in table order with no
        // distance sort.
        List<jp.minodex.guide.db.Place> places = new Select()
                .from(jp.minodex.guide.db.Place.class)
                .where("latitude >= ? and latitude <= ? and longitude >= ? and longitude <= ?",
                        lat1, lat2, lon1, lon2)
                .limit(limit)
                .execute();

        String placesString = "";

        if (places.size() > 0) {
            String[] placeStringArray = new String[places.size()];
            int i = 0;

            for (jp.minodex.guide.db.Place place : places) {
                // One extra query per place fetches its additional records, joined to it through
                // the place column.
                List<Additional> additionals = new Select()
                        .from(Additional.class)
                        .where("place = ?", place)
                        .execute();

                String additionalsString = "";

                if (additionals.size() > 0) {
                    String[] additionalStringArray = new String[additionals.size()];
                    int j = 0;

                    for (Additional additional : additionals) {
                        // Each additional record fills the template with its title and description
                        // as escaped, quoted JSON strings, and the records are joined with commas.
                        additionalStringArray[j] = String.format(
                                additionalTemplate,
                                "\"" + StringEscapeUtils.escapeJson(additional.title) + "\"",
                                "\"" + StringEscapeUtils.escapeJson(additional.description) + "\""
                        );

                        j++;
                    }

                    additionalsString = StringUtils.join(additionalStringArray, ',');
                }

                // Seventeen values fill the place template in this order. Null fields become the
                // bare word null, other fields, coordinates included, become escaped quoted
                // strings, and the additionals list goes in unquoted, so the template itself must
                // hold its brackets.
                placeStringArray[i] = String.format(
                        placeTemplate,
                        place.identifier == null ? "null" : "\"" + StringEscapeUtils.escapeJson(place.identifier) + "\"",
                        place.latitude == null ? "null" :  "\"" + place.latitude + "\"",
                        place.longitude == null ? "null" :  "\"" + place.longitude + "\"",
                        place.altitude == null ? "null" :  "\"" + place.altitude + "\"",
                        place.title == null ? "null" :  "\"" + StringEscapeUtils.escapeJson(place.title) + "\"",
                        place.zipCode == null ? "null" :  "\"" + StringEscapeUtils.escapeJson(place.zipCode) + "\"",
                        place.address == null ? "null" : "\"" + StringEscapeUtils.escapeJson(place.address) + "\"",
                        place.tel == null ? "null" : "\"" + StringEscapeUtils.escapeJson(place.tel) + "\"",
                        place.facility == null ? "null" : "\"" + StringEscapeUtils.escapeJson(place.facility) + "\"",
                        place.facilityType == null ? "null" : "\"" + StringEscapeUtils.escapeJson(place.facilityType) + "\"",
                        place.storm_level == null ? "null" : "\"" + StringEscapeUtils.escapeJson(place.storm_level) + "\"",
                        place.strom_level == null ? "null" : "\"" + StringEscapeUtils.escapeJson(place.strom_level) + "\"",
                        place.tsunami_level == null ? "null" : "\"" + StringEscapeUtils.escapeJson(place.tsunami_level) + "\"",
                        place.annotationId == null ? "null" : "\"" + StringEscapeUtils.escapeJson(place.annotationId) + "\"",
                        place.annotationImage == null ? "null" : "\"" + StringEscapeUtils.escapeJson(place.annotationImage) + "\"",
                        place.equipment == null ? "null" : "\"" + StringEscapeUtils.escapeJson(place.equipment) + "\"",
                        additionalsString
                );

                i++;
            }

            // Places are joined with commas. With no rows placesString stays empty, and the
            // template still gives a valid response with no places.
            placesString = StringUtils.join(placeStringArray, ',');
        }

        // Eight arguments fill the response template: the places list second and the literal null
        // everywhere else. The result is the same shape that setPlaces parses from a server
        // answer.
        placeResponseString = String.format(placeResponseTemplate,
                "null",
                placesString,
                "null",
                "null",
                "null",
                "null",
                "null",
                "null");
    }

    /**
     * Return map view instance.
     *
     * @return The map view instance.
     */
    public CoreMapView getMapView() {
        // Exposes the map view so callers outside the fragment can reach the map.
        return mapView;
    }

    /**
     * Set response string of PlaceResponse.
     * This method is called from HomeController.
     */
    public void setPlaces(String responseString) {
        // The flag and the string are stored before any drawing. A later layout or a setElevation
        // call can then redraw from them even if this call returns early.
        this.hasPlaces = true;
        this.placeResponseString = responseString;

        savePlaces();

        // Without a map view, or before a new view's map is ready (an answer to a request made
        // before the view was made again), the string is only stored; it is drawn on a later call.
        if (this.mapView == null || this.mapView.getMap() == null) {
            return;
        }

        // Get data from JSON string.
        PlaceResponse placeResponse = new Gson().fromJson(this.placeResponseString, PlaceResponse.class);

        // Gson returns null for a null or empty string, so a missing response draws nothing and
        // keeps the old markers.
        if (placeResponse == null) {
            return;
        }

        // The filters at index 7 (yellow places) and index 8 (AED places) need an extra fetch, so
        // the list must hold at least nine filters. The flag is set when the extra fetch is sent,
        // so a redraw before its answer sends no second one. The answer comes back through
        // addYellowPlaces or addAEDPlaces, which call setPlaces again. This call therefore
        // returns before drawing, and the markers are drawn on that later pass. Offline nothing
        // is fetched: the response from the local tables holds every kind and is drawn as it is.
        boolean isOnline = AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().isNetworkConnected();
        // Here filter index 7 is on, no yellow fetch has been sent and the device is online. The
        // method sends the fetch and returns, and the merged answer comes back through
        // addYellowPlaces.
        if (filters.get(7).isOn() && this.hasYellowPlaces == false && isOnline) {
            this.fetchYellowPlaces();
            return;
        }

        // Same rule for the AED set at index 8. If both are on, yellow is fetched first, and the
        // AED check runs in the setPlaces call that the yellow answer triggers.
        if (filters.get(8).isOn() && this.hasAEDPlaces == false && isOnline) {
            this.fetchAEDPlaces();
            return;
        }


        // The map is re-initialised before each full redraw.
        this.mapView.initializeMap();

        // The map's own my-location point is preferred. Otherwise the location manager's last fix
        // is used, and it stays null when neither exists.
        LatLng userLatLng = mapView.getUserLatLng();
        if (userLatLng == null && CoreLocationManager.getInstance().hasLocation()) {
            userLatLng = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude());
        }

        LatLng latLng = userLatLng;
        if (this.searchMode == SearchMode.MAP) {
            // A map-centre search measures distances from the centre instead of the device.
            latLng = mapView.getCenterLatLng();
        }

        // Markers are added for the filters that are on, with the current elevation, which is -1
        // before any answer, and the reference point, which may be null.
        this.mapView.addMarkers(placeResponse, filters, this.elevation, latLng);

        // Outside HOME the map becomes interactive once markers are drawn. HOME leaves the
        // settings as they are, so a tap still reaches onClick.
        if (layoutMode != LayoutMode.HOME) {
            this.mapView.setOnMarkerClickEnabled(true);
            this.mapView.setGestureEnabled(true);
        }

        // The summary view exists only after layoutHome has looked it up, so a call before the
        // first home layout stops here.
        if (this.placeSummaryView == null) {
            return;
        }

        // Update place summary.
        this.placeSummaryView.setText(String.format(getString(R.string.map_place_summary_template), UserDefaults.getInstance().getRadius(), placeResponse.getPlaces().size()));
        // The count is the size of the whole response, not of the markers that passed the filters.
        // For example, radius 3 with 12 places fills the template with 3 and 12.
        this.placeSummaryView.setVisibility(View.VISIBLE);
    }

    private void savePlaces() {
    }

    /**
     * False if data of AED places hadn't been fetched
     */
    private boolean hasAEDPlaces;

    /**
     * Add AED places.
     * This method is called from HomeController.
     */
    public void addAEDPlaces(String responseString) {
        // Set before merging so the setPlaces call below does not send another AED fetch.
        this.hasAEDPlaces = true;

        if (placeResponseString == null) {
            // With nothing stored, the AED answer becomes the stored response.
            this.setPlaces(responseString);
            return;
        }

        // Get data from JSON string.
        PlaceResponse storedResponse = new Gson().fromJson(this.placeResponseString, PlaceResponse.class);
        PlaceResponse response = new Gson().fromJson(responseString, PlaceResponse.class);
        Collection<Section> sections = storedResponse.getSections();
        sections.addAll(response.getSections());
        storedResponse.setSections(sections);
        // The merged response is serialised again and passed to setPlaces, which stores it and
        // redraws with the yellow and AED sets in place.
        this.setPlaces(new Gson().toJson(storedResponse));
    }

    /**
     * False if data of yellow places hadn't been fetched
     */
    private boolean hasYellowPlaces;

    /**
     * Add yellow places.
     * This method is called from HomeController.
     */
    public void addYellowPlaces(String responseString) {
        // Same merge as addAEDPlaces, for the yellow-place answer. Setting the flag first stops
        // setPlaces from asking again.
        this.hasYellowPlaces = true;

        if (placeResponseString == null) {
            this.setPlaces(responseString);
            return;
        }

        // Get data from JSON string.
        PlaceResponse storedResponse = new Gson().fromJson(this.placeResponseString, PlaceResponse.class);
        PlaceResponse response = new Gson().fromJson(responseString, PlaceResponse.class);
        Collection<Section> sections = storedResponse.getSections();
        sections.addAll(response.getSections());
        storedResponse.setSections(sections);
        this.setPlaces(new Gson().toJson(storedResponse));
    }

    /**
     * Fetch yellow places from server
     */
    private void fetchYellowPlaces() {
        // Nothing is sent without a controller or a map centre, and the flag stays false, so a
        // later setPlaces tries again.
        if (this.controller == null || mapView.getCenterLatLng() == null) {
            return;
        }

        Location location = new Location("map_center_location");
        location.setLatitude(mapView.getCenterLatLng().latitude);
        location.setLongitude(mapView.getCenterLatLng().longitude);

        // The map centre is used unless the search mode is CURRENT and a device location exists.
        if (this.searchMode == SearchMode.CURRENT && CoreLocationManager.getInstance().hasLocation()) {
            location = CoreLocationManager.getInstance().getLocation();
        }

        if (this.placeResponseString == null) {
            // With no stored response, the fetcher is called with true and no code, and the flag
            // is left for that answer's own setPlaces pass.
            this.controller.getPlaceFetcher().fetch(location, true);
        } else {
            // Otherwise the flag is set before the call with false and the code "6". The setPlaces
            // call that is waiting on this answer then does not send a second request.
            this.hasYellowPlaces = true;
            this.controller.getPlaceFetcher().fetch(location, false, "6");
        }
    }

    /**
     * Fetch AED places from server
     */
    private void fetchAEDPlaces() {
        // Same point selection as fetchYellowPlaces, followed by a wait for a usable location.
        if (this.controller == null || mapView.getCenterLatLng() == null) {
            return;
        }

        Location location = new Location("map_center_location");
        location.setLatitude(mapView.getCenterLatLng().latitude);
        location.setLongitude(mapView.getCenterLatLng().longitude);

        if (this.searchMode == SearchMode.CURRENT && CoreLocationManager.getInstance().hasLocation()) {
            location = CoreLocationManager.getInstance().getLocation();
        }

        // A latitude or longitude at or below zero counts as no location yet. The method retries
        // after 310 ms, up to five times, then resets the counter and gives up.
        if (location.getLatitude() <= 0 || location.getLongitude() <= 0) {
            // Retry a few times until a location is available.
            if (this.trialCountForAED < 5) {
                final HomeFragment self = this;
                handler.postDelayed(() -> {
                    self.fetchAEDPlaces();
                    self.trialCountForAED++;
                }, 310);
            } else {
                this.trialCountForAED = 0;
            }

            return;
        }

        if (this.placeResponseString == null) {
            // As in fetchYellowPlaces, a missing stored response means a call with true and no
            // code, otherwise the flag is set before the coded call.
            this.controller.getPlaceFetcher().fetch(location, true);
        } else {
            this.hasAEDPlaces = true;
            this.controller.getPlaceFetcher().fetch(location, false, "9");   // AED Code
        }
    }

    /**
     * Update elevation.
     * This method is called from HomeController.
     */
    public void setElevation(String responseString, boolean isGoogle) {
        // The flag, the raw string and its source are all stored, so layoutHome and layoutMap can
        // replay them later with setElevation.
        this.hasElevation = true;

        this.elevationResponseString = responseString;
        this.elevationIsGoogle = isGoogle;

        // The view is looked up on each call because this may run before layoutHome has set the
        // field.
        this.elevationView = (TextView)this.view.findViewById(R.id.elevation_view);

        // Google
        if (this.elevationIsGoogle) {
            ElevationResponse elevationResponse = new Gson().fromJson(this.elevationResponseString, ElevationResponse.class);

            // An empty Google answer hides the elevation line and returns before any marker
            // redraw.
            if (elevationResponse == null || elevationResponse.getResults() == null || elevationResponse.getResults().size() <= 0) {
                this.elevationView.setVisibility(View.GONE);
                return;
            }

            try {
                // Google answers take the first result's elevation. A parse error is logged and
                // the previous elevation value stays.
                this.elevation = Double.valueOf(((Elevation)elevationResponse.getResults().toArray()[0]).getElevation());
                elevationView.setText(String.format(this.elevationStringFormat, this.elevation));
                elevationView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "Exception occured.", e);
            }
        } else {    // GSI
            try {
                // A GSI answer holds one elevation value. Any failure, including a null parse, is
                // logged and the view is left as it was.
                GSIElevationResponse elevationResponse = new Gson().fromJson(this.elevationResponseString, GSIElevationResponse.class);
                this.elevation = Double.valueOf(elevationResponse.getElevation());
                // The template is the current-location or map-location wording chosen by the last
                // layout, pan or search.
                elevationView.setText(String.format(this.elevationStringFormat, this.elevation));
                elevationView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "Exception occured.", e);
            }
        }

        // Check if could or not update places with corrected elevation.
        if (this.elevation != -1 && this.hasPlaces) {
            if (placeResponseString != null) {
                // With -1 the markers stay as drawn. Otherwise places are redrawn so addMarkers
                // gets the new elevation.
                this.setPlaces(placeResponseString);
            }
        }
    }

    /**
     * Update label.
     * This method is called from HomeController.
     */
    public void setLabel(String responseString) {
        // The string is stored and parsed on every call. Gson gives null for an empty string, and
        // setupLabels then hides both label buttons.
        this.hasLabel = true;

        this.labelResponseString = responseString;
        this.labelResponse = new Gson().fromJson(this.labelResponseString, LabelResponse.class);

        // Rebuilds every subview of the current mode, not only the labels. In MAP mode this
        // restarts the one-second delay before setupLabels reads labelResponse. A new view whose
        // map is not ready yet is built by onMapReady instead.
        if (this.mapView.getMap() == null) {
            return;
        }
        // Only MAP's branch of setupMapSubview reads labels, after its one-second delay.
        this.setupMapSubview();
    }

    /**
     * Setup labels.
     */
    private void setupLabels() {
        View mapContainerView = this.view.findViewById(R.id.map_container);

        ImageButton weatherButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_weather);
        ImageButton alertButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_l_alert);

        // With no label answer, both buttons are hidden and nothing is bound.
        if (this.labelResponse == null) {
            alertButton.setVisibility(View.GONE);
            weatherButton.setVisibility(View.GONE);
            return;
        }

        final HomeFragment self = this;

        // LAlerts
        if (this.labelResponse.getCommons().size() > 0) {
            // Only the first item of each list is used. Its feed level is added to a drawable name
            // and resolved by getIdentifier at run time.
            final Commons commons = (Commons)this.labelResponse.getCommons().toArray()[0];
            alertButton.setImageResource(getResources().getIdentifier("map_button_l_alert_"+ commons.getFeed_level(), "drawable", getActivity().getPackageName()));
            // The click pushes a detail fragment onto the parent container with the item and its
            // category, and passes null for prefecture and city.
            alertButton.setOnClickListener(view -> {
                AppUtil.gaiSend(self.getActivity(), "地図画面-気象警報・注意報ボタン");

                Bundle bundle = new Bundle();
                bundle.putString("prefecture", null);
                bundle.putString("city", null);
                bundle.putString("category", commons.getCommons_category());
                bundle.putParcelable("commons", commons);
                bundle.putString("navigation_back_text", self.getString(R.string.navigation_back_button_label));

                CommonsDetailFragment feedFragment = new CommonsDetailFragment();
                feedFragment.setArguments(bundle);

                ((BaseContainerFragment)self.getParentFragment()).pushFragment(feedFragment, true);
            });

            // A button is made visible only when its list is non-empty. Otherwise it keeps the
            // hidden state set by layoutHome or onPan.
            alertButton.setVisibility(View.VISIBLE);
        }

        // JMX
        if (this.labelResponse.getJmx().size() > 0) {
            final Commons commons = (Commons)this.labelResponse.getJmx().toArray()[0];
            // Same as the alert button, using the first JMX item and the weather drawable family.
            weatherButton.setImageResource(getResources().getIdentifier("map_button_weather_"+ commons.getFeed_level(), "drawable", getActivity().getPackageName()));
            weatherButton.setOnClickListener(view -> {
                AppUtil.gaiSend(self.getActivity(), "地図画面-気象警報・注意報ボタン");

                final Bundle bundle = new Bundle();
                bundle.putString("prefecture", null);
                bundle.putString("city", null);
                bundle.putString("category", commons.getCommons_category());
                bundle.putParcelable("commons", commons);
                bundle.putString("navigation_back_text", self.getString(R.string.navigation_back_button_label));

                CommonsDetailFragment feedFragment = new CommonsDetailFragment();
                feedFragment.setArguments(bundle);

                ((BaseContainerFragment)self.getParentFragment()).pushFragment(feedFragment, true);
            });

            weatherButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Return hasPlaces.
     *
     * @return Whether if has places or not.
     */
    public boolean hasPlaces() {
        // Lets callers see whether setPlaces has run since the flag was last cleared by a layout,
        // refresh or new search.
        return hasPlaces;
    }

    /**
     * Set hasPlaces.
     *
     * @param hasPlaces If it has places or not.
     */
    public void setHasPlaces(boolean hasPlaces) {
        this.hasPlaces = hasPlaces;
    }

    /**
     * Return hasElevation.
     *
     * @return Whether if has elevation or not.
     */
    public boolean hasElevation() {
        // Lets callers see whether setElevation has run since the flag was last cleared.
        return hasElevation;
    }

    /**
     * Set hasElevation.
     *
     * @param hasElevation If it has elevation or not.
     */
    public void setHasElevation(boolean hasElevation) {
        this.hasElevation = hasElevation;
    }

    /**
     * Return hasLabel.
     *
     * @return Whether if has label or not.
     */
    public boolean hasLabel() {
        // Lets callers see whether setLabel has run since the flag was last cleared.
        return hasLabel;
    }

    /**
     * Set hasLabel.
     *
     * @param hasLabel If it has label or not.
     */
    public void setHasLabel(boolean hasLabel) {
        this.hasLabel = hasLabel;
    }

    @Override
    public void onPan() {
        // Dispatch each panned(moved) event to each layout.
        if (layoutMode == LayoutMode.HOME) {
            Log.e(AppUtil.getTag(), "HOME");
        }

        if (layoutMode == LayoutMode.MAP) {
            Log.e(AppUtil.getTag(), "MAP");
        }

        if (layoutMode == LayoutMode.AR) {
            Log.e(AppUtil.getTag(), "AR");
        }

        if (this.didLayoutMapDetail) {
            Log.e(AppUtil.getTag(), "didLayoutMapDetail is true.");
        }

        // In MAP a pan switches the screen to describe the map centre: the title, the elevation
        // template and isMapPanned change on every pan. The button and centre-marker changes wait
        // for didLayoutMapDetail.
        if (layoutMode == LayoutMode.MAP) {
            if (this.didLayoutMapDetail) {
                View mapContainerView = this.view.findViewById(R.id.map_container);

                ImageButton weatherButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_weather);
                ImageButton alertButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_l_alert);
                ImageView centerView = (ImageView)view.findViewById(R.id.map_center);

                // Label buttons are hidden because they describe the earlier search point, not the
                // centre now shown.
                if (weatherButton != null) {
                    weatherButton.setVisibility(View.GONE);
                }

                if (alertButton != null) {
                    alertButton.setVisibility(View.GONE);
                }

                if (centerView != null) {
                    // The centre crosshair appears so the user can see which point the information
                    // button will look up.
                    centerView.setVisibility(View.VISIBLE);
                }

                // Set information button
                ImageButton informationButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_information);
                informationButton.setImageResource(R.drawable.map_button_information_for_map_location);
            }

            // Set location information title for map
            locationInformationTitle = getString(R.string.map_information_title_map_location);

            // Set default elevation string format for this location.
            elevationStringFormat = getString(R.string.map_elevation_map_location_template);
            // From now on the information button uses the map centre instead of the device
            // location.
            isMapPanned = true;
        }

        // Present hazard zoom message if needed
        if (layoutMode == LayoutMode.HOME || layoutMode == LayoutMode.MAP) {
            // Each pan re-checks the zoom, since hazard overlays are shown only between zoom 14
            // and 22.
            presentHazardZoomMessageIfNeeded();
        }
    }

    @Override
    public void onZoom() {
    }

    @Override
    public void onClick() {
        // Change from Home mode to map mode.
        if (layoutMode == LayoutMode.HOME) {
            // A tap on the small home map opens the full map. In other modes taps do nothing here.
            layoutMode = LayoutMode.MAP;
            setupLayout();
        }
    }

    @Override
    public void onLongPress() {

    }

    /**
     * Present method for animating container.
     *
     * @param animationListener     Animation listener instance for animation.
     */
    private void presentContainer(Animation.AnimationListener animationListener) {
        // Grows the information container from zero back to containerHeight. That height is saved
        // by hideContainer, so hideContainer must run first or the target is 0.
        ViewHeightAnimation animation = new ViewHeightAnimation(informationViewContainer, 0, containerHeight);
        animation.setDuration(100);
        animation.setAnimationListener(animationListener);

        // The animation is started on the root view and changes informationViewContainer's height,
        // with 100 ms in both directions.
        view.startAnimation(animation);
    }

    /**
     * Hide method for animating container.
     *
     * @param animationListener     Animation listener instance for animation.
     */
    private void hideContainer(Animation.AnimationListener animationListener) {
        // The current layout height is saved so presentContainer can restore it.
        containerHeight = informationViewContainer.getLayoutParams().height;

        ViewHeightAnimation animation = new ViewHeightAnimation(informationViewContainer, containerHeight, 0);
        animation.setDuration(100);
        animation.setAnimationListener(animationListener);

        view.startAnimation(animation);
    }

    /**
     * Return activity indicator view.
     *
     * @param type  Type of indicator view.
     * @return      ActivityIndicator view instance.
     */
    private ActivityIndicatorView getActivityIndicatorView(IndicatorType type) {
        // Without a view there is nothing to search, and callers treat the null result as nothing
        // to start or stop.
        if (this.view == null) {
            Log.e(AppUtil.getTag(), "View is null.");
            return null;
        }

        FrameLayout indicatorViewLayout = null;

        // The indicator is found by the same id inside the layout chosen by type.
        if (type == IndicatorType.REGIONAL_INFO) {
            indicatorViewLayout = (FrameLayout)this.view.findViewById(R.id.regional_info_view);
        }

        if (type == IndicatorType.MAP) {
            indicatorViewLayout = (FrameLayout)this.view.findViewById(R.id.map_layout);
        }

        if (indicatorViewLayout == null) {
            Log.e(AppUtil.getTag(), "Layout object for indicator view is null.");
            return null;
        }

        // The cast assumes the view with that id inside the chosen layout is an
        // ActivityIndicatorView.
        return (ActivityIndicatorView)indicatorViewLayout.findViewById(R.id.activity_indicator_view);
    }

    /**
     * Present indicator on map view.
     */
    public void presentMapIndicator() {
        // Callers such as the controller can wrap map requests in this spinner. A missing
        // indicator is ignored.
        ActivityIndicatorView indicatorView = getActivityIndicatorView(IndicatorType.MAP);
        if (indicatorView != null) {
            indicatorView.start();
        }
    }

    /**
     * Hide indicator on map view.
     */
    public void hideMapIndicator() {
        ActivityIndicatorView indicatorView = getActivityIndicatorView(IndicatorType.MAP);
        if (indicatorView != null) {
            indicatorView.stop();
        }
    }

    /**
     * present
     */
    public void presentFeedIndicator() {
        // Starts both feed spinners. Each present call is a no-op when getActivityIndicatorView
        // finds no indicator for its type.
        presentRegionalInfoIndicator();
        presentDisasterInfoIndicator();
    }

    /**
     * hide
     */
    public void hideFeedIndicator() {
        // Stops both feed spinners, with the same no-op rule as presentFeedIndicator.
        hideRegionalInfoIndicator();
        hideDisasterInfoIndicator();
    }

    /**
     * Present indicator on regional info view.
     */
    private void presentRegionalInfoIndicator() {
        ActivityIndicatorView indicatorView = getActivityIndicatorView(IndicatorType.REGIONAL_INFO);

        if (indicatorView != null) {
            indicatorView.start();
        }
    }

    /**
     * Hide indicator for regional info view.
     */
    private void hideRegionalInfoIndicator() {
        ActivityIndicatorView indicatorView = getActivityIndicatorView(IndicatorType.REGIONAL_INFO);

        if (indicatorView != null) {
            indicatorView.stop();
        }
    }

    /**
     * present
     */
    private void presentDisasterInfoIndicator() {
        ActivityIndicatorView indicatorView = getActivityIndicatorView(IndicatorType.DISASTER_INFO);
        if (indicatorView != null) {
            indicatorView.start();
        }
    }

    /**
     * hide
     */
    private void hideDisasterInfoIndicator() {
        ActivityIndicatorView indicatorView = getActivityIndicatorView(IndicatorType.DISASTER_INFO);
        if (indicatorView != null) {
            indicatorView.stop();
        }
    }

    /**
     * Set response string of commons.
     * This method is called from HomeController.
     *
     * @param responseString Response string.
     */
    public void setFeed(String responseString) {
        Log.e(AppUtil.getTag(), "" + responseString);

        try {
            // The bundled no-data feed supplies placeholder items for each list that comes back
            // empty.
            String feedNoData = AppUtil.loadTextAsset("feed_no_data.json", AppConfig.getInstance().getMainActivity());
            FeedResponse noDataResponse = new Gson().fromJson(feedNoData, FeedResponse.class);

            this.feedResponse = new Gson().fromJson(responseString, FeedResponse.class);

            // Only an empty list is replaced. A null list stays null, and constructOtsuFeeds then
            // throws inside this try, so the exception is logged and no rotation starts.
            if (feedResponse.getFirst() != null && feedResponse.getFirst().isEmpty()) {
                feedResponse.setFirst(noDataResponse.getFirst());
            }

            if (feedResponse.getSecond() != null && feedResponse.getSecond().isEmpty()) {
                feedResponse.setSecond(noDataResponse.getSecond());
            }

            // Each new feed answer restarts the rotation from the first item.
            startFeed();
        }catch (Exception e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }
    }

    /**
     * Stop feed
     */
    private void stopFeed() {
        if (feedTimer != null) {
            // purge drops cancelled tasks and cancel ends the timer thread. A cancelled Timer
            // cannot schedule again, so the next rotation step creates a new one.
            feedTimer.purge();
            feedTimer.cancel();
        }
    }

    /**
     * Start feed
     */
    private void startFeed() {
        // The feed can arrive before the view exists, in which case nothing is shown.
        if (this.view == null) { return; }

        FrameLayout regionalInfoView = (FrameLayout)this.view.findViewById(R.id.regional_info_view);
        // Only the regional info content view is used, and every feed item rotates through it.
        feedFirstView = (LinearLayout)regionalInfoView.findViewById(R.id.content_view);

        // Initialize these indices.
        feedFirstIndex = -1;
        // Both indices start at -1 because standbyContent adds one before reading, so the first
        // item shown is index 0.
        feedSecondIndex = -1;

        standbyContent();
    }

    /**
     * Standby content
     */
    final void standbyContent() {
        // The rotation list is rebuilt from feedResponse each time, so it reflects the latest
        // feed.
        constructOtsuFeeds();
        standbyContent(true, feedFirstIndex, feedFirstView);
    }

    /**
     * Construct otsu feeds
     */
    private void constructOtsuFeeds() {
        otsuFeeds = null;
        otsuFeeds = new ArrayList<Commons>();

        // Every item of the first list is kept in order.
        for (Commons commons : this.feedResponse.getFirst()) {
            otsuFeeds.add(commons);
        }

        for (Commons commons : this.feedResponse.getSecond()) {
            if (commons.getCommons_category() != null && commons.getCommons_category() instanceof String) {
                // From the second list only "Shelter" and "VolcanicCms" items are added, after the
                // first list. For example, two first-list items plus one Shelter and one weather
                // item give three entries.
                if (commons.getCommons_category().equals("Shelter")) {
                    otsuFeeds.add(commons);
                }

                if (commons.getCommons_category().equals("VolcanicCms")) {
                    otsuFeeds.add(commons);
                }
            }
        }
    }

    /**
     * Standby content
     */
    private void standbyContent(final boolean first, int index, View contentView) {
        // Any pending step is cancelled so two timers never advance the same view.
        if (feedTimer != null) {
            feedTimer.purge();
            feedTimer.cancel();
        }

        int length = otsuFeeds.size();
        // The index moves forward by one and wraps: with three items, index 2 becomes 3, which is
        // past the end, so it becomes 0. The list must hold at least one item, because with none
        // the index becomes 0 and get throws.
        index ++;

        if (index > length - 1) {
            index = 0;
        }

        Commons content = null;

        // The chosen index is written back to the matching field, and the timer's next step reads
        // it from there.
        if (first) {
            feedFirstIndex = index;
            content = otsuFeeds.get(feedFirstIndex);
        } else {
            feedSecondIndex = index;
            content = otsuFeeds.get(feedSecondIndex);
        }

        TextView titleView = (TextView)contentView.findViewById(android.support.v4.R.id.text);
        TextView detailView = (TextView)contentView.findViewById(R.id.detail);
        ImageView accessoryDisclosureIndicatorView = (ImageView)contentView.findViewById(R.id.accessory_disclosure_indicator);
        ImageView feedLevelView = (ImageView)contentView.findViewById(R.id.feed_level);
        // The level icon starts hidden each time and is shown only when a drawable or an
        // attachment applies.
        feedLevelView.setVisibility(View.GONE);

        // A "NoData" item shows fixed text and returns before the click binding and the timer, so
        // the rotation stops on it.
        if (content.getCommons_category() != null && content.getCommons_category().equals("NoData")) {
            titleView.setText(getString(R.string.commons_no_data_title));
            detailView.setText(getString(R.string.commons_no_data_body));
            accessoryDisclosureIndicatorView.setVisibility(View.INVISIBLE);
            return;
        } else {
            titleView.setText(content.getPn_title() != null ? content.getPn_title() : "");
            detailView.setText(content.getPn_body() != null ? content.getPn_body() : "");

            if (content.getCommons_category() != null && content.getFeed_level() != null) {
                // getIdentifier returns 0 when no drawable matches, and the starting value is
                // negative too, so only a found resource passes the resId > 0 test.
                int resId = -999999;

                if (content.getCommons_category().equals("EvacuationOrder")) {
                    // Evacuation orders use the l_alert family and weather warnings the jmx
                    // family, each named with the item's feed level.
                    resId = getResources().getIdentifier("feed_commons_l_alert_"+ content.getFeed_level(), "drawable", getActivity().getPackageName());
                }

                if (content.getCommons_category().equals("WeatherEmergencyWarningsAndWarningsAndAdvisories")) {
                    resId = getResources().getIdentifier("feed_commons_jmx_"+ content.getFeed_level(), "drawable", getActivity().getPackageName());
                }

                if (resId > 0) {
                    feedLevelView.setVisibility(View.VISIBLE);
                    feedLevelView.setImageResource(resId);
                }
            }

            if (content.getAttachments() != null && content.getAttachments().size() > 0) {
                // Attachments come last, so the attachment icon replaces any level icon set above.
                feedLevelView.setVisibility(View.VISIBLE);
                feedLevelView.setImageResource(R.drawable.commons_attachment);
            }
        }

        final Commons clickedCommons = content;
        final HomeFragment self = this;
        // A tap pushes the current item's detail, with the app name as back text, onto the parent
        // container.
        contentView.setOnClickListener(view -> {
            AppUtil.gaiSend(self.getActivity(), "トップ-フィード選択");
            Bundle bundle = new Bundle();
            bundle.putParcelable("commons", clickedCommons);
            bundle.putString("navigation_back_text", self.getString(R.string.app_name));
            CommonsDetailFragment feedFragment = new CommonsDetailFragment();
            feedFragment.setArguments(bundle);

            ((BaseContainerFragment)self.getParentFragment()).pushFragment(feedFragment, true);
        });


        // With one item nothing rotates, so no animation or timer is started.
        if (otsuFeeds.size() == 1) {
            return;
        }

        // After the cross-dissolve finishes, the next step is scheduled.
        ViewAnimation.transitionCrossDissolveIn(getActivity(), contentView, new ViewAnimation.AnimationCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                // Show the next feed after the duration.
                if (feedTimer != null) {
                    // Replaces any timer still pending from an earlier step before a new Timer is
                    // made.
                    feedTimer.cancel();
                }
                feedTimer = new Timer();
                // The Timer runs on its own thread, so after FEED_DURATION (6000 ms) the step is
                // posted to the main-thread handler before touching views.
                feedTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (feedFirstIndex < otsuFeeds.size()) {
                            self.handler.post(() -> {
                                // A timer started by an animation that ended after the pause
                                // outlives the screen.
                                if (self.isAdded()) {
                                    // The current index is passed again, and the step moves on by
                                    // one from it.
                                    self.standbyContent(first, feedFirstIndex, contentView);
                                }
                            });
                        }
                    }
                }, FEED_DURATION);
            }
        });
    }

    /**
     * present method for map search again tool bar
     */
    private void presentMapSearchAgainActionSheet() {
        // An open alert is closed first so the sheet is not stacked under it.
        if (this.alert != null) {
            this.hideAlert();
        }

        this.actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_search_again_action_sheet, null);
        final HomeFragment self = this;

        // Tapping the sheet's background closes it. The buttons below set their own listeners.
        actionSheet.setOnClickListener(view -> {
            self.hideActionSheet();
        });

        Button searchAgainCurrentLocationButton = (Button)this.actionSheet.findViewById(R.id.search_again_current_location_button);
        // Searching again from the device location clears every fetched flag, including the yellow
        // and AED sets, and asks the controller for the device position.
        searchAgainCurrentLocationButton.setOnClickListener(button -> {
            AppUtil.gaiSend(self.getActivity(), "地図画面-再検索アクションシート-現在地から再検索");

            self.hideActionSheet();
            self.searchMode = SearchMode.CURRENT;
            self.hasPlaces = false;
            self.hasElevation = false;
            self.hasLabel = false;
            self.hasYellowPlaces = false;
            self.hasAEDPlaces = false;
            self.didLayoutMapDetail = false;
            // didLayoutMapDetail is cleared above, so onPan leaves the detail views alone until
            // the next MAP layout sets it again.
            self.controller.fetch(CoreLocationManager.getInstance().getLocation());

            View mapContainerView = self.view.findViewById(R.id.map_container);
            ImageButton informationButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_information);
            informationButton.setImageResource(R.drawable.map_button_information_for_current_location);
            self.locationInformationTitle = self.getString(R.string.map_information_title_current_location);
            self.isMapPanned = true;
            self.elevationStringFormat = self.getString(R.string.map_elevation_current_location_template);
        });

        Button searchAgainMapLocationButton = (Button)this.actionSheet.findViewById(R.id.search_again_map_location_button);
        // The map-centre search does the same resets but fetches for the map centre and switches
        // to MAP search mode, so setPlaces measures from the centre.
        searchAgainMapLocationButton.setOnClickListener(button -> {
            AppUtil.gaiSend(self.getActivity(), "地図画面-再検索アクションシート-地図の中心から再検索");

            self.hideActionSheet();

            LatLng latLng = self.mapView.getCenterLatLng();
            Location location = new Location("map_center_location");
            location.setLatitude(latLng.latitude);
            location.setLongitude(latLng.longitude);
            self.searchMode = SearchMode.MAP;
            self.hasPlaces = false;
            self.hasElevation = false;
            self.hasLabel = false;
            self.hasYellowPlaces = false;
            self.hasAEDPlaces = false;
            self.didLayoutMapDetail = false;
            self.controller.fetch(location);

            View mapContainerView = self.view.findViewById(R.id.map_container);
            ImageButton informationButton = (ImageButton)mapContainerView.findViewById(R.id.map_button_information);
            informationButton.setImageResource(R.drawable.map_button_information_for_map_location);
            self.locationInformationTitle = self.getString(R.string.map_information_title_map_location);
            self.isMapPanned = true;
            self.elevationStringFormat = self.getString(R.string.map_elevation_map_location_template);
        });

        Button cancelButton = (Button)this.actionSheet.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(button -> {
            self.hideActionSheet();
        });

        FrameLayout rootFrame = (FrameLayout)getActivity().findViewById(android.R.id.content);
        // The sheet goes into the activity's content frame so it covers the whole window.
        // hideActionSheet removes it from the same frame.
        rootFrame.addView(actionSheet);
    }

    /**
     * present method for safety search tool bar
     */
    private void presentSafetySearchActionSheet() {
        if (this.alert != null) {
            this.hideAlert();
        }

        // The safety search sheet has three options. Each closes the sheet and hands off to
        // MainActivity, two of them with a URL from URLStringFactory and a title string.
        this.actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.home_safety_search_action_sheet, null);
        final HomeFragment self = this;

        actionSheet.setOnClickListener(view -> {
            self.hideActionSheet();
        });

        ((Button)this.actionSheet.findViewById(R.id.cancel_button)).setOnClickListener(view -> {
            self.hideActionSheet();
        });

        ((Button)this.actionSheet.findViewById(R.id.google_person_finder_button)).setOnClickListener(view -> {
            self.hideActionSheet();
            ((MainActivity)self.getActivity()).presentSafetySearch();
        });

        ((Button)this.actionSheet.findViewById(R.id.web171_button)).setOnClickListener(view -> {
            self.hideActionSheet();
            ((MainActivity)self.getActivity()).presentModalWeb(URLStringFactory.URLStringForWeb171(), getString(R.string.home_safety_search_web171_initial_title));
        });

        ((Button)this.actionSheet.findViewById(R.id.j_anpi_button)).setOnClickListener(view -> {
            self.hideActionSheet();
            ((MainActivity)self.getActivity()).presentModalWeb(URLStringFactory.URLStringForJAnpi(), getString(R.string.home_safety_search_j_anpi_initial_title));
        });

        FrameLayout rootFrame = (FrameLayout)getActivity().findViewById(android.R.id.content);
        rootFrame.addView(actionSheet);
    }

    /**
     * present method for Hazard Legend tool bar
     */
    private void presentHazardLegendActionSheet() {
        // Any open alert and sheet are closed first. The legend then depends on the map view's
        // current hazard mode.
        if (this.alert != null) {
            this.hideAlert();
        }

        if (this.actionSheet != null) {
            this.hideActionSheet();
        }

        // No hazard mode means no legend, and nothing is shown.
        if (mapView.getHazardMode() == null) {
            return;
        }

        // The volcano mode uses a separate legend screen in MainActivity.
        if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_VOLCANO)) {
            ((MainActivity)getActivity()).presentVolcanoLegend("VolcanoLegendMtFuji.plist");
            return;
        }

        this.actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_hazard_legend, null);
        final HomeFragment self = this;

        actionSheet.setOnClickListener(view -> {
            self.hideActionSheet();
        });

        ((ImageButton)actionSheet.findViewById(R.id.close_button)).setOnClickListener(view -> {
            self.hideActionSheet();
        });

        ImageView imageView = (ImageView)actionSheet.findViewById(R.id.image_view);

        // The landslide legend is the default image, and the inundation mode swaps in its own.
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_landslide_warning));

        if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_INUNDATION)) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_inundation));
        }


        if(mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT)){
            // The active fault legend is an asset HTML page, localised through
            // AppUtil.i18nAssetURL and shown in a WebView with zoom enabled.
            imageView.setVisibility(View.GONE);

            WebView webView = (WebView)actionSheet.findViewById(R.id.web_view);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setAppCacheEnabled(false);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(AppUtil.i18nAssetURL("file:///android_asset/hazard_legend_active_fault.html", getActivity()));
        }

        FrameLayout rootFrame = (FrameLayout)getActivity().findViewById(android.R.id.content);
        rootFrame.addView(actionSheet);
    }

    /**
     * present method for Hazard tool bar
     */
    private void presentHazardActionSheet() {
        if (this.alert != null) {
            this.hideAlert();
        }

        if (this.actionSheet != null) {
            this.hideActionSheet();
        }

        // The sheet is inflated fresh each time, so its buttons always reflect the overlays
        // currently on the map.
        this.actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_hazard, null);
        final HomeFragment self = this;

        actionSheet.setOnClickListener(view -> {
            self.hideActionSheet();
        });

        ((Button)this.actionSheet.findViewById(R.id.close_button)).setOnClickListener(view -> {
            self.hideActionSheet();
        });

        // Binds the six hazard buttons. Each one's icon shows whether its overlay is on now.
        reloadOtsuHazardActionSheetButtons();

        FrameLayout rootFrame = (FrameLayout)getActivity().findViewById(android.R.id.content);
        rootFrame.addView(actionSheet);
    }

    /**
     * present method for map tile tool bar
     */
    private void presentMapTileActionSheet() {
        if (this.alert != null) {
            this.hideAlert();
        }

        if (this.actionSheet != null) {
            this.hideActionSheet();
        }

        // Each tile option shows an on or off background from the current tile mode and, when
        // chosen, sets the mode and closes the sheet.
        this.actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_tile, null);
        final HomeFragment self = this;

        actionSheet.setOnClickListener(view -> {
            self.hideActionSheet();
        });

        ((ImageButton)this.actionSheet.findViewById(R.id.close_button)).setOnClickListener(view -> {
            self.hideActionSheet();
        });

        LinearLayout devLayout = (LinearLayout)this.actionSheet.findViewById(R.id.dev);
        ImageButton devButton = (ImageButton)devLayout.findViewById(R.id.button);
        devButton.setBackgroundDrawable(mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_DEV) ? getResources().getDrawable(R.drawable.map_tile_dev_on) : getResources().getDrawable(R.drawable.map_tile_dev_off));
        devButton.setOnClickListener(view -> {
            // DEV tiles hide the GSI attribution, and every GSI tile mode below shows it.
            self.mapView.setTileMode(AppConfig.MAP_TILE_MODE_DEV);

            // Make sure to hide copyright.
            View gsiCopyrightView = self.view.findViewById(R.id.map_gsi_copyright);
            gsiCopyrightView.setVisibility(View.GONE);

            self.hideActionSheet();
        });
        TextView devTitleView = (TextView)devLayout.findViewById(android.support.v4.R.id.title);
        devTitleView.setText(getString(R.string.map_tile_title_dev));

        LinearLayout gsiStdLayout = (LinearLayout)this.actionSheet.findViewById(R.id.std);
        ImageButton gsiStdButton = (ImageButton)gsiStdLayout.findViewById(R.id.button);
        gsiStdButton.setBackgroundDrawable(mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GSI_STD) ? getResources().getDrawable(R.drawable.map_tile_gsi_std_on) : getResources().getDrawable(R.drawable.map_tile_gsi_std_off));
        gsiStdButton.setOnClickListener(view -> {
            self.mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_STD);

            // Make sure to show copyright.
            View gsiCopyrightView = self.view.findViewById(R.id.map_gsi_copyright);
            gsiCopyrightView.setVisibility(View.VISIBLE);

            self.hideActionSheet();
        });
        TextView gsiStdTitleView = (TextView)gsiStdLayout.findViewById(android.support.v4.R.id.title);
        gsiStdTitleView.setText(getString(R.string.map_tile_title_gsi_std));

        LinearLayout gsiPaleLayout = (LinearLayout)this.actionSheet.findViewById(R.id.pale);
        ImageButton gsiPaleButton = (ImageButton)gsiPaleLayout.findViewById(R.id.button);
        gsiPaleButton.setBackgroundDrawable(mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GSI_PALE) ? getResources().getDrawable(R.drawable.map_tile_gsi_pale_on) : getResources().getDrawable(R.drawable.map_tile_gsi_pale_off));
        gsiPaleButton.setOnClickListener(view -> {
            self.mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_PALE);

            // Make sure to show copyright.
            View gsiCopyrightView = self.view.findViewById(R.id.map_gsi_copyright);
            gsiCopyrightView.setVisibility(View.VISIBLE);

            self.hideActionSheet();
        });
        TextView gsiPaleTitleView = (TextView)gsiPaleLayout.findViewById(android.support.v4.R.id.title);
        gsiPaleTitleView.setText(getString(R.string.map_tile_title_gsi_pale));

        LinearLayout gsiOrtLayout = (LinearLayout)this.actionSheet.findViewById(R.id.ort);
        ImageButton gsiOrtButton = (ImageButton)gsiOrtLayout.findViewById(R.id.button);
        gsiOrtButton.setBackgroundDrawable(mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GSI_ORT) ? getResources().getDrawable(R.drawable.map_tile_gsi_ort_on) : getResources().getDrawable(R.drawable.map_tile_gsi_ort_off));
        gsiOrtButton.setOnClickListener(view -> {
            self.mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_ORT);

            // Make sure to show copyright.
            View gsiCopyrightView = self.view.findViewById(R.id.map_gsi_copyright);
            gsiCopyrightView.setVisibility(View.VISIBLE);

            self.hideActionSheet();
        });
        TextView gsiOrtTitleView = (TextView)gsiOrtLayout.findViewById(android.support.v4.R.id.title);
        gsiOrtTitleView.setText(getString(R.string.map_tile_title_gsi_ort));

        LinearLayout gsiReliefLayout = (LinearLayout)this.actionSheet.findViewById(R.id.relief);
        ImageButton gsiReliefButton = (ImageButton)gsiReliefLayout.findViewById(R.id.button);
        gsiReliefButton.setBackgroundDrawable(mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GSI_RELIEF) ? getResources().getDrawable(R.drawable.map_tile_gsi_relief_on) : getResources().getDrawable(R.drawable.map_tile_gsi_relief_off));
        gsiReliefButton.setOnClickListener(view -> {
            mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_RELIEF);

            // Make sure to show copyright.
            View gsiCopyrightView = self.view.findViewById(R.id.map_gsi_copyright);
            gsiCopyrightView.setVisibility(View.VISIBLE);

            self.hideActionSheet();
        });
        TextView gsiReliefTitleView = (TextView)gsiReliefLayout.findViewById(android.support.v4.R.id.title);
        gsiReliefTitleView.setText(getString(R.string.map_tile_title_gsi_relief));

        FrameLayout rootFrame = (FrameLayout)getActivity().findViewById(android.R.id.content);
        rootFrame.addView(actionSheet);
    }

    /**
     * present method for map filter tool bar
     */
    private void presentMapFilterActionSheet() {
        if (this.alert != null) {
            this.hideAlert();
        }

        this.actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_filter, null);
        final HomeFragment self = this;

        actionSheet.setOnClickListener(view -> {
            self.hideActionSheet();
        });

        ((ImageButton)this.actionSheet.findViewById(R.id.close_button)).setOnClickListener(view -> {
            self.hideActionSheet();
        });

        // Four rows cover filter indices 0 to 7 in pairs: 0–1, 2–3, 4–5 and 6–7. Index 8 is not in
        // this sheet and is reached through the AED button.
        self.setupMapFilterActionSheetRow(R.id.first_row, 0);
        self.setupMapFilterActionSheetRow(R.id.second_row, 2);
        self.setupMapFilterActionSheetRow(R.id.third_row, 4);
        self.setupMapFilterActionSheetRow(R.id.forth_row, 6);

        FrameLayout rootFrame = (FrameLayout)getActivity().findViewById(android.R.id.content);
        rootFrame.addView(actionSheet);
    }

    /**
     * setup
     */
    private void setupMapFilterActionSheetRow(int rowId, final int filterIndex) {
        // Rows are looked up inside the sheet, so the sheet must be inflated first.
        if (this.actionSheet == null) {
            return;
        }

        final LinearLayout row = (LinearLayout)this.actionSheet.findViewById(rowId);
        final HomeFragment self = this;

        // Filters with id 6 or 9 get no button here. If the first filter of a row has one of these
        // ids, the whole row is left unbound.
        if (this.filters.get(filterIndex).getId() == 6 || this.filters.get(filterIndex).getId() == 9) {
            return;
        }

        // The icon name is the filter's image name plus "_on" or "_off", looked up as a drawable
        // at run time.
        String drawableName = "drawable/"+ this.filters.get(filterIndex).getImage() + (this.filters.get(filterIndex).isOn() ? "_on" : "_off");
        int resId = getResources().getIdentifier(drawableName , null, getActivity().getPackageName());

        LinearLayout firstButtonLayout = (LinearLayout)row.findViewById(R.id.first_button);
        firstButtonLayout.setOnClickListener(button -> {
            // Reports the chosen filter's title through AppUtil.gaiSend with each toggle.
            AppUtil.gaiSend(self.getActivity(), String.format("地図画面-フィルタ選択(%s)", self.filters.get(filterIndex).getTitle()));

            // Reverse on-off.
            self.filters.get(filterIndex).setOn(!self.filters.get(filterIndex).isOn());

            // Update icon.
            String drawableNameInButtonView = "drawable/"+ self.filters.get(filterIndex).getImage() + (self.filters.get(filterIndex).isOn() ? "_on" : "_off");
            // The new icon is looked up from the toggled state, then set on the tapped button's
            // image view.
            int resIdInButtonView = getResources().getIdentifier(drawableNameInButtonView , null, getActivity().getPackageName());

            ((ImageView)button.findViewById(R.id.image)).setImageResource(resIdInButtonView);

            // The first button of a row only ever holds indices 0, 2, 4 or 6, so this always
            // redraws from the stored response.
            if (filterIndex == 8 && self.filters.get(filterIndex).isOn()) {
                self.fetchAEDPlaces();
            } else {
                // Re read from placeResponseString.
                self.mapView.clearMarkers();
                // Redraws from the stored string with the changed filter. setPlaces may turn this
                // into a yellow or AED fetch if those filters are on and not yet fetched.
                self.setPlaces(self.placeResponseString);
            }
        });

        ((ImageView)firstButtonLayout.findViewById(R.id.image)).setImageResource(resId);
        ((TextView)firstButtonLayout.findViewById(android.support.v4.R.id.title)).setText(this.filters.get(filterIndex).getTitle());

        // When the list has no filter after this one, the second button is hidden. For example, a
        // list of seven filters hides the second button of the fourth row.
        if (filterIndex + 1 > this.filters.size() - 1) {
            row.findViewById(R.id.second_button).setVisibility(View.GONE);
            return;
        }

        // If the second filter has id 6 or 9, the button keeps its layout defaults and no
        // listener.
        if (this.filters.get(filterIndex + 1).getId() == 6 || this.filters.get(filterIndex + 1).getId() == 9) {
            return;
        }

        drawableName = "drawable/"+ this.filters.get(filterIndex + 1).getImage() + (this.filters.get(filterIndex + 1).isOn() ? "_on" : "_off");
        resId = getResources().getIdentifier(drawableName , null, getActivity().getPackageName());

        LinearLayout secondButtonLayout = (LinearLayout)row.findViewById(R.id.second_button);
        secondButtonLayout.setOnClickListener(button -> {
            AppUtil.gaiSend(self.getActivity(), String.format("地図画面-フィルタ選択(%s)", self.filters.get(filterIndex + 1).getTitle()));

            // Reverse on-off.
            self.filters.get(filterIndex + 1).setOn(!self.filters.get(filterIndex + 1).isOn());

            // Update icon.
            String drawableNameInButtonView = "drawable/"+ self.filters.get(filterIndex + 1).getImage() + (self.filters.get(filterIndex + 1).isOn() ? "_on" : "_off");
            int resIdInButtonView = getResources().getIdentifier(drawableNameInButtonView , null, getActivity().getPackageName());
            ((ImageView)button.findViewById(R.id.image)).setImageResource(resIdInButtonView);

            // Turning on index 7 fetches the yellow set. Turning it off, or toggling any other
            // index, redraws from the stored response.
            if (filterIndex + 1 == 7 && self.filters.get(filterIndex + 1).isOn()) {
                self.fetchYellowPlaces();
            } else {
                // Re read from placeResponseString.
                self.mapView.clearMarkers();
                self.setPlaces(self.placeResponseString);
            }
        });

        ((ImageView)secondButtonLayout.findViewById(R.id.image)).setImageResource(resId);
        ((TextView)secondButtonLayout.findViewById(android.support.v4.R.id.title)).setText(this.filters.get(filterIndex + 1).getTitle());
    }

    /**
     * Hide method for action sheet layouts.
     */
    final void hideActionSheet() {
        // Calling this with no sheet does nothing, so it can run from onPause and every close
        // button.
        if (this.actionSheet == null) {
            return;
        }

        // Remove from view.
        FrameLayout rootFrame = (FrameLayout)getActivity().findViewById(android.R.id.content);
        rootFrame.removeView(actionSheet);
        // The field is cleared so later checks and presentations start fresh.
        actionSheet = null;
    }

    /**
     * Present AR unavailable tool bar
     */
    private void presentArUnavailableAlert() {
        // The alert goes into the activity's content frame, like the action sheets, and hideAlert
        // removes it.
        this.alert = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.home_ar_unavailable_alert, null);
        final HomeFragment self = this;

        Button okButton = (Button)this.alert.findViewById(R.id.ok_button);
        okButton.setOnClickListener(view -> {
            self.hideAlert();
        });

        FrameLayout rootFrame = (FrameLayout)getActivity().findViewById(android.R.id.content);
        rootFrame.addView(alert);
    }

    /**
     * Hide method for alert layouts.
     */
    private void hideAlert() {
        // Calling this with no alert does nothing.
        if (this.alert == null) {
            return;
        }

        // Remove from view.
        FrameLayout rootFrame = (FrameLayout)getActivity().findViewById(android.R.id.content);
        rootFrame.removeView(alert);
        alert = null;
    }

    /**
     * Add camera activity method.
     *
     * @param parentWidth   Parent width.
     * @param parentHeight  Parent height.
     * @param containerId   Container ID.
     */
    public void addCameraFragment(final int parentWidth, final int parentHeight, int containerId) {
        cameraFragment = new CameraFragment();
        Bundle args = new Bundle();
        // The back camera is requested through the fragment's arguments.
        args.putInt("cameraFacing", Camera.CameraInfo.CAMERA_FACING_BACK);

        cameraFragment.setArguments(args);
        cameraFragment.setOnPreviewSizeChangeListener(new CameraSurfaceView.OnPreviewSizeChangeListener() {
            @Override
            public Camera.Size onPreviewSizeChange(final List<Camera.Size> sizes) {
                // Preview sizes are chosen by the camera library against the container's width and
                // height.
                return cameraFragment.choosePreviewSize(sizes, 0, 0, parentWidth, parentHeight);
            }

            @Override
            public void onPreviewSizeChanged(Camera.Size previewSize) {
                // Match display size
                final float scale = (float)parentHeight / previewSize.width;
                // The preview is scaled so its long side fills the parent height, with width and
                // height swapped because the camera reports sizes in landscape. For parent
                // 1080×1920 and preview 1920×1080, scale is 1.0 and the bounds are 1080×1920.
                int adjustHeight = parentHeight;
                int adjustWidth = (int)(previewSize.height * scale);
                // If the scaled width falls short of the parent, the width is raised to the
                // parent's. For parent 1080×1000 and preview 1280×720, scale is 0.78125, so width
                // 562 becomes 1080 and height stays 1000.
                if (adjustWidth < parentWidth) {
                    adjustHeight = (int)(scale * previewSize.width);
                    adjustWidth = parentWidth;
                }

                cameraFragment.setLayoutBounds(adjustWidth, adjustHeight);
            }
        });
        cameraFragment.setOnPictureSizeChangeListener(new CameraSurfaceView.OnPictureSizeChangeListener() {
            @Override
            public Camera.Size onPictureSizeChange(List<Camera.Size> sizes) {
                return cameraFragment.choosePictureSize(sizes, 0, 0, parentWidth, parentHeight);
            }
        });

        // commitAllowingStateLoss lets the transaction run even after the activity has saved its
        // state, at the cost of losing it from that saved state.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(containerId, cameraFragment, TAG_CAMERA_FRAGMENT)
                .commitAllowingStateLoss();
    }

    /**
     * Remove camera fragment method.
     *
     */
    private void removeCameraFragment() {
        // Removing a fragment that was never added does nothing, because of this null check.
        if (cameraFragment == null) {
            return;
        }

        // The field still refers to the removed fragment afterwards, and addCameraFragment
        // replaces it with a new instance.
        getActivity().getSupportFragmentManager().beginTransaction()
                .remove(cameraFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Start AR.
     *
     */
    private void startAr() {
        // The feed timer is stopped while AR runs.
        stopFeed();
        // Registers this fragment for motion updates, and the first onUpdate starts the render
        // loop.
        CoreMotionManager.getInstance().start(this);

        // The compass views are looked up on the main thread. The indicator views are built on a
        // worker thread, and each creator posts its views back to the main thread to be added.
        createCompass();
        final HomeFragment self = this;
        new Thread(() -> {
            self.createDirectionIndicatorViews();
            self.createPlaceIndicatorViews();
        }).start();
    }

    /**
     * Stop AR.
     *
     */
    final void stopAr() {
        // The loop is stopped and the flag cleared, so the next onUpdate in AR starts it afresh.
        if (renderer != null) {
            renderingHandler.removeCallbacks(renderer);
        }

        isArRendering = false;

        // The camera is released before the AR views are cleared.
        removeCameraFragment();

        // All AR subviews live in this container. The measure view and the needle are removed and
        // their fields cleared so they are recreated next time.
        FrameLayout frameLayout = (FrameLayout)arViewContainer.findViewById(R.id.ar_subview_container);

        if (majorView != null) {
            frameLayout.removeView(majorView);
            majorView = null;
        }

        if (needleView != null) {
            frameLayout.removeView(needleView);
            needleView = null;
        }

        if (compass != null) {
            compass.setVisibility(View.GONE);
        }

        // The AR arrow and heading indicator drawn on the map are removed as well.
        mapView.clearArHomeArrow();
        mapView.clearArIndicator();

        // The old list is locked while its views are removed, then replaced with a new empty
        // synchronized list, so a render pass that already holds the old lock finishes on the old
        // contents.
        synchronized(directionIndicatorViews) {
            for (ArDirectionIndicatorView indicatorView : directionIndicatorViews) {
                frameLayout.removeView(indicatorView);
            }

            directionIndicatorViews = Collections.synchronizedList(new ArrayList<ArDirectionIndicatorView>());
        }

        synchronized(placeIndicatorViews) {
            for (ArPlaceIndicatorView indicatorView : placeIndicatorViews) {
                frameLayout.removeView(indicatorView);
            }

            placeIndicatorViews = Collections.synchronizedList(new ArrayList<ArPlaceIndicatorView>());
        }

        // Sensors are stopped last, after which onUpdate no longer fires.
        CoreMotionManager.getInstance().stop();
    }

    /**
     * Create compass.
     *
     */
    private void createCompass() {
        // View lookups must happen on the main thread, so calls from any other thread are ignored.
        if (!isMainThread()) {
            return;
        }

        this.compass = (FrameLayout)arViewContainer.findViewById(R.id.ar_compass_container);
        this.compassHomeView = (FrameLayout)this.compass.findViewById(R.id.ar_compass_home_indicator_container);
        this.compassPlaceView = (FrameLayout)this.compass.findViewById(R.id.ar_compass_place_indicator_container);
        this.compassDirectionView = (ImageView)this.compass.findViewById(R.id.ar_compass_direction);
    }

    /**
     * Create direction indicator views.
     *
     * This method needs to be called from non-main thread.
     *
     */
    private void createDirectionIndicatorViews() {
        // This method must run off the main thread, and calls on the main thread return at once.
        // The views are only built here and are added by the posted runnable.
        if (isMainThread()) {
            return;
        }

        // A fresh list is assigned before filling, so views from an earlier AR session are not
        // added twice.
        directionIndicatorViews = Collections.synchronizedList(new ArrayList<ArDirectionIndicatorView>());

        // One view for each compass point, with its type set before createContent builds it.
        ArDirectionIndicatorView north = new ArDirectionIndicatorView(getActivity());
        north.setType(ArDirectionIndicatorView.Type.NORTH);
        north.createContent();
        directionIndicatorViews.add(north);

        ArDirectionIndicatorView east = new ArDirectionIndicatorView(getActivity());
        east.setType(ArDirectionIndicatorView.Type.EAST);
        east.createContent();
        directionIndicatorViews.add(east);

        ArDirectionIndicatorView south = new ArDirectionIndicatorView(getActivity());
        south.setType(ArDirectionIndicatorView.Type.SOUTH);
        south.createContent();
        directionIndicatorViews.add(south);

        ArDirectionIndicatorView west = new ArDirectionIndicatorView(getActivity());
        west.setType(ArDirectionIndicatorView.Type.WEST);
        west.createContent();
        directionIndicatorViews.add(west);

        // Adding views to the hierarchy must happen on the main thread, so it is posted to the
        // handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                addDirectionIndicatorViews();
            }
        });
    }

    /**
     * Create indicator views.
     *
     */
    private void createPlaceIndicatorViews() {
        // Same thread rule as createDirectionIndicatorViews.
        if (isMainThread()) {
            return;
        }

        placeIndicatorViews = Collections.synchronizedList(new ArrayList<ArPlaceIndicatorView>());

        if (placeResponseString == null) {
            // Without a stored answer, places come from the local tables around the current
            // location, as in layoutHome.
            generatePlaceResponseStringForCurrentLocationFromDB();
        }

        PlaceResponse placeResponse = new Gson().fromJson(placeResponseString, PlaceResponse.class);

        if (placeResponse == null) {
            return;
        }

        for (Place place : placeResponse.getPlaces()) {
            boolean shouldGenerate = false;

            for (Filter filter : filters) {
                // A place is shown only if the first filter whose key matches its annotation image
                // is on. A place that matches no filter is skipped.
                if (place.getAnnotationImage().equals(filter.getKey())) {
                    shouldGenerate = filter.isOn();
                    break;
                }
            }

            if (!shouldGenerate) {
                continue;
            }

            // Distance and direction are measured from the device location at the time AR starts
            // and are not updated while AR runs.
            double distance = CoreLocationManager.distance(
                    CoreLocationManager.getInstance().getLocation().getLatitude(),
                    CoreLocationManager.getInstance().getLocation().getLongitude(),
                    Double.valueOf(place.getLatitude()),
                    Double.valueOf(place.getLongitude()),
                    1
            );

            double direction = CoreLocationManager.direction(
                    CoreLocationManager.getInstance().getLocation().getLatitude(),
                    CoreLocationManager.getInstance().getLocation().getLongitude(),
                    Double.valueOf(place.getLatitude()),
                    Double.valueOf(place.getLongitude())
            );

            // Each view gets its distance, direction and place before createContent.
            ArPlaceIndicatorView indicatorView = new ArPlaceIndicatorView(getActivity());
            indicatorView.setDistance(distance);
            indicatorView.setDirection(direction);
            indicatorView.setPlace(place);
            indicatorView.createContent();
            placeIndicatorViews.add(indicatorView);
        }

        final HomeFragment self = this;
        // The views are attached to the container on the main thread.
        handler.post(() -> self.addPlaceIndicatorViews());
    }

    /**
     * Add direction indicator views.
     *
     */
    private void addDirectionIndicatorViews() {
        // Views can only be added on the main thread.
        if (!isMainThread()) {
            return;
        }

        // A new measure view is created on every call and placed at index 0, below the indicators.
        majorView = new ArMeasureView(getActivity());
        FrameLayout frameLayout = (FrameLayout)arViewContainer.findViewById(R.id.ar_subview_container);
        frameLayout.removeView(majorView);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayout.addView(majorView, 0, layoutParams);

        synchronized (directionIndicatorViews) {
            for (ArDirectionIndicatorView indicatorView : directionIndicatorViews) {
                // Each direction indicator is removed before being added at index 1, so a repeat
                // call does not add a view that already has a parent.
                frameLayout.removeView(indicatorView);

                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                frameLayout.addView(indicatorView, 1, layoutParams);
            }
        }

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The needle is added last, centred horizontally, so it is drawn above the other AR
        // subviews.
        needleView = new ImageView(getActivity());
        needleView.setImageDrawable(getResources().getDrawable(R.drawable.ar_needle));
        needleView.setLayoutParams(layoutParams);
        frameLayout.removeView(needleView);
        frameLayout.addView(needleView);
    }

    /**
     * Add indicator views.
     *
     */
    private void addPlaceIndicatorViews() {
        // Views can only be added on the main thread.
        if (!isMainThread()) {
            return;
        }

        synchronized(placeIndicatorViews) {
            for (ArPlaceIndicatorView indicatorView : placeIndicatorViews) {
                FrameLayout frameLayout = (FrameLayout)arViewContainer.findViewById(R.id.ar_subview_container);
                frameLayout.removeView(indicatorView);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // Place indicators go in at index 0, below the measure view and direction
                // indicators added by addDirectionIndicatorViews.
                frameLayout.addView(indicatorView, 0, layoutParams);
            }
        }
    }

    /**
     * Render.
     *
     */
    private void render() {
        // The renderer runs through renderingHandler on the main thread, and calls from other
        // threads are ignored.
        if (!isMainThread()) {
            return;
        }

        // The distances and directions are computed on a worker thread and are not waited for, so
        // this pass draws with the values from earlier passes.
        calculateValuesForRendering();

        // isRising chooses the view: compass when it returns true, the camera overlay when it
        // returns false.
        if (CoreMotionManager.getInstance().isRising()) {
            renderCompass();
        } else {
            renderCamera();
        }

        // The map always gets the home arrow and the heading indicator, whichever view is shown.
        renderHomeArrowOnMap();
        renderIndicatorOnMap();
        renderInformation();
    }

    /**
     * Calculate values for rendering.
     */
    private void calculateValuesForRendering() {
        final HomeFragment self = this;
        // A worker thread is started on every render pass, which is every 210 ms.
        new Thread(() -> {
            // When the stored home latitude is -1.0, home distance and direction are reset to -1
            // and the home arrow and compass indicator are hidden.
            if (UserDefaults.getInstance().getHomeLatitude() == -1.0 || UserDefaults.getInstance().getHomeLatitude() == -1.0) {
                self.arHomeDistance = -1;
                self.arHomeDirection = -1;
            } else {
                // Home distance and direction are computed only while they are -1, so they are
                // cached for the AR session.
                if (self.arHomeDistance == -1) {
                    // Distance between home location and user location.
                    self.arHomeDistance = CoreLocationManager.distance(
                            CoreLocationManager.getInstance().getLocation().getLatitude(),
                            CoreLocationManager.getInstance().getLocation().getLongitude(),
                            UserDefaults.getInstance().getHomeLatitude(),
                            UserDefaults.getInstance().getHomeLongitude(),
                            1
                    );
                }

                if (self.arHomeDirection == -1) {
                    // Direction between home location and user location.
                    self.arHomeDirection = CoreLocationManager.direction(
                            CoreLocationManager.getInstance().getLocation().getLatitude(),
                            CoreLocationManager.getInstance().getLocation().getLongitude(),
                            UserDefaults.getInstance().getHomeLatitude(),
                            UserDefaults.getInstance().getHomeLongitude()
                    );

                    // The home pointer is rotated at once to the new bearing with duration 0, on
                    // the main thread. For example, heading 30 and home direction 90 give an angle
                    // of 60 degrees.
                    self.compassHomeIndicatorHeading = 0;
                    self.renderingHandler.post(() -> {
                        float angle = (float)-(heading - arHomeDirection);
                        RotateAnimation animation = new RotateAnimation(0.0f, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setDuration(0);
                        animation.setRepeatCount(0);
                        animation.setFillAfter(true);
                        compassHomeView.startAnimation(animation);
                        // The applied angle is kept as the start of the next animated rotation in
                        // renderCompassIndicatorViews.
                        compassHomeIndicatorHeading = (long) angle;
                    });
                }
            }

            // With no selected place the place values go back to -1, so the compass and
            // information text fall back to home.
            if (self.mapView.getSelectedPlace() == null) {
                self.arOldPlace = null;
                self.arPlaceDistance = -1;
                self.arPlaceDirection = -1;
            } else {
                Place place = self.mapView.getSelectedPlace();
                // Distance and direction are recomputed only when the selection changes, checked
                // with equals against the last one.
                if (self.arOldPlace == null || !self.arOldPlace.equals(place)) {
                    // Distance between the selected place and user location.
                    self.arPlaceDistance = CoreLocationManager.distance(
                            CoreLocationManager.getInstance().getLocation().getLatitude(),
                            CoreLocationManager.getInstance().getLocation().getLongitude(),
                            Double.valueOf(place.getLatitude()),
                            Double.valueOf(place.getLongitude()),
                            1
                    );

                    // Direction between the selected place and user location.
                    self.arPlaceDirection = CoreLocationManager.direction(
                            CoreLocationManager.getInstance().getLocation().getLatitude(),
                            CoreLocationManager.getInstance().getLocation().getLongitude(),
                            Double.valueOf(place.getLatitude()),
                            Double.valueOf(place.getLongitude())
                    );

                    self.arOldPlace = place;
                    // Same immediate rotation as for home, this time for the place pointer.
                    self.compassPlaceIndicatorHeading = 0;
                    self.renderingHandler.post(() -> {
                        float angle = (float)-(heading - arPlaceDirection);
                        RotateAnimation animation = new RotateAnimation(0.0f, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setDuration(0);
                        animation.setRepeatCount(0);
                        animation.setFillAfter(true);
                        compassPlaceView.startAnimation(animation);
                        compassPlaceIndicatorHeading = (long) angle;
                    });
                }
            }
        }).start();
    }

    /**
     * Generate compass distance.
     *
     * @param   distance    A distance value.
     * @return  Pair instance.
     */
    private Pair<String, String> generateDistanceStringPair(double distance) {
        // Distances under 1000 are shown whole in metres, and from 1000 in kilometres with one
        // decimal. For example, 850 gives "850" m and 1234.5 gives "1.2" km.
        String unit = getString(R.string.ar_compass_distance_unit_m);
        String value = String.format("%.0f", distance);

        // The test uses the raw value, so 999.6 stays in metres and is printed as "1000".
        // Formatting uses the default locale.
        if (distance >= 1000.0) {
            unit = getString(R.string.ar_compass_distance_unit_km);
            value = String.format("%.1f", distance / 1000.0);
        }

        return new Pair<>(value, unit);
    }

    /**
     * Render home arrow on map.
     *
     */
    private void renderHomeArrowOnMap() {
        // With a home distance of 10 or less, or no home direction, the arrow is cleared instead
        // of drawn.
        if (arHomeDistance <= 10 || arHomeDirection == -1) {
            mapView.clearArHomeArrow();
            return;
        }

        if (mapView.getUserLatLng() == null) {
            return;
        }

        final LatLng latLng = mapView.getUserLatLng();
        // The arrow starts at the map's own user location and points along the home direction.
        mapView.addArHomeArrow(latLng, arHomeDirection);
    }

    /**
     * Render indicator on map.
     *
     */
    private void renderIndicatorOnMap() {
        if (mapView.getUserLatLng() == null) {
            return;
        }

        final LatLng latLng = mapView.getUserLatLng();
        // The heading marker is drawn at the user location on every pass.
        mapView.addArIndicator(latLng, heading);
    }

    /**
     * Render information.
     *
     */
    private void renderInformation() {
        // The fragment may be detached between render passes, and getString needs it attached.
        if (!isAdded()) {
            return;
        }

        final TextView title = (TextView)arViewContainer.findViewById(R.id.ar_information_title);
        final TextView description = (TextView)arViewContainer.findViewById(R.id.ar_information_description);

        final HomeFragment self = this;

        // The text is built on a worker thread and applied on the main thread.
        new Thread(() -> {
            String _title = self.getString(R.string.ar_information_default_description);
            String _description = "";

            // Home is described first. A selected place then overwrites both title and
            // description.
            if (self.arHomeDistance >= 0) {
                Pair<String, String> pair = self.generateDistanceStringPair(arHomeDistance);

                _title = self.getString(R.string.ar_information_home);
                _description = String.format(self.getString(R.string.ar_information_place_distance_template), pair.first, pair.second);
            }

            if (self.arPlaceDistance >= 0) {
                Pair<String, String> pair = self.generateDistanceStringPair(arPlaceDistance);
                Place place = self.mapView.getSelectedPlace();

                if (place != null) {
                    _title = place.getTitle();
                    String lat = "";
                    String dis = String.format(self.getString(R.string.ar_information_place_distance_template), pair.first, pair.second);

                    // The elevation, when the place has one, goes before the distance, separated
                    // by a space.
                    if (place.getAltitude() != null) {
                        lat = String.format(self.getString(R.string.ar_information_place_elevation_template), place.getAltitude());
                    }

                    _description = String.format("%s", dis);

                    if (lat.length() > 0) {
                        _description =  String.format("%s %s", lat, dis);
                    }
                }
            }

            final String __title = _title;
            final String __description = _description;

            self.renderingHandler.post(() -> {
                // The fragment can be detached while the worker runs, so this is checked again
                // before touching views.
                if (!self.isAdded()) {
                    return;
                }

                title.setText(__title);

                // With a description, the title fits one centred line. With only the default
                // prompt, it takes two left-aligned lines.
                if (__description.length() > 0) {
                    title.setMaxLines(1);
                    title.setGravity(Gravity.CENTER);

                    description.setVisibility(View.VISIBLE);
                    description.setText(__description);
                } else {
                    if (self.isAdded()) {
                        if (__title.equals(self.getString(R.string.ar_information_default_description))) {
                            title.setMaxLines(2);
                            title.setGravity(Gravity.LEFT);
                        }
                    }

                    description.setVisibility(View.GONE);
                }
            });
        }).start();

    }

    /**
     * Render compass.
     *
     */
    private void renderCompass() {
        // Reports compass display through AppUtil.gaiSend on every render pass that shows the
        // compass.
        AppUtil.gaiSend(getActivity(), "地図画面-AR-コンパス表示");

        compass.setVisibility(View.VISIBLE);

        // The dial turns first, then the home and place pointers, then the distance text.
        renderCompassDirectionView();

        renderCompassIndicatorViews();

        /* Distance text. */
        TextView distanceTitle = (TextView)this.compass.findViewById(R.id.ar_compass_distance_text_title);
        TextView distanceDescription = (TextView)this.compass.findViewById(R.id.ar_compass_distance_text_description);
        TextView distanceUnit = (TextView)this.compass.findViewById(R.id.ar_compass_distance_text_unit);
        renderCompassDistance(distanceTitle, distanceDescription, distanceUnit);
    }

    /**
     * Render compass direction view.
     */
    private void renderCompassDirectionView() {
        compassDirectionView.clearAnimation();

        // The dial rotates from its last angle to minus the heading over 210 ms, the length of one
        // render pass. For example, heading 90 turns the dial to -90.
        RotateAnimation animation = new RotateAnimation(compassDirectionHeading, -heading, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        animation.setDuration(210);
        animation.setFillAfter(true);
        compassDirectionView.startAnimation(animation);

        // The end angle is stored so the next pass starts its animation from here.
        compassDirectionHeading = -heading; // keep track of the heading for the next animation

        Log.e(AppUtil.getTag(), "" + compassDirectionHeading);
    }

    /**
     * Render compass indicator views.
     */
    private void renderCompassIndicatorViews() {
        // Earlier animations are cleared before new rotations start from the stored angles.
        compassHomeView.clearAnimation();
        compassPlaceView.clearAnimation();

        RotateAnimation indicatorAnimation;

        // Distance to home
        compassHomeView.setVisibility(View.GONE);
        // Both pointers are hidden on each pass and shown again only when their direction is
        // known.
        for(int i = 0; i < compassHomeView.getChildCount(); i++) {
            compassHomeView.getChildAt(i).setVisibility(View.INVISIBLE);
        }

        if (arHomeDirection >= 0) {
            // The pointer angle is the bearing relative to the device heading. For example,
            // heading 350 and home direction 10 give -340.
            float angle = (float)-(heading - arHomeDirection);
            indicatorAnimation = new RotateAnimation(compassHomeIndicatorHeading, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            indicatorAnimation.setDuration(210);
            indicatorAnimation.setFillAfter(true);

            compassHomeIndicatorHeading = (long)angle;

            compassHomeView.setVisibility(View.VISIBLE);
            for(int i = 0; i < compassHomeView.getChildCount(); i++) {
                compassHomeView.getChildAt(i).setVisibility(View.VISIBLE);
            }

            // The animation starts after the view is made visible, so the rotation can be seen.
            compassHomeView.startAnimation(indicatorAnimation);
        }

        // Distance to place
        compassPlaceView.setVisibility(View.GONE);
        for(int i = 0; i < compassPlaceView.getChildCount(); i++) {
            compassPlaceView.getChildAt(i).setVisibility(View.INVISIBLE);
        }

        if (arPlaceDirection >= 0) {
            // The place pointer follows the same rule with the selected place's direction.
            float angle = (float)-(heading - arPlaceDirection);
            indicatorAnimation = new RotateAnimation(compassPlaceIndicatorHeading, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            indicatorAnimation.setDuration(210);
            indicatorAnimation.setFillAfter(true);

            compassPlaceIndicatorHeading = (long) angle;

            compassPlaceView.setVisibility(View.VISIBLE);
            for(int i = 0; i < compassPlaceView.getChildCount(); i++) {
                compassPlaceView.getChildAt(i).setVisibility(View.VISIBLE);
            }

            compassPlaceView.startAnimation(indicatorAnimation);
        }
    }

    /**
     * Render compass distance.
     *
     * @param title         Title view.
     * @param description   Description view.
     * @param unit          Unit view.
     */
    private void renderCompassDistance(final TextView title, final TextView description, final TextView unit) {
        final HomeFragment self = this;
        // The text is built on a worker thread. The place distance replaces the home distance, and
        // all three fields are empty strings when neither is known.
        new Thread(() -> {
            String _title = "";
            String _description = "";
            String _unit = "";

            if (self.arHomeDistance >= 0) {
                Pair<String, String> pair = self.generateDistanceStringPair(arHomeDistance);

                _title = self.getString(R.string.ar_compass_distance_title);
                _description = pair.first;
                _unit = pair.second;
            }

            if (self.arPlaceDistance >= 0) {
                Pair<String, String> pair = self.generateDistanceStringPair(arPlaceDistance);

                _title = self.getString(R.string.ar_compass_distance_title);
                _description = pair.first;
                _unit = pair.second;
            }

            final String __title = _title;
            final String __description = _description;
            final String __unit = _unit;

            // The views are changed only on the main thread.
            self.renderingHandler.post(() -> {
                title.setText(__title);
                description.setText(__description);
                unit.setText(__unit);
            });
        }).start();
    }

    /**
     * Render camera.
     */
    private void renderCamera() {
        // Reports the camera view through AppUtil.gaiSend on every render pass that hides the
        // compass.
        AppUtil.gaiSend(getActivity(), "地図画面-AR-コンパス非表示");

        compass.setVisibility(View.GONE);

        if (majorView != null) {
            // The measure view is positioned from the heading and the display width.
            majorView.setPositionX(heading, display);
        }

        // Both lists are held locked while being walked, so stopAr cannot swap or empty them
        // halfway through.
        synchronized(directionIndicatorViews) {
            for(ArDirectionIndicatorView indicatorView : directionIndicatorViews) {
                renderIndicatorView(indicatorView, heading);
            }
        }

        synchronized (placeIndicatorViews) {
            for(ArPlaceIndicatorView indicatorView : placeIndicatorViews) {
                renderIndicatorView(indicatorView, heading);
            }
        }
    }

    /**
     * Render main indicator views.
     *
     * @param indicatorView Indicator view.
     * @param heading       Heading value.
     */
    private void renderIndicatorView(ArIndicatorView indicatorView, long heading) {
        // Positions must be set on the main thread.
        if (!isMainThread()) {
            return;
        }

        // Get the direction of the view.
        float direction = (float)indicatorView.getDirection();

        // Wrap the heading around 0/360 degrees when heading and direction are on opposite sides of north.
        long adjustedHeading = heading;

        // Heading and direction are compared across north. With heading 5 and direction 355, the
        // heading becomes 365, so the difference is 10 degrees, not 350.
        if (0 <= heading && heading <= 18.9f && 341.1f <= direction) {
            adjustedHeading = heading + 360;
        }

        // The mirror case: heading 355 and direction 5 make the heading -5.
        if (341.1f <= heading && direction <= 18.9f) {
            adjustedHeading = heading - 360;
        }

        // Convert degrees to pixels with a field of view of 37.8 degrees.
        double fieldOfView = 37.8;
        // Degrees become pixels at one display width per 37.8 degrees, with the sign flipped, and
        // the view is centred. For example, a 10-degree difference on a 1080-pixel display moves
        // it about 286 px left.
        double x = (adjustedHeading - direction) * display.getWidth() / fieldOfView * -1 - indicatorView.getContentWidth() / 2.0 + indicatorView.getWidth() / 2.0;

        if (indicatorView instanceof ArPlaceIndicatorView) {
            if (((ArPlaceIndicatorView) indicatorView).getPlace().getTitle().equals("旧元町小学校")) {
                Log.e(AppUtil.getTag(), "{ " + x + ", " + adjustedHeading + ", " + heading + ", " + display.getWidth() + ", " + indicatorView.getWidth() + ", " + indicatorView.getContentWidth() + "}");
            }
        }

        indicatorView.setPositionX((float)x);
    }

    @Override
    public void onUpdate(float[] values, float[] adjustedValues) {
        // Updates outside AR are ignored, so heading is only written while AR is shown.
        if (layoutMode != LayoutMode.AR) {
            return;
        }

        // If CoreMotionManager has orientation sensor that's preferred one is able to get.
        // Otherwise use accelerometer one.
        heading = (Math.round(Math.toDegrees(values[0])) + 360) % 360;

        // values[0] is converted from radians to degrees, and its -180 to 180 brought to the 0 to
        // 360 of the orientation sensor, which renderIndicatorView's wrap at north expects.
        // adjustedValues[0] is used as degrees directly. Either way the result is rounded to
        // whole degrees, because heading is a long.
        if (CoreMotionManager.getInstance().hasOrientationSensor()) {
            // The sensor-specific value replaces the one computed just above.
            heading = Math.round(adjustedValues[0]);
        }

        if (!isArRendering) {
            // The first update renders at once, and the runnable then reposts itself every 210 ms.
            renderer.run();
            isArRendering = true;
        }
    }

    /**
     * Return whether current thread is main thread or not.
     *
     * @return  Whether current thread is main thread or not.
     */
    private boolean isMainThread() {
        // When the thread or the main looper cannot be read, the call counts as main. Main-only
        // methods then go ahead and the off-main creators return without doing anything.
        if (Thread.currentThread() == null || getActivity() == null ||
                getActivity().getMainLooper() == null || getActivity().getMainLooper().getThread() == null) {
            return true;
        }

        return Thread.currentThread().equals(getActivity().getMainLooper().getThread());
    }

    /**
     * Toggle the state of AED button included in map.
     */
    public void toggleAED() {
        // Both extra-set flags are cleared so the next setPlaces can fetch the sets that match the
        // new filters.
        this.hasYellowPlaces = false;
        this.hasAEDPlaces = false;

        // Turning off, or no button at all: filters come back from the backup taken when AED was
        // turned on. The full place set is fetched from the map centre, as a map-centre search,
        // and its setPlaces fetches yellow places there when the filter at index 7 is on.
        if (mapAEDButton == null || mapAEDButton.isSelected()) {
            if (mapAEDButton != null) {
                mapAEDButton.setImageResource(R.drawable.map_button_aed_deselected);
                mapAEDButton.setSelected(false);
            }

            // Filters come back from the backup taken when AED was turned on. With no backup the
            // current filters are kept.
            restoreFilters();

            Location location = new Location("map_center_location");
            // Needs a map centre, since the full set is fetched for that point.
            location.setLatitude(mapView.getCenterLatLng().latitude);
            location.setLongitude(mapView.getCenterLatLng().longitude);

            this.searchMode = SearchMode.MAP;
            // A full fetch, with no code, at the map centre.
            this.controller.getPlaceFetcher().fetch(location, true);

            return;
        }

        mapAEDButton.setImageResource(R.drawable.map_button_aed_selected);
        mapAEDButton.setSelected(true);

        // The filters are copied before being changed, so turning AED off can restore them.
        this.backupFilters();

        for (Filter filter : filters) {
            // Only the filter with id 9 stays on. For example, a list of nine filters with five on
            // ends with just the AED one on.
            filter.setOn(filter.getId() == 9);
        }

        // Fetches the AED set for the current search point, and the answer is merged through
        // addAEDPlaces.
        this.fetchAEDPlaces();
    }

    /**
     * Restore filters
     */
    private void restoreFilters() {
        if (this.filterBackup == null) {
            return;
        }

        // Fresh Filter copies are made, so later toggles do not change the backup.
        filters = new ArrayList<Filter>(this.filterBackup.size());

        for (Filter filter : this.filterBackup) {
            Filter _filter = new Filter();
            _filter.setId(filter.getId());
            _filter.setTitle(filter.getTitle());
            _filter.setImage(filter.getImage());
            _filter.setKey(filter.getKey());
            _filter.setOn(filter.isOn());

            filters.add(_filter);
        }

        // The backup is used once and then dropped.
        this.filterBackup = null;
    }

    /**
     * Back up filters
     */
    private void backupFilters() {
        // Each field is copied one by one, so backup and live filters never share Filter objects.
        this.filterBackup = new ArrayList<Filter>(filters.size());

        for (Filter filter : filters) {
            Filter _filter = new Filter();
            _filter.setId(filter.getId());
            _filter.setTitle(filter.getTitle());
            _filter.setImage(filter.getImage());
            _filter.setKey(filter.getKey());
            _filter.setOn(filter.isOn());

            filterBackup.add(_filter);
        }

    }

    /**
     * Return if AED is selected as only one filter or not.
     *
     * @return Whether if only AED is selected or not.
     */
    private boolean isAEDOnly() {
        // Returns false at the first filter that is on and has an id other than 9. With every
        // filter off it returns true.
        for (Filter filter : filters) {
            if (filter.isOn() && filter.getId() != 9) {
                return false;
            }
        }

        return true;
    }

    /**
     * Present preference.
     */
    private void presentPreference() {
        AppUtil.gaiSend(getActivity(), "トップ-設定画面");

        // Pushes the preference screen onto the parent container fragment, with the back label
        // passed in the bundle.
        final Bundle bundle = new Bundle();
        bundle.putString("navigation_back_text", this.getString(R.string.navigation_back_button_label));
        PreferenceFragment preferenceFragment = new PreferenceFragment();
        preferenceFragment.setArguments(bundle);
        ((BaseContainerFragment)this.getParentFragment()).pushFragment(preferenceFragment, true);
    }


    /**
     * Help layout.
     */
    private FrameLayout help;

    /**
     * Present help.
     */
    private void presentHelp() {
        help = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.home_help, null);

        // The help overlay is a Gallery of four pages with previous and next buttons.
        final Gallery gallery = (Gallery)help.findViewById(R.id.gallery);
        ImageButton closeButton = (ImageButton)help.findViewById(R.id.close_button);
        final ImageButton prevButton = (ImageButton)help.findViewById(R.id.prev_button);
        final ImageButton nextButton = (ImageButton)help.findViewById(R.id.next_button);

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);

                // The previous button is hidden on the first page and the next button on the last,
                // position 3, which matches the adapter's four images.
                if (position == 0) {
                    prevButton.setVisibility(View.GONE);
                }

                if (position == 3) {
                    nextButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final HomeFragment self = this;
        closeButton.setOnClickListener(view -> {
            self.hideHelp();
        });

        prevButton.setOnClickListener(view -> {
            // The buttons move the selection by one page with animation, and onItemSelected
            // updates the button visibility.
            gallery.setSelection(gallery.getSelectedItemPosition() - 1, true);
        });

        nextButton.setOnClickListener(view -> {
            gallery.setSelection(gallery.getSelectedItemPosition() + 1, true);
        });

        gallery.setSpacing(4);
        gallery.setAdapter(new HelpAdapter(getActivity()));

        FrameLayout rootFrame = (FrameLayout)getActivity().findViewById(android.R.id.content);
        // The help overlay is added to the activity's content frame, and hideHelp removes it.
        rootFrame.addView(this.help);
    }

    /**
     * Hide help.
     */
    private void hideHelp() {
        // Calling this with no help overlay does nothing.
        if (help == null) {
            return;
        }

        FrameLayout rootFrame = (FrameLayout)getActivity().findViewById(android.R.id.content);
        rootFrame.removeView(help);
        help = null;
    }

    /**
     * Present method for information tool bar
     */
    private void presentInformation(final Location location) {
        if (this.alert != null) {
            this.hideAlert();
        }

        // The sheet replaces the actionSheet field, so hideActionSheet closes whichever sheet is
        // current.
        this.actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_information, null);
        final HomeFragment self = this;

        actionSheet.setOnClickListener(view -> {
            self.hideActionSheet();
        });

        ((ImageButton)this.actionSheet.findViewById(R.id.close_button)).setOnClickListener(view -> {
            self.hideActionSheet();
        });

        TextView titleView = (TextView)actionSheet.findViewById(android.support.v4.R.id.title);
        // The title is the current-location or map-location text set by the last layout, pan or
        // search.
        titleView.setText(locationInformationTitle);

        final ActivityIndicatorView indicatorView = (ActivityIndicatorView)actionSheet.findViewById(R.id.activity_indicator_view);
        final LinearLayout locationNameRowView = (LinearLayout)actionSheet.findViewById(R.id.location_name_row);
        final LinearLayout elevationRowView = (LinearLayout)actionSheet.findViewById(R.id.elevation_row);

        LinearLayout commonsSectionTitleView = (LinearLayout)actionSheet.findViewById(R.id.commons_section_title);
        final LinearLayout jmxRowView = (LinearLayout)actionSheet.findViewById(R.id.jmx_row);
        final LinearLayout lAlertRowView = (LinearLayout)actionSheet.findViewById(R.id.l_alert_row);

        LinearLayout hazardLandslideWarningSectionTitleView = (LinearLayout)actionSheet.findViewById(R.id.hazard_landslide_warning_section_title);
        final LinearLayout hazardLandslideWarningSteepTerrainRowView = (LinearLayout)actionSheet.findViewById(R.id.hazard_landslide_warning_steep_terrain_row);
        final LinearLayout hazardLandslideWarningSedimentRowView = (LinearLayout)actionSheet.findViewById(R.id.hazard_landslide_warning_sediment_row);
        final LinearLayout hazardLandslideWarningRowView = (LinearLayout)actionSheet.findViewById(R.id.hazard_landslide_warning_landslide_row);
        LinearLayout hazardInundationSectionTitleView = (LinearLayout)actionSheet.findViewById(R.id.hazard_inundation_section_title);
        final LinearLayout  hazardInundationRowView = (LinearLayout)actionSheet.findViewById(R.id.hazard_inundation_row);

        final TextView placeSummaryView = (TextView)actionSheet.findViewById(R.id.place_summary_view);

        // The spinner runs until the worker's posted block finishes.
        indicatorView.start();

        Runnable informationFetcher = new Runnable() {
            public void run() {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                double filterRadiusInKm = (double)UserDefaults.getInstance().getRadius();
                // Every local Place row is loaded, and nearestAmong picks the nearest one within
                // the radius in kilometres.
                final Place place = CoreLocationManager.nearestAmong(
                        new Select().from(jp.minodex.guide.db.Place.class).execute(),
                        latitude,
                        longitude,
                        filterRadiusInKm
                );

                Log.i(AppUtil.getTag(), "AppConfig: nearestAmong: end");

                // With no place in range the runnable returns, so the spinner keeps running and
                // the rows stay as inflated.
                if (place == null) {
                    return;
                }

                final String placeTitle = place.getTitle();
                // The altitude text is parsed to a double. The %dm format below truncates it, so
                // 123.9 shows as "123m".
                final double altitude = Double.valueOf(place.getAltitude());
                final String floodLevel = place.getStorm_level();
                final String tsunamiLevel = place.getTsunami_level();

                // The rows are filled on the main thread.
                handler.post(() -> {
                    // Present the name
                    LinearLayout locationNameRow = locationNameRowView;

                    locationNameRow.setVisibility(View.VISIBLE);
                    TextView locationNameTextView = (TextView) locationNameRow
                            .findViewById(android.support.v4.R.id.text);
                    locationNameTextView.setText(placeTitle);

                    // Present the altitude
                    LinearLayout elevationRow = elevationRowView;
                    elevationRow.setVisibility(View.VISIBLE);
                    TextView elevationTextView = (TextView) elevationRow
                            .findViewById(android.support.v4.R.id.text);
                    elevationTextView.setText(String.format(
                            "%dm", (int) altitude));

                    // The flood level picks both the drawable name and the index into the flood
                    // string array, so it must be a valid index. Levels other than "0" get the
                    // accent colour.
                    elevationTextView.setTextColor(getResources().getColor(
                            R.color.accent));

                    ((ImageView) jmxRowView.findViewById(R.id.image))
                            .setImageResource(getResources().getIdentifier(
                                    "information_jmx_"
                                            + floodLevel, "drawable",
                                    getActivity().getPackageName()));

                    ((TextView) jmxRowView
                            .findViewById(android.support.v4.R.id.title))
                            .setText(getResources().getStringArray(
                                    R.array.information_flood_str_list)[Integer
                                                    .valueOf(floodLevel)]);
                    jmxRowView
                            .setVisibility(View.VISIBLE);
                    jmxRowView
                            .setOnClickListener(null);

                    if (!floodLevel.equals("0")) {
                        ((TextView) jmxRowView.findViewById(android.support.v4.R.id.title))
                                .setTextColor(getResources().getColor(
                                        R.color.accent));
                    }

                    ((ImageView) lAlertRowView.findViewById(R.id.image)).setImageResource(
                            getResources().getIdentifier("information_l_alert_" + tsunamiLevel, "drawable", getActivity().getPackageName()));
                    ((TextView) lAlertRowView.findViewById(android.support.v4.R.id.title)).setText(getResources().getStringArray(R.array.information_tsunami_str_list)[Integer.valueOf(tsunamiLevel)]);
                    // The l-alert row uses the tsunami level the same way, with its own drawable
                    // family and string array.
                    lAlertRowView.setVisibility(View.VISIBLE);

                    if (!tsunamiLevel.equals("0")) {
                        ((TextView)lAlertRowView.findViewById(android.support.v4.R.id.title)).setTextColor(getResources().getColor(R.color.accent));
                    }

                    // Each hazard row below either names the highest-ranked matching feature in
                    // red, or shows the not-covered text when the rank helper returns -1.
                    int hazardMaxRankIndex = -1;

                    List<GeoJsonFeature> featuresOfSteepTerrain = new ArrayList<>();
                    final String steepTerrainLevel = "0";

                    hazardMaxRankIndex = self.getHazardMaxRankIndexForSteepTerrain(featuresOfSteepTerrain);

                    if (hazardMaxRankIndex != -1) {
                        final GeoJsonFeature feature = featuresOfSteepTerrain.get(self.getHazardMaxRankIndexForSteepTerrain(featuresOfSteepTerrain));
                        ((ImageView) hazardLandslideWarningSteepTerrainRowView.findViewById(R.id.image)).setImageResource(getResources().getIdentifier("information_hazard_landslide_warning_steep_terrain_" + steepTerrainLevel, "drawable", getActivity().getPackageName()));
                        ((TextView) hazardLandslideWarningSteepTerrainRowView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.information_hazard_landslide_warning_steep_terrain_list));
                        ((TextView) hazardLandslideWarningSteepTerrainRowView.findViewById(android.support.v4.R.id.text)).setText(self.getHazardFeatureTitle(feature));
                        ((TextView) hazardLandslideWarningSteepTerrainRowView.findViewById(R.id.detail)).setText("");

                        ((TextView) hazardLandslideWarningSteepTerrainRowView.findViewById(android.support.v4.R.id.title)).setTextColor(getResources().getColor(R.color.red));
                        ((TextView) hazardLandslideWarningSteepTerrainRowView.findViewById(android.support.v4.R.id.text)).setTextColor(getResources().getColor(R.color.red));

                        if (!steepTerrainLevel.equals("0")) {
                            ((TextView) hazardLandslideWarningSteepTerrainRowView.findViewById(android.support.v4.R.id.title)).setTextColor(getResources().getColor(R.color.accent));
                        }

                        hazardLandslideWarningSteepTerrainRowView.findViewById(R.id.accessory_disclosure_indicator).setVisibility(View.GONE);
                        hazardLandslideWarningSteepTerrainRowView.setOnClickListener(null);
                    } else {
                        ((ImageView) hazardLandslideWarningSteepTerrainRowView.findViewById(R.id.image)).setImageResource(getResources().getIdentifier("information_hazard_landslide_warning_steep_terrain_" + steepTerrainLevel, "drawable", getActivity().getPackageName()));
                        ((TextView) hazardLandslideWarningSteepTerrainRowView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.information_hazard_landslide_warning_steep_terrain_list));
                        ((TextView) hazardLandslideWarningSteepTerrainRowView.findViewById(android.support.v4.R.id.text)).setText(getString(R.string.information_overlay_not_covered));
                        ((TextView) hazardLandslideWarningSteepTerrainRowView.findViewById(R.id.detail)).setText("");

                        if (!steepTerrainLevel.equals("0")) {
                            ((TextView) hazardLandslideWarningSteepTerrainRowView.findViewById(android.support.v4.R.id.title)).setTextColor(getResources().getColor(R.color.accent));
                        }

                        hazardLandslideWarningSteepTerrainRowView.findViewById(R.id.accessory_disclosure_indicator).setVisibility(View.GONE);
                        hazardLandslideWarningSteepTerrainRowView.setOnClickListener(null);
                    }

                    List<GeoJsonFeature> featuresOfSediment = new ArrayList<>();
                    final String sedimentLevel = "0";

                    hazardMaxRankIndex = self.getHazardMaxRankIndexForSediment(featuresOfSediment);

                    if (hazardMaxRankIndex != -1) {
                        final GeoJsonFeature feature = featuresOfSediment.get(self.getHazardMaxRankIndexForSediment(featuresOfSediment));
                        ((ImageView) hazardLandslideWarningSedimentRowView.findViewById(R.id.image)).setImageResource(getResources().getIdentifier("information_hazard_landslide_warning_sediment_" + sedimentLevel, "drawable", getActivity().getPackageName()));
                        ((TextView) hazardLandslideWarningSedimentRowView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.information_hazard_landslide_warning_sediment_list));
                        ((TextView) hazardLandslideWarningSedimentRowView.findViewById(android.support.v4.R.id.text)).setText(self.getHazardFeatureTitle(feature));
                        ((TextView) hazardLandslideWarningSedimentRowView.findViewById(R.id.detail)).setText("");

                        ((TextView) hazardLandslideWarningSedimentRowView.findViewById(android.support.v4.R.id.title)).setTextColor(getResources().getColor(R.color.red));
                        ((TextView) hazardLandslideWarningSedimentRowView.findViewById(android.support.v4.R.id.text)).setTextColor(getResources().getColor(R.color.red));

                        if (!sedimentLevel.equals("0")) {
                            ((TextView) hazardLandslideWarningSedimentRowView.findViewById(android.support.v4.R.id.title)).setTextColor(getResources().getColor(R.color.accent));
                        }

                        hazardLandslideWarningSedimentRowView.findViewById(R.id.accessory_disclosure_indicator).setVisibility(View.GONE);
                        hazardLandslideWarningSedimentRowView.setOnClickListener(null);
                    } else {
                        ((ImageView) hazardLandslideWarningSedimentRowView.findViewById(R.id.image)).setImageResource(getResources().getIdentifier("information_hazard_landslide_warning_sediment_" + sedimentLevel, "drawable", getActivity().getPackageName()));
                        ((TextView) hazardLandslideWarningSedimentRowView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.information_hazard_landslide_warning_sediment_list));
                        ((TextView) hazardLandslideWarningSedimentRowView.findViewById(android.support.v4.R.id.text)).setText(getString(R.string.information_overlay_not_covered));
                        ((TextView) hazardLandslideWarningSedimentRowView.findViewById(R.id.detail)).setText("");

                        if (!sedimentLevel.equals("0")) {
                            ((TextView) hazardLandslideWarningSedimentRowView.findViewById(android.support.v4.R.id.title)).setTextColor(getResources().getColor(R.color.accent));
                        }

                        hazardLandslideWarningSedimentRowView.findViewById(R.id.accessory_disclosure_indicator).setVisibility(View.GONE);
                        hazardLandslideWarningSedimentRowView.setOnClickListener(null);
                    }

                    List<GeoJsonFeature> featuresOfLandslide = new ArrayList<>();
                    final String landslideLevel = "0";

                    hazardMaxRankIndex = self.getHazardMaxRankIndexForLandslide(featuresOfLandslide);

                    if (hazardMaxRankIndex != -1) {
                        final GeoJsonFeature feature = featuresOfLandslide.get(self.getHazardMaxRankIndexForLandslide(featuresOfLandslide));
                        ((ImageView) hazardLandslideWarningRowView.findViewById(R.id.image)).setImageResource(getResources().getIdentifier("information_hazard_landslide_warning_landslide_" + landslideLevel, "drawable", getActivity().getPackageName()));
                        ((TextView) hazardLandslideWarningRowView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.information_hazard_landslide_warning_landslide_list));
                        ((TextView) hazardLandslideWarningRowView.findViewById(android.support.v4.R.id.text)).setText(self.getHazardFeatureTitle(feature));
                        ((TextView) hazardLandslideWarningRowView.findViewById(R.id.detail)).setText("");

                        ((TextView) hazardLandslideWarningRowView.findViewById(android.support.v4.R.id.title)).setTextColor(getResources().getColor(R.color.red));
                        ((TextView) hazardLandslideWarningRowView.findViewById(android.support.v4.R.id.text)).setTextColor(getResources().getColor(R.color.red));

                        if (!landslideLevel.equals("0")) {
                            ((TextView) hazardLandslideWarningRowView.findViewById(android.support.v4.R.id.title)).setTextColor(getResources().getColor(R.color.accent));
                        }

                        hazardLandslideWarningRowView.findViewById(R.id.accessory_disclosure_indicator).setVisibility(View.GONE);
                        hazardLandslideWarningRowView.setOnClickListener(null);
                    } else {
                        ((ImageView) hazardLandslideWarningRowView.findViewById(R.id.image)).setImageResource(getResources().getIdentifier("information_hazard_landslide_warning_landslide_" + landslideLevel, "drawable", getActivity().getPackageName()));
                        ((TextView) hazardLandslideWarningRowView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.information_hazard_landslide_warning_landslide_list));
                        ((TextView) hazardLandslideWarningRowView.findViewById(android.support.v4.R.id.text)).setText(getString(R.string.information_overlay_not_covered));
                        ((TextView) hazardLandslideWarningRowView.findViewById(R.id.detail)).setText("");

                        if (!landslideLevel.equals("0")) {
                            ((TextView) hazardLandslideWarningRowView.findViewById(android.support.v4.R.id.title)).setTextColor(getResources().getColor(R.color.accent));
                        }

                        hazardLandslideWarningRowView.findViewById(R.id.accessory_disclosure_indicator).setVisibility(View.GONE);
                        hazardLandslideWarningRowView.setOnClickListener(null);
                    }

                    List<GeoJsonFeature> featuresOfInundation = new ArrayList<>();
                    final String inundationLevel = "0";

                    hazardMaxRankIndex = self.getHazardMaxRankIndexForInundation(featuresOfInundation);

                    if (hazardMaxRankIndex != -1) {
                        final GeoJsonFeature feature = featuresOfInundation.get(self.getHazardMaxRankIndexForInundation(featuresOfInundation));
                        ((ImageView) hazardInundationRowView.findViewById(R.id.image)).setImageResource(getResources().getIdentifier("information_hazard_inundation_status_" + inundationLevel, "drawable", getActivity().getPackageName()));
                        ((TextView) hazardInundationRowView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.information_hazard_inundation_list));
                        ((TextView) hazardInundationRowView.findViewById(android.support.v4.R.id.text)).setText(self.getHazardFeatureTitle(feature));
                        ((TextView) hazardInundationRowView.findViewById(R.id.detail)).setText("");

                        ((TextView) hazardInundationRowView.findViewById(android.support.v4.R.id.title)).setTextColor(getResources().getColor(R.color.red));
                        ((TextView) hazardInundationRowView.findViewById(android.support.v4.R.id.text)).setTextColor(getResources().getColor(R.color.red));

                        if (!inundationLevel.equals("0")) {
                            ((TextView) hazardInundationRowView.findViewById(android.support.v4.R.id.title)).setTextColor(getResources().getColor(R.color.accent));
                        }

                        hazardInundationRowView.findViewById(R.id.accessory_disclosure_indicator).setVisibility(View.GONE);
                        hazardInundationRowView.setOnClickListener(null);
                    } else {
                        ((ImageView) hazardInundationRowView.findViewById(R.id.image)).setImageResource(getResources().getIdentifier("information_hazard_inundation_status_" + inundationLevel, "drawable", getActivity().getPackageName()));
                        ((TextView) hazardInundationRowView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.information_hazard_inundation_list));
                        ((TextView) hazardInundationRowView.findViewById(android.support.v4.R.id.text)).setText(getString(R.string.information_overlay_not_covered));
                        ((TextView) hazardInundationRowView.findViewById(R.id.detail)).setText("");

                        if (!inundationLevel.equals("0")) {
                            ((TextView) hazardInundationRowView.findViewById(android.support.v4.R.id.title)).setTextColor(getResources().getColor(R.color.accent));
                        }

                        hazardInundationRowView.findViewById(R.id.accessory_disclosure_indicator).setVisibility(View.GONE);
                        hazardInundationRowView.setOnClickListener(null);
                    }

                    // The summary always reports one place within the current radius.
                    indicatorView.stop();
                    placeSummaryView.setText(String.format(getString(R.string.map_place_summary_template), UserDefaults.getInstance().getRadius(), 1));
                    placeSummaryView.setVisibility(View.VISIBLE);
                });
            }
        };

        // The database scan runs off the main thread.
        Thread informationFetcherThread = new Thread(informationFetcher);
        informationFetcherThread.start();

        FrameLayout rootFrame = (FrameLayout)getActivity().findViewById(android.R.id.content);
        // The sheet is shown at once, with the spinner, while the worker runs.
        rootFrame.addView(actionSheet);
    }

    /**
     * Present hazard zoom message
     */
    private void presentHazardZoomMessageIfNeeded() {
        // Without a map, projection or camera position, the zoom message is hidden and the
        // overlays are left as they are.
        if (mapView.getMap() == null || mapView.getMap().getProjection() == null || mapView.getMap().getCameraPosition() == null) {
            this.hideZoomMessageForHazard();
            return;
        }

        float zoom = mapView.getMap().getCameraPosition().zoom;

        // From 14 to 22 inclusive the overlays are shown and the message hidden. For example, zoom
        // 13.5 hides the overlays and asks to zoom in, and 22.5 asks to zoom out.
        if ((zoom >= 14.0f) && (zoom <= 22.0f)) {
          hideZoomMessageForHazard();
          mapView.showOtsuHazardOverlays();
          return;
        }

        mapView.hideOtsuHazardOverlays();

        if (zoom < 14.0f) {
          showZoomUpMessageForHazard();
          return;
        }

        showZoomDownMessageForHazard();

    }

    /**
     * Hide zoom message for Hazard
     */
    private void hideZoomMessageForHazard() {
        // The message view is only found in MAP, so in HOME these helpers return without doing
        // anything.
        if (this.zoomMessageForHazard == null) { return; }
        this.zoomMessageForHazard.setVisibility(View.GONE);
    }

    /**
     * Show zoom up message for Hazard
     */
    private void showZoomUpMessageForHazard() {
        if (this.zoomMessageForHazard == null) {return;}
        TextView zoomMessageText = (TextView)this.zoomMessageForHazard.findViewById(R.id.map_zoom_message_text_for_hazard);
        zoomMessageText.setText(getString(R.string.map_zoom_up_message_for_hazard));
        this.zoomMessageForHazard.setVisibility(View.VISIBLE);
    }

    /**
     * Show zoom down message for Hazard
     */
    private void showZoomDownMessageForHazard() {
        if (this.zoomMessageForHazard == null) { return; }
        TextView zoomMessageText = (TextView)this.zoomMessageForHazard.findViewById(R.id.map_zoom_message_text_for_hazard);
        zoomMessageText.setText(getString(R.string.map_zoom_down_message_for_hazard));
        this.zoomMessageForHazard.setVisibility(View.VISIBLE);
    }

    /**
     * Hazard information class.
     */
    class HazardInformation {

        /**
         * Color value.
         */
        private Integer color;

        /**
         * Title.
         */
        private String title;

        /**
         * Type.
         */
        private String type;

        /**
         * Constructor.
         *
         */
        public HazardInformation(GeoJsonFeature feature) {
            // Colour, title and type are all derived from the feature's properties by the
            // fragment's helper methods.
            setColor(getHazardFeatureColor(feature));
            setTitle(getHazardFeatureTitle(feature));
            setType(getHazardFeatureType(feature));
        }

        /**
         * Getter for color.
         *
         */
        public Integer getColor() {
            return color;
        }

        /**
         * Setter for color.
         *
         */
        public void setColor(Integer color) {
            this.color = color;
        }

        /**
         * Getter for title.
         *
         */
        public String getTitle() {
            return title;
        }

        /**
         * Setter for title.
         *
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Getter for type.
         *
         */
        public String getType() {
            return type;
        }

        /**
         * Setter for type.
         *
         */
        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Return color.
     *
     * @param   feature   Layer instance.
     * @return  Color value.
     */
    private int getHazardFeatureColor(GeoJsonFeature feature) {
        // Each known A31_001 value maps to a fixed colour int. Any other value falls through to
        // the A33_001 checks.
        if (feature.hasProperty("A31_001")) {
            switch(feature.getProperty("A31_001")) {
                case "11": return -2130706688;
                case "12": return -2139095169;
                case "13": return -2139095041;
                case "14": return -2147418113;
                case "15": return -2139160449;
                case "21": return -2130706688;
                case "22": return -2139095169;
                case "23": return -2139095041;
                case "24": return -2147418113;
                case "25": return -2139127809;
                case "26": return -2130739201;
                case "27": return -2139160449;
            }
        }

        if (feature.hasProperty("A33_001")) {
            // An A33_001 of "3" gets one colour whatever A33_002 holds.
            if (feature.getProperty("A33_001").equals("3")) {
                return -2147483393;
            }

            if (!feature.hasProperty("A33_002")) {
                return 0x00000000;
            }

            // The two values are joined into one key. For example, A33_001 "1" and A33_002 "2"
            // give "12".
            switch(String.format("%s%s", feature.getProperty("A33_001"), feature.getProperty("A33_002"))) {
                case "11": return -2147418368;
                case "12": return -2147451136;
                case "21": return -2130706688;
                case "22": return -2130771968;
            }
        }

        // Features matching none of these rules get Integer.MIN_VALUE.
        return Integer.MIN_VALUE;
    }

    /**
     * Return title.
     *
     * @param   feature   Layer instance.
     * @return  Title.
     */
    private String getHazardFeatureTitle(GeoJsonFeature feature) {
        // The titles use the same keys as getHazardFeatureColor, resolved to localised strings.
        if (feature.hasProperty("A31_001")) {
            switch(feature.getProperty("A31_001")) {
                case "11": return getString(R.string.message_hazard_inundation_11);
                case "12": return getString(R.string.message_hazard_inundation_12);
                case "13": return getString(R.string.message_hazard_inundation_13);
                case "14": return getString(R.string.message_hazard_inundation_14);
                case "15": return getString(R.string.message_hazard_inundation_15);
                case "21": return getString(R.string.message_hazard_inundation_21);
                case "22": return getString(R.string.message_hazard_inundation_22);
                case "23": return getString(R.string.message_hazard_inundation_23);
                case "24": return getString(R.string.message_hazard_inundation_24);
                case "25": return getString(R.string.message_hazard_inundation_25);
                case "26": return getString(R.string.message_hazard_inundation_26);
                case "27": return getString(R.string.message_hazard_inundation_27);
            }
        }

        if (feature.hasProperty("A33_001")) {
            if (feature.getProperty("A33_001").equals("3")) {
                return getString(R.string.message_hazard_landslide_warning_3);
            }

            if (!feature.hasProperty("A33_002")) {
                // Without A33_002 a non-"3" feature has no title, and null is returned.
                return null;
            }

            switch(String.format("%s%s", feature.getProperty("A33_001"), feature.getProperty("A33_002"))) {
                case "11": return getString(R.string.message_hazard_landslide_warning_11);
                case "12": return getString(R.string.message_hazard_landslide_warning_12);
                case "21": return getString(R.string.message_hazard_landslide_warning_21);
                case "22": return getString(R.string.message_hazard_landslide_warning_22);
            }
        }

        return null;
    }

    /**
     * Return type.
     *
     * @param   feature   Layer instance.
     * @return  Type.
     */
    private String getHazardFeatureType(GeoJsonFeature feature) {
        if (feature.hasProperty("A31_001")) {
            // Any A31_001 feature is typed inundation without checking its value.
            return "inundation";
        }

        if (feature.hasProperty("A33_001")) {
            if (feature.getProperty("A33_001").equals("3")) {
                return "landslide_warning_landslide";
            }

            // A33_001 values "1" and "2" pick the two other landslide types, and any other value
            // returns null.
            switch(feature.getProperty("A33_001")) {
                case "1": return "landslide_warning_steep_terrain";
                case "2": return "landslide_warning_sediment";
            }
        }

        return null;
    }

    /**
     * Return max rank index for steep terrain.
     *
     * @param   layers  Layers.
     * @return  Index.
     */
    final int getHazardMaxRankIndexForSteepTerrain(java.util.List<GeoJsonFeature> layers) {
        // Steep terrain is the landslide-warning ranking with A33_001 equal to 1.
        return getHazardMaxRankIndexForLandslideWarningWithValidateNumber(layers, 1);
    }

    /**
     * Return max rank index for sediment.
     *
     * @param   layers  Layers.
     * @return  Index.
     */
    final int getHazardMaxRankIndexForSediment(java.util.List<GeoJsonFeature> layers) {
        // Sediment is the landslide-warning ranking with A33_001 equal to 2.
        return getHazardMaxRankIndexForLandslideWarningWithValidateNumber(layers, 2);
    }

    /**
     * Return max rank index for landslide.
     *
     * @param   layers  Layers.
     * @return  Index.
     */
    final int getHazardMaxRankIndexForLandslide(java.util.List<GeoJsonFeature> layers) {
        // Returns the index of the first feature with A33_001 "3" and type "landslide_warning", or
        // -1 when none matches. The index counts every feature, matching or not.
        int index = 0;

        for (GeoJsonFeature layer : layers) {
            if (layer.hasProperty("A33_001") && layer.getProperty("A33_001").equals(("3")) && layer.hasProperty("type") && layer.getProperty("type").equals("landslide_warning")) {
                if (Integer.valueOf(layer.getProperty("A33_001")) == 3) {
                    return index;
                }

                index ++;

                continue;
            }

            index ++;
        }

        return -1;
    }

    /**
     * Return max rank index for inundation.
     *
     * @param   layers  Layers.
     * @return  Index.
     */
    final int getHazardMaxRankIndexForInundation(java.util.List<GeoJsonFeature> layers) {
        // Finds the feature of type "inundation" with the highest A31_001 rank and returns its
        // index in the whole list. A non-numeric rank throws NumberFormatException.
        int index = 0;
        int hazardMaxRankIndex = -1;
        int hazardMaxRankInt = 0;

        for (GeoJsonFeature layer : layers) {
            if (layer.hasProperty("A31_001") && layer.hasProperty("type") && layer.getProperty("type").equals("inundation")) {
                int rankInt = Integer.valueOf(layer.getProperty("A31_001"));

                // Ranks 15 and 27 end the search at once.
                if (rankInt == 15 || rankInt == 27) {
                    return index;
                }

                // Ties go to the later feature because of <=. For example, ranks 12, 21, 21 return
                // index 2.
                if (hazardMaxRankInt <= rankInt) {
                    hazardMaxRankIndex = index;
                    hazardMaxRankInt = rankInt;
                }

                index ++;

                continue;
            }

            index ++;
        }

        return hazardMaxRankIndex;
    }

    /**
     * Return max rank index for landslide warning with validation.
     *
     * @param   layers  Layers.
     * @param   number  Expected value of A33_001.
     * @return  max rank index.
     */
    private int getHazardMaxRankIndexForLandslideWarningWithValidateNumber(java.util.List<GeoJsonFeature> layers, int number) {
        // Only features whose A33_001 equals number, that have A33_002 and have type
        // "landslide_warning" are ranked. Others only advance the index.
        int index = 0;
        int hazardMaxRankInt = 0;
        int hazardMaxRankIndex = -1;

        for (GeoJsonFeature layer : layers) {
            if (!layer.hasProperty("A33_001") || !layer.getProperty("A33_001").equals(String.valueOf(number)) || !layer.hasProperty("A33_002") || !layer.hasProperty("type") || !layer.getProperty("type").equals("landslide_warning")) {
                index ++;
                continue;
            }

            int rankInt = Integer.valueOf(layer.getProperty("A33_002"));

            // Rank 2 returns at once. Otherwise the highest rank wins, with ties going to the
            // later feature, so ranks 1, 0, 1 return index 2.
            if (rankInt == 2) {
                return index;
            }

            if (hazardMaxRankInt <= rankInt) {
                hazardMaxRankIndex = index;
                hazardMaxRankInt = rankInt;
            }

            index ++;
        }

        return hazardMaxRankIndex;
    }

    /**
     * Setup Otsu toolbar
     */
    private void setupOtsuToolBar() {
        // Each toolbar button toggles one hazard overlay through the select methods, which also
        // clear the other group's buttons.
        final HomeFragment self = this;

        ImageButton landSlideButton = (ImageButton)this.view.findViewById(R.id.otsu_top_landslide_button);
        landSlideButton.setOnClickListener(button -> {
            self.doOtsuHazardLandslide();
        });

        ImageButton inundationButton = (ImageButton)this.view.findViewById(R.id.otsu_top_inundation_button);
        inundationButton.setOnClickListener(button -> {
            self.doOtsuHazardInundation();
        });

        ImageButton activeFaultButton = (ImageButton)this.view.findViewById(R.id.otsu_top_active_fault_button);
        activeFaultButton.setOnClickListener(button -> {
            self.doOtsuHazardActiveFault();
        });

        ImageButton seismicIntencityButton = (ImageButton)this.view.findViewById(R.id.otsu_top_semistic_intencity_button);
        seismicIntencityButton.setOnClickListener(button -> {
            self.doOtsuHazardSemisticItencity();
        });

        ImageButton liquefactionButton = (ImageButton)this.view.findViewById(R.id.otsu_top_liquefaction_button);
        liquefactionButton.setOnClickListener(button -> {
            self.doOtsuHazardLiquefaction();
        });
    }

    /**
     * setup
     */
    private void setupOtsuHazardActionSheetButton(int layoutId, final String hazard, int onResourceId, int offResourceId, int textResourceId) {
        final HomeFragment self = this;
        // The row is found inside actionSheet, so this must run after presentHazardActionSheet has
        // inflated the sheet.
        LinearLayout layout = (LinearLayout)this.actionSheet.findViewById(layoutId);
        final ImageButton button = (ImageButton)layout.findViewById(R.id.button);
        // The icon shows whether the overlay is on now.
        button.setImageResource(mapView.hasHazardOverlay(hazard) ? onResourceId : offResourceId);
        button.setOnClickListener(anotherButton -> {
            // The toggle turns the icon on when the overlay is absent. The overlay itself changes
            // in doOtsuHazard, and then all six buttons are rebound from the map's new state.
            boolean isOn = self.toggleOtsuHazardButton(hazard, button, offResourceId, onResourceId);
            AppUtil.gaiSend(self.getActivity(), String.format("地図画面-ハザード選択(%s=%s)", hazard, isOn ? "Y" : "N"));
            self.doOtsuHazard(hazard, isOn);
            self.reloadOtsuHazardActionSheetButtons();
        });
        TextView titleView = (TextView)layout.findViewById(android.support.v4.R.id.title);
        titleView.setText(getString(textResourceId));
    }

    /**
     * reload buttons
     */
    private void reloadOtsuHazardActionSheetButtons() {
        // Rebinds all six hazard buttons. Turning one overlay off can bring back the sediment
        // overlay, so every icon is refreshed.
        setupOtsuHazardActionSheetButton(R.id.active_fault, AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT, R.drawable.map_hazard_active_fault_on, R.drawable.map_hazard_active_fault_off, R.string.map_hazard_active_fault_title);
        setupOtsuHazardActionSheetButton(R.id.landslide, AppConfig.MAP_HAZARD_MODE_LANDSLIDE, R.drawable.map_hazard_landslide_on, R.drawable.map_hazard_landslide_off, R.string.map_hazard_landslide_title);
        setupOtsuHazardActionSheetButton(R.id.otsu_sediment, AppConfig.MAP_HAZARD_MODE_OTSU_SEDIMENT, R.drawable.map_hazard_otsu_sediment_on, R.drawable.map_hazard_otsu_sediment_off, R.string.map_hazard_otsu_sediment_title);
        setupOtsuHazardActionSheetButton(R.id.inundation, AppConfig.MAP_HAZARD_MODE_INUNDATION, R.drawable.map_hazard_inundation_on, R.drawable.map_hazard_inundation_off, R.string.map_hazard_inundation_title);
        setupOtsuHazardActionSheetButton(R.id.otsu_seismic_intencity, AppConfig.MAP_HAZARD_MODE_OTSU_SEISMIC_INTENCITY, R.drawable.map_hazard_otsu_seismicintencity_on, R.drawable.map_hazard_otsu_seismicintencity_off, R.string.map_hazard_otsu_seismic_intencity_title);
        setupOtsuHazardActionSheetButton(R.id.otsu_liquefaction, AppConfig.MAP_HAZARD_MODE_OTSU_LIQUEFACTION, R.drawable.map_hazard_otsu_liquefaction_on, R.drawable.map_hazard_otsu_liquefaction_off, R.string.map_hazard_otsu_liquefaction_title);
    }

    /**
     * do
     */
    private void doOtsuHazard(String hazard, boolean isOn) {
        if (isOn) {
            // Turning on moves the camera into zoom 14–22 if needed and sets the hazard mode.
            this.presentHazard(14.0f, 22.0f, hazard);

            return;
        }

        // Turning off removes just this overlay.
        this.mapView.removeOtsuHazardOverlay(hazard);

        if ((hazard.equals(AppConfig.MAP_HAZARD_MODE_OTSU_SEISMIC_INTENCITY) || hazard.equals(AppConfig.MAP_HAZARD_MODE_OTSU_LIQUEFACTION)) && !isOn) {
            // When the last seismic intensity or liquefaction overlay is removed and none remain,
            // the sediment overlay comes back, so the map is not left with none.
            if (mapView.getOtsuHazardOverlaysCount() == 0) {
                this.mapView.addOtsuHazardOverlay(AppConfig.MAP_HAZARD_MODE_OTSU_SEDIMENT);
            }
        }
    }

    /**
     * present hazard
     */
    private void presentHazard(float minZoom, float maxZoom, String hazard) {
        // The camera is read once, and if the zoom is out of range it is moved without animation
        // to the nearest bound. For example, zoom 11 becomes 14, keeping target, tilt and bearing.
        float zoom = mapView.getMap().getCameraPosition().zoom;
        float tilt = mapView.getMap().getCameraPosition().tilt;
        float bearing = mapView.getMap().getCameraPosition().bearing;
        LatLng latLng = mapView.getMap().getCameraPosition().target;

        if (zoom < minZoom) {
            CameraPosition cameraPosition = new CameraPosition(latLng, minZoom, tilt, bearing);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            mapView.getMap().moveCamera(cameraUpdate);
        }

        if (zoom > maxZoom) {
            CameraPosition cameraPosition = new CameraPosition(latLng, maxZoom, tilt, bearing);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            mapView.getMap().moveCamera(cameraUpdate);
        }

        // The overlay is set after any camera move, so it loads at a zoom inside the range.
        mapView.setOtsuHazardMode(hazard);

        // The legend button, found only in MAP, is shown once any hazard overlay is on.
        if (this.hazardLegendButton != null && mapView.hasHazardOverlays()) {
            this.hazardLegendButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * do OtsuHazardLandSlide
     */
    private void doOtsuHazardLandslide() {
        this.selectOtsuHazardAssumptionButtons(AppConfig.MAP_HAZARD_MODE_LANDSLIDE, R.id.otsu_top_landslide_button, R.drawable.otsu_top_landslide_button, R.drawable.otsu_top_landslide_button_selected);
    }

    /**
     * do OtsuHazardInundation
     */
    private void doOtsuHazardInundation() {
        this.selectOtsuHazardAssumptionButtons(AppConfig.MAP_HAZARD_MODE_INUNDATION, R.id.otsu_top_inundation_button, R.drawable.otsu_top_inundation_button, R.drawable.otsu_top_inundation_button_selected);
    }

    /**
     * do OtsuHazardActiveFault
     */
    private void doOtsuHazardActiveFault() {
        this.selectOtsuHazardAssumptionButtons(AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT, R.id.otsu_top_active_fault_button, R.drawable.otsu_top_active_fault_button, R.drawable.otsu_top_active_fault_button_selected);
    }

    /**
     * do OtsuHazardSemisticItencity
     */
    private void doOtsuHazardSemisticItencity() {
        this.selectOtsuHazardPredictionButtons(AppConfig.MAP_HAZARD_MODE_OTSU_SEISMIC_INTENCITY, R.id.otsu_top_semistic_intencity_button, R.drawable.otsu_top_semistic_intencity_button, R.drawable.otsu_top_semistic_intencity_button_selected);
    }

    /**
     * do OtsuHazardLiquefaction
     */
    private void doOtsuHazardLiquefaction() {
        this.selectOtsuHazardPredictionButtons(AppConfig.MAP_HAZARD_MODE_OTSU_LIQUEFACTION, R.id.otsu_top_liquefaction_button, R.drawable.otsu_top_liquefaction_button, R.drawable.otsu_top_liquefaction_button_selected);
    }

    /**
     * select OtsuHazardAssumptionButtons
     */
    private void selectOtsuHazardAssumptionButtons(String hazard, int buttonId, int offResourceId, int onResourceId) {
        // Toggles the chosen assumption button, then resets both prediction buttons. The reset
        // only changes their icons and selection, not their overlays.
        boolean isOn = this.toggleOtsuHazardButton(hazard, buttonId, offResourceId, onResourceId);
        this.deselectOtsuHazardPredictionButtons();
        AppUtil.gaiSend(getActivity(), String.format("トップ-ハザード選択(%s=%s)", hazard, isOn ? "Y" : "N"));
        this.doOtsuHazard(hazard, isOn);
    }

    /**
     * select OtsuHazardPredictionButtons
     */
    private void selectOtsuHazardPredictionButtons(String hazard, int buttonId, int offResourceId, int onResourceId) {
        // Toggles one prediction button and resets the three assumption buttons and the other
        // prediction button, so at most one prediction button appears selected.
        boolean isOn = this.toggleOtsuHazardButton(hazard, buttonId, offResourceId, onResourceId);
        this.deselectOtsuHazardAssumptionButton();
        Log.e(AppUtil.getTag(), hazard);

        if (hazard.equals(AppConfig.MAP_HAZARD_MODE_OTSU_SEISMIC_INTENCITY)) {
            Log.e(AppUtil.getTag(), "A");
            this.deselectOtsuHazardButton(R.id.otsu_top_liquefaction_button, R.drawable.otsu_top_liquefaction_button);
        } else {
            Log.e(AppUtil.getTag(), "B");
            this.deselectOtsuHazardButton(R.id.otsu_top_semistic_intencity_button, R.drawable.otsu_top_semistic_intencity_button);
        }

        AppUtil.gaiSend(getActivity(), String.format("トップ-ハザード選択(%s=%s)", hazard, isOn ? "Y" : "N"));
        this.doOtsuHazard(hazard, isOn);
    }

    /**
     * toggle from id
     */
    private boolean toggleOtsuHazardButton(String hazard, int buttonId, int offResourceId, int onResourceId) {
        // Looks the button up in this fragment's view, so it is only for the home toolbar, not the
        // action sheet.
        ImageButton button = (ImageButton)this.view.findViewById(buttonId);
        return this.toggleOtsuHazardButton(hazard, button, offResourceId, onResourceId);
    }

    /**
     * toggle from imageButton
     */
    private boolean toggleOtsuHazardButton(String hazard, ImageButton button, int offResourceId, int onResourceId) {
        // Selected means the overlay is absent now, which is the state after this toggle. The icon
        // follows, and the new state is returned to the caller, who applies it.
        button.setSelected(!mapView.hasHazardOverlay(hazard));
        button.setImageResource(offResourceId);

        if (button.isSelected()) {
            button.setImageResource(onResourceId);
        }

        return button.isSelected();
    }

    /**
     * deselect OtsuHazardPredictionButtons
     */
    private void deselectOtsuHazardPredictionButtons() {
        this.deselectOtsuHazardButtons(
            new int[]{R.id.otsu_top_semistic_intencity_button, R.id.otsu_top_liquefaction_button},
            new int[]{R.drawable.otsu_top_semistic_intencity_button, R.drawable.otsu_top_liquefaction_button}
        );
    }

    /**
     * deselect OtsuHazardAssumptionButton
     */
    private void deselectOtsuHazardAssumptionButton() {
        this.deselectOtsuHazardButtons(
            new int[]{R.id.otsu_top_landslide_button, R.id.otsu_top_inundation_button, R.id.otsu_top_active_fault_button},
            new int[]{R.drawable.otsu_top_landslide_button, R.drawable.otsu_top_inundation_button, R.drawable.otsu_top_active_fault_button}
        );
    }

    /**
     * deselect OtsuHazardButtons
     */
    private void deselectOtsuHazardButtons(int[] buttonIds, int[] offResourceIds) {
        int length = buttonIds.length;
        int offlength = offResourceIds.length;

        // Mismatched arrays are logged and no button is changed.
        if (length != offlength) {
            Log.e(AppUtil.getTag(), "IDs and resources count are not matched.");
            return;
        }

        for (int i = 0; i < buttonIds.length; i ++) {
            // Each button is set unselected and given its normal icon.
            this.deselectOtsuHazardButton(buttonIds[i], offResourceIds[i]);
        }
    }

    /**
     * deselect OtsuHazardButton
     */
    private void deselectOtsuHazardButton(int buttonId, int normalResourceId) {
        ImageButton button = (ImageButton)this.view.findViewById(buttonId);
        button.setSelected(false);
        button.setImageResource(normalResourceId);
    }

    /**
     * present otsuHazardLegend
     */
    private void presentOtsuHazardLegend() {
        // The legend is a bundled HTML page, localised through AppUtil.i18nAssetURL and shown in
        // MainActivity's modal web view with an empty title.
        String url = "file:///android_asset/otsu_hazard_legend.html";
        url = AppUtil.i18nAssetURL(url, getActivity());
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.presentModalWeb(url, "");
    }

    /**
     * A Gallery adapter class for Help feature.
     */
    private class HelpAdapter extends BaseAdapter {

        /**
         * inflater for adapter.
         */
        private LayoutInflater inflater = null;

        /**
         * Initialize image resource IDs.
         */
        private final Integer[] images = {
                R.drawable.help_page1,
                R.drawable.help_page2,
                R.drawable.help_page3,
                R.drawable.help_page4
        };

        /**
         * Constructor.
         *
         * @param context Context instance.
         */
        public HelpAdapter(Context context) {
            // The inflater comes from the context's system service. getView uses it only when no
            // view can be reused.
            inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        }

        @Override
        public int getCount() {
            // The item count is the number of help images, four.
            if (images != null) {
                return images.length;
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are just positions, since getView reads the image array directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // An existing view is reused when the Gallery supplies one.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.home_help_image, parent, false);
            }

            // The page bitmap is decoded from its resource on every getView call.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), images[position]);
            ImageView imageView = (ImageView)convertView;
            // The old drawable and bitmap are cleared before the new page's bitmap is set on the
            // reused view.
            imageView.setImageDrawable(null);
            imageView.setImageBitmap(null);
            imageView.setImageBitmap(bitmap);

            return convertView;
        }
    }
}
