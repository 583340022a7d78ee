/*
 * Tracks the device position through the Google Play services fused location provider and hands
 * fixes to one CoreLocationUpdateListener. start connects the GoogleApiClient, which returns at
 * once, and location work begins only in onConnected. If the last known fix is under five minutes
 * old, onConnected reports it right away; otherwise it requests high-accuracy updates, and a
 * one-shot scheduled task removes them again after one minute. Each live update arrives in
 * onLocationChanged, which stores it and notifies the listener. Both start and stop check
 * isRunning, so a repeated call does nothing.
 */
package jp.minodex.core.sensor;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.minodex.core.application.AppUtil;

public class CoreLocationGooleAPITracker implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private Location lastLocation;
    /**
     * Wall-clock time of the previous onLocationChanged call in milliseconds, 0 until the first
     * one; onConnected passes it on but never changes it.
     */
    private long lastTime;
    private LocationRequest locationRequest;

    private boolean isRunning;
    private Context context;
    private CoreLocationInterface.CoreLocationUpdateListener listener;
    private GoogleApiClient locationClient;

    public CoreLocationGooleAPITracker(Context context) {
        this.context = context;

        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10 * 1000);
        // 1000 / 60 is integer division and comes to 16 ms, so fixes may be delivered far more
        // often than the 10 s interval asked for.
        locationRequest.setFastestInterval(1000 / 60);

        // The tracker registers itself for both connection callbacks; nothing connects until
        // start.
        locationClient = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public void start() {
        if (isRunning) { return; }

        Log.e(AppUtil.getTag() + "(google)", "Location manager request location update !");
        isRunning = true;
        locationClient.connect();
    }

    public void start(CoreLocationInterface.CoreLocationUpdateListener listener) {
        this.listener = listener;
        this.start();
    }

    public void stop() {
        if (!isRunning) { return; }

        Log.e(AppUtil.getTag() + "(google)", "Location manager remove location update !");
        isRunning = false;
        locationClient.disconnect();
    }

    public boolean hasLocation() { return (lastLocation != null); }
    public boolean hasPossiblyStaleLocation() { return (lastLocation != null); }
    public Location getLocation() { return lastLocation != null ? lastLocation : null; }
    public Location getPossiblyStaleLocation() { return lastLocation != null ? lastLocation : null; }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        if (locationClient == null) { return; }
        Location location = null;
        // lastLocation is cleared on every connect, so hasLocation stays false until a recent
        // enough fix is stored.
        lastLocation = null;
        location = LocationServices.FusedLocationApi.getLastLocation(locationClient);
        long now = System.currentTimeMillis();
        // Five minutes is 300000 ms: a last fix stamped 6 minutes ago triggers live updates, while
        // one 2 minutes old is used as it is.
        if (location == null || now - location.getTime() > 5 * 60 * 1000) {
            if (locationClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
                // Stop the updates again after one minute
                ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, CoreLocationGooleAPITracker.this);
                        Log.e(AppUtil.getTag() + "(google)", "removeLocationUpdates fired.");
                    }
                }, 60 * 1000, TimeUnit.MILLISECONDS);
                // shutdown right after scheduling still lets the delayed removal run under the
                // executor's default policy, and the single thread then ends.
                scheduler.shutdown();
            }
        }
        else {
            lastLocation = location;
            if (listener != null) {
                // The ground time is lastTime from the last onLocationChanged call, not the time
                // of this fix; the current time is now.
                listener.onUpdate(lastLocation, lastTime, lastLocation, now);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e(AppUtil.getTag() + "(google)", "{ " + location.getLatitude() + ", " + location.getLongitude() + " }");
        // lastLocation is set before the callback, so the listener gets this fix as both ground
        // and current location, with the previous update's time as ground time.
        lastLocation = location;
        long now = System.currentTimeMillis();
        if (listener != null) {
            listener.onUpdate(lastLocation, lastTime, location, now);
        }
        lastLocation = location;
        // lastTime advances only after the listener has seen the old value.
        lastTime = now;
    }

    @Override
    public void onConnectionSuspended(int i) {

    }
}
