package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Keeps the device's magnetic field sensor running while the user's location is shown, so that
 * the compass bearings CompassSensorListener takes for the markers and follow mode come from a
 * sensor that has already settled. The readings themselves are taken by CompassSensorListener;
 * this listener only holds the sensor on until release().
 */
public class CompassTracker implements SensorEventListener {

	private SensorManager sensorManager;
	private boolean tracking = false;

	/**
	 * @param start true to start keeping the sensor on at once
	 */
	public CompassTracker(Context context, boolean start) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (start && sensorManager != null) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			// A device without the sensor is left alone.
			if (sensor != null) {
				// registerListener returns false when it fails; tracking records this, so release
				// only unregisters a listener that was registered.
				tracking = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
			}
		}
	}

	/**
	 * Readings are ignored: this listener exists only to keep the sensor running.
	 */
	public void onSensorChanged(SensorEvent event) {
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Lets the sensor go; the tracker is not used again after this.
	 */
	public void release() {
		if (tracking) {
			// Removes this listener from every sensor. After this, a second release does nothing.
			sensorManager.unregisterListener(this);
			tracking = false;
		}
	}
}
