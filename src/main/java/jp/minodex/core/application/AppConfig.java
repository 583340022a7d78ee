/*
 * Holds app-wide constants plus one singleton built while the class is initialised. Its
 * constructor reads the raw JSON resource R.raw.hinanjyoconfiguration to fill the static DEBUG
 * flag and the HOSTNAMES list. Because that constructor reaches resources through
 * MainApplication.getContext(), AppConfig must not be touched before MainApplication has been
 * constructed. Other components register the main activity, the application and the receiver
 * context through the setters and read them back later. BootCompletedReceiver stores the server
 * name it probed through setHostname. The activity-dependent helpers do nothing until
 * setMainActivity has been called.
 */
package jp.minodex.core.application;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import jp.minodex.core.map.Filter;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.disaster.otsu.MainActivity;
import jp.minodex.disaster.otsu.R;

import org.json.JSONObject;

/**
 * AppConfig is a part of configuration of the application.
 * Intentionally, the constraints satisfied here should be Global.
 * <p/>
 */
public class AppConfig {
    /*--------------------------------*/
    // Log
    /*--------------------------------*/
    public static int LOG_HOSTPORT = 24224;
    public static String LOG_HOSTNAME = "203.0.113.10";
    public static String LOG_TAGPREFIX = "GSI.Android";

    /*--------------------------------*/
    // Production / Development
    /*--------------------------------*/

    public static boolean USE_TEMPORARY_SUBSTITUTE_SERVER;

    public static String TEMPORARY_SUBSTITUTE_SCHEME = "https";
    /**
     * Candidate hostnames of the API server, chosen by the debug flag of the configuration.
     */
    public static List<String> HOSTNAMES;
    public static String TEMPORARY_SUBSTITUTE_HOSTNAME = "api.substitute.example";

    public static boolean USE_MOCK_SUBSTITUTE_SERVER;

    public static String MOCK_SUBSTITUTE_SCHEME = "http";
    public static String MOCK_SUBSTITUTE_HOSTNAME = "api.mock.example";

    /**
     * Set only by the constructor from the "debug" key, and false if the configuration cannot be
     * read. Static initializers run in text order, so an initializer on this field placed after
     * ourInstance would overwrite the constructor's value.
     */
    public static boolean DEBUG;

    /*--------------------------------*/
    // Distance
    /*--------------------------------*/
    public static int DEFAULT_RADIUS = 150;
    /**
     * Computed once at class load as 150 / 2 = 75; assigning DEFAULT_RADIUS later does not change
     * it.
     */
    public static int MAX_DISTANCE = DEFAULT_RADIUS / 2;
    /**
     * 1000 * 60 * 15 = 900000 milliseconds, which is 15 minutes; the int product fits before it is
     * widened to long.
     */
    public static long MAX_TIME = 1000 * 60 * 15;

    /*--------------------------------*/
    // Map tile mode
    /*--------------------------------*/
    public static String MAP_TILE_MODE_DEV = "dev";
    public static String MAP_TILE_MODE_GSI_STD = "std";
    public static String MAP_TILE_MODE_GSI_PALE = "pale";
    public static String MAP_TILE_MODE_GSI_ORT = "ort";
    public static String MAP_TILE_MODE_GSI_RELIEF = "relief";

    /*--------------------------------*/
    // Hazard layer mode
    /*--------------------------------*/
    public static String MAP_HAZARD_MODE_ACTIVE_FAULT = "active_fault";
    public static String MAP_HAZARD_MODE_VOLCANO = "volcano";
    public static String MAP_HAZARD_MODE_LANDSLIDE = "landslide_warning";
    public static String MAP_HAZARD_MODE_INUNDATION = "inundation";

    public static String MAP_HAZARD_MODE_OTSU_SEDIMENT = "otsu/sediment";
    public static String MAP_HAZARD_MODE_OTSU_LIQUEFACTION = "otsu/liquefaction";
    public static String MAP_HAZARD_MODE_OTSU_SEISMIC_INTENCITY = "otsu/seismic_intencity";

    /*--------------------------------*/
    // Messages
    /*--------------------------------*/
    /**
     * エラーレポート送信先
     */
    public static String ERROR_REPORT_MAIL = "error-report@mail.example";

    /**
     * An instance field, unlike the static settings around it, so it is reached through
     * getInstance().
     */
    public int notificationIdentifier = 2;

    /*--------------------------------*/
    // Others
    /*--------------------------------*/
    /**
     * Under this value, the activity should stop and keep show the boot activity
     * , and keep the system to perform some procedure for boot.
     */
    public static long BOOT_DURATION = (long) (1000 * 1);

    /*--------------------------------*/
    // Singleton
    /*--------------------------------*/
    private static AppConfig ourInstance = new AppConfig();

