/*
 * Drives a shown map with synthetic touch events and controller calls, then checks the model's
 * position, zoom and rotation and the pixels drawn. touch builds multi-pointer MotionEvents and
 * idles the main looper after each one. shiftedShare and turnedShare measure how closely one
 * drawing matches another after a shift or a turn. Bitmaps come from MapViewTest.drawWhenShown, so
 * every on-screen tile is loaded before a comparison. Positions are checked in the model's integer
 * map units, where the assertions expect 2048 units per screen pixel at zoom 12.
 */
package ru.yandex.yandexmapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import unnamed.LongPoint;
import unnamed.MapRotator;

@RunWith(RobolectricTestRunner.class)
public class MoveTest {

    /**
     * The down time of the gesture in progress, set by each ACTION_DOWN and reused by every later
     * event of that gesture; every gesture here therefore begins with ACTION_DOWN.
     */
    private static long downTime;

    /** Dispatches a touch event with the given pointers (x, y pairs) to the map view. */
    private static void touch(View map, int action, long time, float... xy) {
        // Pointer i gets id i and the coordinates xy[2i], xy[2i+1]; an odd trailing value is
        // ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = time;
        }
        // Meta state, buttons, device, edge flags, source and flags are 0 and both precisions are
        // 1; the event is recycled once dispatched, and idle runs the main-looper work left by the
        // dispatch.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        map.dispatchTouchEvent(event);
        event.recycle();
        MapTestSupport.idle();
    }

    /** The share of pixels of the overlap (left part, above the logo) where after is before moved left by dx. */
    private static float shiftedShare(Bitmap before, Bitmap after, int dx) {
        int same = 0;
        int all = 0;
        // Rows in the bottom 40 px are skipped, and x runs only while x + dx stays inside before;
        // with dx 100 on a 256 px map that means columns 0 to 155.
        for (int y = 0; y < before.getHeight() - 40; y++) {
            for (int x = 0; x + dx < before.getWidth(); x++) {
                all++;
                int a = after.getPixel(x, y);
                int b = before.getPixel(x + dx, y);
                // A pixel counts as the same when its red, green and blue differences add up to
                // less than 24.
                same += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                        + Math.abs(Color.blue(a) - Color.blue(b)) < 24 ? 1 : 0;
            }
        }
        // If dx is at least the width, nothing is compared and 0 / 0f gives NaN, which fails any
        // greater-than assertion.
        return same / (float) all;
    }

    /**
     * The share of pixels in a disc of radius 100 around the view's centre where after shows
     * what before shows there once turned counterclockwise by degrees about the centre.
     */
    private static float turnedShare(Bitmap before, Bitmap after, double degrees) {
        // Each after pixel's offset (u, v) from the centre is turned by degrees to find where
        // before had that content: at 90, u = 10 and v = 0 sample before at (cx, cy + 10), 10 px
        // below the centre.
        double cos = Math.cos(Math.toRadians(degrees));
        double sin = Math.sin(Math.toRadians(degrees));
        float cx = before.getWidth() / 2f;
        float cy = before.getHeight() / 2f;
        int same = 0;
        int all = 0;
        for (int y = 0; y < after.getHeight(); y++) {
            for (int x = 0; x < after.getWidth(); x++) {
                double u = x + 0.5 - cx;
                double v = y + 0.5 - cy;
                // Only the disc of radius 100 is compared, so on a 256 px map every sampled point
                // stays within about 100 px of 128, inside before; a map much under 200 px would
                // sample outside it.
                if (u * u + v * v < 100 * 100) {
                    int a = after.getPixel(x, y);
                    int b = before.getPixel((int) Math.floor(cx + u * cos - v * sin), (int) Math.floor(cy + u * sin + v * cos));
                    all++;
                    // The tolerance here is a colour difference below 6, tighter than
                    // shiftedShare's 24.
                    same += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                            + Math.abs(Color.blue(a) - Color.blue(b)) < 6 ? 1 : 0;
                }
            }
        }
        return same / (float) all;
    }

    @Test
    public void pointsAgreeAndRotationTurnsTheDrawnMap() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        final MapController controller = MapTestSupport.mapView(activity).getMapController();
        final View map = controller.getMapView();
        Bitmap before = MapViewTest.drawWhenShown(map, controller);
        // With no rotation the map centre lands on the view centre (128, 128) within half a pixel,
        // and the top-left corner lies north-west of the centre.
        ScreenPoint center = controller.getScreenPoint(controller.getMapCenter());
        assertEquals(128, center.getX(), 0.5);
        assertEquals(128, center.getY(), 0.5);
        GeoPoint corner = controller.getGeoPoint(new ScreenPoint(0, 0));
        assertTrue(corner.getLat() > controller.getMapCenter().getLat() && corner.getLon() < controller.getMapCenter().getLon());

        // Rotation mode on, about the centre of the map, as follow mode turns it on about the user.
        final MapRotator rotator = controller.getMapRotator();
        // The pivot is the model's current position in map units, so the turn is about the view
        // centre that turnedShare also uses.
        rotator.setPivot(new LongPoint(controller.getMapModel().getX(), controller.getMapModel().getY()));
        rotator.setReady(true);
        controller.setRotateAnimtionTo(90);
        // The wait requires the animation to end at exactly 90.
        MapTestSupport.waitFor("turned", () -> rotator.getAngle() == 90);
        Bitmap turned = MapViewTest.drawWhenShown(map, controller);
        // A match above 0.95 at 90 degrees together with one below 0.8 at 0 shows that the drawing
        // turned rather than stayed put.
        assertTrue(turnedShare(before, turned, 90) > 0.95f);
        assertTrue(turnedShare(before, turned, 0) < 0.8f);
        // While the map is rotated, screen to geo and back to screen must return the same point
        // within one pixel.
        ScreenPoint p = new ScreenPoint(60, 200);
        ScreenPoint back = controller.getScreenPoint(controller.getGeoPoint(p));
        assertEquals(60, back.getX(), 1);
        assertEquals(200, back.getY(), 1);

        // Without animation the 30 degree angle is checked with a 0.9 bar.
        controller.setRotateNoAnimtionTo(30);
        turned = MapViewTest.drawWhenShown(map, controller);
        assertTrue(turnedShare(before, turned, 30) > 0.9f);

        // Rotation off brings the angle back to 0 also from within a degree of it, as easing leaves it.
        rotator.setAngle(0.5f);
        // Turning rotation mode off with the angle at 0.5 must still let the rotator stop, which
        // the wait checks through isRotating.
        rotator.setReady(false);
        MapTestSupport.waitFor("rotation off", () -> !rotator.isRotating());
        MapTestSupport.close(activity);
    }

    @Test
    public void touchGesturesScrollFlingAndZoomTheMap() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        final MapController controller = MapTestSupport.mapView(activity).getMapController();
        final View map = controller.getMapView();
        // A CopyOnWriteArrayList, because listener calls come on another thread than the test's
        // reads, as a later test asserts.
        final List<Integer> events = new CopyOnWriteArrayList<Integer>();
        controller.addMapListener(new OnMapListener() {
            public void onMapActionEvent(MapEvent event) {
                events.add(event.getMsg());
            }
        });
        Bitmap before = MapViewTest.drawWhenShown(map, controller);

        // Scroll: the finger drags the map 100 px to the left.
        int x0 = controller.getMapModel().getX();
        // Moves 300 ms apart keep the drag slow; the finger travels 110 px, from 200 to 90, but
        // the assertion expects 100 px of movement, 100 << 11 = 204800 units, so 10 px of travel
        // does not move the map.
        long t = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, t, 200, 128);
        touch(map, MotionEvent.ACTION_MOVE, t + 300, 190, 128);
        touch(map, MotionEvent.ACTION_MOVE, t + 600, 140, 128);
        touch(map, MotionEvent.ACTION_MOVE, t + 900, 90, 128);
        touch(map, MotionEvent.ACTION_UP, t + 1200, 90, 128);
        assertEquals(x0 + (100 << (23 - 12)), controller.getMapModel().getX());
        Bitmap after = MapTestSupport.draw(map);
        // The drawing after the drag must match the earlier one moved 100 px left on over 95% of
        // the overlap.
        assertTrue(shiftedShare(before, after, 100) > 0.95f);
        // A scroll must deliver messages 1, 2 and 3 to the listener.
        MapTestSupport.waitFor("scroll events", () -> events.contains(1) && events.contains(2) && events.contains(3));

        // Fling: a quick drag keeps the map moving after the finger is up.
        x0 = controller.getMapModel().getX();
        // Moves 10 ms apart cover 70 px in 40 ms, quick enough to fling; once scrolling ends, X
        // must have grown by more than 60 px, 60 << 11 = 122880 units.
        t = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, t, 200, 128);
        touch(map, MotionEvent.ACTION_MOVE, t + 10, 190, 128);
        touch(map, MotionEvent.ACTION_MOVE, t + 20, 160, 128);
        touch(map, MotionEvent.ACTION_MOVE, t + 30, 130, 128);
        touch(map, MotionEvent.ACTION_UP, t + 40, 130, 128);
        MapTestSupport.waitFor("fling ends", () -> !controller.getMapModel().isScrolling());
        assertTrue(controller.getMapModel().getX() - x0 > (60 << (23 - 12)));

        // Double tap zooms in.
        t = SystemClock.uptimeMillis();
        // Two taps at the centre, 100 ms apart, zoom from 12 to 13.
        touch(map, MotionEvent.ACTION_DOWN, t, 128, 128);
        touch(map, MotionEvent.ACTION_UP, t + 50, 128, 128);
        touch(map, MotionEvent.ACTION_DOWN, t + 150, 128, 128);
        touch(map, MotionEvent.ACTION_UP, t + 200, 128, 128);
        MapTestSupport.waitFor("zoom 13", () -> controller.getZoomCurrent() == 13);

        // Two-finger tap zooms out.
        t = SystemClock.uptimeMillis();
        // The second pointer goes down and up at index 1 within 60 ms, with no move in between;
        // the zoom goes back from 13 to 12.
        touch(map, MotionEvent.ACTION_DOWN, t, 100, 128);
        touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 20, 100, 128, 160, 128);
        touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 80, 100, 128, 160, 128);
        touch(map, MotionEvent.ACTION_UP, t + 100, 100, 128);
        MapTestSupport.waitFor("zoom 12", () -> controller.getZoomCurrent() == 12);

        // Pinch: spreading the fingers to twice their distance zooms in one level.
        t = SystemClock.uptimeMillis();
        // The fingers start 40 px apart (108 and 148) and end 80 px apart (88 and 168), so the
        // distance doubles and the model zoom is 13 right after the last event.
        touch(map, MotionEvent.ACTION_DOWN, t, 108, 128);
        touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 20, 108, 128, 148, 128);
        touch(map, MotionEvent.ACTION_MOVE, t + 300, 98, 128, 158, 128);
        touch(map, MotionEvent.ACTION_MOVE, t + 600, 88, 128, 168, 128);
        touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 700, 88, 128, 168, 128);
        touch(map, MotionEvent.ACTION_UP, t + 800, 88, 128);
        assertEquals(13, controller.getMapModel().getZoom());
        // A pinch must deliver messages 7, 8 and 9.
        MapTestSupport.waitFor("pinch events", () -> events.contains(7) && events.contains(8) && events.contains(9));
        MapTestSupport.close(activity);
    }

    @Test
    public void controllerCallsMoveAndZoomTheMapAndListenersHearOfIt() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        final MapController controller = MapTestSupport.mapView(activity).getMapController();
        final View map = controller.getMapView();
        final List<Integer> events = new CopyOnWriteArrayList<Integer>();
        final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
        controller.addMapListener(new OnMapListener() {
            public void onMapActionEvent(MapEvent event) {
                events.add(event.getMsg());
                threads.add(Thread.currentThread());
            }
        });
        Bitmap before = MapViewTest.drawWhenShown(map, controller);

        // A jump to the point 100 px right of the centre shows the map moved 100 px left at once.
        GeoPoint right = controller.getGeoPoint(new ScreenPoint(228, 128));
        controller.setPositionNoAnimationTo(right);
        // The jump is immediate: the centre longitude matches within 1e-5 and the next drawing is
        // already shifted.
        assertEquals(right.getLon(), controller.getMapCenter().getLon(), 1e-5);
        assertTrue(shiftedShare(before, MapTestSupport.draw(map), 100) > 0.95f);

        // An animated move gets there through scroll events on the dispatcher thread.
        final GeoPoint target = new GeoPoint(55.80, 37.70);
        events.clear();
        controller.setPositionAnimationTo(target);
        // The wait needs both the soft move to end and message 3 to arrive.
        MapTestSupport.waitFor("animated move", () -> !controller.getMapModel().isSoftMoving() && events.contains(3));
        assertEquals(target.getLat(), controller.getMapCenter().getLat(), 1e-4);
        assertEquals(target.getLon(), controller.getMapCenter().getLon(), 1e-4);
        assertTrue(events.toString(), events.containsAll(Arrays.asList(1, 2, 3)));
        // No listener call ran on the test thread.
        assertFalse(threads.contains(Thread.currentThread()));

        controller.zoomIn();
        // zoomIn from 12 reaches 13 and must deliver message 6.
        MapTestSupport.waitFor("zoom in", () -> controller.getZoomCurrent() == 13 && events.contains(6));
        controller.zoomOut();
        MapTestSupport.waitFor("zoom out", () -> controller.getZoomCurrent() == 12);
        controller.setZoomCurrent(15);
        // setZoomCurrent changes the model zoom with no wait, unlike zoomIn and zoomOut above.
        assertEquals(15, controller.getMapModel().getZoom());
        MapViewTest.drawWhenShown(map, controller);

        // showRegion centres the region at the deepest zoom that holds it.
        LongPoint a = CoordConversion.toXY(new GeoPoint(55.70, 37.50), null);
        LongPoint b = CoordConversion.toXY(new GeoPoint(55.78, 37.70), null);
        // The region's map-unit bounds are passed in the order a.x, b.x, b.y, a.y, each narrowed
        // from long to int.
        controller.showRegion((int) a.x, (int) b.x, (int) b.y, (int) a.y);
        MapTestSupport.draw(map);
        // The expected centre is the midpoint of the two corners in map units, turned back into a
        // geo point.
        GeoPoint center = CoordConversion.toLL(new LongPoint((a.x + b.x) / 2, (a.y + b.y) / 2));
        assertEquals(center.getLon(), controller.getMapCenter().getLon(), 1e-4);
        float width = controller.getScreenPoint(CoordConversion.toLL(b)).getX() - controller.getScreenPoint(CoordConversion.toLL(a)).getX();
        // The region's width must fit in 256 px yet exceed 128, so a level deeper, which doubles
        // it, would not fit.
        assertTrue(width + " px", width <= 256 && width * 2 > 256);

        // setZoomToSpan picks the deepest zoom at which the span fits the view.
        controller.setZoomToSpan(0.1, 0.1);
        MapTestSupport.draw(map);
        // 0.1 degrees of longitude at the equator is measured in screen pixels and must meet the
        // same fit rule as the region.
        float span = controller.getScreenPoint(new GeoPoint(0, 0.1)).getX() - controller.getScreenPoint(new GeoPoint(0, 0)).getX();
        assertTrue(span + " px", span <= 256 && span * 2 > 256);
        MapTestSupport.close(activity);
    }

    @Test
    public void zoomStaysWithinOneToSeventeenAndATapDoesNotMoveTheMap() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        final MapController controller = MapTestSupport.mapView(activity).getMapController();
        View map = controller.getMapView();
        MapModel model = controller.getMapModel();

        // Zoom 17 is accepted, then 18 and 0.5 leave it at 17, so 0.5 is not clamped up to 1.
        controller.setZoomCurrent(17);
        controller.setZoomCurrent(18);
        controller.setZoomCurrent(0.5f);
        assertEquals(17, controller.getZoomCurrent(), 0);
        // At 17 zoomIn starts no zoom, and at 1 zoomOut starts none and the zoom stays at 1.
        controller.zoomIn();
        assertFalse(model.isZooming());
        controller.setZoomCurrent(1);
        controller.zoomOut();
        assertFalse(model.isZooming());
        assertEquals(1, model.getZoom());

        // A tap, with a move of one pixel, leaves the map where it is.
        MapTestSupport.draw(map);
        // A tap with a one-pixel move within 60 ms must leave X and Y exactly as they were.
        int x = model.getX();
        int y = model.getY();
        long t = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, t, 128, 128);
        touch(map, MotionEvent.ACTION_MOVE, t + 20, 128, 128);
        touch(map, MotionEvent.ACTION_MOVE, t + 40, 129, 128);
        touch(map, MotionEvent.ACTION_UP, t + 60, 129, 128);
        assertEquals(x, model.getX());
        assertEquals(y, model.getY());
        MapTestSupport.close(activity);
    }

    @Test
    public void aPinchStartedDuringAFlingZoomsTheMap() throws InterruptedException {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        final MapController controller = MapTestSupport.mapView(activity).getMapController();
        View map = controller.getMapView();
        MapTestSupport.draw(map);
        long t = SystemClock.uptimeMillis();
        // The same quick drag as in the fling test; scrolling is still true once the finger is up,
        // so the pinch below starts during the fling.
        touch(map, MotionEvent.ACTION_DOWN, t, 200, 128);
        touch(map, MotionEvent.ACTION_MOVE, t + 10, 190, 128);
        touch(map, MotionEvent.ACTION_MOVE, t + 20, 160, 128);
        touch(map, MotionEvent.ACTION_MOVE, t + 30, 130, 128);
        touch(map, MotionEvent.ACTION_UP, t + 40, 130, 128);
        assertTrue(controller.getMapModel().isScrolling());

        // Two fingers go down while the map still moves, rest a moment, then spread to twice their distance.
        t = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, t, 108, 128);
        touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 20, 108, 128, 148, 128);
        // The sleep passes in real time, while the events' own times jump by 280 ms between the
        // second finger going down and the spread.
        Thread.sleep(200);
        touch(map, MotionEvent.ACTION_MOVE, t + 300, 88, 128, 168, 128);
        touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 400, 88, 128, 168, 128);
        touch(map, MotionEvent.ACTION_UP, t + 500, 88, 128);
        // The fingers go from 40 to 80 px apart in one move, and the zoom must still rise from 12
        // to 13 although a fling was running.
        assertEquals(13, controller.getMapModel().getZoom());
        MapTestSupport.close(activity);
    }
}
