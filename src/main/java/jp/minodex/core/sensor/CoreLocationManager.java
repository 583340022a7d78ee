/*
 * Merges several location sources into one process-wide position: GPS and network trackers, an
 * optional passive tracker, the Google fused tracker, a location pushed in by the map view, and
 * the best recent last-known fix from the system. prepare creates the trackers and must run before
 * start. stop discards the trackers and clears isPrepared, so the next start needs a new prepare.
 * Every tracker reports into onUpdate, which filters updates by provider and age before passing
 * them to the single outside listener. When a fixed user location from UserDefaults is enabled, it
 * replaces the reported and queried position. Static helpers do distance, bearing and offset
 * arithmetic in meters and degrees.
 */
package jp.minodex.core.sensor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.log.LogFileWriter;

import static java.lang.Math.PI;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

public class CoreLocationManager implements LocationSource, CoreLocationInterface, CoreLocationInterface.CoreLocationUpdateListener {

    /**
     * Created eagerly when the class loads; getInstance returns this one object.
     */
    private static CoreLocationManager ourInstance = new CoreLocationManager();

    /**
     * prepare creates the passive tracker only while this is true.
     */
    private boolean isPassiveEnabled = false;

    private CoreLocationTracker gps, net, passive;
    private CoreLocationGooleAPITracker google;
    private Context context;
    private CoreLocationInterface.CoreLocationUpdateListener listener;
    /**
     * Position pushed in by setMapViewLocation; getLocation prefers it over every source except
     * GPS and the fixed user location.
     */
    private Location mapViewLocation;
    private boolean isPrepared;

    public boolean isRunning;

    /**
     * Time and location of the last update that onUpdate accepted; its filter compares each new
     * update against these.
     */
    long lastTime;
    Location lastLocation;

    public static CoreLocationManager getInstance() {
        return ourInstance;
    }

    private CoreLocationManager() {
    }

    public void prepare(Context context) {
        // Only missing trackers are created, so a second prepare keeps the running ones; the
        // context is replaced each time and is the one getBestLastKnownLocation queries.
        this.context = context;

        if (this.gps == null) {
            this.gps = new CoreLocationTracker(context, CoreLocationTracker.ProviderType.GPS);
        }
        if (this.net == null) {
            this.net = new CoreLocationTracker(context, CoreLocationTracker.ProviderType.NETWORK);
        }
        if (this.passive == null && this.isPassiveEnabled) {
            this.passive = new CoreLocationTracker(context, CoreLocationTracker.ProviderType.PASSIVE);
        }
        if (this.google == null) {
            this.google = new CoreLocationGooleAPITracker(context);
        }

        this.isPrepared = true;
    }

    @Override
    public void start() {
        if (this.isRunning) {
            return;
        }
        // Each tracker reports to this manager rather than to the outside listener, so every
        // update passes through onUpdate.
        this.gps.start(this);
        this.net.start(this);
        if (this.passive != null) {
            this.passive.start(this);
        }
        this.google.start(this);
        this.isRunning = true;
    }

    @Override
    public void start(CoreLocationUpdateListener listener) {
        // The listener is replaced even when the manager is already running, although start then
        // returns early.
        this.listener = listener;
        this.start();
    }

    @Override
    public void stop() {
        if (!this.isRunning) {
            return;
        }
        this.gps.stop();
        // Trackers are dropped after stopping, which is why prepare must run again before the next
        // start.
        this.gps = null;
        this.net.stop();
        this.net = null;
        if (this.passive != null) {
            this.passive.stop();
            this.passive = null;
        }
        this.google.stop();
        this.google = null;
        this.isRunning = false;
        this.listener = null;
        this.isPrepared = false;
    }

    @Override
    public boolean hasLocation() {
        // A fixed user location, when enabled and set, counts as a location even before prepare.
        if (UserDefaults.getInstance().getUseFixedUserLocationAsPresentation() && UserDefaults.getInstance().getFixedUserLocation() != null) {
            return true;
        }
        if (!this.isPrepared) {
            return false;
        }
        else {
            if (this.passive == null) {
                // The system's recent last-known fix also counts here through
                // hasPossiblyStaleLocation, which queries every provider.
                return (this.gps.hasLocation() || this.net.hasLocation() || this.google.hasLocation() ||
                        this.mapViewLocation != null || this.hasPossiblyStaleLocation());
            }
            else {
                return (this.gps.hasLocation() || this.net.hasLocation() || this.passive.hasLocation() || this.google.hasLocation() ||
                        this.mapViewLocation != null || this.hasPossiblyStaleLocation());
            }
        }
    }

    @Override
    public boolean hasPossiblyStaleLocation() {
        return (this.getBestLastKnownLocation() != null);
    }

