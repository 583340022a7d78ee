/*
 * Reports a compass heading in degrees to a single callback through one process-wide instance.
 * ready binds an activity and looks up the default rotation-vector, gravity, accelerometer and
 * magnetometer sensors, and start registers each one found at game rate. On every event,
 * onSensorChanged stores the latest values and picks a source. It uses the rotation vector when
 * the gravity reading shows the device is held upright; otherwise it uses the accelerometer and
 * magnetometer pair, remapped for the current screen rotation. stop detaches the activity, clears
 * the stored vectors and unregisters from every sensor.
 */
package jp.minodex.core.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

public class MotionManager implements SensorEventListener {
    public static final int SENSOR_UNAVAILABLE = -1;
    /**
     * Created on the first getInstance call and shared by all callers, so each ready call replaces
     * the activity and callback stored by an earlier caller.
     */
    private static MotionManager ourInstance;

    public static MotionManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new MotionManager();
        }
        return ourInstance;
    }

    // センサーマネージャー
    SensorManager sensorManager;
    private Sensor rotation;
    private Sensor gravity;
    private Sensor accelerometer;
    private Sensor magneticField;

    /**
     * Set to high accuracy when start registers a sensor, or to SENSOR_UNAVAILABLE when the sensor
     * is missing; onAccuracyChanged is empty, so these values are never updated later.
     */
    int rotationAccuracy;
    int gravityAccuracy;
    int accelerometerAccuracy;
    int magneticFieldAccuracy;

    private MotionCallback callback;

    public interface MotionCallback {
        // 方位の変更
        void OnMotionChanged(float degree);
    }

    // Rotationベクトル(方位センサー)
    float[] rotationVector;
    float[] gravityVector;
    float[] accelerometerVector;
    float[] magneticFieldVector;


    Boolean isValidRotation = false;
    Boolean isValidGravity = false;
    Boolean isValidAccelerometer = false;
    Boolean isValidMagneticFiled = false;

    Activity activity;

    /**
     * Must run before start, which reads sensorManager and the sensor fields. With a null activity
     * the callback is still stored but no sensors are looked up, so start then marks all four as
     * unavailable.
     */
    public void ready(Activity activity, MotionCallback callback) {
        this.activity = activity;
        this.callback = callback;

        if (activity == null) {
            return;
        }

        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

        rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // rotationVector is not allocated here and stays null until the first rotation-vector
        // event arrives.
        gravityVector = new float[3];
        accelerometerVector = new float[3];
        magneticFieldVector = new float[3];
    }

    public void start() {
        // 有効なら監視をスタート
        if (rotation != null) {
            sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME);
            rotationAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
        } else {
            rotationAccuracy = SENSOR_UNAVAILABLE;
        }
        if (gravity != null) {
            sensorManager.registerListener(this, gravity, SensorManager.SENSOR_DELAY_GAME);
            gravityAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
        } else {
            gravityAccuracy = SENSOR_UNAVAILABLE;
        }
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            accelerometerAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
        } else {
            accelerometerAccuracy = SENSOR_UNAVAILABLE;
        }
        if (magneticField != null) {
            sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_GAME);
            magneticFieldAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
        } else {
            magneticFieldAccuracy = SENSOR_UNAVAILABLE;
        }
    }

    public void stop() {
        // After this, getScreenRotation falls back to ROTATION_0. The isValid flags stay set, so
        // the null checks in onSensorChanged are what stop a later event from reading a cleared
        // array.
        activity = null;
        magneticFieldVector = null;
        accelerometerVector = null;
        gravityVector = null;
        rotationVector = null;
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // センサー値を代入
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                rotationVector = event.values.clone();
                isValidRotation = true;
                break;
            case Sensor.TYPE_GRAVITY:
                gravityVector = event.values.clone();
                isValidGravity = true;
                break;
            case Sensor.TYPE_ACCELEROMETER:
                accelerometerVector = event.values.clone();
                isValidAccelerometer = true;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magneticFieldVector = event.values.clone();
                isValidMagneticFiled = true;
                break;
            default:
                break;
        }


        Boolean isUpright = false;
        // 重力加速度 X.Y.Zの値が取れたら、縦に持っている時の傾き角度を求める
        if ( isValidGravity && null != gravityVector ) {
            // Normalising to unit length makes z the cosine of the angle between the device z axis
            // and gravity. Example: flat and face up, g = (0, 0, 9.81) gives z = 1 and 0 degrees;
            // held vertically, g = (0, 9.81, 0) gives z = 0 and 90 degrees, which counts as
            // upright; face down gives 180. A zero vector divides to NaN, and Math.round(NaN) is
            // 0, so that reading counts as not upright.
            double norm = Math.sqrt(gravityVector[0] * gravityVector[0] +
                    gravityVector[1] * gravityVector[1] +
                    gravityVector[2] * gravityVector[2]);
            gravityVector[0] /= norm;
            gravityVector[1] /= norm;
            gravityVector[2] /= norm;
            int inclination = (int) Math.round(Math.toDegrees(Math.acos(gravityVector[2])));

            // 傾きが25〜155度の範囲なら縦持ちとみなす
            if ( 25 <= inclination && inclination <= 155 ) {
                isUpright = true;
            }
        }
        // The rotation-vector path is taken only while upright. When the device is not upright, or
        // before any rotation-vector event, the heading comes from the accelerometer and
        // magnetometer.
        if( isUpright && isValidRotation && null != rotationVector ){
            float[] rotationMatrix = new float[16];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);

            float[] orientation = new float[3];
            SensorManager.getOrientation(rotationMatrix , orientation );
            float degree = (float) Math.toDegrees((double)orientation[0] );
            if( null != callback ) {
                // Folds the azimuth into the range 0 to 360: -90 % 360 stays -90, and the next
                // check turns that into 270.
                degree %= 360;
                if( !(degree >= 0) ){
                    degree += 360;
                }
                callback.OnMotionChanged(degree);
            }
        }else{
            // This path reports the azimuth without folding, so values stay in the -180 to 180
            // degree range. isUpright can still be true here when no rotation vector is available,
            // and getOrientation then remaps for an upright device.
            if (isValidAccelerometer && null != accelerometerVector) {
                if (isValidMagneticFiled && null != magneticFieldVector) {
                    float[] rotationMatrix = new float[16];
                    float[] inclinationMatrix = new float[16];
                    SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerVector,
                            magneticFieldVector);

                    float[] sensorValues = new float[3];
                    getOrientation(rotationMatrix, sensorValues , isUpright);
                    float degree = (float) Math.toDegrees(sensorValues[0]);
                    if( null != callback ) {
                        callback.OnMotionChanged(degree);
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Swaps the device axes so the azimuth is measured relative to the screen as it is currently
     * rotated, then writes azimuth, pitch and roll in radians into attitude.
     */
    public void getOrientation(float[] rotationMatrix, float[] attitude, Boolean isUpright) {
        // 画面の向きに合わせて座標軸を入れ替える
        int axisY = SensorManager.AXIS_Y;
        int axisX = SensorManager.AXIS_X;
        switch (getScreenRotation()) {
            case Surface.ROTATION_90:
                axisY = SensorManager.AXIS_MINUS_X;
                axisX = SensorManager.AXIS_Y;
                break;
            case Surface.ROTATION_180:
                axisY = SensorManager.AXIS_MINUS_Y;
                axisX = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_270:
                axisY = SensorManager.AXIS_X;
                axisX = SensorManager.AXIS_MINUS_Y;
                break;
            default:
                break;
        }
        // When upright, the second axis becomes AXIS_Z, so the heading follows the direction the
        // back of the device points. Example: ROTATION_90 while upright remaps with AXIS_Y and
        // AXIS_Z.
        int remappedAxisY = isUpright ? SensorManager.AXIS_Z : axisY;
        float[] remappedMatrix = new float[16];
        SensorManager.remapCoordinateSystem(rotationMatrix, axisX, remappedAxisY, remappedMatrix);
        SensorManager.getOrientation(remappedMatrix , attitude );
    }

    /**
     * Returns ROTATION_0 when no activity is bound, such as before ready or after stop.
     */
    public int getScreenRotation() {
        if(activity != null && activity.getWindowManager() != null) {
            return activity.getWindowManager().getDefaultDisplay().getRotation();
        }

        return Surface.ROTATION_0;
    }
}
