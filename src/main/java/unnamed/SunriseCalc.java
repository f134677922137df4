package unnamed;

/**
 * Sunrise and sunset times from the sun's position on a Julian date (the NOAA solar equations).
 */
public class SunriseCalc {

	/**
	 * Returns the time of sunrise (or sunset) in minutes after midnight UTC of the day that starts
	 * at julianDate, at the given latitude and longitude (degrees, east positive) for the given
	 * zenith angle. POSITIVE_INFINITY means the sun does not rise that day, NEGATIVE_INFINITY that
	 * it does not set.
	 */
	public static double sunEventTime(boolean sunrise, double julianDate, double latitude, double longitude, double zenith) {
		// Julian centuries since J2000.0, taken at local noon.
		double t = (julianDate + 0.5 - longitude / 360.0 - 2451545.0) / 36525.0;
		// Mean longitude is wrapped into [0, 360). Mean anomaly stays unwrapped, as only its sines
		// are taken.
		double meanLongitude = normalize(280.46646 + t * (36000.76983 + t * 0.0003032), 0.0, 360.0);
		double meanAnomaly = 357.52911 + t * (35999.05029 - 0.0001537 * t);
		double eccentricity = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
		double m = Math.toRadians(meanAnomaly);
		double center = Math.sin(m) * (1.914602 - t * (0.004817 + 0.000014 * t))
				+ Math.sin(2 * m) * (0.019993 - 0.000101 * t) + Math.sin(3 * m) * 0.000289;
		double omega = Math.toRadians(125.04 - 1934.136 * t);
		double apparentLongitude = Math.toRadians(meanLongitude + center - 0.00569 - 0.00478 * Math.sin(omega));
		double obliquity = Math.toRadians(23.0 + (26.0 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60.0) / 60.0
				+ 0.00256 * Math.cos(omega));
		double declination = Math.asin(Math.sin(obliquity) * Math.sin(apparentLongitude));

		// y = tan²(obliquity / 2), the factor the equation-of-time series is built on.
		double y = Math.tan(obliquity / 2) * Math.tan(obliquity / 2);
		double l0 = Math.toRadians(meanLongitude);
		// The series gives radians. toDegrees and 4 minutes per degree turn it into minutes.
		double equationOfTime = 4 * Math.toDegrees(y * Math.sin(2 * l0) - 2 * eccentricity * Math.sin(m)
				+ 4 * eccentricity * y * Math.sin(m) * Math.cos(2 * l0) - 0.5 * y * y * Math.sin(4 * l0)
				- 1.25 * eccentricity * eccentricity * Math.sin(2 * m));

		double lat = Math.toRadians(latitude);
		double cosHourAngle = (Math.cos(Math.toRadians(zenith)) - Math.sin(lat) * Math.sin(declination))
				/ (Math.cos(lat) * Math.cos(declination));
		// Above 1 the sun never gets up to the zenith angle that day; below -1 it never goes down
		// past it.
		if (cosHourAngle > 1) {
			return Double.POSITIVE_INFINITY;
		}
		if (cosHourAngle < -1) {
			return Double.NEGATIVE_INFINITY;
		}
		double hourAngle = Math.toDegrees(Math.acos(cosHourAngle));
		// Solar noon in minutes UTC: 720 at longitude 0, 4 minutes earlier per degree east, e.g.
		// 660 at 15° east before the equation of time.
		double solarNoon = 720 - 4 * longitude - equationOfTime;
		// Each degree of hour angle is 4 minutes: before solar noon for sunrise, after it for
		// sunset.
		return sunrise ? solarNoon - 4 * hourAngle : solarNoon + 4 * hourAngle;
	}

	/**
	 * Wraps value into [min, max).
	 */
	public static double normalize(double value, double min, double max) {
		// `%` keeps the dividend's sign, so a negative remainder gets one range added: -30 in [0,
		// 360) gives 330.
		double range = max - min;
		double result = (value - min) % range;
		if (result < 0) {
			result += range;
		}
		return result + min;
	}
}