    @Override
    public Location getLocation() {
        if (UserDefaults.getInstance().getUseFixedUserLocationAsPresentation() && UserDefaults.getInstance().getFixedUserLocation() != null) {
            // The fixed location has provider name "fixed" and only latitude and longitude; no
            // time or accuracy is set on it.
            Location location = new Location("fixed");
            location.setLatitude(UserDefaults.getInstance().getFixedUserLocation().getLat());
            location.setLongitude(UserDefaults.getInstance().getFixedUserLocation().getLng());
            return location;
        }

        if (!this.isPrepared) {
            return null;
        }
        else {
            // Sources are tried in the order map view, network, best recent last-known fix,
            // Google, then passive, and each is used only when no earlier one gave a location.
            Location location = null;
            if (this.mapViewLocation != null) {
                location = this.mapViewLocation;
            }

            if (location == null && this.net.hasLocation()) {
                location = this.net.getLocation();
                LogFileWriter.getInstance().putLocation(AppUtil.getTag() + "(NETWORK)", location);
            }
            if (location == null && this.hasPossiblyStaleLocation()) {
                location = this.getPossiblyStaleLocation();
            }
            if (location == null && this.google.hasLocation()) {
                location = this.google.getLocation();
                LogFileWriter.getInstance().putLocation(AppUtil.getTag() + "(GOOGLE)", location);
            }
            if (location == null && this.passive != null && this.passive.hasLocation()) {
                location = this.passive.getLocation();
                LogFileWriter.getInstance().putLocation(AppUtil.getTag() + "(PASSIVE)", location);
            }
            // GPS is checked without the location == null condition, so a GPS fix overrides
            // whatever was chosen above; with both a map-view and a GPS location, the GPS one is
            // returned.
            if (this.gps != null && this.gps.hasLocation()) {
                location = this.gps.getLocation();
                LogFileWriter.getInstance().putLocation(AppUtil.getTag() + "(GPS)", location);
            }
            return location;
        }
    }

    @Override
    public Location getPossiblyStaleLocation() {
        return this.getBestLastKnownLocation();
    }

