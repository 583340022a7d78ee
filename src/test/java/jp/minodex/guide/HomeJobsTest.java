/*
 * Robolectric tests that drive MainActivity through the Home tab on a 360×640 dp xhdpi screen
 * (720×1280 px). They cover the dashboard, hazard overlays, search and filters on the full map,
 * stored map tiles, location information, shelter detail, walking routes, AR and the compass, the
 * home point and settings. Each test starts the app through AppHost.start, waits for the home
 * screen, then acts through view clicks, map calls and simulated sensor or location events.
 * Asynchronous results are awaited with AppHost.idle and waitUntil. Singletons that live across
 * tests in one JVM, such as the location manager, the ActiveAndroid database and UserDefaults, are
 * reset around every test.
 */
package jp.minodex.guide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.map.TileImageProvider;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.disaster.otsu.AppHost;
import jp.minodex.disaster.otsu.MainActivity;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.fragment.PlaceFragment;
import jp.minodex.guide.fragment.PlaceMapFragment;
import jp.minodex.guide.fragment.PreferenceFragment;
import jp.minodex.guide.fragment.PreferenceHomeFragment;
import jp.minodex.guide.fragment.RouteFragment;
import jp.minodex.guide.fragment.SafetyEditFragment;
import jp.minodex.guide.view.ArDirectionIndicatorView;
import jp.minodex.guide.view.ArPlaceIndicatorView;

