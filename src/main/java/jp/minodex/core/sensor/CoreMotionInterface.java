package jp.minodex.core.sensor;

/**
 * 端末の姿勢の取得元が共通で持つ操作。
 */
public interface CoreMotionInterface {

    /**
     * Receives each new attitude reading.
     */
    interface CoreMotionUpdateListener {
        /**
         * @param accelerationValues attitude from accelerometer and magnetic field: azimuth, pitch, roll in radians
         * @param orientationValues  raw orientation sensor values in degrees
         */
        void onUpdate(float[] accelerationValues, float[] orientationValues);
    }

    void start();

    void start(CoreMotionUpdateListener listener);

    void stop();
}
