package jp.minodex.guide;

import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.json.google.component.Location;
import jp.minodex.core.json.psn.Setting;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.TileImageStorage;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.disaster.otsu.AppHost;
import jp.minodex.disaster.otsu.MainActivity;
import jp.minodex.disaster.otsu.R;
import jp.minodex.disaster.otsu.service.SignificantLocationChangeService;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.fragment.PreferenceAboutAppFragment;
import jp.minodex.guide.fragment.PreferenceFixedUserLocationFragment;
import jp.minodex.guide.fragment.PreferenceFragment;
import jp.minodex.guide.fragment.PreferencePsnGeographyFragment;
import jp.minodex.guide.fragment.PreferencePsnSettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings jobs, each from the Home tab's settings button against the stand-in server,
 * then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsJobsTest {

    @After
    public void waitForTheApp() {
        // Runs after each test so that whatever AppHost.quiesce settles is done before another
        // test starts.
        AppHost.quiesce();
    }

    /**
     * Set by openSettings; the helpers that read it need the test to have opened settings first.
     */
    private MainActivity activity;

    @Before
    @After
    public void resetAppState() {
        // UserDefaults keeps the preferences it bound first for the whole run.
        SharedPreferences prefs = ReflectionHelpers.getField(UserDefaults.getInstance(), "sharedPref");
        if (prefs != null) {
            // commit rather than apply, so the clearing is written before the test goes on.
            prefs.edit().clear().commit();
        }
        // So that the next start gives the location managers of its own activity.
        CoreLocationManager.getInstance().stop();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void radiusAndLimitPickersAreStoredAndUsedByTheNextPlaceSearch() throws Exception {
        PreferenceFragment settings = openSettings();
        // With cleared preferences the rows show the defaults, 1 km and 25 places.
        assertEquals("1km", text(settings.view, R.id.pref_radius, R.id.value));
        assertEquals("25件", text(settings.view, R.id.pref_limit, R.id.value));

        // pick stores each value as the picker is let go, so the getters read 5 and 10 at once.
        pick(settings, R.id.pref_radius, "5");
        pick(settings, R.id.pref_limit, "10");
        assertEquals(5, UserDefaults.getInstance().getRadius());
        assertEquals(10, UserDefaults.getInstance().getLimit());
        assertEquals("5km", text(settings.view, R.id.pref_radius, R.id.value));
        assertEquals("10件", text(settings.view, R.id.pref_limit, R.id.value));
        // Opened again, the picker stands at the stored value.
        settings.view.findViewById(R.id.pref_radius).findViewById(R.id.content_view).performClick();
        NumberPicker picker = (NumberPicker) activity.findViewById(R.id.picker);
        assertEquals("5", picker.getDisplayedValues()[picker.getValue()]);
        activity.findViewById(R.id.close_button).performClick();

        // The navigation's left button leaves settings; Home is polled until it is the top screen
        // again.
        settings.view.findViewById(R.id.navigation).findViewById(R.id.left_button).performClick();
        final HomeFragment home = (HomeFragment) waitFor(() -> currentScreen() instanceof HomeFragment ? currentScreen() : null);
        final TextView summary = (TextView) home.getView().findViewById(R.id.place_summary_view);
        // Within 5 km the server has 24 places and 4 "yellow" ones (fetched apart): 10 + 4 are shown.
        String expected = "半径5km以内に14件の避難所があります";
        // Polled, not read once, because the new search finishes only after Home is back on top.
        waitFor(() -> expected.equals(summary.getText().toString()) ? summary : null);
    }

    @Test
    public void backgroundMonitoringTurnsOffOnlyAfterTheConfirmAndStopsTheService() throws Exception {
        PreferenceFragment settings = openSettings();
        // Monitoring is on by default, so the service is running from the start.
        assertTrue(activity.isSignificantLocationChangeServiceRunning());
        ToggleButton toggle = (ToggleButton) settings.view.findViewById(R.id.pref_use_significant_location_change_monitoring).findViewById(R.id.toggle);
        assertTrue(toggle.isChecked());

        // The first tap only raises the confirm alert; the stored flag stays true until the
        // alert's change button is tapped.
        toggle.performClick();
        View alert = activity.findViewById(R.id.change_button);
        assertNotNull(alert);
        assertTrue(UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring());
        alert.performClick();
        // Idles 100 ms so the alert's dismissal and the service stop are processed before the
        // checks.
        AppHost.idle(100);
        assertNull(activity.findViewById(R.id.change_button));
        assertFalse(UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring());
        assertFalse(activity.isSignificantLocationChangeServiceRunning());
        // The shadow application records stopped services; the next one must be the monitoring
        // service.
        assertEquals(SignificantLocationChangeService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // Turning it back on needs no confirm: the flag is stored at once and no alert appears.
        toggle.performClick();
        assertTrue(UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring());
        assertNull(activity.findViewById(R.id.change_button));
    }

    @Test
    public void mapCacheShowsItsSizeAndIsRemovedWithTheAlert() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One tile file of 1,572,864 bytes (1024*1024 + 512*1024, 1.5 MB) is written before
        // settings open, so the row header shows it on first display.
        File tiles = new File(Environment.getExternalStorageDirectory(), "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files/map/std/15/29100");
        writeFile(new File(tiles, "12900"), 1024 * 1024 + 512 * 1024);
        PreferenceFragment settings = openSettings();
        // Built with String.format so the expected text has the same default-locale decimal mark
        // as the app's "%.1f" text.
        assertEquals(String.format("地図のキャッシュ (%.1f MB)", 1.5), text(settings.view, R.id.pref_cache_size, R.id.header));

        // Only the alert's delete button deletes.
        settings.view.findViewById(R.id.pref_cache_size).findViewById(R.id.content_view).performClick();
        // Cancel leaves both the file and the header as they were.
        activity.findViewById(R.id.cancel_button).performClick();
        assertTrue(tiles.exists());
        assertEquals(String.format("地図のキャッシュ (%.1f MB)", 1.5), text(settings.view, R.id.pref_cache_size, R.id.header));
        settings.view.findViewById(R.id.pref_cache_size).findViewById(R.id.content_view).performClick();
        // The alert's change button deletes the tiles: the folder is gone, the alert is closed and
        // the header reads 0.0 MB.
        activity.findViewById(R.id.change_button).performClick();
        assertFalse(tiles.exists());
        assertNull(activity.findViewById(R.id.change_button));
        assertEquals(String.format("地図のキャッシュ (%.1f MB)", 0.0), text(settings.view, R.id.pref_cache_size, R.id.header));
    }

    @Test
    public void aboutAppShowsItsPagesAndTheDebugLinesAndTogglesTheFluentdFlag() throws Exception {
        // The log host and port are static fields of AppConfig and are set before settings open.
        AppConfig.LOG_HOSTNAME = "127.0.0.1";
        AppConfig.LOG_HOSTPORT = 24225;
        PreferenceAboutAppFragment about = openAboutApp(openSettings());
        assertEquals(activity.getString(R.string.app_long_name), text(about.view, R.id.about_app_name, R.id.description));
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, text(about.view, R.id.about_app_version, R.id.description));
        assertEquals(activity.getString(R.string.preference_about_app_description_app_copyright), text(about.view, R.id.about_app_copyright, R.id.description));

        // Each row is paired by index with the page name its web view must load.
        int[] rows = {R.id.about_app_caution, R.id.about_app_privacy, R.id.about_app_location};
        String[] pages = {"term_of_use", "privacy_policy", "about_location"};
        for (int i = 0; i < rows.length; i++) {
            about.view.findViewById(rows[i]).findViewById(R.id.content_view).performClick();
            AppHost.idle(100);
            // After each page, back must return to this same About fragment instance.
            assertEquals("https://asset.shelter-app.example/otsu/html/en/" + pages[i] + ".html", loadedUrl(currentScreen()));
            activity.onBackPressed();
            AppHost.idle(100);
            assertTrue(currentScreen() == about);
        }

        View version = about.view.findViewById(R.id.about_app_version).findViewById(R.id.content_view);
        // The fixed location row stays hidden until the debug taps.
        assertEquals(View.GONE, about.view.findViewById(R.id.about_app_fixed_user_location).getVisibility());
        // Four taps on the version row switch it to debug lines holding the hostname and UUID, and
        // show the fixed location row.
        for (int i = 0; i < 4; i++) {
            version.performClick();
        }
        String debug = text(about.view, R.id.about_app_version, R.id.description);
        assertTrue(debug, debug.contains(AppConfig.getInstance().getHostname()));
        assertTrue(debug, debug.contains(UserDefaults.getInstance().getUUID()));
        assertEquals(View.VISIBLE, about.view.findViewById(R.id.about_app_fixed_user_location).getVisibility());
        assertFalse(UserDefaults.getInstance().getUseFluentdLog());
        // Four more taps turn the log flag on, and the version text turns blue.
        for (int i = 0; i < 4; i++) {
            version.performClick();
        }
        assertTrue(UserDefaults.getInstance().getUseFluentdLog());
        assertEquals(activity.getResources().getColor(R.color.blue), ((TextView) about.view.findViewById(R.id.about_app_version).findViewById(R.id.description)).getCurrentTextColor());
    }

    @Test
    public void fixedUserLocationIsStoredWithItsMunicipalityAndUsedAsTheDeviceLocation() throws Exception {
        PreferenceAboutAppFragment about = openAboutApp(openSettings());
        View version = about.view.findViewById(R.id.about_app_version).findViewById(R.id.content_view);
        for (int i = 0; i < 4; i++) {
            version.performClick();
        }
        about.view.findViewById(R.id.about_app_fixed_user_location).findViewById(R.id.content_view).performClick();
        // The location picker opens as a modal fragment tagged "modal"; its map is polled until
        // ready.
        final PreferenceFixedUserLocationFragment picker = (PreferenceFixedUserLocationFragment) waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("modal"));
        final CoreMapView map = (CoreMapView) picker.getView().findViewById(R.id.map);
        waitFor(() -> map.getMap());

        LatLng kusatsu = new LatLng(35.0130, 135.9600);
        // A long click sets the chosen point; the save title turning blue shows saving is
        // possible.
        map.getMap().performMapLongClick(kusatsu);
        final TextView save = (TextView) picker.getView().findViewById(R.id.navigation).findViewById(R.id.right_button).findViewById(R.id.title);
        waitFor(() -> save.getCurrentTextColor() == activity.getResources().getColor(R.color.blue) ? Boolean.TRUE : null);
        View title = picker.getView().findViewById(R.id.navigation_title).findViewById(R.id.title);
        // Four taps on the navigation title show the toast with the enabled message.
        for (int i = 0; i < 4; i++) {
            title.performClick();
        }
        assertEquals(activity.getString(R.string.preference_fixed_user_location_message_enabled), ShadowToast.getTextOfLatestToast());
        ((View) save.getParent()).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("modal") == null ? Boolean.TRUE : null);

        // The point is stored exactly, the municipality names come with it, and the location
        // manager reports it as the device location.
        Location stored = UserDefaults.getInstance().getFixedUserLocation();
        assertEquals(kusatsu.latitude, stored.getLat(), 1e-9);
        assertEquals(kusatsu.longitude, stored.getLng(), 1e-9);
        assertEquals("滋賀県", UserDefaults.getInstance().getPrefectureNameOfFixedUserLocation());
        assertEquals("草津市", UserDefaults.getInstance().getCityNameOfFixedUserLocation());
        android.location.Location device = CoreLocationManager.getInstance().getLocation();
        assertEquals(kusatsu.latitude, device.getLatitude(), 1e-9);
        assertEquals(kusatsu.longitude, device.getLongitude(), 1e-9);
        String row = text(about.view, R.id.about_app_fixed_user_location, R.id.description);
        assertTrue(row, row.startsWith("滋賀県草津市"));

        // Save and then back before the municipality comes: the late answer is still stored.
        about.view.findViewById(R.id.about_app_fixed_user_location).findViewById(R.id.content_view).performClick();
        final PreferenceFixedUserLocationFragment again = (PreferenceFixedUserLocationFragment) waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("modal"));
        final CoreMapView againMap = (CoreMapView) again.getView().findViewById(R.id.map);
        waitFor(() -> againMap.getMap());
        // The second point is the device position of the tests, so the late answer names a
        // different city from the first.
        againMap.getMap().performMapLongClick(new LatLng(AppHost.LATITUDE, AppHost.LONGITUDE));
        View navigation = again.getView().findViewById(R.id.navigation);
        // Save then back with no idle between, so the municipality answer arrives after the modal
        // is already closing.
        navigation.findViewById(R.id.right_button).performClick();
        navigation.findViewById(R.id.left_button).performClick();
        // The city name is polled because it arrives late; after 100 ms more idle no modal
        // remains.
        waitFor(() -> "大津市".equals(UserDefaults.getInstance().getCityNameOfFixedUserLocation()) ? Boolean.TRUE : null);
        AppHost.idle(100);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("modal"));
    }

    @Test
    public void aboutTheMunicipalitiesOpensTheCopyrightPageOfTheHost() throws Exception {
        PreferenceFragment settings = openSettings();
        settings.view.findViewById(R.id.pref_about_place).findViewById(R.id.content_view).performClick();
        AppHost.idle(100);
        Fragment browser = currentScreen();
        assertTrue(browser instanceof BrowserFragment);
        // The URL is built from the configured hostname, not a fixed host.
        assertEquals("https://" + AppConfig.getInstance().getHostname() + "/copyright.html", loadedUrl(browser));
        assertEquals("避難所について", ((TextView) browser.getView().findViewById(R.id.navigation_title).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void psnAreasAreAddedAndDeletedOnTheServerAndShownReadOnlyOffline() throws Exception {
        PreferenceFragment settings = openSettings();
        settings.view.findViewById(R.id.pref_psn_settings).findViewById(R.id.content_view).performClick();
        // The PSN list is polled until on top, then its help view until visible.
        final PreferencePsnSettingsFragment list = (PreferencePsnSettingsFragment) waitFor(() -> currentScreen() instanceof PreferencePsnSettingsFragment ? currentScreen() : null);
        waitFor(() -> list.view.findViewById(R.id.help).getVisibility() == View.VISIBLE ? Boolean.TRUE : null);

        // The right button opens the area picker as a modal; each level pushes the next into its
        // own child container: prefecture, then city, then area.
        list.view.findViewById(R.id.navigation).findViewById(R.id.right_button).performClick();
        final PreferencePsnGeographyFragment top = (PreferencePsnGeographyFragment) waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("modal"));
        clickRow(top, "滋賀県");
        final PreferencePsnGeographyFragment cities = (PreferencePsnGeographyFragment) waitFor(() -> top.getChildFragmentManager().findFragmentById(R.id.fragment_container));
        clickRow(cities, "大津市");
        final PreferencePsnGeographyFragment areas = (PreferencePsnGeographyFragment) waitFor(() -> cities.getChildFragmentManager().findFragmentById(R.id.fragment_container));
        // A tap adds the area, a second tap deletes it again.
        clickRow(areas, "長等学区");
        // The checkmark is polled; the first stored setting then carries the area's id.
        waitFor(() -> row(areas, "長等学区").findViewById(R.id.accessory_checkmark).getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
        assertEquals("2520102", UserDefaults.getInstance().getPsnSettings()[0].getArea_id());
        clickRow(areas, "長等学区");
        // Deleting the only area leaves the stored settings null, not an empty array.
        waitFor(() -> UserDefaults.getInstance().getPsnSettings() == null ? Boolean.TRUE : null);
        AppHost.idle(100);
        assertEquals(View.INVISIBLE, row(areas, "長等学区").findViewById(R.id.accessory_checkmark).getVisibility());
        clickRow(areas, "中央学区");
        waitFor(() -> UserDefaults.getInstance().getPsnSettings());
        assertEquals("2520101", UserDefaults.getInstance().getPsnSettings()[0].getArea_id());
        assertEquals(View.VISIBLE, row(areas, "中央学区").findViewById(R.id.accessory_checkmark).getVisibility());

        // Closing the picker removes the modal; the list then shows the new area as city and area
        // name.
        areas.view.findViewById(R.id.navigation).findViewById(R.id.right_button).performClick();
        AppHost.idle(100);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("modal"));
        View added = waitFor(() -> row(list, "大津市 中央学区"));

        // With its only area deleted, the list shows the help again and nothing is stored.
        added.findViewById(R.id.deleteButton).performClick();
        waitFor(() -> list.view.findViewById(R.id.help).getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
        assertNull(UserDefaults.getInstance().getPsnSettings());

        // Offline: the stored list, read-only.
        UserDefaults.getInstance().setPsnSettings(new Setting[]{new Gson().fromJson("{\"area_id\":\"2520102\",\"name\":\"大津市 長等学区\"}", Setting.class)});
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Back to settings; the settings fragment is read again from the top of the stack.
        activity.onBackPressed();
        AppHost.idle(100);
        settings = (PreferenceFragment) currentScreen();
        settings.view.findViewById(R.id.pref_psn_settings).findViewById(R.id.content_view).performClick();
        final PreferencePsnSettingsFragment offline = (PreferencePsnSettingsFragment) waitFor(() -> currentScreen() instanceof PreferencePsnSettingsFragment ? currentScreen() : null);
        View stored = waitFor(() -> row(offline, "大津市 長等学区"));
        // Both deleting and adding are disabled while there is no network.
        assertFalse(stored.findViewById(R.id.deleteButton).isEnabled());
        assertFalse(offline.view.findViewById(R.id.navigation).findViewById(R.id.right_button).isEnabled());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void userDefaultsStoreEveryValueEncryptedAndReadItBack() throws Exception {
        // prefs binds UserDefaults' preferences without an activity when none has.
        SharedPreferences prefs = prefs();
        UserDefaults defaults = UserDefaults.getInstance();
        defaults.setRadius(3);
        String first = prefs.getString("UserDefaultsKeyForRadius", null);
        defaults.setRadius(3);
        // Storing the same radius twice gives two different stored strings, so equal values do not
        // map to equal text.
        assertFalse(first.equals(prefs.getString("UserDefaultsKeyForRadius", null)));
        assertEquals(3, defaults.getRadius());

        // Each new token keeps the previous one as the backup.
        defaults.setDeviceToken("token-a");
        defaults.setDeviceToken("token-b");
        assertEquals("token-b", defaults.getDeviceToken());
        assertEquals("token-a", defaults.getDeviceTokenBackup());
        Setting[] settings = new Gson().fromJson("[{\"area_id\":\"2520101\",\"name\":\"大津市 中央学区\"}]", Setting[].class);
        defaults.setPsnSettings(settings);
        assertEquals("大津市 中央学区", defaults.getPsnSettings()[0].getName());
        Location location = new Location();
        location.setLat(35.0130);
        location.setLng(135.9600);
        defaults.setFixedUserLocation(location);
        assertEquals(135.9600, defaults.getFixedUserLocation().getLng(), 1e-9);
        defaults.setPrefectureNameOfFixedUserLocation("滋賀県");
        // Every stored value is a string, and none holds the plain token, area id, longitude or
        // radius.
        for (Object stored : prefs.getAll().values()) {
            String text = (String) stored;
            assertFalse(text, text.contains("token") || text.contains("2520101") || text.contains("135.96") || text.equals("3"));
        }

        // null clears; an unreadable value reads as absent.
        defaults.setPsnSettings(null);
        assertNull(defaults.getPsnSettings());
        defaults.setPrefectureNameOfFixedUserLocation(null);
        assertNull(defaults.getPrefectureNameOfFixedUserLocation());
        // A value that fails to decrypt reads as null rather than throwing.
        prefs.edit().putString("UserDefaultsKeyForFixedUserLocation", "not encrypted").commit();
        assertNull(defaults.getFixedUserLocation());
    }

    @Test
    public void migrateEncryptsTheValuesOfTheOlderPlainVersionOnce() throws Exception {
        SharedPreferences prefs = prefs();
        // Typed int, boolean and plain string values as the older version stored them; migrate
        // must turn them into strings the getters can read.
        prefs.edit().putInt("UserDefaultsKeyForRadius", 3).putInt("UserDefaultsKeyForLimit", 50)
                .putString("UserDefaultsKeyForTravelMode", "driving").putInt("UserDefaultsKeyForSafetySex", 0)
                .putString("UserDefaultsKeyForUUID", "uuid-1").putString("UserDefaultsKeyForHomeLatitude", "35.01")
                .putBoolean("UserDefaultsKeyForUseSignificantLocationChangeMonitoring", false).commit();
        UserDefaults defaults = UserDefaults.getInstance();
        defaults.migrate();
        for (Object stored : prefs.getAll().values()) {
            // After migrate only strings remain.
            assertTrue(stored instanceof String);
        }
        assertEquals(3, defaults.getRadius());
        assertEquals(50, defaults.getLimit());
        assertEquals("driving", defaults.getTravelMode());
        assertEquals(0, defaults.getSafetySex());
        assertEquals("uuid-1", defaults.getUUID());
        assertEquals(35.01, defaults.getHomeLatitude(), 1e-9);
        assertFalse(defaults.getUseSignificantLocationChangeMonitoring());

        // Already migrated: a second run changes nothing (and reads no typed value).
        defaults.setRadius(5);
        defaults.migrate();
        // The second migrate left the encrypted 5 as it was.
        assertEquals(5, defaults.getRadius());
    }

    @Test
    public void pickerValuesDefaultToOneKmAndTwentyFivePlacesAndFallBackToThem() throws Exception {
        SharedPreferences prefs = prefs();
        UserDefaults defaults = UserDefaults.getInstance();
        // Right after the clear each getter gives its default; the UUID reads the same on both
        // calls.
        assertEquals(1, defaults.getRadius());
        assertEquals(25, defaults.getLimit());
        assertEquals("walking", defaults.getTravelMode());
        assertTrue(defaults.getUseSignificantLocationChangeMonitoring());
        assertFalse(defaults.getUseFluentdLog());
        assertFalse(defaults.getUseFixedUserLocationAsPresentation());
        assertEquals(defaults.getUUID(), defaults.getUUID());
        // The first start's migrate then finds them encrypted already, and only marks them so.
        defaults.migrate();
        // The marker key is set even when no value needed converting.
        assertTrue(prefs.getString("UserDefaultsKeyForEncrypted", null) != null);
        assertEquals(1, defaults.getRadius());
        // The pickers offer the defaults, and every entry is a number the picker can store.
        String[] radiuses = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.radius);
        String[] limits = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.limit);
        assertTrue(java.util.Arrays.asList(radiuses).contains("1"));
        assertTrue(java.util.Arrays.asList(limits).contains("25"));
        // Each picker entry must parse as an integer; Integer.valueOf throws NumberFormatException
        // and fails the test otherwise.
        for (String value : radiuses) {
            Integer.valueOf(value);
        }
        for (String value : limits) {
            Integer.valueOf(value);
        }

        // A stored value is kept; an unreadable one reads as the default.
        defaults.setLimit(100);
        // Reading the radius in between leaves the stored limit of 100 as it was.
        defaults.getRadius();
        assertEquals(100, defaults.getLimit());
        // A radius that cannot be decrypted falls back to the default 1.
        prefs.edit().putString("UserDefaultsKeyForRadius", "not encrypted").commit();
        assertEquals(1, defaults.getRadius());
    }

    @Test
    public void cacheSizeTextSumsTheTileFilesInMegabytesAndRemovalEmptiesIt() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File files = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/files");
        // With no tile files the text is 0.0 MB.
        assertEquals(String.format("%.1f MB", 0.0), TileImageStorage.getCacheSizeString(context));
        // A 1 MB and a 0.5 MB file under two styles sum to 1,572,864 bytes, shown as 1.5 MB.
        writeFile(new File(files, "map/std/15/29100/12900"), 1024 * 1024);
        writeFile(new File(files, "map/pale/16/58200/25800"), 512 * 1024);
        assertEquals(String.format("%.1f MB", 1.5), TileImageStorage.getCacheSizeString(context));

        // Without external storage there is no cache to count.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(String.format("%.1f MB", 0.0), TileImageStorage.getCacheSizeString(context));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted again so the removal acts on the external map folder.
        TileImageStorage.removeCache(context);
        assertFalse(new File(files, "map").exists());
        assertEquals(String.format("%.1f MB", 0.0), TileImageStorage.getCacheSizeString(context));
    }

    // ---------------------------------------------------------------- helpers

    /** The preferences UserDefaults uses, bound as a broadcast receiver would bind them when no activity has. */
    private static SharedPreferences prefs() {
        // With no preferences bound yet, the application is set as the broadcast receiver context,
        // a getter makes UserDefaults bind through it, and the context is cleared again.
        if (ReflectionHelpers.getField(UserDefaults.getInstance(), "sharedPref") == null) {
            AppConfig.getInstance().setBroadcastRecieverContext(RuntimeEnvironment.getApplication());
            UserDefaults.getInstance().getDeviceToken();
            AppConfig.getInstance().setBroadcastRecieverContext(null);
        }
        return ReflectionHelpers.getField(UserDefaults.getInstance(), "sharedPref");
    }

    private PreferenceFragment openSettings() throws Exception {
        activity = AppHost.start();
        // Right after start Home is taken as the top screen without waiting; its right_button_otsu
        // opens settings.
        final HomeFragment home = (HomeFragment) currentScreen();
        home.getView().findViewById(R.id.right_button_otsu).performClick();
        AppHost.idle(100);
        return (PreferenceFragment) waitFor(() -> currentScreen() instanceof PreferenceFragment ? currentScreen() : null);
    }

    private PreferenceAboutAppFragment openAboutApp(PreferenceFragment settings) throws Exception {
        settings.view.findViewById(R.id.pref_about_app).findViewById(R.id.content_view).performClick();
        AppHost.idle(100);
        return (PreferenceAboutAppFragment) currentScreen();
    }

    /** The screen on top of the Home tab. */
    private Fragment currentScreen() {
        // The Home tab's container is tagged "home"; the top screen is the fragment in its frame
        // layout.
        Fragment container = activity.getSupportFragmentManager().findFragmentByTag("home");
        return container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    private static String text(View root, int row, int id) {
        return ((TextView) root.findViewById(row).findViewById(id)).getText().toString();
    }

    /** Opens the row's picker, scrolls it to value and lets go, then closes the sheet. */
    private void pick(PreferenceFragment settings, int row, String value) {
        settings.view.findViewById(row).findViewById(R.id.content_view).performClick();
        NumberPicker picker = (NumberPicker) activity.findViewById(R.id.picker);
        // setValue alone calls no value-change listener, so the touch-scroll then idle states are
        // sent through the private onScrollStateChange, as a finger lifting off would.
        picker.setValue(java.util.Arrays.asList(picker.getDisplayedValues()).indexOf(value));
        for (int state : new int[]{NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL, NumberPicker.OnScrollListener.SCROLL_STATE_IDLE}) {
            ReflectionHelpers.callInstanceMethod(picker, "onScrollStateChange", ClassParameter.from(int.class, state));
        }
        activity.findViewById(R.id.close_button).performClick();
        // The sheet must be gone once closed.
        assertNull(activity.findViewById(R.id.picker));
    }

    /**
     * Returns the last URL loaded by the first WebView in the screen's view tree, or null if there
     * is none.
     */
    private static String loadedUrl(Fragment browser) {
        List<View> views = new ArrayList<>();
        collect(browser.getView(), views);
        for (View v : views) {
            if (v instanceof WebView) {
                return shadowOf((WebView) v).getLastLoadedUrl();
            }
        }
        return null;
    }

    /**
     * Depth-first, each parent added before its children.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The list row of the screen that shows text, or null. */
    private static View row(Fragment screen, String text) {
        List<View> views = new ArrayList<>();
        collect(screen.getView().findViewById(R.id.list_layout), views);
        for (View v : views) {
            // Only direct children of a ListView count as rows, and the title must match exactly.
            if (v.getParent() instanceof ListView) {
                TextView title = (TextView) v.findViewById(R.id.title);
                if (title != null && text.equals(title.getText().toString())) {
                    return v;
                }
            }
        }
        return null;
    }

    private static void clickRow(final Fragment screen, final String text) throws Exception {
        waitFor(() -> row(screen, text)).performClick();
    }

    private static <T> T waitFor(Callable<T> condition) throws Exception {
        // 20 s wall-clock limit; each null result idles the app 100 ms before the next try.
        long end = System.currentTimeMillis() + 20000;
        T value;
        while ((value = condition.call()) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            AppHost.idle(100);
        }
        return value;
    }

    private static void writeFile(File file, int length) throws Exception {
        file.getParentFile().mkdirs();
        // setLength gives the file its size without writing data, which is all the size sums read.
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(length);
        }
    }
}
