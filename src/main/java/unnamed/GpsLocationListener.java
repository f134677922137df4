/*
 * Turns GPS fixes into updates of the overlay's bearing location item (position, speed, course,
 * time) and signals the overlay's handler with message 6 after each fix. It also schedules message
 * 2 twenty seconds later and sends message 1 when GPS becomes unavailable. attach requests GPS
 * updates every 500 ms with no distance filter. detach removes them and drops the overlay and
 * item. gpsActive records whether fixes are arriving.
 */
package unnamed;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class GpsLocationListener implements LocationListener {

	private boolean gpsActive;
	private LocationManager locationManager;
	MyLocationOverlay overlay = null;
	BearingLocationItem locationItem;

	public GpsLocationListener(MyLocationOverlay overlay) {
		this.overlay = overlay;
		Context context = this.overlay.getContext();
		locationItem = this.overlay.getGpsItem();
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void onLocationChanged(Location location) {

		if ( overlay == null )
			return;

		// GPS-provider fixes are accepted at any accuracy, and other providers only with an
		// accuracy under 100 m; a network fix reporting 150 m is dropped.
		if ((location == null)
				|| (!LocationManager.GPS_PROVIDER.equals(location
						.getProvider()) && (!location.hasAccuracy() || (location
						.hasAccuracy() && location.getAccuracy() >= 100f)))) {
			return;
		}

		Handler handler = overlay.getHandler();
		// On the first fix after GPS was inactive, pending message 1 is cancelled and the compass
		// is started if it is not listening.
		if ((!gpsActive) && (handler != null)) {
			handler.removeMessages(1);
			// start the compass if it is not listening yet
			CompassSensorListener follow = overlay.getFollowController();
			if ((follow != null) && (!follow.isListening())) {
				follow.start();
			}
		}

		// The previous point becomes the anchor only when GPS was already active, so the first fix
		// after inactivity leaves the anchor unchanged.
		if (gpsActive) {
			locationItem.setAnchor(locationItem.getPoint());
		}
		gpsActive = true;
		// ставим иконку геолокации
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		locationItem.setGeoPoint(new GeoPoint(latitude, longitude));

		// рассчитываем магнитное склонение для north-up карт
		if (!locationItem.isDeclinationApplied()) {
			// The flag is set only if the field is built without throwing; after a failure the
			// next fix tries again.
			try {
				new GeomagneticField((float) latitude, (float) longitude,
						(float) location.getAltitude(),
						System.currentTimeMillis()).getDeclination();
				locationItem.setDeclinationApplied(true);
			} catch (Exception exception) {
			}
		}

		// скорость
		locationItem.setSpeed(location.hasSpeed() ? (location.getSpeed() * 3.6f) : 0f);
		// азимут
		if (location.hasBearing()) {
			CompassSensorListener follow = overlay.getFollowController();
			// Speed is in km/h (2.5 m/s becomes 9). From 5 km/h up, the GPS course replaces the
			// compass, which is stopped; below that the bearing is left to the compass.
			if (locationItem.getSpeed() >= 5) {
				if ((follow != null) && (follow.isListening())) {
					follow.stop();
				}
				locationItem.setBearing(location.getBearing());
			}
		}

		locationItem.setTime(location.getTime());
		if (handler != null) {
			handler.sendEmptyMessage(6);
		}
		if (handler != null) {
			// Re-posting message 2 on every fix means it fires only after 20 s without an accepted
			// fix.
			handler.removeMessages(2);
			handler.sendEmptyMessageDelayed(2, 20000L);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		gpsActive = false;
		if (overlay != null) {
			overlay.getHandler().sendEmptyMessage(1);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		gpsActive = status == LocationProvider.AVAILABLE;
		Handler handler = overlay != null ? overlay.getHandler() : null;
		if (handler != null) {
			if (!gpsActive) {
				handler.sendEmptyMessage(1);
			} else {
				handler.removeMessages(1);
			}
		}
	}

	public void reset() {
		// Acts as a status change to temporarily unavailable: gpsActive becomes false and message
		// 1 is sent.
		onStatusChanged(null, LocationProvider.TEMPORARILY_UNAVAILABLE, Bundle.EMPTY);
	}

	public boolean isActive() {
		return gpsActive;
	}

	public void attach(MyLocationOverlay overlay) {
		this.overlay = overlay;
		locationItem = this.overlay.getGpsItem();
		if (locationManager != null) {
			try {
		        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500L, 0.0f, this);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	public void detach() {
		Handler handler;
		if ((overlay != null) && (handler = overlay.getHandler()) != null) {
			handler.removeMessages(2);

		}
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			gpsActive = false;
		}
		overlay = null;
		locationItem = null;
	}
}
