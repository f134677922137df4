/*
 * Converts between latitude and longitude in degrees and a long-integer pixel plane, and measures
 * ground distances in metres. toXY projects with a log-tan formula that uses the eccentricity,
 * shifts by earthEquatorLength2 and scales by defaultFactor. toLL undoes the shift and scale,
 * inverts with exp and atan, and adds a sine series to the latitude. getDistance multiplies a
 * haversine central angle by an azimuth-dependent ellipsoid radius, and getDistanceXY applies the
 * same scheme to a pixel span. All state is static and fixed once the class is initialised, so
 * calls need no order.
 */
package ru.yandex.yandexmapkit.utils;

import unnamed.LongPoint;

public final class CoordConversion {

    private static double PI = 3.141592653589;
    private static double HALF_PI = PI * 0.5;
    private static double QUARTER_PI = PI * 0.25;

    private static double DEG_TO_RAD = PI / 180.0;
    private static double RAD_TO_DEG = 180.0 / PI;

    public static final double R = 6378137;                  // экваториальный радиус Земли в метрах
    public static final double earthEquatorLength2 = 2.0037508342789244E07; // половина длины экватора Земли в метрах
    public static final double defaultFactor = 53.5865939582453;

    private static final double eccentricity = Math.sqrt(0.00669437999014133);

    /**
     * Plain a / b except for a zero denominator, which gives 1 when a is also 0 and 0 otherwise,
     * so no Infinity or NaN escapes; e.g. safeDivide(5, 0) is 0 and safeDivide(0, 0) is 1.
     */
    private static double safeDivide(double a, double b) {
        return  b != 0.0 ? a / b : ( a == 0 ? 1 : 0);
    }

    public static double GPS_Math_Rad_To_Deg(double rad) {
        return rad * RAD_TO_DEG;
    }

    public static double GPS_Math_Deg_To_Rad(double degrees){
        return degrees * DEG_TO_RAD;
    }

    // Квадрат эксцентриситета эллипсоида
    private final static double GPS_Math_WGS84_e_Squared = 0.006705621329494961;

    public static double getDistance(GeoPoint point, GeoPoint point1) {
        return getDistance(point.getLat(), point.getLon(), point1.getLat(), point1.getLon());
    }

    /**
     * Identical points return before any trigonometry because d12 would be 0, and the later
     * division by sin(d12) would then give NaN.
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2)
    {
        // Возвращаемое расстояние в метрах
        double return_val = 0;

        if (lat1 == lat2 && lng1 == lng2)
        {
            return 0;
        } // End if the points are equal
        else
        {
            double longitudeDiff = GPS_Math_Deg_To_Rad(lng1 - lng2);
            double latitudeDiff = GPS_Math_Deg_To_Rad(lat1 - lat2);

            double aver_lat = GPS_Math_Deg_To_Rad((lat1 + lat2) * 0.5);
            double W = 1 - (Math.sin(aver_lat) * Math.sin(aver_lat) * GPS_Math_WGS84_e_Squared);
            double M = safeDivide(GPS_Math_WGS84_a_Prime * (1 - GPS_Math_WGS84_e_Squared), Math.pow(W,1.5));
            double N = safeDivide(GPS_Math_WGS84_a_Prime, Math.sqrt(W));

            double expres = Math.sin(latitudeDiff * 0.5d) * Math.sin(latitudeDiff * 0.5d) + Math.cos(lat2 * DEG_TO_RAD) * Math.cos(lat1 * DEG_TO_RAD) * Math.sin(longitudeDiff * 0.5d) * Math.sin(longitudeDiff * 0.5d);
            expres = Math.sqrt(expres);

            // Проверка на ограниченность expres {-1, 1}
            if (expres < -1)
            {
                expres = -1;
            } // End if expres less than -1
            if (expres > 1)
            {
                expres = 1;
            } // End if expres more than 1

            // Clamping first keeps asin from returning NaN when rounding pushes the root just
            // above 1 near antipodal points; d12 is the central angle in radians, from 0 to PI.
            double d12 = 2 * Math.asin(expres);
            double azimuth = Math.cos(lat2 * DEG_TO_RAD) * Math.sin(longitudeDiff);
            azimuth /= Math.sin(d12);

            // Проверка на ограниченность => {-1, 1}
            if (azimuth < -1)
            {
                azimuth = -1;
            } // End if azimuth less than -1
            if (azimuth > 1)
            {
                azimuth = 1;
            } // End if azimuth more than 1

            // Euler's radius for the azimuth whose sine is computed above: due north (0) gives M
            // and due east (±1) gives N. Example: (0, 0) to (0, 1) has d12 = 0.017453, azimuth
            // squared = 1 and W = 1, so R = N = 6378137 and the result is about 111319 m. This
            // local R hides the static field R for the rest of the method.
            double R = safeDivide(M * N, (M * (azimuth * azimuth) + N * (1 - azimuth * azimuth)));

            return_val = d12 * R;
        }

        // Возвращаем результат в метрах
        return return_val;
    }

    private final static double GPS_Math_WGS84_a_Prime = 6378137.0;   // В метрах !!!

    /**
     * Gives the metres spanned by x1 pixels horizontally at the latitude of pixel row y1. y1 goes
     * through the same inverse as toLL, and x1 becomes a longitude difference in radians. The
     * distance between two points on that latitude then follows as in getDistance. A row at y1 =
     * defaultFactor * earthEquatorLength2 gives lat 0, where a span of 0.017453 rad comes to about
     * 111319 m.
     */
    public static double getDistanceXY(long x1, long y1) {
        // An x1 of 0 returns 0 for any y1, since d12 would be 0 and sin(d12) is divided into
        // azimuth below.
        if (x1 == 0) {
            return 0;
        } else {
            double py1 = -y1 / CoordConversion.defaultFactor + CoordConversion.earthEquatorLength2;
            py1 /= R;

            double lat = HALF_PI - 2 * Math.atan( 1 / Math.exp( py1 ) );

            lat = lat + 0.003356551468879694*Math.sin(2*lat) + 0.000006571872710795360*Math.sin(4*lat) + 0.000000017645643387020000*Math.sin(6*lat) + 0.000000000053284784450000*Math.sin(8*lat);

            // x1 / (defaultFactor * R)
            double px1 = x1 / 3.417826376290608E08;

            double aver_lat = lat;
            double W = 1 - (Math.sin(aver_lat) * GPS_Math_WGS84_e_Squared * Math.sin(aver_lat));
            double M = safeDivide(GPS_Math_WGS84_a_Prime * (1 - GPS_Math_WGS84_e_Squared), Math.pow(W,1.5));
            double N = safeDivide(GPS_Math_WGS84_a_Prime, Math.sqrt(W));
            double t = Math.cos(lat);
            double expres = Math.abs(t * Math.sin(px1 * 0.5d));

            // Проверка expres на интервал {-1, 1}
            if (expres < -1)
            {
                expres = -1;
            } // End if expres less than -1
            if (expres > 1)
            {
                expres = 1;
            } // End if expres more than 1

            double d12 = 2 * Math.asin(expres);
            double azimuth = t * Math.sin(px1);
            azimuth /= Math.sin(d12);

            // Проверка azimuth на интервал {-1, 1}
            if (azimuth < -1)
            {
                azimuth = -1;
            } // End if azimuth less than -1
            if (azimuth > 1)
            {
                azimuth = 1;
            } // End if azimuth more than 1

            // Euler's radius for this azimuth, as in getDistance.
            double R = safeDivide(M * N, (M * (azimuth * azimuth) + N * (1 - azimuth * azimuth)));

            return d12 * R;
        }
    }


