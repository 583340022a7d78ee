package jp.minodex.disaster.otsu;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.sensor.CoreMotionManager;
import jp.minodex.guide.log.Logger;

import jp.minodex.disaster.otsu.service.FCMService;
import jp.minodex.disaster.otsu.service.SignificantLocationChangeService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the app what Android and the device would: the stand-in server answers, the location
 * permissions are granted, GPS and network report Otsu city hall, bound services connect,
 * MainActivity starts as the launcher starts it, and Firebase gives a first start its token.
 */
public final class AppHost {

    public static final double LATITUDE = 35.0045;
    public static final double LONGITUDE = 135.8686;

    private static ActivityController<MainActivity> controller;

    private AppHost() {
    }

    /** Starts MainActivity and waits until its boot screen has gone. */
    public static MainActivity start() throws Exception {
        return start(null);
    }

    /** The same, MainActivity started with intent (e.g. the one a notification holds). */
    public static MainActivity start(Intent launchIntent) throws Exception {
        newProcess();
        stubserver.StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        SignificantLocationChangeService service = Robolectric.setupService(SignificantLocationChangeService.class);
        Intent intent = new Intent(app, SignificantLocationChangeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SignificantLocationChangeService.class), service.onBind(intent));
        simulateLocation();
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        MainActivity activity = controller.get();
        simulateLocation();
        // Firebase gives a first start its device token, through the app's own service; one per install.
        if (UserDefaults.getInstance().getDeviceToken() == null) {
            Robolectric.setupService(FCMService.class).onNewToken("token-" + System.nanoTime());
        }
        return passBoot(activity);
    }

    /** Makes the started MainActivity again with its saved state, as a turn of the device does. */
    public static MainActivity recreate() {
        return passBoot(controller.recreate().get());
    }

    private static MainActivity passBoot(MainActivity activity) {
        long end = System.currentTimeMillis() + 30000;
        while (activity.findViewById(R.id.boot_view).getVisibility() != View.GONE) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the boot screen did not pass");
            }
            idle(100);
        }
        idle(100);
        return activity;
    }

    /**
     * Each test is a new launch of the app, so its singletons begin again as in a new process (the
     * JVM keeps them from one test to the next); the stored preferences and tables stay, and so do
     * AppConfig's build settings (DEBUG, HOSTNAMES), which a test may set as a debug build has them.
     */
    public static void newProcess() throws Exception {
        CoreLocationManager.getInstance().stop();
        AppConfig.getInstance().setMainActivity(null);
        AppConfig.getInstance().setBroadcastRecieverContext(null);
        AppConfig.getInstance().setHostname(null);
        AppConfig.getInstance().setEnrollingDeviceToken(false);
        // The log server of a run is this machine, never the address written in the code.
        AppConfig.LOG_HOSTNAME = "127.0.0.1";
        for (Class<?> type : new Class<?>[]{UserDefaults.class, CoreLocationManager.class, CoreMotionManager.class, ReverseGeocoder.class, Logger.class}) {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Field instance = type.getDeclaredField("ourInstance");
            instance.setAccessible(true);
            instance.set(null, constructor.newInstance());
        }
    }

    /** Takes the device token away again, as before Firebase has given one. */
    public static void withoutToken() {
        ReflectionHelpers.<android.content.SharedPreferences>getField(UserDefaults.getInstance(), "sharedPref").edit()
                .remove("UserDefaultsKeyForDeviceToken").remove("UserDefaultsKeyForDeviceTokenBackup").commit();
    }

    /** Runs the main looper until condition holds; fails after 20 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(100);
        }
    }

    /**
     * Lets the app's worker threads finish and their results run before the test ends, so that
     * nothing they post reaches the next test's main looper.
     */
    public static void quiesce() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && appThreadsRunning()) {
            idle(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean appThreadsRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().startsWith("jp.minodex.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Gives GPS and network the location of Otsu city hall. */
    public static void simulateLocation() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(LATITUDE);
            location.setLongitude(LONGITUDE);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).setProviderEnabled(provider, true);
            shadowOf(locationManager).simulateLocation(location);
        }
    }

    /**
     * Lets the main looper run for millis of its clock, with a short real pause so that the
     * app's worker threads (network) can post their results.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
