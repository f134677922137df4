package unnamed;

/**
 * Day/night choice of the map: always day, always night, or night between sunset and sunrise at
 * the user's location.
 */
public enum NightMode {
	/**
	 * Reordering these constants changes their ordinal() and values() order.
	 */
	NIGHT_OFF, NIGHT_ON, NIGHT_AUTO
}
