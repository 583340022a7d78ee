/*
 * Extends the Google Maps view for a map screen that shows places, routes and stacked tile
 * overlays. The caller supplies the GoogleMap through setMap and the host fragment through
 * setFragment; most methods need both set first. Markers are recorded in `markers` beside a
 * MarkerExtra, and a marker tap opens a custom callout view inside the fragment's map_layout.
 * Several methods swap in a camera-change listener that runs once and then reinstalls
 * defaultCameraChangeListener, the baseline handler that only reports pans. Touches, draws and
 * long presses are turned into OnMapEventListener calls.
 */
package jp.minodex.core.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.component.Note;
import jp.minodex.core.json.google.component.Person;
import jp.minodex.core.json.google.response.DirectionsResponse;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.json.minodex.PlaceResponse;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.fragment.PlaceFragment;
import jp.minodex.guide.fragment.PlaceMapFragment;
import jp.minodex.guide.fragment.RouteFragment;

public class CoreMapView extends MapView implements GestureDetector.OnGestureListener {

    /**
     * Zoom that initializeMap(LatLng) uses when it centers on one point because no markers exist
     * yet.
     */
    private static float INITIAL_MAP_ZOOM_LEVEL = 14f;
    /**
     * Camera target recorded at the last ACTION_UP; onTouchEvent compares the next release against
     * it to tell a tap from a pan.
     */
    private LatLng oldCenterLatLng;
    /**
     * Starts at -1, below any real zoom level, so the first dispatchDraw after a map is set always
     * reports onZoom.
     */
    private float oldZoomLevel = -1;
    private OnMapEventListener listener;
    private GoogleMap map;
    /**
     * Last camera update built by the marker and route methods; it is only stored here and applied
     * at once by those methods.
     */
    private CameraUpdate cameraUpdate;
    /**
     * Every marker added through addMarker(MarkerOptions, MarkerExtra) or animateMarker, paired
     * with its extra data. Callout lookup, place lookup and the route-guidance index all read this
     * list. clearMarkers swaps in a new list instead of emptying this one.
     */
    private List<Pair<Marker, MarkerExtra>> markers;
    private List<Polyline> polylines;
    /**
     * Rotated markers kept outside `markers`, so clearMarkers leaves them on the map; each has its
     * own clear method.
     */
    private Marker arHomeArrow;
    private Marker arIndicator;
    /**
     * Callout view currently attached to the fragment's map_layout, or null when none is showing.
     */
    private LinearLayout callout;
    /**
     * Action sheet currently added to the activity's content frame by
     * presentRouteGuidanceActionSheet, or null.
     */
    LinearLayout actionSheet;
    /**
     * True from ACTION_DOWN until the next ACTION_UP.
     */
    private boolean isMapTouched;
    private GestureDetector gestureDetector;
    private Fragment fragment;
    private Display display;
    /**
     * Position in `markers` of the travel marker added by addRouteGuidance; -1 until then. It
     * stays meaningful only while the list still holds that entry.
     */
    private int indexForRouteGuidanceMarker = -1;
    private OnMarkerAnimationListener markerAnimationListener;
    /**
     * Created on the thread that builds the view; addMarker(Place) uses it to open the callout
     * after a delay.
     */
    private Handler handler = new Handler();
    /**
     * Place whose callout is showing: set by popupCallout and reset to null by every clearCallout.
     */
    private Place selectedPlace;
    private String tileMode = AppConfig.MAP_TILE_MODE_DEV;
    private TileOverlay tileOverlay;
    private TileImageProvider tileImageProvider;

    /**
     * Mode of the single overlay handled by setHazardMode; the lists below serve the multi-overlay
     * set managed by the Otsu methods.
     */
    private String hazardMode = null;
    private TileOverlay hazardOverlay;
    private HazardImageProvider hazardImageProvider;
    private boolean isHazardOverlayShowing = false;
    /**
     * Overlays of the multi-overlay set currently on the map.
     */
    private List<TileOverlay> hazardOverlays;
    /**
     * Options of every selected overlay in the set; kept across hideOtsuHazardOverlays so
     * showOtsuHazardOverlays can rebuild the overlays from them.
     */
    private List<TileOverlayOptions> hazardOverlayOptions;
    /**
     * Last fix reported by the map's my-location layer; null until the first report.
     */
    private Location userLocation;


    public CoreMapView(Context context) {
        super(context);
        commonSetup(context);
    }