import static jp.minodex.disaster.otsu.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the Home tab, each reached from MainActivity as the user reaches it, with
 * the stand-in server answering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeJobsTest {

    @After
    public void waitForTheApp() {
        AppHost.quiesce();
    }

    /**
     * As in a new process: the location trackers and the database of an earlier test in this JVM
     * are let go (both are static), once that test's place answers have been stored.
     */
    @Before
    public void freshProcess() throws InterruptedException {
        letEarlierTestsGo();
    }

    /**
     * Stops location tracking first so no new fetches begin. It then polls every thread's stack
     * for a PlaceFetcher frame and joins each one it finds for up to 5 s. Finding one sets quiet
     * to -1, which the loop increment turns back to 0, so three clean passes in a row, 50 ms
     * apart, are needed. The whole wait gives up after 10 s of wall-clock time. Only then is the
     * database disposed and opened again, so stored answers are not cut off mid-write.
     */
    static void letEarlierTestsGo() throws InterruptedException {
        CoreLocationManager.getInstance().stop();
        // An answer's thread starts the thread that stores it: wait until none is seen three
        // times in a row.
        long end = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; quiet++) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (java.util.Arrays.toString(thread.getStackTrace()).contains("PlaceFetcher")) {
                    thread.join(5000);
                    quiet = -1;
                }
            }
            Thread.sleep(50);
        }
        ActiveAndroid.dispose();
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
    }

    /** The home point outlives a test in this JVM (UserDefaults keeps its preferences): unset it. */
    @After
    public void noHomePoint() {
        // -1 for both coordinates is what these tests treat as no home point; the AR and compass
        // tests set their own home before asserting on it.
        UserDefaults.getInstance().setHomeLatitude(-1);
        UserDefaults.getInstance().setHomeLongitude(-1);
    }

    @Test
    public void dashboardShowsNearbySheltersElevationAndFeed() throws Exception {
        MainActivity activity = AppHost.start();
        HomeFragment home = waitForHome(activity);

        // Places within the default 1 km of city hall (長等小学校 is 1.2 km away), with the
        // "other facilities" of the second request merged in.
        List<String> pins = pinTitles(home);
        // The first request gives the schools and the second gives the other facilities, such as
        // 大津市役所; both must appear.
        assertTrue(pins.toString(), pins.contains("中央小学校") && pins.contains("平野小学校") && pins.contains("大津市役所"));
        assertFalse(pins.contains("長等小学校"));
        // A list equal in size to its set has no duplicates, so no place from the two merged
        // requests was pinned twice.
        assertEquals("each place once: " + pins, pins.size(), new java.util.HashSet<>(pins).size());
        // The template takes the radius (1) and the number of pins counted on the map, so the
        // summary must agree with the markers.
        assertEquals(activity.getString(R.string.map_place_summary_template, 1, pins.size()), text(home, R.id.place_summary_view));
        assertEquals(String.format(activity.getString(R.string.map_elevation_current_location_template), 111.5), text(home, R.id.elevation_view));

        // The ticker starts with the first feed entry; a tap opens its detail.
        View ticker = home.getView().findViewById(R.id.regional_info_view).findViewById(R.id.content_view);
        // The ticker shows the feed's first entry; tapping it must open CommonsDetailFragment
        // carrying that entry, checked by its id.
        assertEquals("【大津市】高齢者等避難", ((TextView) ticker.findViewById(android.support.v4.R.id.text)).getText().toString());
        ticker.performClick();
        Fragment detail = waitForScreen(activity, CommonsDetailFragment.class);
        assertEquals("c0a1f3e2b4d5", ((jp.minodex.core.json.commons.Commons) detail.getArguments().getParcelable("commons")).getId());
    }

    @Test
    public void otsuHazardOverlaysZoomMessageAndLegend() throws Exception {
        MainActivity activity = AppHost.start();
        HomeFragment home = waitForHome(activity);
        GoogleMap map = home.getMapView().getMap();

        home.getView().findViewById(R.id.otsu_top_landslide_button).performClick();
        AppHost.idle(100);
        // Choosing a hazard layer zooms the camera in to at least 14, the level below which the
        // full map hides hazard layers.
        assertTrue(map.getCameraPosition().zoom >= 14f);
        // hazardLayers lists only z-indexes above 0, sorted, so the base tile overlay at 0 never
        // appears in these strings.
        assertEquals("[5.0, 6.0]", hazardLayers(map).toString());
        // A layer's tiles come from the server for the area under the camera.
        TileProvider landslide = overlay(map, 6f).getTileProvider();
        // 14375 and 6489 are 28751 and 12978 (city hall's zoom-15 tile, used below) halved and
        // rounded down. This makes it the zoom-14 tile that contains city hall.
        assertNotEquals(TileProvider.NO_TILE, landslide.getTile(14375, 6489, 14));

        // Seismic intensity replaces the "assumption" layers and its button alone is on.
        home.getView().findViewById(R.id.otsu_top_semistic_intencity_button).performClick();
        AppHost.idle(100);
        assertEquals("[2.1]", hazardLayers(map).toString());
        assertFalse(home.getView().findViewById(R.id.otsu_top_landslide_button).isSelected());
        assertTrue(home.getView().findViewById(R.id.otsu_top_semistic_intencity_button).isSelected());

        // On the full map, zooming out below 14 hides the layers with a message.
        openMap(activity, home);
        // The zoom is changed around the current target so only the zoom level differs between the
        // two checks.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 11f));
        AppHost.idle(100);
        assertEquals("[]", hazardLayers(map).toString());
        assertEquals(activity.getString(R.string.map_zoom_up_message_for_hazard), text(home, R.id.map_zoom_message_text_for_hazard));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 15f));
        AppHost.idle(100);
        assertEquals("[2.1]", hazardLayers(map).toString());
        assertFalse(home.getView().findViewById(R.id.map_zoom_message_for_hazard).isShown());

        home.getView().findViewById(R.id.map_button_legend).performClick();
        AppHost.idle(100);
        Fragment modal = activity.getSupportFragmentManager().findFragmentByTag("modal");
        assertTrue(String.valueOf(modal), modal instanceof BrowserFragment);
        assertTrue(modal.getArguments().getString("url_string").endsWith("otsu_hazard_legend.html"));
    }

    @Test
    public void fullMapSearchesAgainAtTheCentreAndHereAndOpensTheAlerts() throws Exception {
        MainActivity activity = AppHost.start();
        HomeFragment home = waitForHome(activity);
        openMap(activity, home);
        // Opening the full map hides the tab bar.
        assertEquals(View.GONE, activity.findViewById(R.id.tab_bar).getVisibility());
        assertEquals(activity.getString(R.string.map_initial_title_label), text(home, R.id.navigation_title, android.support.v4.R.id.title));

        // Search again at the centre of the map, moved to 唐崎.
        home.getMapView().getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.0462, 135.8590), 15f));
        AppHost.idle(100);
        // The first search moves the pins to the map centre near 唐崎, so 中央小学校 around the device
        // must drop out. The second search returns to the device and the 唐崎 school must drop out.
        // Together they show that each search replaces the pins rather than adding to them.
        searchAgain(activity, home, R.id.search_again_map_location_button);
        waitUntil("places around the map centre", () -> pinTitles(home).contains("唐崎小学校"));
        assertFalse(pinTitles(home).contains("中央小学校"));

        // And again at the device location.
        searchAgain(activity, home, R.id.search_again_current_location_button);
        waitUntil("places around the device", () -> pinTitles(home).contains("中央小学校"));
        assertFalse(pinTitles(home).contains("唐崎小学校"));

        // The weather button opens the current JMA alert of the area.
        View weather = home.getView().findViewById(R.id.map_button_weather);
        waitUntil("the weather button", weather::isShown);
        weather.performClick();
        Fragment detail = waitForScreen(activity, CommonsDetailFragment.class);
        assertEquals("WeatherEmergencyWarningsAndWarningsAndAdvisories", detail.getArguments().getString("category"));
    }

    @Test
    public void categoryFiltersAndAedOnly() throws Exception {
        MainActivity activity = AppHost.start();
        HomeFragment home = waitForHome(activity);
        openMap(activity, home);

        // The first filter (指定避難所: the schools) off.
        home.getView().findViewById(R.id.map_button_filter).performClick();
        AppHost.idle(100);
        View sheet = activity.findViewById(R.id.first_row);
        sheet.findViewById(R.id.first_button).performClick();
        // The pins are redrawn asynchronously after the filter changes, so the test waits for a
        // non-empty set before reading it.
        waitUntil("the pins redrawn", () -> !pinTitles(home).isEmpty());
        List<String> pins = pinTitles(home);
        assertFalse(pins.toString(), pins.contains("中央小学校"));
        assertTrue(pins.toString(), pins.contains("中央学区グラウンド"));
        assertEquals("each place once: " + pins, pins.size(), new java.util.HashSet<>(pins).size());
        activity.findViewById(R.id.close_button).performClick();

        // AED only: the AED places of the area, merged in.
        View aed = home.getView().findViewById(R.id.map_button_aed);
        aed.performClick();
        waitUntil("AED pins", () -> pinTitles(home).contains("中央市民センター AED"));
        for (String title : pinTitles(home)) {
            // Every titled pin must be an AED while AED-only mode is on; the AED places are looked
            // up for the area and merged in.
            assertTrue(title, title.endsWith(" AED"));
        }
        // AED off on the map moved to 唐崎: the places there, the other facilities too, with the
        // filters as they were.
        home.getMapView().getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.0435, 135.8614), 15f));
        AppHost.idle(100);
        aed.performClick();
        waitUntil("the shelters back", () -> pinTitles(home).containsAll(java.util.Arrays.asList("唐崎学区グラウンド", "コンビニエンスストア 唐崎店")));
        // The extra idle lets later answers land, so a pin added late would still be caught by the
        // check below.
        AppHost.idle(500);
        pins = pinTitles(home);
        // The first filter, switched off above, still applies after AED mode ends, which is why
        // 唐崎小学校 must be absent. Places around the old centre must be gone too.
        assertFalse(pins.toString(), pins.contains("中央学区グラウンド") || pins.contains("唐崎小学校") || pins.contains("中央市民センター AED") || pins.contains("大津市役所"));

        // Where no AED is near, a toast and the button goes off again.
        moveDevice(35.0462, 135.8590);
        // The device is moved to a point with no AED nearby. The empty answer must show the toast
        // and deselect the button rather than leave it on.
        aed.performClick();
        waitUntil("the not-found toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("現在、登録情報は見つかりませんでした。", ShadowToast.getTextOfLatestToast());
        assertFalse(aed.isSelected());
    }

    @Test
    public void gsiTileStyleFetchesAndStoresTiles() throws Exception {
        // The shadowed external storage is marked mounted so the tile provider can write files
        // under it.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        MainActivity activity = AppHost.start();
        HomeFragment home = waitForHome(activity);
        openMap(activity, home);

        home.getView().findViewById(R.id.map_button_tile).performClick();
        AppHost.idle(100);
        // The pale style's button sits inside its own row in the tile chooser, so the row is
        // looked up first.
        activity.findViewById(R.id.pale).findViewById(R.id.button).performClick();
        AppHost.idle(100);
        assertTrue(home.getView().findViewById(R.id.map_gsi_copyright).isShown());
        // The GSI base layer is the overlay at z-index 0, beneath every hazard layer.
        TileOverlay base = overlay(home.getMapView().getMap(), 0f);
        assertTrue(base.getTileProvider() instanceof TileImageProvider);

        // The tile of city hall at zoom 15.
        Tile tile = base.getTileProvider().getTile(28751, 12978, 15);
        assertNotEquals(TileProvider.NO_TILE, tile);
        java.io.File stored = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                "Android/data/" + activity.getPackageName() + "/files/map/pale/15/28751/12978");
        assertTrue(stored.getPath(), stored.isFile());
        assertEquals(stored.length(), tile.data.length);
    }

    @Test
    public void locationInformationOfTheNearestPlace() throws Exception {
        MainActivity activity = AppHost.start();
        HomeFragment home = waitForHome(activity);
        openMap(activity, home);

        // The map centre on 平野小学校 (flood level 1, altitude 135.3 m).
        home.getMapView().getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(34.9967, 135.8650), 16f));
        AppHost.idle(100);
        home.getView().findViewById(R.id.map_button_information).performClick();
        View name = activity.findViewById(R.id.location_name_row);
        waitUntil("the information", name::isShown);
        assertEquals("平野小学校", ((TextView) name.findViewById(android.support.v4.R.id.text)).getText().toString());
        // The altitude of 135.3 m is shown in whole metres.
        assertEquals("135m", ((TextView) activity.findViewById(R.id.elevation_row).findViewById(android.support.v4.R.id.text)).getText().toString());
        // The expected titles come from the app's own string arrays, indexed by level: flood level
        // 1 takes entry [1] and no tsunami level takes entry [0].
        assertEquals(activity.getResources().getStringArray(R.array.information_flood_str_list)[1],
                ((TextView) activity.findViewById(R.id.jmx_row).findViewById(android.support.v4.R.id.title)).getText().toString());
        assertEquals(activity.getResources().getStringArray(R.array.information_tsunami_str_list)[0],
                ((TextView) activity.findViewById(R.id.l_alert_row).findViewById(android.support.v4.R.id.title)).getText().toString());
    }

    @Test
    public void shelterDetailFromAPin() throws Exception {
        MainActivity activity = AppHost.start();
        HomeFragment home = waitForHome(activity);
        openMap(activity, home);
        openCallout(home, "中央小学校").findViewById(R.id.button_right).performClick();
        PlaceFragment place = waitForScreen(activity, PlaceFragment.class);
        AppHost.idle(100);

        List<String> rows = new ArrayList<>();
        // The place's ListView is the first child of list_layout. Rows are built through the
        // adapter rather than read from the screen, so rows off-screen are read too.
        ListView list = (ListView) ((ViewGroup) place.getView().findViewById(R.id.list_layout)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.description)).getText().toString().trim());
        }
        assertEquals("[中央小学校, 洪水 津波 標高104.4m, 350人, 地域防災担当, 小学校, 滋賀県大津市中央二丁目2-2, 077-501-1007, 0800-100-2000, 毛布・飲料水・非常食]", rows.toString());

        // Phone: confirm, then the dialler with the number.
        list.getAdapter().getView(6, null, list).performClick();
        activity.findViewById(R.id.phone_button).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:077-501-1007", dial.getDataString());

        // Safety enrolment with this place (the profile is asked for first).
        place.getView().findViewById(R.id.safety_enroll_button).performClick();
        AppHost.idle(100);
        Fragment modal = activity.getSupportFragmentManager().findFragmentByTag("modal");
        assertTrue(String.valueOf(modal), modal instanceof SafetyEditFragment);
        assertEquals("中央小学校", ((jp.minodex.core.json.minodex.Place) modal.getArguments().getParcelable("place")).getTitle());
        // Back closes the enrolment modal so the place list is on top again for the address row.
        activity.onBackPressed();
        AppHost.idle(100);

        // The address opens the place on its map.
        list.getAdapter().getView(5, null, list).performClick();
        PlaceMapFragment placeMap = waitForScreen(activity, PlaceMapFragment.class);
        assertEquals("中央小学校", ((jp.minodex.core.json.minodex.Place) placeMap.getArguments().getParcelable("place")).getTitle());
    }

    @Test
    public void walkingRouteToATappedPlace() throws Exception {
        MainActivity activity = AppHost.start();
        HomeFragment home = waitForHome(activity);
        openMap(activity, home);
        openCallout(home, "平野小学校").findViewById(R.id.button_left).performClick();
        AppHost.idle(100);
        activity.findViewById(R.id.route_button).performClick();
        RouteFragment route = waitForScreen(activity, RouteFragment.class);
        // The route map and its polyline both arrive asynchronously, so the wait checks for the
        // map before its polylines.
        waitUntil("the route", () -> route.getMapView().getMap() != null && !route.getMapView().getMap().getPolylines().isEmpty());

        Polyline line = route.getMapView().getMap().getPolylines().get(0);
        List<LatLng> points = line.getPoints();
        // The route starts at the device (AppHost.LATITUDE) and ends at 平野小学校's latitude of
        // 34.9967, each within 1e-4 degrees.
        assertEquals(AppHost.LATITUDE, points.get(0).latitude, 1e-4);
        assertEquals(34.9967, points.get(points.size() - 1).latitude, 1e-4);
        List<String> pins = pinTitles(route.getMapView().getMap());
        assertTrue(pins.toString(), pins.contains("現在地") && pins.contains("平野小学校"));
        assertFalse(text(route, R.id.navigation_title, android.support.v4.R.id.title).isEmpty());

        // Left and come back to: the route is fetched and drawn again.
        route.onPause();
        route.onResume();
        AppHost.idle(2000);
        assertFalse(route.getMapView().getMap().getPolylines().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void arShowsPlacesWithTheSensorsAndAnAlertWithoutThem() throws Exception {
        MainActivity activity = AppHost.start();
        HomeFragment home = waitForHome(activity);
        openMap(activity, home);

        // No orientation sensors: the alert, and the map stays.
        home.getView().findViewById(R.id.map_button_ar).performClick();
        AppHost.idle(100);
        View ok = activity.findViewById(R.id.ok_button);
        assertTrue(ok != null && ok.isShown());
        ok.performClick();
        assertTrue(home.getView().findViewById(R.id.map_container).isShown());

        SensorManager sensors = openAr(activity, home);
        // A first heading of north gives the labels a position to move from.
        face(sensors, 0, false);

        // The place labels draw; facing 中央小学校 (about 314°; 300° is near enough) brings its label onto the screen.
        ViewGroup ar = (ViewGroup) home.getView().findViewById(R.id.ar_subview_container);
        waitUntil("the place labels", () -> label(ar, "中央小学校") != null);
        View label = label(ar, "中央小学校");
        Bitmap drawn = Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888);
        label.draw(new Canvas(drawn));
        // The label is compared with an empty bitmap of the same size, so any drawn pixel makes
        // the check pass.
        assertFalse(drawn.sameAs(Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888)));
        float north = label.getX();
        face(sensors, 300, false);
        // 720 px is the screen width: 360 dp at xhdpi's factor of 2. Facing 300° must move the
        // label, and keep it on screen.
        assertTrue(north + " then " + label.getX(), label.getX() != north && label.getX() > 0 && label.getX() < 720);

        // A tapped pin: its elevation and distance (about 590 m).
        openCallout(home, "中央小学校");
        TextView title = (TextView) home.getView().findViewById(R.id.ar_information_title);
        waitUntil("the selected place", () -> "中央小学校".equals(title.getText().toString()));
        // 5[89]\d accepts 580 to 599 m, around the expected 590 m.
        assertTrue(text(home, R.id.ar_information_description), text(home, R.id.ar_information_description).matches("標高 104.4m 距離 5[89]\\dm"));

        // The home button: the home point here, then AR again, with the distance home.
        home.getView().findViewById(R.id.map_button_home).performClick();
        waitUntil("the home picker", () -> activity.getSupportFragmentManager().findFragmentByTag("modal") instanceof PreferenceHomeFragment);
        View picker = activity.getSupportFragmentManager().findFragmentByTag("modal").getView();
        AppHost.idle(500);
        // The home point is set to the device's own location, so the distance home below must come
        // out as 0 m.
        picker.findViewById(R.id.enroll_current_location_button).performClick();
        AppHost.idle(2000);
        picker.findViewById(R.id.right_button).performClick();
        waitUntil("AR again", () -> home.getView().findViewById(R.id.ar_view_container).isShown() && home.getMapView().isShown());
        // face always returns true, so it can sit inside the condition. It sends a fresh heading
        // on each poll until the title switches to the home label.
        waitUntil("the distance home", () -> face(sensors, 300, false) && activity.getString(R.string.ar_information_home).equals(title.getText().toString()));
        assertEquals("距離 0m", text(home, R.id.ar_information_description));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void compassWhenLaidFlat() throws Exception {
        // Unpaused, Robolectric's Choreographer moves the clock a frame on at each frame asked
        // for; the dial's animation, started anew by every 210 ms render, asks without end, so
        // an idle never returns. Paused, frames come as idle moves the clock.
        ShadowChoreographer.setPaused(true);
        MainActivity activity = AppHost.start();
        HomeFragment home = waitForHome(activity);
        // A home point about 590 m from the device, so the compass has a home indicator to show.
        UserDefaults.getInstance().setHomeLatitude(35.01);
        UserDefaults.getInstance().setHomeLongitude(135.86);
        openMap(activity, home);
        SensorManager sensors = openAr(activity, home);
        openCallout(home, "中央小学校");
        // Laid flat, the app shows the compass instead of the place labels.
        face(sensors, 90, true);
        // A further render at this heading: the last animations then run from and to its angles.
        AppHost.idle(500);

        // Facing east: the dial turned back 90°, the place (about 314°) at 224°, home shown.
        View compass = home.getView().findViewById(R.id.ar_compass_container);
        assertTrue(compass.isShown());
        // A dial turned back by the heading reads -90 for 90°.
        assertEquals(-90, angle(compass.findViewById(R.id.ar_compass_direction)), 0.5);
        // 314° minus the 90° heading gives 224°. In the -180 to 180 range from angle() that is 224
        // - 360 = -136.
        assertEquals(-136, angle(compass.findViewById(R.id.ar_compass_place_indicator_container)), 1.5);
        assertTrue(compass.findViewById(R.id.ar_compass_home_indicator_container).isShown());
        assertEquals(activity.getString(R.string.ar_compass_distance_title), text(home, R.id.ar_compass_distance_text_title));
        // The compass shows the selected place's distance without its unit, which is a separate
        // view.
        assertTrue(text(home, R.id.ar_compass_distance_text_description).matches("5[89]\\d"));
        assertEquals("m", text(home, R.id.ar_compass_distance_text_unit));
    }

    @Test
    public void homePointIsSavedAndShownAgain() throws Exception {
        MainActivity activity = AppHost.start();
        HomeFragment home = waitForHome(activity);
        openSettings(home);
        PreferenceHomeFragment picker = openHomePicker(activity);

        picker.getView().findViewById(R.id.enroll_current_location_button).performClick();
        AppHost.idle(2000);
        picker.getView().findViewById(R.id.right_button).performClick();
        AppHost.idle(100);
        // The point is saved when right_button is tapped, and the picker modal then closes.
        assertEquals(AppHost.LATITUDE, UserDefaults.getInstance().getHomeLatitude(), 1e-9);
        assertEquals(AppHost.LONGITUDE, UserDefaults.getInstance().getHomeLongitude(), 1e-9);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("modal") == null);

        // Shown again, then moved by a long press.
        PreferenceHomeFragment again = openHomePicker(activity);
        GoogleMap map = ((jp.minodex.core.map.CoreMapView) again.getView().findViewById(R.id.map)).getMap();
        // Reopened, the picker must show one marker at the saved point. A long press on the map
        // moves it, and confirming must save the new coordinates.
        waitUntil("the saved point", () -> !map.getMarkers().isEmpty());
        AppHost.idle(2000);
        assertEquals(AppHost.LATITUDE, map.getMarkers().get(0).getPosition().latitude, 1e-4);
        map.performMapLongClick(new LatLng(35.01, 135.86));
        AppHost.idle(2000);
        again.getView().findViewById(R.id.right_button).performClick();
        AppHost.idle(100);
        assertEquals(35.01, UserDefaults.getInstance().getHomeLatitude(), 1e-9);
        assertEquals(135.86, UserDefaults.getInstance().getHomeLongitude(), 1e-9);
    }

    @Test
    public void settingsButtonOpensTheSettings() throws Exception {
        MainActivity activity = AppHost.start();
        HomeFragment home = waitForHome(activity);
        openSettings(home);
        PreferenceFragment settings = waitForScreen(activity, PreferenceFragment.class);
        assertTrue(settings.getView().isShown());
        // Back: the home screen again, its places drawn anew, the other facilities among them.
        settings.getView().findViewById(R.id.left_button).performClick();
        // The screen is looked up again on each poll, because returning from settings gives the
        // tab a new HomeFragment.
        waitUntil("the pins again", () -> screen(activity) instanceof HomeFragment && pinTitles((HomeFragment) screen(activity)).contains("大津市役所"));
    }

    // ---- helpers ----

    /** With an accelerometer and a magnetic sensor, AR from the full map, its directions in place. */
    private static SensorManager openAr(MainActivity activity, HomeFragment home) {
        // Registering both sensors lets AR start rather than show the alert. Four
        // ArDirectionIndicatorViews appear once AR has laid out its directions.
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        home.getView().findViewById(R.id.map_button_ar).performClick();
        ViewGroup ar = (ViewGroup) home.getView().findViewById(R.id.ar_subview_container);
        waitUntil("the compass directions", () -> count(ar, ArDirectionIndicatorView.class) == 4);
        return sensors;
    }

    /**
     * The device facing bearing (degrees from north), laid flat or held up; held up, it leans back
     * a little as in a hand (held exactly upright, the heading is undefined and comes out 0).
     */
    private static boolean face(SensorManager sensors, double bearing, boolean flat) {
        // The field's horizontal part, 30 units long, points toward magnetic north relative to the
        // device. Facing 90° gives x = -30 and north ≈ 0. Laid flat, gravity lies along z and the
        // field is (x, north, -35). Held up, gravity lies mostly along y and the northward part
        // moves to -z, with a small z tilt in gravity.
        float x = (float) (-30 * Math.sin(Math.toRadians(bearing))), north = (float) (30 * Math.cos(Math.toRadians(bearing)));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), flat ? new float[]{0f, 0f, 9.8f} : new float[]{0f, 9.8f, 1f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), flat ? new float[]{x, north, -35f} : new float[]{x, 0f, -north}).build());
        // Each pair of events is followed by an idle so the views move before the caller reads
        // them.
        AppHost.idle(500);
        return true;
    }

    private static View label(ViewGroup ar, String title) {
        for (int i = 0; i < ar.getChildCount(); i++) {
            // Returns the first ArPlaceIndicatorView whose place has this title, or null when none
            // has been added yet.
            if (ar.getChildAt(i) instanceof ArPlaceIndicatorView && title.equals(((ArPlaceIndicatorView) ar.getChildAt(i)).getPlace().getTitle())) {
                return ar.getChildAt(i);
            }
        }
        return null;
    }

    /** The angle (-180 to 180) at which the view's rotation animation ends. */
    private static double angle(View view) {
        Animation animation = view.getAnimation();
        Transformation end = new Transformation();
        // The transformation at start plus duration is the animation's final state, whatever the
        // clock reads now.
        animation.getTransformation(animation.getStartTime() + animation.getDuration(), end);
        float[] m = new float[9];
        end.getMatrix().getValues(m);
        // A rotation matrix holds sin θ in MSKEW_Y and cos θ in MSCALE_X, so atan2 of the two
        // gives θ. For -90°, sin = -1 and cos = 0.
        return Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
    }

    static HomeFragment waitForHome(MainActivity activity) {
        // The home screen counts as ready only once its place summary is shown.
        waitUntil("the home screen", () -> screen(activity) instanceof HomeFragment && screen(activity).getView().findViewById(R.id.place_summary_view).isShown());
        HomeFragment home = (HomeFragment) screen(activity);
        // The elevation and feed wait only when the activity reports a network, since without one
        // they never arrive.
        if (activity.isNetworkConnected()) {
            waitUntil("the elevation and alerts", () -> home.hasElevation() && home.hasLabel());
        }
        AppHost.idle(500);
        return home;
    }

    private static Fragment screen(MainActivity activity) {
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tab_bar);
        // The first child of the tab bar is tagged with the name of the Home tab's container
        // fragment. Its child manager holds the screen now shown in container_framelayout.
        Fragment container = activity.getSupportFragmentManager().findFragmentByTag((String) tabs.getChildAt(0).getTag());
        return container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T waitForScreen(MainActivity activity, Class<T> type) {
        // The screen must also be resumed, so its views are attached and take clicks.
        waitUntil(type.getSimpleName(), () -> type.isInstance(screen(activity)) && screen(activity).isResumed());
        return (T) screen(activity);
    }

    /** A tap on the home map opens the full map; it takes taps on pins from 1 s on. */
    static void openMap(MainActivity activity, HomeFragment home) {
        View map = home.getMapView();
        long t = SystemClock.uptimeMillis();
        // MotionEvent.obtain takes the down time and then the event time, so the two events make
        // one 50 ms tap at (10, 10).
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // 1200 ms covers the 1 s before the full map takes taps on its pins.
        AppHost.idle(1200);
        assertTrue(home.getView().findViewById(R.id.map_container).isShown());
    }

    static void searchAgain(MainActivity activity, HomeFragment home, int buttonId) {
        // right_button opens the search-again choices; buttonId picks where to search.
        home.getView().findViewById(R.id.right_button).performClick();
        AppHost.idle(100);
        activity.findViewById(buttonId).performClick();
        AppHost.idle(100);
    }

    /** A tap on the pin; again while the map still ignores taps (it takes them 1 s after each relayout). */
    private static View openCallout(HomeFragment home, String title) {
        // The deadline uses wall-clock time because AppHost.idle may move the simulated clock. If
        // no marker has the title, the loop keeps idling until the AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (home.getMapView().getCallout() == null || !home.getMapView().getCallout().isShown()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no callout for " + title);
            }
            for (Marker marker : home.getMapView().getMap().getMarkers()) {
                if (title.equals(marker.getTitle())) {
                    home.getMapView().getMap().performMarkerClick(marker);
                    break;
                }
            }
            AppHost.idle(500);
        }
        return home.getMapView().getCallout();
    }

    private static void openSettings(HomeFragment home) {
        home.getView().findViewById(R.id.right_button_otsu).performClick();
        AppHost.idle(100);
    }

    private static PreferenceHomeFragment openHomePicker(MainActivity activity) {
        PreferenceFragment settings = waitForScreen(activity, PreferenceFragment.class);
        settings.getView().findViewById(R.id.pref_home).findViewById(R.id.content_view).performClick();
        waitUntil("the home picker", () -> activity.getSupportFragmentManager().findFragmentByTag("modal") instanceof PreferenceHomeFragment);
        AppHost.idle(500);
        return (PreferenceHomeFragment) activity.getSupportFragmentManager().findFragmentByTag("modal");
    }

    static void moveDevice(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers get the same fix, time-stamped now and with 10 m accuracy, so the new
        // location is reported whichever provider the app listens to.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
        AppHost.idle(100);
    }

    static List<String> pinTitles(HomeFragment home) {
        return pinTitles(home.getMapView().getMap());
    }

    private static List<String> pinTitles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Markers without a title are skipped.
            if (marker.getTitle() != null) {
                titles.add(marker.getTitle());
            }
        }
        return titles;
    }

    private static List<Float> hazardLayers(GoogleMap map) {
        List<Float> layers = new ArrayList<>();
        for (TileOverlay overlay : map.getTileOverlays()) {
            if (overlay.getZIndex() > 0) {
                layers.add(overlay.getZIndex());
            }
        }
        java.util.Collections.sort(layers);
        return layers;
    }

    private static TileOverlay overlay(GoogleMap map, float zIndex) {
        for (TileOverlay overlay : map.getTileOverlays()) {
            // Exact float equality works because the expected z-indexes are passed as the same
            // literals the overlays carry. An AssertionError follows when no overlay has this
            // index.
            if (overlay.getZIndex() == zIndex) {
                return overlay;
            }
        }
        throw new AssertionError("no layer " + zIndex);
    }

    private static int count(ViewGroup group, Class<?> type) {
        int n = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                n++;
            }
        }
        return n;
    }

    static String text(Fragment fragment, int... path) {
        View view = fragment.getView();
        // Each id is looked up inside the view found for the one before it, and the last view must
        // be a TextView.
        for (int id : path) {
            view = view.findViewById(id);
        }
        return ((TextView) view).getText().toString();
    }

}
