/*
 * Checks conversion between latitude/longitude and the map's integer plane: a round trip keeps
 * five decimal places, y falls going north and x grows going east, and distances match
 * great-circle figures, including one computed from an x span at a given row.
 */
package ru.yandex.yandexmapkit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.LongPoint;

public class CoordConversionTest {

    @Test
    public void geoPointsSurviveTheRoundTripThroughMapUnits() {
        GeoPoint moscow = new GeoPoint(55.7522, 37.6156);
        LongPoint xy = CoordConversion.toXY(moscow, null);
        GeoPoint back = CoordConversion.toLL(xy);
        assertEquals(55.7522, back.getLat(), 1e-5);
        assertEquals(37.6156, back.getLon(), 1e-5);

        // North is up: a point further north has a smaller y, a point further east a larger x.
        LongPoint north = CoordConversion.toXY(new GeoPoint(59.9386, 30.3141), null);
        assertTrue(north.y < xy.y);
        assertTrue(north.x < xy.x);
    }

    @Test
    public void distanceBetweenCitiesIsTheGreatCircleOne() {
        double meters = CoordConversion.getDistance(new GeoPoint(55.7522, 37.6156), new GeoPoint(59.9386, 30.3141));
        assertEquals(634000, meters, 6000);
    }

    @Test
    public void aWideSpanAlongAParallelMeasuresAsTheDistanceBetweenItsEnds() {
        LongPoint west = CoordConversion.toXY(new GeoPoint(60, 0), null);
        LongPoint east = CoordConversion.toXY(new GeoPoint(60, 90), null);
        // getDistanceXY gets the x span of 90 degrees of longitude and the row's y; the result
        // must agree with the great-circle distance between the same ends to within 1 km.
        assertEquals(CoordConversion.getDistance(60, 0, 60, 90), CoordConversion.getDistanceXY(east.x - west.x, west.y), 1000);
    }
}