    public CoreMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonSetup(context);
    }

    public CoreMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonSetup(context);
    }

    public CoreMapView(Context context, GoogleMapOptions googleMapOptions) {
        super(context, googleMapOptions);
        commonSetup(context);
    }

    /**
     * Shared by all constructors. In the layout editor preview nothing is set up, so the view
     * draws no map state there.
     */
    private void commonSetup(Context context) {
        if (isInEditMode()) {
            return;
        }

        // The view is its own gesture listener; dispatchTouchEvent feeds every event to this
        // detector, which is how onLongPress reaches the listener.
        gestureDetector = new GestureDetector(this);
        // Returns at once while no map has been supplied through setMap.
        initializeMap();

        // Both lists start empty; clearMarkers and clearPolylines later replace them with new
        // lists.
        markers = new ArrayList<Pair<Marker, MarkerExtra>>();
        polylines = new ArrayList<Polyline>();
    }

    /**
     * 現在のLocation Managerから位置情報を取得して、マップ初期化
     */
    public void initializeMap() {
        // Nothing can be configured until setMap has supplied a map.
        if (getMap() == null) {
            return;
        }

        // With a fix from CoreLocationManager the map is centered there; with null the camera is
        // not moved, but tiles, UI settings and listeners are still installed.
        if (CoreLocationManager.getInstance().hasLocation()) {
            initializeMap(new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude()));
        } else {
            initializeMap(null);
        }
    }


    public String getHazardMode() {
        return this.hazardMode;
    }

    /**
     * Replaces the single overlay: the old one is always removed first, then a new one is added
     * for a non-null mode, so null simply turns the overlay off.
     */
    public void setHazardMode(String mode) {
        this.hazardMode = mode;

        removeHazardOverlay();

        if (mode == null) {
            return;
        }

        addHazardOverlayIfNeeded();
    }

    public void addHazardOverlayIfNeeded() {
        if (hazardMode == null) {
            return;
        }

        // The provider field is rebuilt for the current mode on each call.
        hazardImageProvider = new HazardImageProvider(getContext(), hazardMode, "png");

        // This path keeps at most one overlay on the map; when one is already there nothing more
        // is added.
        if (hazardOverlay != null) {
            return;
        }

        // z-index 1 puts this overlay above the base tile overlay, which setTileMode adds at
        // z-index 0 for non-dev modes.
        TileOverlayOptions opt = new TileOverlayOptions()
          .zIndex(1)
          .visible(true)
          .tileProvider(hazardImageProvider);

        hazardOverlay = getMap().addTileOverlay(opt);
    }

    public void removeHazardOverlay() {
        if (hazardOverlay != null) {
            hazardOverlay.remove();
            hazardOverlay = null;
        }
    }

    /**
     * Keeps the overlay set consistent. Active fault, landslide and inundation may stack and each
     * brings the sediment overlay along; seismic intensity and liquefaction each clear that whole
     * group and exclude each other. Example: with active fault and sediment shown, calling with
     * liquefaction removes both of them and any seismic intensity overlay, then adds liquefaction.
     * mode must not be null, since equals is called on it.
     */
    public void setOtsuHazardMode(String mode) {
        if (mode.equals(AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT) || mode.equals(AppConfig.MAP_HAZARD_MODE_LANDSLIDE) || mode.equals(AppConfig.MAP_HAZARD_MODE_INUNDATION)) {
            // Adding sediment again does not duplicate it, because addOtsuHazardOverlay drops any
            // overlay with the same z-index first.
            addOtsuHazardOverlay(AppConfig.MAP_HAZARD_MODE_OTSU_SEDIMENT);
            removeOtsuHazardOverlay(AppConfig.MAP_HAZARD_MODE_OTSU_SEISMIC_INTENCITY);
            removeOtsuHazardOverlay(AppConfig.MAP_HAZARD_MODE_OTSU_LIQUEFACTION);
        }
        if (mode.equals(AppConfig.MAP_HAZARD_MODE_OTSU_SEISMIC_INTENCITY) || mode.equals(AppConfig.MAP_HAZARD_MODE_OTSU_LIQUEFACTION)) {
            removeOtsuHazardOverlay(AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT);
            removeOtsuHazardOverlay(AppConfig.MAP_HAZARD_MODE_LANDSLIDE);
            removeOtsuHazardOverlay(AppConfig.MAP_HAZARD_MODE_INUNDATION);
            removeOtsuHazardOverlay(AppConfig.MAP_HAZARD_MODE_OTSU_SEDIMENT);
        }
        if (mode.equals(AppConfig.MAP_HAZARD_MODE_OTSU_SEISMIC_INTENCITY)) {
            removeOtsuHazardOverlay(AppConfig.MAP_HAZARD_MODE_OTSU_LIQUEFACTION);
        }
        if (mode.equals(AppConfig.MAP_HAZARD_MODE_OTSU_LIQUEFACTION)) {
            removeOtsuHazardOverlay(AppConfig.MAP_HAZARD_MODE_OTSU_SEISMIC_INTENCITY);
        }

        // The requested mode is added last, after every conflicting overlay has been removed.
        addOtsuHazardOverlay(mode);
    }
    /**
     * Adds one overlay of the set. The new overlay goes on the map before the old one of the same
     * mode is removed, and enters the lists only after that removal, so the search in
     * removeOtsuHazardOverlay can only hit the older entry.
     */
    public void addOtsuHazardOverlay(String mode) {
        HazardImageProvider provider = new HazardImageProvider(getContext(), mode, "png");
        // The z-index doubles as the key that identifies the mode in both lists.
        float zIndex = getHazardZIndex(mode);
        TileOverlayOptions opt = new TileOverlayOptions()
          .zIndex(zIndex)
          .visible(true)
          .tileProvider(provider);
        TileOverlay overlay = getMap().addTileOverlay(opt);

        // Both lists are created together here and in removeOtsuHazardOverlay, and nothing sets
        // them back to null, so either both exist or neither does.
        if (hazardOverlays == null) {
            hazardOverlays = new ArrayList<TileOverlay>();
        }
        if (hazardOverlayOptions == null) {
            hazardOverlayOptions = new ArrayList<TileOverlayOptions>();
        }

        removeOtsuHazardOverlay(mode);

        hazardOverlays.add(overlay);
        hazardOverlayOptions.add(opt);
    }
    /**
     * ハザードのzIndexを取得
     * @return zIndex
     */
    public float getHazardZIndex(String mode) {
        float zIndex = 1f;
        if (mode.equals(AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT)) {
            zIndex += 2f;
        }
        if (mode.equals(AppConfig.MAP_HAZARD_MODE_LANDSLIDE)) {
            zIndex += 5f;
        }
        if (mode.equals(AppConfig.MAP_HAZARD_MODE_OTSU_SEDIMENT)) {
            zIndex += 4f;
        }
        if (mode.equals(AppConfig.MAP_HAZARD_MODE_INUNDATION)) {
            zIndex += 3f;
        }
        if (mode.equals(AppConfig.MAP_HAZARD_MODE_OTSU_SEISMIC_INTENCITY)) {
            zIndex += 1.1f;
        }
        if (mode.equals(AppConfig.MAP_HAZARD_MODE_OTSU_LIQUEFACTION)) {
            zIndex += 1f;
        }

        return zIndex;
    }
    /**
     * Removes one overlay of the set by mode. The lists are created if missing, so removing before
     * any add is harmless. Only the first overlay and the first options entry with the matching
     * z-index are removed; one with no match is left alone.
     */
    public void removeOtsuHazardOverlay(String mode) {
        if (hazardOverlays == null) {
            hazardOverlays = new ArrayList<TileOverlay>();
        }
        if (hazardOverlayOptions == null) {
            hazardOverlayOptions = new ArrayList<TileOverlayOptions>();
        }

        float zIndex = getHazardZIndex(mode);

        TileOverlay removeTarget = null;
        for (TileOverlay opt : hazardOverlays) {
            // The z-index read back is the one set through the options, so exact equality matches
            // the value getHazardZIndex produced.
            if (opt.getZIndex() == zIndex) {
                removeTarget = opt;
                break;
            }
        }

        TileOverlayOptions removeTargetOpt = null;
        for (TileOverlayOptions opt : hazardOverlayOptions) {
            if (opt.getZIndex() == zIndex) {
                removeTargetOpt = opt;
                break;
            }
        }

        // The overlay leaves both the list and the map; an options entry is only dropped from its
        // list.
        if (removeTarget != null) {
            hazardOverlays.remove(removeTarget);
            removeTarget.remove();
        }
        if (removeTargetOpt != null) {
            hazardOverlayOptions.remove(removeTargetOpt);
        }
    }
    /**
     * Checks only the overlays now on the map; after hideOtsuHazardOverlays this returns false
     * even though the selection is still kept in the options list.
     */
    public boolean hasHazardOverlay(String mode) {
        if (hazardOverlays == null) {
            return false;
        }

        TileOverlay target;
        float zIndex = getHazardZIndex(mode);

        target = null;
        for (TileOverlay opt : hazardOverlays) {
            if (opt.getZIndex() == zIndex) {
                target = opt;
                break;
            }
        }

        return target != null;
    }
    /**
     * Like hasHazardOverlay, this counts only overlays now on the map.
     */
    public boolean hasHazardOverlays() {
        if (hazardOverlays == null) {
            return false;
        }

        return hazardOverlays.size() > 0;
    }
    /**
     * 土砂災害以外のハザードが重畳されていたら trueを返す
     * @return 凡例が必要な場合 true
     */
    public boolean needHazardLegend() {
        if (hazardOverlayOptions == null) {
            return false;
        }

        boolean flag = false;
        for (TileOverlayOptions opt : hazardOverlayOptions) {
            if (opt.getZIndex() != getHazardZIndex(AppConfig.MAP_HAZARD_MODE_OTSU_SEDIMENT)) {
                flag = true;
                break;
            }
        }

        return flag;
    }
    public int getOtsuHazardOverlaysCount() {
        if (hazardOverlays == null) {
            return 0;
        }
        return hazardOverlays.size();
    }
    /**
     * Removes the overlays from the map and starts a new empty list, but keeps
     * hazardOverlayOptions so the selection can be shown again.
     */
    public void hideOtsuHazardOverlays() {
        Log.e(AppUtil.getTag(), "hideOtsuHazardOverlays: ");
        if (hazardOverlays == null) {
            return;
        }
        for (TileOverlay opt : hazardOverlays) {
            opt.remove();
        }
        hazardOverlays = new ArrayList<TileOverlay>();
    }
    /**
     * Hides first so the re-added overlays do not double up, then rebuilds one overlay from each
     * stored options entry. hazardOverlays exists here because it is always created together with
     * hazardOverlayOptions.
     */
    public void showOtsuHazardOverlays() {
        Log.e(AppUtil.getTag(), "showOtsuHazardOverlays: ");
        if (hazardOverlayOptions == null) {
            return;
        }
        hideOtsuHazardOverlays();
        for (TileOverlayOptions opt : hazardOverlayOptions) {
            TileOverlay overlay = getMap().addTileOverlay(opt);
            hazardOverlays.add(overlay);
        }
    }

    public String getTileMode() {
        return tileMode;
    }

    /**
     * Swaps the base tile overlay. Each mode gets a 256 by 256 TileImageProvider; the dev mode
     * passes "std" and a provider with setVisible(false), any other mode passes its own name, a
     * visible provider and z-index 0. The mode must not be null and a map must be set.
     */
    public void setTileMode(String _tileMode) {
        this.tileMode = _tileMode;

        // The old overlay is removed from the map; the field is overwritten below in both
        // branches.
        if (tileOverlay != null) {
            tileOverlay.remove();
        }

        if (tileMode.equals(AppConfig.MAP_TILE_MODE_DEV)) {
            tileImageProvider  = new TileImageProvider(getContext(), 256, 256, "map", "std");
            tileImageProvider.setVisible(false);

            TileOverlayOptions opt = new TileOverlayOptions()
              .visible(true)
              .tileProvider(tileImageProvider);
            tileOverlay = getMap().addTileOverlay(opt);
        }
        else {
            tileImageProvider  = new TileImageProvider(getContext(), 256, 256, "map", tileMode);
            tileImageProvider.setVisible(true);

            TileOverlayOptions opt = new TileOverlayOptions()
              .zIndex(0)
              .visible(true)
              .tileProvider(tileImageProvider);
            tileOverlay =  getMap().addTileOverlay(opt);
        }
    }

    /**
     * Configures the map: base tiles chosen by network state, all built-in controls and gestures
     * off, and the my-location, marker-click and location-change handlers. Gestures stay disabled
     * until setGestureEnabled(true) is called. Without a supplied map nothing happens.
     */
    public void initializeMap(LatLng latLng) {
        if (getMap() == null) {
            return;
        }

        // The dev tile mode is used only when the main activity exists and reports a network
        // connection; otherwise the GSI standard mode is used.
        if (AppConfig.getInstance().getMainActivity() != null &&
          AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            setTileMode(AppConfig.MAP_TILE_MODE_DEV);
        } else {
            setTileMode(AppConfig.MAP_TILE_MODE_GSI_STD);
        }

        getMap().getUiSettings().setZoomControlsEnabled(false);                  // ズームコントロールは表示しない。
        getMap().getUiSettings().setMyLocationButtonEnabled(false);              // 自分の位置へボタンは表示しない。
        getMap().getUiSettings().setAllGesturesEnabled(false); // すべてのジェスチャーを無効にする。
        // The my-location layer is switched on only after the map has loaded and at least one
        // location permission is granted.
        getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {
                // 現在位置を有効にする。
                if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != 0 && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
                    return;

                } else {
                    getMap().setMyLocationEnabled(true);
                }
            }
        });

        // ピンタップの挙動
        getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true consumes the tap, so the map neither centers on the marker nor
                // opens its default info window until setOnMarkerClickEnabled installs another
                // handler.
                return true;
            }
        });

        getMap().setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {
                // The fix is stored for getUserLocation and also handed to CoreLocationManager.
                userLocation = location;
                CoreLocationManager.getInstance().setMapViewLocation(location);
            }
        });

        // When a point is given and markers already exist, the camera fits all markers and the
        // point itself is ignored; with no markers it centers on the point at the initial zoom.
        if (latLng != null) {
            if (markers.size() > 0) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Pair<Marker, MarkerExtra> object : markers) {
                    builder.include(object.first.getPosition());
                }

                // display comes from setFragment, so the fragment must be set before this branch
                // runs.
                Log.e(AppUtil.getTag(), display.getWidth() + ", " + display.getHeight());
                // The padding-only form of newLatLngBounds throws while the map view has not been
                // laid out; the fallback gives the display size explicitly with the same 50 px
                // padding.
                try {
                    getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
                } catch (Exception e) {
                    // 失敗した場合は画面サイズを指定して移動する。
                    getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), display.getWidth(), display.getHeight(), 50));
                }
                // Returning here skips installing defaultCameraChangeListener below.
                return;
            } else {
                getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, INITIAL_MAP_ZOOM_LEVEL));
            }
        }

        // Installs the baseline handler, which reports every camera change as onPan.
        if (getMap() != null) {
            getMap().setOnCameraChangeListener(defaultCameraChangeListener);
        }
    }

    /**
     * Both branches consume the tap; only when enabled does it open the custom callout through
     * presentCallout.
     */
    public void setOnMarkerClickEnabled(final boolean enabled) {
        if (getMap() != null) {
            // ピンタップの挙動
            getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (enabled) {
                        presentCallout(marker);
                        return true;
                    } else {
                        return true;
                    }
                }
            });
        }
    }

    public void setGestureEnabled(boolean enabled) {
        if (getMap() != null) {
            getMap().getUiSettings().setAllGesturesEnabled(enabled);
        }
    }

    /**
     * Projects the pixel at the middle of the view, so the result depends on the current view
     * size. Example: a 1080 by 1920 view projects point (540, 960). Returns null without a map.
     */
    public LatLng getCenterLatLng() {
        LatLng returnValue;
        if (getMap() == null) {
            return null;
        }

        int width = getWidth();
        int height = getHeight();

        Point point = new Point(width / 2, height / 2);
        LatLng latlng = getMap().getProjection().fromScreenLocation(point);
        returnValue = latlng;


        return returnValue;
    }

    /**
     * Returns the live list; clearMarkers replaces it, so a reference kept by a caller stops
     * tracking later changes.
     */
    public List<Pair<Marker, MarkerExtra>> getMarkers() {
        return markers;
    }

    public void setMarkerAnimationListener(OnMarkerAnimationListener listener) {
        this.markerAnimationListener = listener;
    }

    public Location getUserLocation() {
        return userLocation;
    }

    public LatLng getUserLatLng() {
        if (userLocation == null) return null;
        return new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
    }

    /**
     * Baseline camera listener that only reports onPan. Every one-shot listener in this class
     * reinstalls it when it is done.
     */
    private GoogleMap.OnCameraChangeListener defaultCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            if (listener != null) {
                Log.e(AppUtil.getTag(), "Dispatch #onPan().");
                listener.onPan();
            }
        }
    };

    public void setListener(OnMapEventListener listener) {
        this.listener = listener;
    }

    /**
     * The map sees the event first, then the gesture detector, then any callout is closed, even on
     * ACTION_DOWN. The result comes from onTouchEvent, which returns true for every event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);

        gestureDetector.onTouchEvent(ev);
        clearCallout();

        return onTouchEvent(ev);
    }

    /**
     * Turns a release into onClick when the camera did not move since the previous release;
     * ACTION_DOWN only sets the touch flag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            isMapTouched = false;
            if (getMap() != null) {
                LatLng currentLatLng;
                currentLatLng = getMap().getCameraPosition().target;

                // 地図の位置が前回から変わっていなければ、onClickを呼ぶ。
                if (oldCenterLatLng == null || (oldCenterLatLng.latitude == currentLatLng.latitude && oldCenterLatLng.longitude == currentLatLng.longitude) || listener == null) {
                    if (listener != null) {
                        listener.onClick();
                    }
                }

                // 前回の位置を更新
                oldCenterLatLng = getMap().getCameraPosition().target;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isMapTouched = true;
        }

        return true;
    }

    /**
     * Zoom changes are detected once per frame: onZoom fires whenever the camera zoom differs from
     * the zoom at the previous draw.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (getMap() != null) {
            if (getMap().getCameraPosition().zoom != oldZoomLevel) {
                if (listener != null) {
                    listener.onZoom();
                }
            }
            oldZoomLevel = getMap().getCameraPosition().zoom;
        }
    }


    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Returning true marks the tap as handled by the detector; the click itself comes from
     * onTouchEvent.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // onClick is dispatched from the ACTION_UP branch of onTouchEvent.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (listener != null && isMapTouched) {
        }

        return false;
    }

    /**
     * The detector calls this after a held press, and it is forwarded as onLongPress.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        if (listener != null) {
            listener.onLongPress();
        }
    }

    /**
     * Every method that calls getMap() without a null check needs the map supplied through setMap
     * first.
     */
    public GoogleMap getMap() {
        return map;
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    /**
     * Hides each info window and removes each marker from the map, then starts a new list; an
     * empty list returns early and keeps the same list. The AR markers are not affected.
     */
    public void clearMarkers() {
        if (markers.size() < 1) {
            return;
        }

        for (Pair<Marker, MarkerExtra> object : markers) {
            object.first.hideInfoWindow();
            object.first.remove();
        }
        markers = new ArrayList<Pair<Marker, MarkerExtra>>();
    }

    /**
     * Adds a green pin titled with the current-location string at the second terminal point and a
     * red pin titled from markerExtra at the first, without clearing older markers. The camera
     * fits the whole route with 50 px padding, then recenters on the second point, keeping that
     * fit's zoom, tilt and bearing. The fragment must be set.
     */
    public void addMarkers(DirectionsResponse directions, MarkerExtra markerExtra) {
        Pair<LatLng, LatLng> points = directions.getTerminalPoints();

        BitmapDescriptor icon;

        icon = BitmapDescriptorFactory.fromResource(R.drawable.map_shelter_pin_green);
        addMarker(points.second, fragment.getString(R.string.map_route_guidance_current_location_title), null, icon, null);

        icon = BitmapDescriptorFactory.fromResource(R.drawable.map_shelter_pin_red);
        addMarker(points.first, markerExtra.getTitle(), null, icon, null);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : directions.getPolylinePoints()) {
            builder.include(point);
        }
        cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
        if (getMap() != null) {
            getMap().moveCamera(cameraUpdate);

            CameraPosition position = getMap().getCameraPosition();
            // Only the center changes here; zoom, tilt and bearing come from the position the
            // bounds fit produced.
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(points.second, position.zoom, position.tilt, position.bearing));
            getMap().moveCamera(update);
        }
    }

    /**
     * Rebuilds the place markers from scratch. A place is shown only when its annotation image
     * matches an active filter that is on. The camera fit to the shown markers is deferred to the
     * next camera change. Its placement also clears any open callout.
     */
    public void addMarkers(PlaceResponse response, List<Filter> activeFilters, double baseAltitude, LatLng mapCenterLatLng) {
        clearMarkers();
        clearCallout();

        if (mapCenterLatLng == null) {
            mapCenterLatLng = getCenterLatLng();
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // A null response leaves the map with no markers and no camera change.
        if (response == null) {
            return;
        }
        int includeCounter = 0;

        // The first filter whose key equals the annotation image decides visibility; a place with
        // no matching filter stays hidden. The annotation image must not be null here.
        for (Place place : response.getPlaces()) {
            // 選択中のフィルタと画像が一致すれば、表示を行う。
            boolean isVisible = false;
            for (Filter activeFilter : activeFilters) {
                // フィルタキーと画像名が一致しているかチェック
                if (place.getAnnotationImage().equals(activeFilter.getKey())) {
                    isVisible = activeFilter.isOn();
                    break;
                }
            }

            if (isVisible) {
                BitmapDescriptor icon;
                String resourceName = "";
                String markerName = "";

                // Splits the CamelCase image name into words, lowercases them and joins them with
                // underscores. Example: "ShelterPinAed" splits into Shelter, Pin, Aed, giving
                // "shelter_pin_aed" and then "drawable/map_shelter_pin_aed"; "AEDShelter" splits
                // into AED and Shelter, giving "aed_shelter".
                for (String s : place.getAnnotationImage().split("(?<!(^|[A-Z]))(?=[A-Z])|(?<!^)(?=[A-Z][a-z])")) {
                    resourceName += s.toLowerCase(Locale.getDefault()) + "_";
                }
                markerName = resourceName.substring(0, resourceName.length() - 1);
                resourceName = "drawable/map_" + markerName;

                // 標高が基準より6m超高い場合は、map_{アイコン名}_highの画像を使う
                if (place.getAltitude() != null && Double.valueOf(place.getAltitude()) > (baseAltitude + 6.0)) {
                    resourceName = "drawable/map_" + markerName + "_high";
                }

                // getIdentifier takes the full "drawable/name" form with a null type and looks the
                // resource up in this app's package.
                icon = BitmapDescriptorFactory.fromResource(getResources().getIdentifier(resourceName, null, getContext().getPackageName()));

                LatLng latLng = new LatLng(Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()));
                // The caption starts as the address, is replaced by the altitude when one is
                // present, and for AED places is replaced again by the distance.
                String caption = place.getAddress();

                // Altitudeがあれば、Addressの代わりにAltitudeを表示
                if (place.getAltitude() != null) {
                    caption = fragment.getString(R.string.place_caption_for_level_altitude) + place.getAltitude() + "m";
                }

                // Shelter(AED)は、距離で表示を替える
                if (place.getAnnotationImage() != null && place.getAnnotationImage().equals("ShelterPinAed") && place.getDistance() != null && place.getDistance().length() > 0) {
                    if (CoreLocationManager.getInstance().hasLocation()) {
                        // The distance is computed from the current fix; the place's own distance
                        // string only decides whether this branch runs. Example: 850.4 gives "850"
                        // with the metre unit, and 1234 gives "1.2" with the kilometre unit.
                        Double distance = CoreLocationManager.distance(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()), 1);
                        String text = String.format("%.0f", distance);
                        String unit = fragment.getString(R.string.ar_compass_distance_unit_m);

                        if (distance >= 1000) {
                            // 単位をkmに切り替え
                            text = String.format("%.1f", (distance / 1000));
                            unit = fragment.getString(R.string.ar_compass_distance_unit_km);
                        }

                        caption = fragment.getString(R.string.place_caption_for_level_distance) + text + unit;
                    }
                }

                addMarker(latLng, place.getTitle(), caption, icon, place);
                // Only shown places enter the bounds, and includeCounter counts them.
                builder.include(latLng);
                includeCounter++;
            }
        }

        // 避難所がない場合、現在地を表示範囲に含める
        if (CoreLocationManager.getInstance().hasLocation()) {
            // The check is on the number of places in the response, not on shown markers, so when
            // places exist but are all filtered out nothing enters the bounds and the camera does
            // not move.
            if (response.getPlaces().size() <= 0) {
                builder.include(new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude()));
                includeCounter++;
            }
        }

        if (getMap() != null) {
            final int finalIncludeCounter = includeCounter;
            // The fit runs the next time the camera changes. This listener removes itself first,
            // so the camera move it makes below is not handled by it again.
            getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    getMap().setOnCameraChangeListener(null);
                    if (listener != null) {
                        listener.onPan();
                    }

                    if (finalIncludeCounter > 0) {
                        try {
                            // newLatLngBounds with padding only throws IllegalStateException
                            // before the map view is laid out; the fit is then retried once after
                            // the next layout pass.
                            getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
                        } catch (IllegalStateException e) {
                            if (getViewTreeObserver().isAlive()) {
                                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    @SuppressLint("NewApi")
                                    public void onGlobalLayout() {
                                        // The layout listener is removed before it moves the
                                        // camera so it runs once; API levels below 16 have only
                                        // the older method name.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        } else {
                                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                        getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
                                    }
                                });
                            }
                        }
                    }
                    // The baseline pan listener comes back whether or not the fit ran.
                    if (getMap() != null) {
                        getMap().setOnCameraChangeListener(defaultCameraChangeListener);
                    }
                }
            });
        }
    }

    /**
     * Same marker building as the four-argument form, with these differences: response must not be
     * null, the one-shot listener stays installed while it moves the camera, and there is no retry
     * after layout.
     */
    public void addMarkers(PlaceResponse response, List<Filter> activeFilters, double baseAltitude) {
        clearMarkers();
        clearCallout();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int includeCounter = 0;

        for (Place place : response.getPlaces()) {
            // 選択中のフィルタと画像が一致すれば、表示を行う。
            boolean isVisible = false;
            for (Filter activeFilter : activeFilters) {
                // フィルタキーと画像名が一致しているかチェック
                if (place.getAnnotationImage().equals(activeFilter.getKey())) {
                    isVisible = activeFilter.isOn();
                    break;
                }
            }

            if (isVisible) {
                BitmapDescriptor icon;
                String resourceName = "";
                String markerName = "";

                for (String s : place.getAnnotationImage().split("(?<!(^|[A-Z]))(?=[A-Z])|(?<!^)(?=[A-Z][a-z])")) {
                    resourceName += s.toLowerCase(Locale.getDefault()) + "_";
                }
                markerName = resourceName.substring(0, resourceName.length() - 1);
                resourceName = "drawable/map_" + markerName;

                // 標高が基準より6m超高い場合は、map_{アイコン名}_highの画像を使う
                if (place.getAltitude() != null && Double.valueOf(place.getAltitude()) > (baseAltitude + 6.0)) {
                    resourceName = "drawable/map_" + markerName + "_high";
                }

                icon = BitmapDescriptorFactory.fromResource(getResources().getIdentifier(resourceName, null, getContext().getPackageName()));

                LatLng latLng = new LatLng(Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()));
                String caption = place.getAddress();

                // Altitudeがあれば、Addressの代わりにAltitudeを表示
                if (place.getAltitude() != null) {
                    caption = fragment.getString(R.string.place_caption_for_level_altitude) + place.getAltitude() + "m";
                }

                // Shelter(AED)は、距離で表示を替える
                if (place.getAnnotationImage() != null && place.getAnnotationImage().equals("ShelterPinAed") && place.getDistance() != null && place.getDistance().length() > 0) {
                    if (CoreLocationManager.getInstance().hasLocation()) {
                        Double distance = CoreLocationManager.distance(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()), 1);
                        String text = String.format("%.0f", distance);
                        String unit = fragment.getString(R.string.ar_compass_distance_unit_m);

                        if (distance >= 1000) {
                            // 単位をkmに切り替え
                            text = String.format("%.1f", (distance / 1000));
                            unit = fragment.getString(R.string.ar_compass_distance_unit_km);
                        }

                        caption = fragment.getString(R.string.place_caption_for_level_distance) + text + unit;
                    }
                }

                addMarker(latLng, place.getTitle(), caption, icon, place);
                builder.include(latLng);
                includeCounter++;
            }
        }

        // 避難所がない場合、現在地を表示範囲に含める
        if (CoreLocationManager.getInstance().hasLocation()) {
            if (response.getPlaces().size() <= 0) {
                builder.include(new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude()));
                includeCounter++;
            }
        }

        if (getMap() != null) {
            final int finalIncludeCounter = includeCounter;
            getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    if (listener != null) {
                        listener.onPan();
                    }

                    if (finalIncludeCounter > 0) {
                        getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
                    }
                    if (getMap() != null) {
                        getMap().setOnCameraChangeListener(defaultCameraChangeListener);
                    }
                }
            });
        }
    }

    /**
     * Shows one place and zooms to it at level 17. A null annotation image falls back to the red
     * shelter pin, and no "_high" variant is chosen here. The callout is requested 500 ms later on
     * the handler; presentCallout opens it only when the marker's extra has a callout.
     */
    public void addMarker(Place place) {
        String resourceName = "";
        String markerName = "";

        BitmapDescriptor icon;
        if (place.getAnnotationImage() != null) {
            for (String s : place.getAnnotationImage().split("(?<!(^|[A-Z]))(?=[A-Z])|(?<!^)(?=[A-Z][a-z])")) {
                resourceName += s.toLowerCase(Locale.getDefault()) + "_";
            }
            markerName = resourceName.substring(0, resourceName.length() - 1);
        } else {
            markerName = "shelter_pin_red";
        }
        resourceName = "drawable/map_" + markerName;

        icon = BitmapDescriptorFactory.fromResource(getResources().getIdentifier(resourceName, null, getContext().getPackageName()));

        LatLng latLng = new LatLng(Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()));
        String caption = place.getAddress();

        // Altitudeがあれば、Addressの代わりにAltitudeを表示
        if (place.getAltitude() != null) {
            caption = fragment.getString(R.string.place_caption_for_level_altitude) + place.getAltitude() + "m";
        }

        // Shelter(AED)は、距離で表示を替える
        if (place.getAnnotationImage() != null && place.getAnnotationImage().equals("ShelterPinAed") && place.getDistance() != null && place.getDistance().length() > 0) {
            if (CoreLocationManager.getInstance().hasLocation()) {
                Double distance = CoreLocationManager.distance(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()), 1);
                String text = String.format("%.0f", distance);
                String unit = fragment.getString(R.string.ar_compass_distance_unit_m);

                if (distance >= 1000) {
                    // 単位をkmに切り替え
                    text = String.format("%.1f", (distance / 1000));
                    unit = fragment.getString(R.string.ar_compass_distance_unit_km);
                }

                caption = fragment.getString(R.string.place_caption_for_level_distance) + text + unit;
            }
        }

        final Marker marker = addMarker(latLng, place.getTitle(), caption, icon, place);

        cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 17f);
        getMap().moveCamera(cameraUpdate);

        handler.postDelayed(new Runnable() {


            @Override
            public void run() {
                presentCallout(marker);
            }
        }, 500);
    }

    /**
     * Puts a red pin at each note's last known location and fits the camera to them. Notes with an
     * empty location, or one that does not split into exactly two comma-separated parts, are
     * skipped. Returns the marker given the last-known-location title, or null when none was.
     */
    public Marker addMarkers(Person person) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.map_shelter_pin_red);
        Marker lastMarker = null;

        Integer counter = 0;
        for (Note note : person.getNotes()) {
            if (note.getLastKnownLocation() == null || note.getLastKnownLocation().length() == 0) {
                continue;
            }
            // Both parts go through Double.valueOf, so a non-numeric part throws.
            String[] location = note.getLastKnownLocation().split(",");
            if (location.length != 2) {
                continue;
            }

            LatLng latLng = new LatLng(Double.valueOf(location[0]), Double.valueOf(location[1]));
            // 最後のノートのみ、タイトルにLast known locationを詰める。
            if (counter == person.getNotes().size() - 1) {
                lastMarker = addMarker(latLng, getContext().getString(R.string.title_safty_map_last_known_location), AppUtil.parseEntryDate(note.getEntryDate()), icon, null);
            } else {
                addMarker(latLng, AppUtil.parseEntryDate(note.getEntryDate()), null, icon, null);
            }
            builder.include(latLng);
            counter++;
        }

        // With no usable note the builder is empty, so the camera is not moved.
        if (getMap() != null) {
            if (counter > 0) {
                getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
            }
            if (getMap() != null) {
                getMap().setOnCameraChangeListener(defaultCameraChangeListener);
            }
        }

        return lastMarker;
    }

    /**
     * Adds an untitled marker and zooms to it at level 17 without clearing other markers.
     */
    public void addMarker(LatLng center, BitmapDescriptor icon) {
        addMarker(center, null, null, icon, null);
        cameraUpdate = CameraUpdateFactory.newLatLngZoom(center, 17f);
        getMap().moveCamera(cameraUpdate);
    }

    /**
     * Passing no anchor leaves the library's default marker anchor.
     */
    private Marker addMarker(LatLng center, String title, String snippet, BitmapDescriptor icon, Place place) {
        return addMarker(center, title, snippet, icon, place, null);
    }

    /**
     * @param center  マーカーの位置
     * @param title   マーカーのタイトル
     * @param snippet マーカーのスニペット
     * @param icon    マーカーアイコン
     * @param place   マーカーがPlaceの場合、マーカーに紐付けたいPlaceのデータ
     * @param anchor  マーカーのアンカー(デフォルトは.5, 1.0)
     * @return 追加したマーカー。centerがnullの場合はnull
     */
    private Marker addMarker(LatLng center, String title, String snippet, BitmapDescriptor icon, Place place, Pair<Float, Float> anchor) {
        if (center == null) {
            return null;
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(center);
        if (title != null) {
            markerOptions.title(title);
        }
        if (snippet != null) {
            markerOptions.snippet(snippet);
        }
        if (icon != null) {
            markerOptions.icon(icon);
        }
        // An anchor is set only when given; addRouteGuidance uses it to center the travel icon on
        // its point.
        if (anchor != null) {
            markerOptions.anchor(anchor.first, anchor.second);
        }

        // The extra records the same position, title, snippet and place, which callouts and place
        // lookup read later.
        return addMarker(markerOptions, new MarkerExtra(center, title, snippet, place));
    }

    /**
     * The single place where a map marker and its extra are recorded together; a map must be set.
     */
    public Marker addMarker(MarkerOptions markerOptions, MarkerExtra markerExtra) {
        Marker marker = getMap().addMarker(markerOptions);
        markers.add(new Pair<Marker, MarkerExtra>(marker, markerExtra));

        return marker;
    }

    /**
     * Clears all markers, then drops a new marker from 200 px above the target on screen into
     * place with a one-second bounce, one frame about every 16 ms. markerAnimationListener.onDone
     * runs once the interpolated value reaches 1. Without a map nothing happens.
     */
    public void animateMarker(final LatLng latLng, BitmapDescriptor icon) {
        if (getMap() == null) {
            return;
        }

        clearMarkers();
        Projection projection = getMap().getProjection();
        Point point = projection.toScreenLocation(latLng);
        // The start is found in screen pixels and projected back, so the drop height is the same
        // on screen at any zoom.
        point.offset(0, -200);
        final LatLng startLatLng = projection.fromScreenLocation(point);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(startLatLng);
        markerOptions.icon(icon);
        final Marker marker = getMap().addMarker(markerOptions);

        // An empty extra is stored so clearMarkers removes this marker as well; it has no callout
        // data.
        markers.add(new Pair<Marker, MarkerExtra>(marker, new MarkerExtra()));

        // This local handler shadows the field and drives only this animation.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final BounceInterpolator interpolator = new BounceInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // The input is the elapsed time in seconds, so the bounce spans 1000 ms; the
                // interpolated value reaches 1 when the input does.
                float t = interpolator.getInterpolation((float) elapsed / 1000);
                // Linear blend in coordinates: t = 0 is the start, t = 1 the target, and t = 0.5
                // the midpoint.
                double lng = t * latLng.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * latLng.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                } else {
                    if (markerAnimationListener != null)
                        markerAnimationListener.onDone();
                }
            }
        });
    }

    public void clearArHomeArrow() {
        if (arHomeArrow != null) {
            arHomeArrow.remove();
        }
    }

    /**
     * A centered anchor makes the rotation turn the icon about its own position; the angle is in
     * degrees.
     */
    public void addArHomeArrow(LatLng latLng, double angle) {
        clearArHomeArrow();

        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.map_ar_home);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(icon);
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.rotation((float) angle);

        arHomeArrow = getMap().addMarker(markerOptions);
    }

    public void clearArIndicator() {
        if (arIndicator != null) {
            arIndicator.remove();
        }
    }

    public void addArIndicator(LatLng latLng, double angle) {
        clearArIndicator();

        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.map_ar_indicator);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(icon);
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.rotation((float) angle);

        arIndicator = getMap().addMarker(markerOptions);
    }

    /**
     * Matches on the latitude and longitude strings with equals, not on object identity, and
     * returns the first marker found. Example: "35.0" and "35.00" do not match. Entries without an
     * extra or a place are skipped.
     */
    private Marker getMarkerWithPlace(Place place) {
        if (place == null || markers == null || markers.size() == 0) {
            return null;
        }

        for (Pair<Marker, MarkerExtra> object : markers) {
            if (object.second == null || object.second.getPlace() == null) {
                continue;
            }

            Place tmp = object.second.getPlace();
            if (tmp.getLatitude().equals(place.getLatitude()) && tmp.getLongitude().equals(place.getLongitude())) {
                return object.first;
            }
        }

        return null;
    }

    private Marker getSelectedMarker() {
        if (selectedPlace == null) {
            return null;
        }

        return getMarkerWithPlace(selectedPlace);
    }
    public void setCallout(LinearLayout callout) {
        this.callout = callout;
    }

    public LinearLayout getCallout() {
        return this.callout;
    }

    /**
     * Also caches the default display for the camera fallback in initializeMap; the fragment must
     * be attached to an activity here.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
        WindowManager wm = (WindowManager) this.fragment.getActivity().getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
    }

    /**
     * Resets the selection, hides every info window and detaches the callout view from the
     * fragment's map_layout. When the fragment or its view is missing the view is not detached and
     * the field keeps it.
     */
    public void clearCallout() {
        selectedPlace = null;

        if (markers == null) {
            return;
        }

        for (Pair<Marker, MarkerExtra> object : markers) {
            object.first.hideInfoWindow();
        }

        if (callout != null && fragment != null && fragment.getView() != null) {
            ((FrameLayout)fragment.getView().findViewById(R.id.map_layout)).removeView(callout);

            callout = null;
        }

    }

    /**
     * Reopens the callout of the selected place, as long as a marker with the same coordinates is
     * still in the list.
     */
    public void presentSelectedCallout() {
        if (selectedPlace == null) {
            return;
        }

        Marker marker = getSelectedMarker();
        if (marker == null) {
            return;
        }

        presentCallout(marker);
    }

    /**
     * Opens the callout for a marker from the list whose extra has one: the camera pans to the
     * marker over 310 ms, and the callout appears from the next camera-change callback, where the
     * projection reflects the moved camera.
     */
    private void presentCallout(final Marker marker) {
        if (getMap() == null) {
            Log.e(AppUtil.getTag(), "Google map is null.");
            return;
        }

        // This resets selectedPlace; popupCallout sets it again for the chosen marker.
        clearCallout();

        for (final Pair<Marker, MarkerExtra> object : markers) {
            if (marker.equals(object.first) && object.second.hasCallout()) {
                CameraUpdate update = CameraUpdateFactory.newLatLng(marker.getPosition());
                getMap().animateCamera(update, 310, null);

                getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        if (listener != null) {
                            listener.onPan();
                        }
                        popupCallout(object);
                        if (getMap() != null) {
                            getMap().setOnCameraChangeListener(defaultCameraChangeListener);
                        }
                    }
                });
                break;
            }
        }
    }

    /**
     * Builds the callout view and places it above the marker. It is first added far off-screen so
     * it can be measured, then moved into place after its first layout pass. Any camera change
     * afterwards closes it.
     */
    private void popupCallout(Pair<Marker, MarkerExtra> object) {
        if (fragment == null) {
            return;
        }

        if (object.second != null && object.second.getPlace() != null) {
            selectedPlace = object.second.getPlace();
        }

        // AED places get their own callout layout; every other marker uses the standard one.
        int layout_id = R.layout.map_callout;
        if (object != null && object.second != null && object.second.getPlace() != null && object.second.getPlace().getAnnotationImage() != null && object.second.getPlace().getAnnotationImage().equals("ShelterPinAed")) {
            layout_id = R.layout.map_callout_for_aed;
        }
        final LinearLayout callout = (LinearLayout) (AppConfig.getInstance().getMainActivity().getLayoutInflater()).inflate(layout_id, null);

        // The title id comes from the support library's resources, which is why it is not read
        // from the app's R.
        TextView title = (TextView) callout.findViewById(android.support.v4.R.id.title);
        title.setText(object.second.getTitle());

        TextView description = (TextView) callout.findViewById(R.id.description);
        description.setText(object.second.getSnippet());

        // ルート案内へ
        ImageButton route = (ImageButton) callout.findViewById(R.id.button_left);
        // The left button opens the route action sheet; inside a RouteFragment it only sends the
        // analytics event.
        route.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fragment != null) {
                    AppUtil.gaiSend(fragment.getActivity(), "ピン吹き出し左(ルート案内)選択");
                }

                if (!(fragment instanceof RouteFragment)) {
                    presentRouteGuidanceActionSheet(object);
                }
            }
        });

        // 避難所詳細へ
        LinearLayout shelterDetail = (LinearLayout) callout.findViewById(R.id.button_right);
        // The right button opens the place detail screen, again except inside a RouteFragment.
        shelterDetail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fragment != null) {
                    AppUtil.gaiSend(fragment.getActivity(), "ピン吹き出し右(避難所詳細)選択");
                }

                if (!(fragment instanceof RouteFragment)) {
                    presentPlaceFragment(object);
                }
            }
        });

        // 経路参照用にLayoutを反映する。
        if (fragment instanceof RouteFragment) {
            ImageView indicator = (ImageView) callout.findViewById(R.id.accessory_disclosure_indicator);

            route.setVisibility(View.GONE);
            shelterDetail.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);

            // 表示前にサイズを計測し直す。
            callout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        }

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);

        // Without the fragment's view the callout is not shown, although selectedPlace has already
        // been set above.
        if (fragment.getView() == null) {
            return;
        }
        final FrameLayout sublayout = ((FrameLayout) (fragment.getView().findViewById(R.id.map_layout)));
        // A large negative top margin keeps the callout out of sight while it is laid out and
        // measured.
        params.topMargin = -9999;
        params.leftMargin = 8;
        params.rightMargin = 8;

        callout.setLayoutParams(params);
        sublayout.addView(callout);

        LatLng coordinate = object.first.getPosition();
        // The marker's screen position is taken now and reused in the layout callback below.
        Point point = getMap().getProjection().toScreenLocation(coordinate);

        callout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int callout_width = callout.getMeasuredWidth();
                int callout_height = callout.getMeasuredHeight();

                // Removing the listener makes the positioning run once per callout.
                callout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // 吹き出しの位置を表示
                params.leftMargin = point.x - callout_width / 2;
                params.topMargin = point.y - callout_height - (int) (38 * fragment.getResources().getDisplayMetrics().density);
                callout.setLayoutParams(params);

                // LinearLayout callout をcalloutに代入
                CoreMapView.this.callout = callout;

                // View的な処理
                sublayout.removeView(callout);
                sublayout.addView(CoreMapView.this.callout);
                CoreMapView.this.callout.setVisibility(View.VISIBLE);
            }
        });

        // Any later camera change, pan or zoom, closes the callout once and restores the baseline
        // listener.
        getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (listener != null) {
                    listener.onPan();
                }

                clearCallout();
                if (getMap() != null) {
                    getMap().setOnCameraChangeListener(defaultCameraChangeListener);
                }
            }
        });
    }

    public Place getSelectedPlace() {
        return selectedPlace;
    }

    public void setSelectedPlace(Place place) {
        this.selectedPlace = place;
    }

    /**
     * Adds the travel icon, centered on the second terminal point, and records its position in
     * `markers` for animateRouteGuidanceTo.
     */
    public void addRouteGuidance(DirectionsResponse directions) {
        Pair<LatLng, LatLng> points = directions.getTerminalPoints();
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_travel);

        addMarker(points.second, null, null, icon, null, new Pair<Float, Float>(0.5f, 0.5f));
        indexForRouteGuidanceMarker = this.markers.size() - 1;
    }

    /**
     * Fits the camera to the whole path, then slides the travel marker to the second point of the
     * path. Paths with fewer than three points are ignored, as is an index beyond the current
     * list.
     */
    public void animateRouteGuidanceTo(final List<LatLng> path) {
        if (markers.size() <= indexForRouteGuidanceMarker) {
            return;
        }

        if (path.size() < 3) {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : path) {
            builder.include(point);
        }
        cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);

        // The marker moves only after the camera animation finishes; a cancelled animation leaves
        // it where it was.
        getMap().animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {

            @Override
            public void onFinish() {
                Pair<Marker, MarkerExtra> object = markers.get(indexForRouteGuidanceMarker);
                animateMarkerTo(object.first, path.get(1));
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Moves the marker in a straight line over 500 ms, one frame about every 16 ms. The linear
     * interpolator returns its input, so t is elapsed / 500; at 250 ms the marker is halfway. No
     * callback is made when it ends.
     */
    public void animateMarkerTo(final Marker marker, final LatLng latLng) {
        final LatLng start = marker.getPosition();
        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();
        final LinearInterpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {

            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                float t = interpolator.getInterpolation((float) elapsed / 500);
                double lng = t * latLng.longitude + (1 - t) * start.longitude;
                double lat = t * latLng.latitude + (1 - t) * start.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /**
     * Removes every drawn polyline from the map and starts a new list; an empty list returns
     * early.
     */
    public void clearPolylines() {
        if (polylines.size() < 1) {
            return;
        }

        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        polylines = new ArrayList<Polyline>();
    }

    /**
     * Replaces any drawn route with the one in the response.
     */
    public void drawPolylines(DirectionsResponse directions) {
        clearPolylines();

        addPolylines(directions.getPolylinePoints());
    }

    /**
     * Adds one line through the notes' last known locations in note order, skipping entries that
     * addMarkers(Person) also skips. Existing polylines are kept.
     */
    public void drawPolylines(Person person) {
        List<LatLng> path = new ArrayList<LatLng>();

        for (Note note : person.getNotes()) {
            if (note.getLastKnownLocation() == null || note.getLastKnownLocation().length() == 0) {
                continue;
            }
            String[] location = note.getLastKnownLocation().split(",");
            if (location.length != 2) {
                continue;
            }
            path.add(new LatLng(Double.valueOf(location[0]), Double.valueOf(location[1])));
        }

        addPolylines(path);
    }

    /**
     * Draws one polyline through the points and records it for clearPolylines. An empty list still
     * adds a polyline with no points.
     */
    private void addPolylines(List<LatLng> points) {
        PolylineOptions polylineOptions = new PolylineOptions();
        for (LatLng point : points) {
            polylineOptions.add(point);
        }

        // Alpha 166 of 255 draws the line at about 65 percent opacity; the width is in screen
        // pixels.
        polylineOptions.color(Color.argb(166, 125, 55, 211));
        polylineOptions.width(12f);

        Polyline polyline = getMap().addPolyline(polylineOptions);
        polylines.add(polyline);
    }

    /**
     * onPan comes from camera changes, onZoom from a zoom change seen while drawing, onClick from
     * a release without a pan, and onLongPress from the gesture detector.
     */
    public interface OnMapEventListener {
        public abstract void onPan();

        public abstract void onZoom();

        public abstract void onClick();

        public abstract void onLongPress();
    }

    /**
     * Called once when the animateMarker bounce ends; animateMarkerTo does not use it.
     */
    public interface OnMarkerAnimationListener {
        public abstract void onDone();
    }

    public void changeMapProviderType() {

    }

    /**
     * Overlays the activity's content frame with a sheet offering directions to the marker.
     * Tapping the background, cancel or the route button removes it; the route button also pushes
     * a RouteFragment with the marker extra onto the parent container. The parent fragment must be
     * a BaseContainerFragment.
     */
    private void presentRouteGuidanceActionSheet(final Pair<Marker, MarkerExtra> object) {
        if (fragment == null) {
            return;
        }

        actionSheet = (LinearLayout) (fragment.getActivity().getLayoutInflater()).inflate(R.layout.map_route_guidance_action_sheet, null);
        actionSheet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideRouteGuidanceActionSheet();
            }
        });
        Button button_route = (Button) actionSheet.findViewById(R.id.route_button);
        button_route.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AppUtil.gaiSend(fragment.getActivity(), "地図画面-ピン吹き出し左(ルート案内)-ここへの道順を表示する");
                hideRouteGuidanceActionSheet();

                Bundle bundle = new Bundle();
                // The extra travels as a Parcelable in the bundle, together with the back-button
                // label.
                bundle.putParcelable("marker_extra", object.second);
                bundle.putString("navigation_back_text", fragment.getString(R.string.navigation_back_button_label));

                RouteFragment routeFragment = new RouteFragment();
                routeFragment.setArguments(bundle);
                ((BaseContainerFragment) fragment.getParentFragment()).pushFragment(routeFragment, true);
            }
        });
        Button button_cancel = (Button) actionSheet.findViewById(R.id.cancel_button);
        button_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideRouteGuidanceActionSheet();
            }
        });

        View title_label = actionSheet.findViewById(android.support.v4.R.id.title);

        // AED markers show the sheet without its title label.
        if (object != null && object.second != null && object.second.getPlace() != null && object.second.getPlace().getAnnotationImage() != null && object.second.getPlace().getAnnotationImage().equals("ShelterPinAed")) {
            title_label.setVisibility(View.GONE);
        }

        FrameLayout sublayout = ((FrameLayout) (fragment.getActivity().findViewById(android.R.id.content)));
        sublayout.addView(actionSheet);
    }

    /**
     * Removes the sheet from the activity's content frame and drops the reference; the fragment
     * must still be attached for the lookup below.
     */
    private void hideRouteGuidanceActionSheet() {
        if (fragment == null && actionSheet == null) {
            return;
        }

        FrameLayout sublayout = ((FrameLayout) (fragment.getActivity().findViewById(android.R.id.content)));
        sublayout.removeView(actionSheet);

        actionSheet = null;
    }

    /**
     * Opens the detail screen for the marker's extra through the parent container. When the host
     * is a PlaceMapFragment it is popped first, so the detail screen replaces it instead of
     * stacking on top of it.
     */
    private void presentPlaceFragment(Pair<Marker, MarkerExtra> object) {
        if (fragment == null) {
            return;
        }

        if (fragment instanceof PlaceMapFragment) {
            ((BaseContainerFragment) fragment.getParentFragment()).popFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("marker_extra", object.second);
        bundle.putString("navigation_back_text", fragment.getString(R.string.navigation_back_button_label));

        PlaceFragment placeFragment = new PlaceFragment();
        placeFragment.setArguments(bundle);
        ((BaseContainerFragment) fragment.getParentFragment()).pushFragment(placeFragment, true);
    }
}
