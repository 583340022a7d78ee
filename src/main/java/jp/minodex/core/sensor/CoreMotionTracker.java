/*
 * Feeds one listener with device attitude and raw orientation-sensor values. start registers this
 * object at game rate for the sensors it finds, and onSensorChanged keeps a clone of each sensor's
 * latest values. After each event it builds a rotation matrix from the gravity and magnetic
 * vectors, derives azimuth, pitch and roll in radians into attitude, and passes that on with the
 * legacy orientation values. stop unregisters this object from all sensors at once.
 */
package jp.minodex.core.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class CoreMotionTracker implements SensorEventListener,CoreMotionInterface {

	private SensorManager manager;
	private Context context;
	private CoreMotionUpdateListener listener;

	private static final int MATRIX_SIZE = 16;
	private static final int AXIS_NUM = 3;

	// 行列のバッファ領域を確保
	private float[] rotationMatrix = new float[MATRIX_SIZE];
	private float[] remappedMatrix = new float[MATRIX_SIZE];
	/**
	 * Receives the inclination matrix written as the second output of getRotationMatrix; nothing
	 * here reads it afterwards.
	 */
	private float[] identityMatrix = new float[MATRIX_SIZE];
	private float[] gravity = new float[AXIS_NUM];
	private float[] geomagnetic = new float[AXIS_NUM];
	private float[] orientation = new float[AXIS_NUM];
	private float[] attitude = new float[AXIS_NUM];

	public CoreMotionTracker(Context context){
		this.context = context;
		this.manager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
	}

	public boolean hasOrientationSensor(){
		List<Sensor> sensorList = manager.getSensorList(Sensor.TYPE_ALL);
		for(Sensor sensor : sensorList){
			if(Sensor.TYPE_ORIENTATION == sensor.getType()){
				return true;
			}
		}
		return false;
	}
	public boolean hasAccelerometerSensor(){
		List<Sensor> sensorList = manager.getSensorList(Sensor.TYPE_ALL);
		for(Sensor sensor : sensorList){
			if(Sensor.TYPE_ACCELEROMETER == sensor.getType()){
				return true;
			}
		}
		return false;
	}
	public boolean hasMagneticFieldSensor(){
		List<Sensor> sensorList = manager.getSensorList(Sensor.TYPE_ALL);
		for(Sensor sensor : sensorList){
			if(Sensor.TYPE_MAGNETIC_FIELD == sensor.getType()){
				return true;
			}
		}
		return false;
	}
	public void start(){

		// The accelerometer and magnetometer are only registered as a pair, since the rotation
		// matrix needs both vectors; the orientation sensor is registered on its own.
		if( hasAccelerometerSensor() && hasMagneticFieldSensor() ){
			manager.registerListener(this,
					manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
			manager.registerListener(this,
					manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);

		}
		if( hasOrientationSensor() ){
			manager.registerListener(this,
					manager.getDefaultSensor(Sensor.TYPE_ORIENTATION),SensorManager.SENSOR_DELAY_GAME );

		}
	}

	public void start(CoreMotionUpdateListener listener){
		// The listener is stored after registration, so events arriving in between are still
		// computed and then dropped by the null check in onSensorChanged.
		start();
		this.listener = listener;
	}

	public void stop(){
		manager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// センサの値が変更された時のコールバック
		switch (sensorEvent.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				gravity = sensorEvent.values.clone();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				geomagnetic = sensorEvent.values.clone();
				break;
			case Sensor.TYPE_ORIENTATION:
				orientation = sensorEvent.values.clone();
				break;
			default:
				break;
		}

		// The arrays are allocated at construction and only ever replaced by clones, so this check
		// passes from the first event on, with zeros for any sensor that has not reported yet.
		if (gravity != null && geomagnetic != null && orientation != null) {
			// 回転行列を算出
			SensorManager.getRotationMatrix(rotationMatrix, identityMatrix, gravity, geomagnetic);
			// 行列を再構築
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, remappedMatrix);
			// 姿勢角を取得
			SensorManager.getOrientation(remappedMatrix, attitude);
			if( null == listener ){
				return;
			}
			// Remapping X to X and Y to Y leaves the matrix unchanged, so attitude stays in the
			// device's own frame.
			listener.onUpdate(attitude,orientation);
		}
	}
}
