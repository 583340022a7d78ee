/*
 * Process-wide holder for one CoreMotionTracker: it turns tracker updates into a rising or lowered
 * device state, with hysteresis, and passes the raw values on. prepare must run before any other
 * call, since each method uses the tracker it creates. Only start with a listener passes this
 * manager to the tracker, so that updates go through onUpdate.
 */
package jp.minodex.core.sensor;

import android.content.Context;

public class CoreMotionManager implements CoreMotionInterface, CoreMotionInterface.CoreMotionUpdateListener {

    private boolean isDeviceRising = true;
    /**
     * Pitch in degrees below which a lowered device counts as rising again.
     */
    protected static final long PITCH_DEGREE_MARGIN = 30l;
    private static CoreMotionManager ourInstance = new CoreMotionManager();
    private CoreMotionTracker tracker;
    private CoreMotionUpdateListener listener;
    private boolean isRunning;

    private CoreMotionManager() { }

    public static CoreMotionManager getInstance() { return ourInstance; }

    public void prepare(Context context) { this.tracker = new CoreMotionTracker(context); }

    public boolean enableSensor() {
        return (this.tracker.hasOrientationSensor() || (this.tracker.hasAccelerometerSensor() && this.tracker.hasMagneticFieldSensor()));
    }

    public boolean hasOrientationSensor() { return this.tracker.hasOrientationSensor(); }

    public boolean isRising() { return this.isDeviceRising; }

    @Override
    public void start() {
        if (this.isRunning) { return; }
        this.tracker.start();
        this.isRunning = true;
    }

    @Override
    public void start(CoreMotionUpdateListener listener) {
        // A second start while running is ignored and does not replace the listener.
        if (this.isRunning) { return; }
        this.tracker.start(this);
        this.listener = listener;
        this.isRunning = true;
    }

    @Override
    public void stop() {
        // Runs even when not running, and leaves the listener set.
        this.tracker.stop();
        this.isRunning = false;
    }

    @Override
    public void onUpdate(float[] accelerationValues, float[] orientationValues) {
        if (this.listener == null) {
            return;
        }

        // Pitch comes in degrees from the orientation values, or from the acceleration values
        // converted from radians, and its sign is flipped.
        long pitch = (getInstance().hasOrientationSensor() ? Math.round(orientationValues[1]) : Math.round(Math.toDegrees(accelerationValues[1]))) * -1;
        // Hysteresis: rising turns false above 45 degrees and back to true below 30, so a pitch of
        // 40 keeps whichever state was last set.
        if (this.isDeviceRising && pitch > 45) {
            this.isDeviceRising = false;
        }
        else if (!this.isDeviceRising && pitch < PITCH_DEGREE_MARGIN) {
            this.isDeviceRising = true;
        }

        this.listener.onUpdate(accelerationValues, orientationValues);
    }
}
