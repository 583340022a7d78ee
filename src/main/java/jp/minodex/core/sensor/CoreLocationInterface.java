package jp.minodex.core.sensor;

import android.location.Location;

/**
 * 位置情報の取得元が共通で持つ操作。
 */
public interface CoreLocationInterface {

    /**
     * Receives each new fix together with the one before it.
     */
    interface CoreLocationUpdateListener {
        /**
         * @param groundLocation previous fix, null for the first one after start
         * @param groundTime     time of the previous fix, 0 for the first one
         * @param currentLocation new fix
         * @param currentTime    time of the new fix
         */
        void onUpdate(Location groundLocation, long groundTime, Location currentLocation, long currentTime);
    }

    void start();

    void start(CoreLocationUpdateListener listener);

    void stop();

    /**
     * Whether a fix has arrived since start.
     */
    boolean hasLocation();

    /**
     * Whether a fix is available, counting older ones the system still knows.
     */
    boolean hasPossiblyStaleLocation();

    Location getLocation();

    Location getPossiblyStaleLocation();
}
