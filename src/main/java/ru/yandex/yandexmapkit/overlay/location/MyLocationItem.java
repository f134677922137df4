package ru.yandex.yandexmapkit.overlay.location;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * An item of MyLocationOverlay: the GPS marker (type 1), the network marker (type 2) or the
 * accuracy circle (type 3), with what the last fix told: bearing in degrees, speed in km/h, time,
 * and the accuracy radius in the map's 23rd-level units.
 */
public class MyLocationItem extends OverlayItem {

	/**
	 * 1 is the GPS marker, 2 the network marker and 3 the accuracy circle; the value is 0 until
	 * set.
	 */
	private int type;
	/**
	 * Degrees, as reported by the last fix.
	 */
	private float bearing;
	private float speed;
	private long time;
	private int radius;
	private boolean followMode = false;

	public MyLocationItem(GeoPoint geoPoint, Drawable drawable) {
		super(geoPoint, drawable);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	/**
	 * True in follow mode, where the map turns by the bearing so the marker itself is drawn
	 * upright; the network marker then shows its highlight picture.
	 */
	public boolean isBearingUnknown() {
		return followMode;
	}

	/**
	 * This is the value isBearingUnknown returns.
	 */
	public void setFollowMode(boolean followMode) {
		this.followMode = followMode;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}
}
