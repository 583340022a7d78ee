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

import java.time.Duration;

import jp.minodex.disaster.otsu.service.SignificantLocationChangeService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the app what Android and the device would: the stand-in server answers, the location
 * permissions are granted, GPS and network report Otsu city hall, bound services connect, and
 * MainActivity starts as the launcher starts it.
 */
public final class AppHost {

    public static final double LATITUDE = 35.0045;
    public static final double LONGITUDE = 135.8686;

    private AppHost() {
    }

    /** Starts MainActivity and waits until its boot screen has gone. */
    public static MainActivity start() throws Exception {
        stubserver.StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        SignificantLocationChangeService service = Robolectric.setupService(SignificantLocationChangeService.class);
        Intent intent = new Intent(app, SignificantLocationChangeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SignificantLocationChangeService.class), service.onBind(intent));
        simulateLocation();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        simulateLocation();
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