    /*--------------------------------*/
    // Variables
    /*--------------------------------*/
    private MainActivity mainActivity;
    private Context broadcastRecieverContext;
    /**
     * Null until BootCompletedReceiver's probe picks a candidate from HOSTNAMES and calls
     * setHostname.
     */
    private String hostname;
    private boolean isEnrollingDeviceToken;
    private MainApplication mainApplication;

    /*--------------------------------*/
    // Methods
    /*--------------------------------*/
    public static AppConfig getInstance() {
        return ourInstance;
    }

    /**
     * Runs once, while ourInstance is initialised. Any failure is caught and only logged, leaving
     * DEBUG false and HOSTNAMES null: a null MainApplication instance, a missing resource,
     * malformed JSON or a missing "debug" key.
     */
    private AppConfig() {
        try {
            // Read configuration from File.
            InputStream in = MainApplication.getContext().getResources().openRawResource(R.raw.hinanjyoconfiguration);
            Scanner scan = new Scanner(in);
            StringBuilder builder = new StringBuilder();
            while (scan.hasNextLine()) {
                // Lines are joined without separators, which is harmless for JSON because line
                // breaks between tokens are only whitespace.
                builder.append(scan.nextLine());
            }
            scan.close();
            JSONObject jsonObject = new JSONObject(builder.toString());
            DEBUG = jsonObject.getBoolean("debug");

            if (DEBUG) {
                // Arrays.asList gives a fixed-size one-element list, so later add or remove calls
                // on HOSTNAMES throw.
                HOSTNAMES = Arrays.asList("test-api.example");
            } else {
                HOSTNAMES = Arrays.asList("api.example");
            }

        } catch (Exception e) {
            Log.e("AppConfig", "AppConfig: ", e);
        }
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Builds one Filter per entry of filter_id, reading the title, image, key and on-state at the
     * same index from four parallel resource arrays. Those arrays need at least as many entries,
     * or the indexing throws. Returns null, not an empty list, before setMainActivity has been
     * called.
     */
    public List<Filter> defaultFilters() {
        if (mainActivity == null) {
            return null;
        }
        List<Filter> filters = new ArrayList<Filter>();
        int[] ids = mainActivity.getResources().getIntArray(R.array.filter_id);
        String[] titles = mainActivity.getResources().getStringArray(R.array.filter_title);
        String[] images = mainActivity.getResources().getStringArray(R.array.filter_image);
        String[] keys = mainActivity.getResources().getStringArray(R.array.filter_key);
        int[] isOns = mainActivity.getResources().getIntArray(R.array.filter_on);
        int i = 0;
        for (int id : ids) {
            Filter filter = new Filter();
            filter.setId(id);
            filter.setTitle(titles[i]);
            filter.setImage(images[i]);
            filter.setKey(keys[i]);
            // Any non-zero value, such as 1 or -1, turns the filter on; only 0 leaves it off.
            filter.setOn(isOns[i] != 0 ? true : false);
            filters.add(filter);
            i++;
        }
        return filters;
    }

    /**
     * If the package queried below is installed, opens the URL built from name and latLng;
     * otherwise opens the download URL from URLStringFactory.
     */
    public void presentNavicon(String name, LatLng latLng) {
        // check NaviCon installed
        if (mainActivity == null) {
            return;
        }

        PackageManager pm = mainActivity.getPackageManager();
        ApplicationInfo info;// アプリのインストール有無を判定するメソッド

        try {
            // A missing package makes getApplicationInfo throw NameNotFoundException, and that
            // exception is what routes control to the download branch.
            info = pm.getApplicationInfo("jp.co.denso.navicon.view", PackageManager.GET_META_DATA);
            // インストールされていたときの処理

            // URL string
            String urlStr = URLStringFactory.URLStringForSendingToNaviCon(name, latLng);

            // make Intent for web intent
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlStr));
            mainActivity.startActivity(intent);
            return;
        } catch (PackageManager.NameNotFoundException e) {
            // インストールされていないときの処理
            // Googleplayのページを開く
            Uri uri = Uri.parse(URLStringFactory.URLStringForDownloadingNaviCon());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mainActivity.startActivity(intent);
            return;
        } catch (Exception e) {
            // Catches other failures of the installed branch, such as URL building or
            // startActivity throwing; they are logged without the exception object.
            Log.e(AppUtil.getTag(), "Exception occured on sending NaviCon.");
        }
    }

    public Context getBroadcastRecieverContext() {
        return broadcastRecieverContext;
    }

    public void setBroadcastRecieverContext(Context broadcastRecieverContext) {
        this.broadcastRecieverContext = broadcastRecieverContext;
    }

    public boolean isEnrollingDeviceToken() {
        return isEnrollingDeviceToken;
    }

    public void setEnrollingDeviceToken(boolean enrollingDeviceToken) {
        isEnrollingDeviceToken = enrollingDeviceToken;
    }

    public MainApplication getMainApplication() {
        return mainApplication;
    }

    public void setMainApplication(MainApplication mainApplication) {
        this.mainApplication = mainApplication;
    }
}
