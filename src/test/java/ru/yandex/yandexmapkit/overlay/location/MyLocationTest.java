/*
 * Drives a map shown under Robolectric through the user-location features and judges them by what
 * is drawn and what is asked of the server. setCell and sendFix change the emulated cell or push a
 * GPS fix. waitDrawn then redraws the map view on every poll until a condition holds, because
 * markers and map position change only after queued messages and downloads have run. The bitmap
 * checks follow: count looks for a marker filling a 13x13 square, and outlineAt looks for the
 * accuracy circle's dark ring. cellRequests is read before and after an action, so only the
 * difference matters and requests from earlier tests are ignored.
 */
package ru.yandex.yandexmapkit.overlay.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapTestSupport;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import unnamed.CoordinatesXmlParser;

/**
 * The user's own location on a shown map: find me through the service's cell location, the
 * request loop, GPS fixes, the compass and follow mode (cells and places from stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {

    /** Colours of the network marker (ymk_user_location_lbs) and the GPS marker (ymk_user_location_gps). */
    private static final int LBS = Color.rgb(0, 170, 190);
    private static final int GPS = Color.rgb(30, 90, 230);

    /** Cell 10002 of area 7701 on network 250 01: at 55.764, 37.605, accurate to 350 m. */
    private static final GeoPoint TVERSKAYA = new GeoPoint(55.764, 37.605);
    /** Cell 10001 of the same area and network: at 55.7558, 37.6176. */
    private static final GeoPoint CENTRE = new GeoPoint(55.7558, 37.6176);
    /** A place for GPS fixes, away from the cells. */
    private static final GeoPoint HOUSE = new GeoPoint(55.7616, 37.6089);

    /**
     * Sets both the GSM cell and the operator through Robolectric's telephony shadow; the operator
     * string is country code then network code, the same two values cellRequests expects as
     * countrycode=250 and operatorid=01.
     */
    private static void setCell(Context context, int cellId, int lac, String operator) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation cell = new GsmCellLocation();
        // setLacAndCid takes the area first and the cell id second, the reverse of this method's
        // parameter order.
        cell.setLacAndCid(lac, cellId);
        shadowOf(telephony).setCellLocation(cell);
        shadowOf(telephony).setNetworkOperator(operator);
    }

    /** A GPS fix now, heading by bearing at 36 km/h. */
    private static void sendFix(Context context, GeoPoint point, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point.getLat());
        location.setLongitude(point.getLon());
        location.setBearing(bearing);
        // 10 m/s is the 36 km/h named above.
        location.setSpeed(10);
        // The wall-clock time and the elapsed-realtime stamp are both set to the present, so the
        // fix is current by either clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The LocationManager shadow hands the fix to the listeners registered for GPS updates.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Lets time pass on the main looper, which runs the library's delayed messages. */
    /** Waits for condition while the map is drawn, as the screen would draw it. */
    private static void waitDrawn(String what, final View map, final Callable<Boolean> condition) {
        // The map is drawn before every check, so conditions that read screen positions or pixels
        // see the state after a fresh draw pass.
        MapTestSupport.waitFor(what, () -> {
            MapTestSupport.draw(map);
            return condition.call();
        });
    }

    /**
     * The tolerance applies to each axis separately, a square rather than a circle: (129.5, 127)
     * is near (128, 128) within 2.
     */
    private static boolean near(ScreenPoint point, float x, float y, float within) {
        return Math.abs(point.getX() - x) <= within && Math.abs(point.getY() - y) <= within;
    }

    /** Pixels of the colour in the 13x13 square around the point (a marker covers all 169). */
    private static int count(Bitmap bitmap, ScreenPoint point, int colour) {
        int count = 0;
        // The centre is rounded to a pixel and each axis runs from -6 to +6, which gives 13 by 13
        // = 169 samples. The colour must match exactly, and the whole square must lie inside the
        // bitmap because getPixel throws for coordinates outside it.
        for (int y = Math.round(point.getY()) - 6; y <= Math.round(point.getY()) + 6; y++) {
            for (int x = Math.round(point.getX()) - 6; x <= Math.round(point.getX()) + 6; x++) {
                count += bitmap.getPixel(x, y) == colour ? 1 : 0;
            }
        }
        return count;
    }

    private static int brightness(Bitmap bitmap, ScreenPoint from, int dx, int dy, int distance) {
        // Brightness is the sum of the three channels, 0 to 765, sampled distance whole steps
        // along (dx, dy); the tests pass unit steps, so distance is in pixels.
        int c = bitmap.getPixel(Math.round(from.getX()) + dx * distance, Math.round(from.getY()) + dy * distance);
        return Color.red(c) + Color.green(c) + Color.blue(c);
    }

    /** Whether a line darker than both sides of it crosses the way from the point at about distance. */
    private static boolean outlineAt(Bitmap bitmap, ScreenPoint from, int dx, int dy, int distance) {
        // The darkest of five samples, from distance-2 to distance+2, absorbs rounding of the
        // radius and the width of the line. It must be more than 30 below the samples 5 pixels
        // inside and 5 pixels outside. For example, ground summing 600 on both sides and a ring at
        // 300 passes, because 300 < 570.
        int darkest = Integer.MAX_VALUE;
        for (int k = distance - 2; k <= distance + 2; k++) {
            darkest = Math.min(darkest, brightness(bitmap, from, dx, dy, k));
        }
        return darkest < brightness(bitmap, from, dx, dy, distance - 5) - 30
                && darkest < brightness(bitmap, from, dx, dy, distance + 5) - 30;
    }

    /** Requests so far for the cell of area 7701 on network 250 01. */
    private static int cellRequests(String cellId) {
        // Counting starts from the first recorded request, so the result covers the whole run;
        // callers compare it with a value taken before they act.
        return MapTestSupport.countRequests(0, "/cellid_location/?cellid=" + cellId
                + "&operatorid=01&countrycode=250&lac=7701&");
    }

    private static void tap(View view, float x, float y) {
        // Down and up share one position and are 50 ms apart, so the view sees a tap rather than a
        // drag. Both events come from MotionEvent.obtain and are recycled after dispatch.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    @Test
    public void findMeShowsTheCellsPlaceWithItsAccuracyCircleInTheMiddleOfTheMap() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        MapView mapView = MapTestSupport.mapView(activity);
        final MapController controller = mapView.getMapController();
        final View map = mapView.getChildAt(0);
        setCell(activity.get(), 10002, 7701, "25001");
        int asked = cellRequests("10002");
        // The zoom is fixed before the click, so the expected circle radius in pixels is measured
        // at zoom 14.
        controller.setZoomCurrent(14);

        mapView.findViewById(R.id.ymk_find_me).performClick();

        waitDrawn("the cell's place in the middle", map,
                () -> near(controller.getScreenPoint(TVERSKAYA), 128, 128, 2));
        // Exactly one request is made for the cell, even though the map is redrawn many times
        // while waiting.
        assertEquals(asked + 1, cellRequests("10002"));
        Bitmap bitmap = MapTestSupport.draw(map);
        ScreenPoint place = controller.getScreenPoint(TVERSKAYA);
        assertEquals(169, count(bitmap, place, LBS));
        // The accuracy circle's outline (darker than the ground) lies 350 m from the place.
        float radius = place.getY() - controller.getScreenPoint(
                new GeoPoint(TVERSKAYA.getLat() + Math.toDegrees(350 / 6371000.0), TVERSKAYA.getLon())).getY();
        // The radius above comes from a point 350 m to the north: 350 / 6371000 rad is about
        // 0.00315 degrees of latitude, and the difference in y between the two screen points is
        // that distance in pixels. The ring is then looked for upward, downward, left and right of
        // the place.
        int[][] directions = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };
        for (int[] d : directions) {
            assertTrue(outlineAt(bitmap, place, d[0], d[1], Math.round(radius)));
        }
        MapTestSupport.close(activity);
    }

    @Test
    public void theRequestLoopStartsWithTheMapAndAsksAgainOnlyWhenTheCellChanges() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The map view is built directly and its listener added before it is shown, so the refresh
        // from the loop's first answer is recorded too.
        MapView mapView = new MapView(activity.get(), null, true);
        final MapController controller = mapView.getMapController();
        final View map = mapView.getChildAt(0);
        final List<GeoPoint> refreshed = new ArrayList<GeoPoint>();
        controller.getOverlayManager().getMyLocation().addMyLocationListener(item -> refreshed.add(item.getGeoPoint()));
        setCell(activity.get(), 10001, 7701, "25001");
        int asked = cellRequests("10001");

        MapTestSupport.show(activity, mapView, 256, 256);

        // The first answer is centred on.
        waitDrawn("the cell's place in the middle", map, () -> near(controller.getScreenPoint(CENTRE), 128, 128, 2));
        assertEquals(asked + 1, cellRequests("10001"));
        // Ten seconds pass with the cell unchanged; the later check that the count for 10001 is
        // still asked + 1 shows that no repeat request went out.
        MapTestSupport.later(10000);

        // Ten seconds after the device moved to another cell the marker moves; the map stays.
        setCell(activity.get(), 10002, 7701, "25001");
        MapTestSupport.later(10000);
        waitDrawn("the second refresh", map, () -> refreshed.size() == 2);
        assertEquals(169, count(MapTestSupport.draw(map), controller.getScreenPoint(TVERSKAYA), LBS));
        // Only the first answer moved the map, so CENTRE stays in the middle while the marker now
        // sits at TVERSKAYA.
        assertTrue(near(controller.getScreenPoint(CENTRE), 128, 128, 2));
        // The one download thread sent the request of the new cell after any of the old one.
        assertEquals(asked + 1, cellRequests("10001"));
        // Refreshes are reported in order: the first cell's place, then the second's.
        assertEquals(CENTRE.getLon(), refreshed.get(0).getLon(), 1e-5);
        assertEquals(TVERSKAYA.getLon(), refreshed.get(1).getLon(), 1e-5);
        MapTestSupport.close(activity);
    }

    @Test
    public void anUnknownCellIsToldToTheUserOnlyWhenFindMeAsked() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        final MapView mapView = new MapView(activity.get(), null, true);
        setCell(activity.get(), 99999, 7701, "25001");
        final int asked = cellRequests("99999");
        MapTestSupport.show(activity, mapView, 256, 256);
        // The loop asks about the cell as soon as the map is shown, without any click.
        MapTestSupport.waitFor("the loop's request", () -> cellRequests("99999") == asked + 1);

        // The one download thread answers the next request (a known cell) after the unknown one.
        setCell(activity.get(), 10002, 7701, "25001");
        MapTestSupport.later(10000);
        MapTestSupport.waitFor("the known cell's marker",
                () -> mapView.getMapController().getOverlayManager().getMyLocation().getMyLocationItem() != null);
        // No toast appeared for the loop's unknown-cell answer.
        assertEquals(0, ShadowToast.shownToastCount());

        // The unknown cell is set back before find me is pressed, so the user's own request gets
        // the error answer.
        setCell(activity.get(), 99999, 7701, "25001");
        mapView.findViewById(R.id.ymk_find_me).performClick();
        MapTestSupport.waitFor("the message", () -> ShadowToast.shownToastCount() == 1);
        // The message names the cell id, the area and the five-digit operator string as they were
        // set.
        assertEquals("Unknown cell 99999 (area 7701, network 25001)", ShadowToast.getTextOfLatestToast());
        MapTestSupport.close(activity);
    }

    @Test
    public void anErrorAnswerKeepsItsTextWhenOtherTextFollows() {
        CoordinatesXmlParser answer = new CoordinatesXmlParser();
        // The parse must still succeed on an error answer; the hint that follows must not
        // overwrite errorText.
        assertTrue(answer.parse(new ByteArrayInputStream(
                "<answer><error>Unknown cell</error><hint>Try later</hint></answer>".getBytes())));
        assertTrue(answer.isError());
        assertEquals("Unknown cell", answer.errorText);
    }

    @Test
    public void aGpsFixShowsTheBearingMarkerAndTwentySilentSecondsFallBackToTheCell() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        final MapController controller = MapTestSupport.mapView(activity).getMapController();
        final View map = MapTestSupport.mapView(activity).getChildAt(0);
        setCell(activity.get(), 10002, 7701, "25001");
        int asked = cellRequests("10002");

        sendFix(activity.get(), HOUSE, 90);

        waitDrawn("the fix in the middle", map, () -> near(controller.getScreenPoint(HOUSE), 128, 128, 2));
        Bitmap bitmap = MapTestSupport.draw(map);
        assertEquals(169, count(bitmap, controller.getScreenPoint(HOUSE), GPS));
        assertEquals(0, count(bitmap, controller.getScreenPoint(TVERSKAYA), LBS));
        // The unchanged count shows that no cell request went out while the GPS fix was fresh.
        assertEquals(asked, cellRequests("10002"));

        // After 20 seconds without a fix, the GPS marker gives way to the cell's marker.
        MapTestSupport.later(20000);
        waitDrawn("the cell's marker", map,
                () -> count(MapTestSupport.draw(map), controller.getScreenPoint(TVERSKAYA), LBS) == 169);
        assertEquals(0, count(MapTestSupport.draw(map), controller.getScreenPoint(HOUSE), GPS));
        MapTestSupport.close(activity);
    }

    @Test
    public void followModeTurnsTheMapToTheGpsBearing() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        final MapController controller = MapTestSupport.mapView(activity).getMapController();
        final View map = MapTestSupport.mapView(activity).getChildAt(0);
        sendFix(activity.get(), HOUSE, 90);
        waitDrawn("the fix in the middle", map, () -> near(controller.getScreenPoint(HOUSE), 128, 128, 2));

        // The marker goes to two thirds of the height, and the next fix turns the map east up.
        controller.getOverlayManager().getMyLocation().setFollowing(true);
        // Two thirds of 256 is about 170.7, so the fix is expected within 2 pixels of y = 170
        // while x stays centred.
        waitDrawn("the fix low on the map", map, () -> near(controller.getScreenPoint(HOUSE), 128, 170, 2));
        MapTestSupport.later(600);
        sendFix(activity.get(), HOUSE, 90);
        // The bearing of 90 degrees from the second fix becomes the map's rotation angle.
        waitDrawn("the map turned", map, () -> controller.getMapRotator().getIntAngle() == 90);

        ScreenPoint fix = controller.getScreenPoint(HOUSE);
        // A point 0.01 degrees east of the fix must now lie straight above it, in the same column
        // within 1 pixel and more than 20 pixels higher, which shows east is up.
        ScreenPoint east = controller.getScreenPoint(new GeoPoint(HOUSE.getLat(), HOUSE.getLon() + 0.01));
        assertEquals(fix.getX(), east.getX(), 1);
        assertTrue(east.getY() < fix.getY() - 20);
        assertEquals(169, count(MapTestSupport.draw(map), fix, GPS));
        MapTestSupport.close(activity);
    }

    @Test
    public void followModeCanBeSwitchedOnBeforeAnyFixAndFindMeSwitchesItOff() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        MapView mapView = MapTestSupport.mapView(activity);
        MyLocationOverlay me = mapView.getMapController().getOverlayManager().getMyLocation();
        // No location is known yet, and following can still be switched on.
        assertNull(me.getMyLocationItem());
        me.setFollowing(true);
        assertTrue(me.isFollowing());
        mapView.findViewById(R.id.ymk_find_me).performClick();
        assertFalse(me.isFollowing());
        MapTestSupport.close(activity);
    }

    @Test
    public void inFollowModeTheCompassTurnsTheMapAroundTheCellsMarker() {
        // The orientation sensor is added before the map is shown, so it is already in the sensor
        // list when the map is built.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        MapView mapView = MapTestSupport.mapView(activity);
        final MapController controller = mapView.getMapController();
        final View map = mapView.getChildAt(0);
        setCell(activity.get(), 10002, 7701, "25001");
        mapView.findViewById(R.id.ymk_find_me).performClick();
        waitDrawn("the cell's place in the middle", map, () -> near(controller.getScreenPoint(TVERSKAYA), 128, 128, 2));

        controller.getOverlayManager().getMyLocation().setFollowing(true);
        // An orientation event with 45 as its first value, the azimuth; the map is expected to
        // turn by the same 45 degrees.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                .setValues(new float[] { 45, 0, 0 }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());

        waitDrawn("the map turned", map, () -> controller.getMapRotator().getAngle() == 45);
        // In follow mode the network marker shows its highlight picture.
        assertEquals(169, count(MapTestSupport.draw(map), controller.getScreenPoint(TVERSKAYA), GPS));
        MapTestSupport.close(activity);
    }

    @Test
    public void tappingTheMarkerShowsTheAddressOfItsPlaceInItsBalloon() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        MapView mapView = MapTestSupport.mapView(activity);
        final MapController controller = mapView.getMapController();
        final View map = mapView.getChildAt(0);
        setCell(activity.get(), 10002, 7701, "25001");
        mapView.findViewById(R.id.ymk_find_me).performClick();
        waitDrawn("the cell's place in the middle", map, () -> near(controller.getScreenPoint(TVERSKAYA), 128, 128, 2));

        ScreenPoint marker = controller.getScreenPoint(TVERSKAYA);
        // The tap goes to the map's child view, at the marker's own screen position.
        tap(map, marker.getX(), marker.getY());

        // The balloon shown must be the location item's own balloon, not a copy or another
        // overlay's.
        final BalloonItem balloon = controller.getOverlayManager().getMyLocation().getMyLocationItem().getBalloonItem();
        assertTrue(controller.getOverlayManager().getBalloon().isVisible());
        assertEquals(balloon, controller.getOverlayManager().getBalloon().getBalloonItem());
        // The stand-in names the house nearby first (the most precise kind), in its locality.
        MapTestSupport.waitFor("the address", () -> "Moscow, Tverskaya street, 13".equals(String.valueOf(balloon.getText())));
        MapTestSupport.close(activity);
    }
}
