/*
 * Checks, under Robolectric with the app started through AppHost, the rules behind the Home
 * screen: how place request URLs are built from location, radius, limit and filter string, when a
 * pin gets a high icon, how place levels become star rows, where map tiles are stored and read
 * back, and what Home shows with no network. Most tests start MainActivity, wait for the Home
 * fragment, then drive it through helpers shared with HomeJobsTest (moveDevice, searchAgain,
 * pinTitles, text). UserDefaults is a process-wide singleton, so the radius and limit changed here
 * are put back after each test.
 */
package jp.minodex.guide;

import android.app.DownloadManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.json.minodex.PlaceResponse;
import jp.minodex.core.map.MarkerExtra;
import jp.minodex.core.map.TileImageProvider;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.disaster.otsu.AppHost;
import jp.minodex.disaster.otsu.MainActivity;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.fragment.PlaceFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.minodex.guide.HomeJobsTest.letEarlierTestsGo;
import static jp.minodex.guide.HomeJobsTest.moveDevice;
import static jp.minodex.guide.HomeJobsTest.openMap;
import static jp.minodex.guide.HomeJobsTest.pinTitles;
import static jp.minodex.guide.HomeJobsTest.searchAgain;
import static jp.minodex.guide.HomeJobsTest.text;
import static jp.minodex.guide.HomeJobsTest.waitForHome;
import static jp.minodex.disaster.otsu.AppHost.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the Home jobs rest on: the place request (radius, limit, filters, the wider radius
 * when nothing is near), the _high pin, the levels of a place, the tile store, and home offline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeRulesTest {

    @After
    public void waitForTheApp() {
        // Runs after each test so that whatever AppHost.quiesce settles is done before another
        // test starts.
        AppHost.quiesce();
    }

    @Before
    public void freshProcess() throws InterruptedException {
        // Before each test HomeJobsTest.letEarlierTestsGo runs; it can throw InterruptedException,
        // so it may block while earlier work finishes.
        letEarlierTestsGo();
    }

    /** The settings outlive a test in this JVM (UserDefaults keeps its preferences): put them back. */
    @After
    public void defaultSettings() {
        // 1 and 25 are the values the other expectations start from, as in the rad/1/limit/25 URLs
        // below and the radius 1 in the offline summary.
        UserDefaults.getInstance().setRadius(1);
        UserDefaults.getInstance().setLimit(25);
    }

    @Test
    public void placeRequestsCarryRadiusLimitAndFiltersAndWidenWhenNothingIsNear() throws Exception {
        MainActivity activity = AppHost.start();
        HomeFragment home = waitForHome(activity);
        Location here = location(AppHost.LATITUDE, AppHost.LONGITUDE);
        // The expected URLs put AppHost.LATITUDE and LONGITUDE in the path with six decimals, then
        // append rad/<radius>/limit/<limit>/page/1 and the filter part.
        String base = "https://" + AppConfig.getInstance().getHostname() + "/v/3/shelter/index/lat/35.004500/lng/135.868600/";
        // The boolean picks the filter form: true gives exclude/<list>, false gives only/<list>;
        // the limit 25 is not an argument but comes from UserDefaults.
        assertEquals(base + "rad/1/limit/25/page/1/exclude/6,9", URLStringFactory.URLStringForPlaces(here, 1, "6,9", true));
        assertEquals(base + "rad/3/limit/25/page/1/only/9", URLStringFactory.URLStringForPlaces(here, 3, "9", false));
        // An empty filter string still yields a trailing exclude/ segment.
        assertEquals(base + "rad/1/limit/25/page/1/exclude/", URLStringFactory.URLStringForPlaces(here, 1, "", true));

        // The limit is read from UserDefaults when the URL is built: setting 3 makes the next URL
        // carry limit/3, and 25 is restored straight after so the searches below use it.
        UserDefaults.getInstance().setLimit(3);
        assertEquals(base + "rad/2/limit/3/page/1/exclude/6,9", URLStringFactory.URLStringForPlaces(here, 2, "6,9", true));
        UserDefaults.getInstance().setLimit(25);

        // The settings' radius: 2 km reaches 長等小学校 (1.2 km away).
        UserDefaults.getInstance().setRadius(2);
        // The search takes radius 2 from the settings, not from an argument; the summary then
        // holds the template filled with 2 and the number of pins.
        searchAgainHere(activity, home);
        waitUntil("places within 2 km", () -> pinTitles(home).contains("長等小学校"));
        assertEquals(activity.getString(R.string.map_place_summary_template, 2, pinTitles(home).size()), text(home, R.id.place_summary_view));

        // Nothing within the radius: the request is repeated with the server's wider radius.
        UserDefaults.getInstance().setRadius(1);
        // Nothing lies within 1 km of this new position, so the expected pins can only come from
        // the repeated request with the wider radius, and the school near the old position must be
        // gone.
        moveDevice(35.1300, 135.9110);
        searchAgainHere(activity, home);
        waitUntil("the places of the wider radius", () -> pinTitles(home).contains("堅田小学校"));
        assertFalse(pinTitles(home).contains("長等小学校"));
    }

    @Test
    public void aPinIsHighWhenThePlaceIsMoreThanSixMetresAboveTheDevice() throws Exception {
        MainActivity activity = AppHost.start();
        HomeFragment home = waitForHome(activity);
        // City hall stands at 111.5 m: 平野小学校 (135.3 m) is high, 中央公園 (116.4 m) is not.
        assertEquals(R.drawable.map_shelter_pin_red_high, icon(home, "平野小学校"));
        assertEquals(R.drawable.map_shelter_pin_brown, icon(home, "中央公園"));

        // Exactly 6 m above is not high; no altitude is not high; the AED pin has its own.
        PlaceResponse response = new Gson().fromJson("{\"sections\":[{\"title\":\"null\",\"results\":["
                + place("A", "106", "ShelterPinRed") + "," + place("B", "106.1", "ShelterPinRed") + ","
                + place("C", null, "ShelterPinRed") + "," + place("D", "107", "ShelterPinAed") + "]}]}", PlaceResponse.class);
        // Filter index 8 is switched on before the markers are added; D's AED pin is then expected
        // among the markers.
        List<jp.minodex.core.map.Filter> filters = AppConfig.getInstance().defaultFilters();
        filters.get(8).setOn(true);
        // The device altitude passed here is 100.0: A at 106 is exactly 6 m above and stays plain
        // red, B at 106.1 is 6.1 m above and gets red_high, C has no altitude and stays plain, D
        // at 107 is 7 m above and gets the AED high icon.
        home.getMapView().addMarkers(response, filters, 100.0, new LatLng(AppHost.LATITUDE, AppHost.LONGITUDE));
        assertEquals(R.drawable.map_shelter_pin_red, icon(home, "A"));
        assertEquals(R.drawable.map_shelter_pin_red_high, icon(home, "B"));
        assertEquals(R.drawable.map_shelter_pin_red, icon(home, "C"));
        assertEquals(R.drawable.map_shelter_pin_aed_high, icon(home, "D"));
    }

    @Test
    public void theLastKnownFixIsTakenOnlyWhileRecent() throws Exception {
        AppHost.start();
        // Right after start, the location AppHost provides is recent, so the best last known
        // location carries the test latitude.
        Location fix = CoreLocationManager.getInstance().getBestLastKnownLocation();
        assertEquals(AppHost.LATITUDE, fix.getLatitude(), 1e-6);

        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location old = new Location(provider);
            old.setAccuracy(10);
            // Each provider gets a location with accuracy 10 but a time of AppConfig.MAX_TIME plus
            // 60 s in the past.
            old.setTime(System.currentTimeMillis() - AppConfig.MAX_TIME - 60000);
            shadowOf(locationManager).simulateLocation(old);
        }
        // With both providers' latest locations older than MAX_TIME, nothing is returned despite
        // their accuracy.
        assertNull(CoreLocationManager.getInstance().getBestLastKnownLocation());
    }

    @Test
    public void placeLevelsAreTheNumberBeforeTheSlashAsStars() throws Exception {
        MainActivity activity = AppHost.start();
        HomeFragment home = waitForHome(activity);
        // Storm "2/3" gives two stars, "0" none; an empty level has no entry.
        assertEquals("[L, 洪水★★ 津波 標高12.5m, 指定避難所]", detailRows(home, place("L", "12.5", "ShelterPinRed", "2/3", "0")).toString());
        // With the storm level empty only the tsunami entry remains, and "3" gives three stars.
        assertEquals("[L, 津波★★★ 標高12.5m, 指定避難所]", detailRows(home, place("L", "12.5", "ShelterPinRed", "", "3")).toString());
        // An AED place shows its caption (the distance) instead of the levels.
        assertEquals("[L, 距離120m, AED]", detailRows(home, place("L", "12.5", "ShelterPinAed", "1", "1")).toString());
    }

    @Test
    public void tilesAreKeptUnderStyleZoomXAndYAndReadBack() throws Exception {
        MainActivity activity = AppHost.start();
        waitForHome(activity);
        Context context = activity.getApplicationContext();

        // With external storage: <storage>/Android/data/<package>/files/map/<style>/<z>/<x>/<y>;
        // a stored tile is read back, not fetched.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The path is built by hand to the layout the provider reads: style relief, zoom 16, x 1,
        // y 2.
        File stored = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/files/map/relief/16/1/2");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), new byte[]{1, 2, 3});
        // getTile takes x, y, zoom: (1, 2, 16) maps to relief/16/1/2, and the three written bytes
        // come back as the tile data.
        assertArrayEquals(new byte[]{1, 2, 3}, new TileImageProvider(context, 256, 256, "map", "relief").getTile(1, 2, 16).data);

        // A fetched tile is stored there, and the four tiles of the next zoom are queued over https.
        Tile tile = new TileImageProvider(context, 256, 256, "map", "ort").getTile(57503, 25957, 16);
        File fetched = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/files/map/ort/16/57503/25957");
        assertArrayEquals(Files.readAllBytes(fetched.toPath()), tile.data);
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The next zoom's tiles are queued through DownloadManager in the background, so the
        // request count is polled until all four exist.
        waitUntil("the next zoom queued", () -> shadowOf(downloads).getRequestCount() == 4);
        List<String> queued = new ArrayList<>();
        // Request ids are tried from 0 upward, skipping ids with no request, until four URIs are
        // collected.
        for (long id = 0; queued.size() < 4; id++) {
            if (shadowOf(downloads).getRequest(id) != null) {
                queued.add(shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());
            }
        }
        // Sorted because the queueing order is not fixed; at zoom 17 the children of (57503,
        // 25957) are x 115006 and 115007 (2x and 2x+1) and y 51914 and 51915 (2y and 2y+1).
        java.util.Collections.sort(queued);
        assertEquals("[https://cyberjapandata.gsi.go.jp/xyz/ort/17/115006/51914.jpg, https://cyberjapandata.gsi.go.jp/xyz/ort/17/115006/51915.jpg, "
                + "https://cyberjapandata.gsi.go.jp/xyz/ort/17/115007/51914.jpg, https://cyberjapandata.gsi.go.jp/xyz/ort/17/115007/51915.jpg]", queued.toString());

        // Without external storage the app's own files hold it, named map#<style>#<z>#<x>#<y>.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed the provider looks in the app's private files, where the name joins
        // folder, style, zoom, x and y with '#'.
        try (java.io.FileOutputStream out = context.openFileOutput("map#relief#16#1#2", Context.MODE_PRIVATE)) {
            out.write(new byte[]{4, 5});
        }
        // The same getTile(1, 2, 16) call now returns the private file's bytes {4, 5}, not the
        // external {1, 2, 3} written earlier.
        assertArrayEquals(new byte[]{4, 5}, new TileImageProvider(context, 256, 256, "map", "relief").getTile(1, 2, 16).data);
    }

    @Test
    public void offlineHomeShowsTheStoredPlacesAroundTheDeviceAndTheNoDataFeed() throws Exception {
        // The places are saved in the local database before start; the one at latitude 35.0300
        // lies about 2.8 km north of the device latitude 35.0045 and so beyond the 1 km radius.
        storePlace("保存避難所", "35.0070", "135.8690", "ShelterPinRed");
        storePlace("保存広場", "35.0000", "135.8700", "ShelterPinOrange");
        storePlace("遠くの避難所", "35.0300", "135.8686", "ShelterPinRed");
        // The title with double quotes is expected to appear unchanged among the pins.
        storePlace("\"北\"避難所", "35.0060", "135.8680", "ShelterPinRed");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is set before the start; the assertions below expect the stored places
        // and the no-data title.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity activity = AppHost.start();
        HomeFragment home = waitForHome(activity);
        // Exactly three pins are waited for: the three near places, without the far one.
        waitUntil("the stored places", () -> pinTitles(home).size() == 3);
        assertTrue(pinTitles(home).toString(), pinTitles(home).contains("保存避難所") && pinTitles(home).contains("保存広場") && pinTitles(home).contains("\"北\"避難所"));
        // The summary is filled with radius 1, the default restored after each test, and the count
        // 3.
        assertEquals(activity.getString(R.string.map_place_summary_template, 1, 3), text(home, R.id.place_summary_view));
        // The regional info view's text child shows the no-data title instead of a feed.
        assertEquals(activity.getString(R.string.commons_no_data_title), ((TextView) home.getView().findViewById(R.id.regional_info_view).findViewById(android.support.v4.R.id.text)).getText().toString());
    }

    // ---- helpers ----

    private static String place(String title, String altitude, String image) {
        // Both levels default to "0", which the level rows show with no stars.
        return place(title, altitude, image, "0", "0");
    }

    private static String place(String title, String altitude, String image, String storm, String tsunami) {
        // Every value is a string, as the place JSON carries them; coordinates and the distance
        // "120" are the same for every place built here.
        Map<String, Object> p = new HashMap<>();
        p.put("title", title);
        p.put("latitude", "35.0050");
        p.put("longitude", "135.8690");
        p.put("altitude", altitude);
        p.put("annotationImage", image);
        p.put("storm_level", storm);
        p.put("tsunami_level", tsunami);
        p.put("distance", "120");
        return new Gson().toJson(p);
    }

    /** The rows of the detail screen of a place, opened over the current screen. */
    private static List<String> detailRows(HomeFragment home, String placeJson) {
        // The JSON is parsed into the core Place model and wrapped with a fixed position and the
        // caption 距離120m in a MarkerExtra, passed under the marker_extra argument key.
        Place place = new Gson().fromJson(placeJson, Place.class);
        LatLng latLng = new LatLng(35.0050, 135.8690);
        Bundle args = new Bundle();
        args.putParcelable("marker_extra", new MarkerExtra(latLng, place.getTitle(), "距離120m", place));
        PlaceFragment fragment = new PlaceFragment();
        fragment.setArguments(args);
        ((BaseContainerFragment) home.getParentFragment()).pushFragment(fragment, true);
        waitUntil("the detail", fragment::isResumed);
        // The ListView is the first child of the list layout; each row is rendered through the
        // adapter's getView with no recycled view, and its description text is trimmed.
        ListView list = (ListView) ((ViewGroup) fragment.getView().findViewById(R.id.list_layout)).getChildAt(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.description)).getText().toString().trim());
        }
        return rows;
    }

    private static void storePlace(String title, String latitude, String longitude, String image) {
        // Saved with the database model, not the JSON one; altitude and both levels are fixed so
        // only title, position and icon differ.
        jp.minodex.guide.db.Place place = new jp.minodex.guide.db.Place();
        place.title = title;
        place.latitude = latitude;
        place.longitude = longitude;
        place.altitude = "100.0";
        place.annotationImage = image;
        place.storm_level = "0";
        place.tsunami_level = "0";
        place.save();
    }

    /**
     * Returns the icon of the first marker with that title; a missing pin fails the test with its
     * title.
     */
    private static int icon(HomeFragment home, String title) {
        for (Marker marker : home.getMapView().getMap().getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker.getIconResourceId();
            }
        }
        throw new AssertionError("no pin " + title);
    }

    /** The full map, then "search again" at the device location. */
    private static void searchAgainHere(MainActivity activity, HomeFragment home) {
        // The map is opened only if its container is not shown yet, so a second call in the same
        // test skips that step.
        if (!home.getView().findViewById(R.id.map_container).isShown()) {
            openMap(activity, home);
        }
        searchAgain(activity, home, R.id.search_again_current_location_button);
    }

    private static Location location(double latitude, double longitude) {
        // Only latitude and longitude are set; accuracy and time stay at their defaults.
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
