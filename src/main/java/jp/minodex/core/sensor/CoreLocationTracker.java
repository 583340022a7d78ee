/*
 * Wraps one platform LocationManager provider (GPS, network or passive) and passes its fixes to a
 * CoreLocationUpdateListener. The constructor binds the provider only when the device lists it,
 * and with no provider start does nothing. start registers for updates and clears the cached fix.
 * onLocationChanged hands each new fix, together with the previous one, to the listener and then
 * caches it. stop unregisters and drops the listener but keeps the cached fix.
 */
package jp.minodex.core.sensor;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppUtil;

public class CoreLocationTracker implements LocationListener, GpsStatus.Listener, CoreLocationInterface {

    public enum ProviderType {
        NETWORK, PASSIVE, GPS
    }

    /**
     * Updates are requested at most every 100 ms and only after a move of at least 0.1 m.
     */
    private static final long MIN_UPDATE_TIME = 100l;
    private static final float MIN_UPDATE_DISTANCE = 0.1f;

    private Location lastLocation;
    private long lastTime;
    private String provider;
    private boolean isRunning;
    private LocationManager locationManager;
    private CoreLocationUpdateListener listener;

    public CoreLocationTracker(Context context, ProviderType providerType) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> myList = locationManager.getAllProviders();
        boolean flg = false;
        for (String provider : myList) {
            // Lowercased enum names give "network", "passive" and "gps", which are the platform's
            // provider name strings.
            if (provider.equals(providerType.name().toLowerCase(Locale.ROOT))) {
                flg = true;
                break;
            }
        }
        if (flg) {
            if (providerType == CoreLocationTracker.ProviderType.NETWORK) {
                this.provider = LocationManager.NETWORK_PROVIDER;
            }
            else if (providerType == CoreLocationTracker.ProviderType.PASSIVE) {
                this.provider = LocationManager.PASSIVE_PROVIDER;
            }
            else {
                this.provider = LocationManager.GPS_PROVIDER;
            }
        }
    }

    @Override
    public void onGpsStatusChanged(int i) {

    }

    @Override
    public void start() {
        if (this.isRunning || this.provider == null) { return; }

        Log.e(AppUtil.getTag() + "(" + this.provider + ")", "Location manager request location update !");
        this.isRunning = true;
        // The reference comparison holds because provider is only ever assigned from these same
        // constants.
        // GpsStatus listeners throw UnsupportedOperationException from Android 12 (API 31) on.
        if (this.provider == LocationManager.GPS_PROVIDER && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            this.locationManager.addGpsStatusListener(this);
        }
        this.locationManager.requestLocationUpdates(this.provider, CoreLocationTracker.MIN_UPDATE_TIME, CoreLocationTracker.MIN_UPDATE_DISTANCE, this);
        // Cleared after registering, so the first fix after each start reaches the listener with a
        // null ground location and a time of 0.
        this.lastLocation = null;
        this.lastTime = 0;
    }

    @Override
    public void start(CoreLocationUpdateListener listener) {
        this.listener = listener;
        this.start();
    }

    @Override
    public void stop() {
        if (!isRunning) { return; }

        Log.e(AppUtil.getTag() + "(" + this.provider + ")", "Location manager remove location update !");
        if (this.provider == LocationManager.GPS_PROVIDER && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            this.locationManager.removeGpsStatusListener(this);
        }
        this.locationManager.removeUpdates(this);
        this.isRunning = false;
        // lastLocation survives stop, so hasLocation and getLocation still answer with the last
        // fix until the next start.
        this.listener = null;
    }

    @Override
    public boolean hasLocation() { return (this.lastLocation != null); }

    @Override
    public boolean hasPossiblyStaleLocation() {
        if (this.lastLocation != null) { return true; }
        if (this.provider == null) { return false; }
        // Falls back to the system's last known fix for this provider without caching it;
        // getPossiblyStaleLocation fetches it again.
        Location location = this.locationManager.getLastKnownLocation(this.provider);
        if (location == null) { return false; }
        else { return true; }
    }

    @Override
    public Location getLocation() {
        if (this.lastLocation == null) { return null; }
        else { return this.lastLocation; }
    }

    @Override
    public Location getPossiblyStaleLocation() {
        if (this.lastLocation != null) { return this.lastLocation; }
        Location location = this.locationManager.getLastKnownLocation(this.provider);
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e(AppUtil.getTag() + "(" + this.provider + ")", "{ " + location.getLatitude() + ", " + location.getLongitude() + " }");
        long now = System.currentTimeMillis();
        if (this.listener != null) {
            // The listener gets the previous fix and its time as ground values before this fix
            // replaces them.
            this.listener.onUpdate(this.lastLocation, this.lastTime, location, now);
        }
        this.lastLocation = location;
        this.lastTime = now;
    }

    @Override
    public void onProviderDisabled(String s) {
        Log.e(AppUtil.getTag() + "(" + this.provider + ")", "{ " + s + " }");
    }

    @Override
    public void onProviderEnabled(String s) {
        Log.e(AppUtil.getTag() + "(" + this.provider + ")", "{ " + s + " }");
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        Log.e(AppUtil.getTag() + "(" + this.provider + ")", "{ " + s + ", " + i + " }");
    }
}