    /**
     * Dividing by defaultFactor and offsetting by earthEquatorLength2 undoes toXY's scale and
     * shift, and dividing by R gives radians. Longitude is linear, so pixel.x = 0 gives x =
     * -earthEquatorLength2 / R, about -3.14159 rad, or near -180 degrees.
     */
    public static GeoPoint toLL(LongPoint pixel) {

        double x = pixel.x / CoordConversion.defaultFactor - CoordConversion.earthEquatorLength2;
        double y = -pixel.y / CoordConversion.defaultFactor + CoordConversion.earthEquatorLength2;

        x /= CoordConversion.R;
        y /= CoordConversion.R;

        double lat = HALF_PI - 2 * Math.atan( 1 / Math.exp( y ) );
        lat = lat + 0.003356551468879694*Math.sin(2*lat) + 0.000006571872710795360*Math.sin(4*lat) + 0.000000017645643387020000*Math.sin(6*lat) + 0.000000000053284784450000*Math.sin(8*lat);

        double lon = x;

        if (Math.abs(lat) > HALF_PI) {
            lat = HALF_PI;
        }

        if (Math.abs(lon) > PI) {
            lon = PI;
        }

        lat *= RAD_TO_DEG;
        lon *= RAD_TO_DEG;

        return new GeoPoint(lat, lon);
    }

    /**
     * Fills result, or a new LongPoint when it is null, so callers can reuse one instance. The
     * latitude clamp keeps tan(QUARTER_PI + lat / 2) finite and positive, as the log needs. Every
     * stage casts to long and truncates toward zero, so rounding happens both in metres and in
     * pixels.
     */
    public static LongPoint toXY(final GeoPoint point, LongPoint result) {
        double lat = point.getLat();
        double lon = point.getLon();

        if (lat > 89.3D) {
            lat = 89.3D;
        } else if (lat < -89.3D) {
            lat = -89.3D;
        }

        if (lon > 180.0D) {
            lon = 180.0D;
        } else if (lon < -180.0D) {
            lon = -180.0D;
        }

        lat *= DEG_TO_RAD;
        lon *= DEG_TO_RAD;

        double sin = eccentricity * (Math.sin(lat));
        double x = (long) (R * lon);
        double y = (long) (R * Math.log(Math.tan(QUARTER_PI + (0.5D * lat)) / Math.pow(Math.tan(QUARTER_PI + (0.5D * Math.asin(sin))), eccentricity)));

        // The negation makes northern latitudes give smaller y; lat 0 and lon 0 land at x = y =
        // defaultFactor * earthEquatorLength2, truncated.
        y = (long) (-CoordConversion.defaultFactor * ( y - CoordConversion.earthEquatorLength2));
        x = (long) (CoordConversion.defaultFactor * (x + CoordConversion.earthEquatorLength2));

        if (result == null) {
            result = new LongPoint();
        }
        result.x = (long) x;
        result.y = (long) y;

        return result;
    }

    /**
     * Moves the point north by metrs, or south when metrs is negative, and keeps the longitude.
     * The trailing dot on 111120. forces floating division, so 55560 m adds 0.5 degrees instead of
     * 0.
     */
    public static GeoPoint getPointLLaddMetrs(GeoPoint old, int metrs) {

        // приблизительно 1 градус = 111120 метров
        double latOffset = metrs / 111120.;

        return new GeoPoint(old.getLat()+latOffset, old.getLon());
    }

}