    /**
     * Asks the system LocationManager for each provider's last known fix and keeps the most
     * accurate one newer than AppConfig.MAX_TIME ago. It returns that fix only if its accuracy
     * radius is at most AppConfig.MAX_DISTANCE, and null otherwise.
     */
    public Location getBestLastKnownLocation() {
        int maxDistance = AppConfig.MAX_DISTANCE;
        // maxTime is a cutoff timestamp, not a duration: only fixes stamped after it count as
        // recent.
        long maxTime = System.currentTimeMillis() - AppConfig.MAX_TIME;
        LocationManager locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = null;
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MAX_VALUE;
        for (String provider : locationManager.getAllProviders()) {
            // With no main activity the permission check cannot run, so the method returns null;
            // it also needs at least one of the fine or coarse location permissions.
            if (AppConfig.getInstance().getMainActivity() == null) {
                return null;
            }
            if (ActivityCompat.checkSelfPermission(AppConfig.getInstance().getMainActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(AppConfig.getInstance().getMainActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                float accuracy = location.getAccuracy();
                long time = location.getTime();
                if (time > maxTime && accuracy < bestAccuracy) {
                    LogFileWriter.getInstance().putString(AppUtil.getTag(), provider);
                    bestLocation = location;
                    bestAccuracy = accuracy;
                    bestTime = time;
                }
                else if (time < maxTime && bestAccuracy == Float.MAX_VALUE && time < bestTime) {
                    LogFileWriter.getInstance().putString(AppUtil.getTag(), provider);
                    bestLocation = location;
                    bestTime = time;
                }
            }
        }

        // A recent fix with 20 m accuracy is returned when MAX_DISTANCE is at least 20. With no
        // candidate, bestAccuracy stays Float.MAX_VALUE and null comes back.
        if (bestTime > maxTime && !(bestAccuracy > maxDistance)) {
            return bestLocation;
        }
        else {
            return null;
        }
    }

    @Override
    public void onUpdate(Location groundLocation, long groundTime, Location currentLocation, long currentTime) {
        boolean flg = false;
        if (this.lastLocation == null ||
            (this.lastLocation != null && this.lastLocation.getProvider().equals(currentLocation.getProvider())) ||
            currentLocation.getProvider().equals("gps") ||
            currentTime - this.lastTime > 30000
        ) {
            flg = true;
        }

        if (flg) {
            // lastLocation is updated before the call, so the accepted fix reaches the outside
            // listener as both ground and current location.
            this.lastLocation = currentLocation;
            this.lastTime = currentTime;
            if (this.listener != null) {
                // With a fixed user location, only the current location handed on is replaced; the
                // accepted sensor fix is still stored as lastLocation.
                if (UserDefaults.getInstance().getUseFixedUserLocationAsPresentation() && UserDefaults.getInstance().getFixedUserLocation() != null) {
                    Location location = new Location("fixed");
                    location.setLatitude(UserDefaults.getInstance().getFixedUserLocation().getLat());
                    location.setLongitude(UserDefaults.getInstance().getFixedUserLocation().getLng());
                    this.listener.onUpdate(this.lastLocation, this.lastTime, location, currentTime);
                }
                else {
                    this.listener.onUpdate(this.lastLocation, this.lastTime, currentLocation, currentTime);
                }
            }
        }
        else {
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "no report update");
        }
    }

    public void setMapViewLocation(Location location) {
        Log.e(AppUtil.getTag(), "Location is set by mapView.");
        mapViewLocation = location;
        // Both times are 0, so the map location passes the filter only when nothing was accepted
        // yet, when it shares the last provider, or when its provider is "gps". Once it is
        // accepted, lastTime is 0, and the next fix from any provider with a real clock time
        // passes the 30 s test. mapViewLocation is kept even when onUpdate drops the update.
        this.onUpdate(location, 0, location, 0);
    }

    public static LatLng getOppositeLatLng(LatLng position, LatLng target) {
        // Returns target mirrored through position: the same distance from position but in the
        // opposite bearing, converted from meters to degrees by a flat local approximation.
        LatLng ret = null;

        double orgLat = position.latitude;
        double orgLon = position.longitude;
        double tarLat = target.latitude;
        double tarLon = target.longitude;

        double orgRad, num01, num02, getDis, newLat, newLng;

        // direction
        orgRad = direction(orgLat, orgLon, tarLat, tarLon);
        getDis = distance(orgLat, orgLon, tarLat, tarLon, 1);

        // Reverses the bearing: 90 becomes 270, and 270 gives 450, which wraps to 90.
        num01 = orgRad + 180.0d;
        if (num01 > 360.0d) {
            num01 = num01 - 360.0d;
        }
        num02 = num01 * PI / 180.0;

        // degrees of latitude per meter
        newLat = orgLat + Math.cos(num02) * getDis * 8.983134531656096e-06;
        // direction measures clockwise from north, so cos of the bearing gives the northward share
        // and sin the eastward share; the last factor turns meters into degrees of longitude at
        // newLat.
        newLng = orgLon + getDis * Math.sin(num02) * (360.0 / (Math.cos(PI * newLat / 180.0) * 6.37815E06 * (PI * 2)));

        ret = new LatLng(newLat, newLng);
        return ret;
    }

    public static double distance (double x0, double y0, double x1, double y1, int sketa){

        // x values are latitudes and y values longitudes in degrees; the result is in meters,
        // rounded to sketa decimal places.
        double distance = 0.0;

        // Simplify calculations
        if((Math.abs(x0 - x1) < 0.00001) && (Math.abs(y0 - y1) < 0.00001)){
            // Points closer than 0.00001 degrees in both coordinates count as the same and give 0,
            // which also keeps the later division by sin(sigma) away from zero.
            return distance;
        }

        // Central angle between the reduced latitudes with a flattening correction
        double radLon0 = y0 * (PI / 180);
        double radLat1 = x1 * (PI / 180);
        double radLon1 = (PI / 180) * y1;
        double U1 = Math.atan(Math.tan(x0 * (PI / 180)) * 0.9966471416431749);
        double U2 = Math.atan(0.9966471416431749 * Math.tan(radLat1));
        double sigma = Math.acos(Math.sin(U1) * Math.sin(U2)
                + Math.cos(U1) * Math.cos(U2) * Math.cos(radLon0 - radLon1));
        distance = (sigma + 0.00041910729460312884 * ((Math.sin(sigma) - sigma)
                * Math.pow(Math.sin(U1) + Math.sin(U2), 2.0) / Math.pow(Math.cos(sigma / 2.0), 2.0)
                - (Math.sin(sigma) - sigma) * Math.pow(Math.sin(U1) - Math.sin(U2), 2.0)
                / Math.pow(Math.sin(sigma), 2.0))) * 6.37814E06;

        // With sketa 1, 1234.56 m times 10 is 12345.6, which rounds to 12346 and divides back to
        // 1234.6 m.
        double times = Math.pow(10, sketa);
        double work = Math.round(distance * times);
        distance = work / times;

        return distance;
    }

    /**
     * Returns the place nearest to latitude/longitude that lies within radiusKm, or null.
     */
    public static jp.minodex.core.json.minodex.Place nearestAmong(java.util.List<jp.minodex.guide.db.Place> places, double latitude, double longitude, double radiusKm) {
        jp.minodex.guide.db.Place nearest = null;
        // The radius is converted to meters and shrinks to each accepted distance, so only a
        // closer or equally close place replaces the current one, and with <= a later place at the
        // same distance wins. With radiusKm 1.5 and places at 1600 m and 900 m, the 900 m place is
        // returned; an empty list or no place in range gives null.
        double nearestDistance = radiusKm * 1000;
        for (jp.minodex.guide.db.Place place : places) {
            // distance takes latitude first and rounds to 0.1 m, so ties are judged on rounded
            // values.
            double d = distance(latitude, longitude, Double.valueOf(place.latitude), Double.valueOf(place.longitude), 1);
            if (d <= nearestDistance) {
                nearest = place;
                nearestDistance = d;
            }
        }
        return nearest == null ? null : new jp.minodex.core.json.minodex.Place(nearest);
    }

    public static double direction(double lat1, double lng1, double lat2, double lng2) {
        // Initial bearing from the first point to the second in degrees clockwise from north, in
        // [0, 360). atan2 here yields that bearing minus 90, which the added 90 and the wrap steps
        // restore: a point due east gives 90, and one due north gives 360, which wraps to 0.
        double y = sin(lat1 * (PI / 180)) * cos(lat2 * (PI / 180)) * cos(lng2 * (PI / 180) - lng1 * (PI / 180)) - cos(lat1 * (PI / 180)) * sin(lat2 * (PI / 180));
        double x = cos(lat2 * (PI / 180)) * sin(lng2 * (PI / 180) - lng1 * (PI / 180));
        double dir = atan2(y, x) * 180 / PI;
        if (dir < 0) dir = dir + 360;
        double nd = dir + 90;

        nd = (nd % 360);
        if (360 <= nd) nd = nd - 360;
        if (nd < 0) nd = nd + 360;

        return nd;
    }

    private static double meterPerSecondByLatitude() {
        // Meters per arc-second along a meridian: 2π·6356752 ≈ 39,940,653 m over 1,296,000
        // arc-seconds, about 30.8 m.
        return (earthCircumferenceByLatitude() / (60d*60d*360d));
    }
    private static double earthCircumferenceByLatitude() {
        return 6356752d * (Math.PI * 2);
    }
    private static double meterPerSecondByLongitude(double latitude) {
        // The same per-arc-second figure along a parallel, scaled by cos(latitude); at 60 degrees
        // it is about 15.4 m.
        return (earthCircumferenceByLongitude(latitude) / (60d*60d*360d));
    }
    private static double earthCircumferenceByLongitude(double latitude) {
        return Math.cos(latitude / 180d * Math.PI) * 6356752d * 2d * Math.PI;
    }
    /**
     * Wraps only once, so inputs in [-360, 720) end up in [0, 360); 370 gives 10 and -30 gives
     * 330.
     */
    private static float getAbsoluteDegree (float degree) {
        if(360 <= degree) {
            degree = degree - 360;
        }
        if(degree < 0) {
            degree = degree + 360;
        }
        return degree;
    }

    private static double secondToDegree() {
        return 1 / (60d * 60d);
    }

    /**
     * Southern edge of a box of radiusInMeter around getLocation(): meters become arc-seconds,
     * then degrees, so 1000 m / 30.8 m ≈ 32.4 arc-seconds ≈ 0.0090 degrees below the current
     * latitude. Returns -1 when hasLocation is false.
     */
    public double latitudeFromRadiusInMeter(int radiusInMeter) {
        if (!hasLocation()) {
            return -1;
        }
        else {
            return (getLocation().getLatitude() - Math.abs((radiusInMeter / meterPerSecondByLatitude()) * secondToDegree()));
        }
    }
    /**
     * Northern edge, with the same offset added.
     */
    public double latitudeToRadiusInMeter(int radiusInMeter) {
        if (!hasLocation()) {
            return -1;
        }
        else {
            return (getLocation().getLatitude() + Math.abs((radiusInMeter / meterPerSecondByLatitude()) * secondToDegree()));
        }
    }
    /**
     * Western edge; the offset depends on the current latitude, so at 35 degrees 1000 m is about
     * 0.011 degrees.
     */
    public double longitudeFromRadiusInMeter(int radiusInMeter) {
        if (!hasLocation()) {
            return -1;
        }
        else {
            Location location = getLocation();
            return (location.getLongitude() - Math.abs((radiusInMeter / meterPerSecondByLongitude(location.getLatitude())) * secondToDegree()));
        }
    }
    /**
     * Eastern edge, mirroring the western one.
     */
    public double longitudeToRadiusInMeter(int radiusInMeter) {
        if (!hasLocation()) {
            return -1;
        }
        else {
            Location location = getLocation();
            return (location.getLongitude() + Math.abs((radiusInMeter / meterPerSecondByLongitude(location.getLatitude())) * secondToDegree()));
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // The map's OnLocationChangedListener is not kept, and updates go to the listener set
        // earlier. After a deactivate that listener is null and the trackers are gone, so prepare
        // must run again first.
        this.start(this.listener);
    }

    @Override
    public void deactivate() {
        this.stop();
    }
}
