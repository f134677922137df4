/*
 * Feeds orientation-sensor azimuths, corrected for screen rotation, into the overlay's location
 * item and sends message 7 to the overlay's handler. start registers with the first orientation
 * sensor at UI rate and stop unregisters. Events within 500 ms of the last accepted one are
 * dropped.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class CompassSensorListener implements SensorEventListener {

	private MyLocationOverlay overlay;
	private WindowManager windowManager;
	private SensorManager sensorManager;
	private boolean listening = false;
	private long lastUpdate = 0;

	public CompassSensorListener(MyLocationOverlay overlay) {
		this.overlay = overlay;
		Context context = this.overlay.getContext();
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		Sensor sensor = event.sensor;
		float orientationValue = 0;
		long currentTime = System.currentTimeMillis();

		if ((currentTime - lastUpdate) < 500) {
			return;
		}

		// lastUpdate advances before the sensor type is checked, so an event from another sensor
		// type also starts a new 500 ms window.
		lastUpdate = currentTime;
		if (sensor.getType() != Sensor.TYPE_ORIENTATION) {
			return;
		}
		switch (windowManager.getDefaultDisplay().getOrientation()) {
		default:
			orientationValue = 0;
			break;
		case Surface.ROTATION_90:
			orientationValue = 90;
			break;

		case Surface.ROTATION_180:
			orientationValue = 180;
			break;

		case Surface.ROTATION_270:
			orientationValue = 270;
			break;
		}

		MyLocationItem item;
		if ((item = overlay.getMyLocationItem()) != null) {
			// The display rotation is added to the azimuth and wrapped: an azimuth of 300 with the
			// screen at ROTATION_90 gives (300 + 90) % 360 = 30.
			item.setBearing((event.values[0] + orientationValue) % 360);
			Handler handler;
			if ((handler = overlay.getHandler()) != null) {
				handler.sendEmptyMessage(7);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@SuppressWarnings("deprecation")
	boolean isListening() {
		return listening;
	}

	public void start() {
		if (sensorManager != null) {
			try {
				List<Sensor> orientationSensors;
				if ((orientationSensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION)) != null) {
					// Only the first sensor in the list is used, and any exception from lookup or
					// registration is swallowed.
					sensorManager.registerListener(this,orientationSensors.get(0), SensorManager.SENSOR_DELAY_UI);
				}
			} catch (Exception exception) {
			}
		}
		// listening is set whether or not registration succeeded, so isListening reflects calls to
		// start and stop rather than the sensor state.
		listening = true;
	}

	public void stop() {
		if (sensorManager != null && listening) {
			sensorManager.unregisterListener(this);
		}
		listening = false;
	}
}
