/*
 * Robolectric tests of overlays, balloons and drag and drop. Each test shows a map and places
 * items at screen points turned into geo points by the controller. It adds overlays to the
 * controller's overlay manager, feeds touch events to the map view's first child, and checks
 * pixels of a freshly drawn bitmap, the balloon overlay's state and the words a recorder listener
 * appends. touch builds each MotionEvent at the looper's uptime and idles the looper afterwards.
 * tap also moves the clock past the double tap timeout, so the next tap is not read as a double
 * tap. Colours are matched with a tolerance below 10 per channel.
 */
package ru.yandex.yandexmapkit.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapTestSupport;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.overlay.drag.DragAndDropItem;
import ru.yandex.yandexmapkit.overlay.drag.DragAndDropOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Overlays, balloons and drag and drop on a shown map, driven by touches on the map view.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    /**
     * These are the background colours colouredBalloon gives a balloon. bounds() finds the balloon
     * by pixels whose green, or blue for the pressed colour, far outweighs the other channels.
     */
    private static final int BALLOON = Color.GREEN;
    private static final int BALLOON_PRESSED = Color.BLUE;

    @Test
    public void itemsAreDrawnByPriorityTappedAndRemoved() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        MapController controller = MapTestSupport.mapView(activity).getMapController();
        View map = MapTestSupport.mapView(activity).getChildAt(0);
        Overlay overlay = new Overlay(controller);
        // front is higher on screen, so without its priority back would be drawn over it.
        OverlayItem front = item(controller, 100, 100, Color.RED, 40);
        front.setPriority((byte) 1);
        front.setBalloonItem(new BalloonItem(activity.get(), front.getGeoPoint()));
        OverlayItem back = item(controller, 130, 130, Color.BLUE, 40);
        back.setBalloonItem(new BalloonItem(activity.get(), back.getGeoPoint()));
        // away is centred at x -300, off the 256 px view. The renderer is never asked to draw it,
        // so drawn ends with two entries.
        OverlayItem away = item(controller, -300, 130, Color.BLUE, 40);
        overlay.addOverlayItem(front);
        overlay.addOverlayItem(back);
        overlay.addOverlayItem(away);
        final List drawn = new ArrayList();
        // The render wrapper records each item it is asked to draw before delegating to the
        // default drawing.
        overlay.setIRender(new OverlayIRender() {
            public void draw(Canvas canvas, OverlayItem item) {
                drawn.add(item);
                super.draw(canvas, item);
            }
        });
        controller.getOverlayManager().addOverlay(overlay);

        Bitmap bitmap = MapTestSupport.draw(map);
        // 85,85 is covered by front only, 115,115 by both and 145,145 by back only.
        assertColor(Color.RED, bitmap, 85, 85);
        assertColor(Color.RED, bitmap, 115, 115);
        assertColor(Color.BLUE, bitmap, 145, 145);
        assertEquals(2, drawn.size());
        assertFalse(drawn.contains(away));

        BalloonOverlay balloon = controller.getOverlayManager().getBalloon();
        // 145,145 hits only back, so back's balloon is shown. The tap at 85,85 then moves the
        // balloon to front's item.
        tap(map, 145, 145);
        assertTrue(balloon.isVisible());
        assertSame(back.getBalloonItem(), balloon.getBalloonItem());
        tap(map, 85, 85);
        assertSame(front.getBalloonItem(), balloon.getBalloonItem());

        // Removing the item whose balloon is shown closes the balloon, and back then shows through
        // at 115,115.
        overlay.removeOverlayItem(front);
        assertFalse(balloon.isVisible());
        bitmap = MapTestSupport.draw(map);
        assertFalse(isColor(Color.RED, bitmap.getPixel(85, 85)));
        assertColor(Color.BLUE, bitmap, 115, 115);
        MapTestSupport.close(activity);
    }

    @Test
    public void tappingAnItemShowsItsBalloonWhichForwardsClicksAndHides() throws Exception {
        ActivityController<Activity> activity = MapTestSupport.showMap(320, 320);
        MapView mapView = MapTestSupport.mapView(activity);
        MapController controller = mapView.getMapController();
        View map = mapView.getChildAt(0);
        Overlay overlay = new Overlay(controller);
        // The 20 px marker centred at 160,200 spans y 190..210. The balloon's tail tip sits at its
        // top, y 190, which is why tipY is 200 - 10 below.
        OverlayItem marker = item(controller, 160, 200, Color.RED, 20);
        BalloonItem balloon = colouredBalloon(activity.get(), marker.getGeoPoint());
        balloon.setText("Hello");
        final List events = new ArrayList();
        balloon.setOnBalloonListener(recorder(events));
        marker.setBalloonItem(balloon);
        overlay.addOverlayItem(marker);
        controller.getOverlayManager().addOverlay(overlay);
        MapTestSupport.draw(map);

        // ANIMATION_DURATION is a static field shared by every balloon overlay, so its old value
        // is restored in finally.
        int duration = BalloonOverlay.ANIMATION_DURATION;
        try {
            // A long show animation, so the balloon is still small when drawn below.
            BalloonOverlay.ANIMATION_DURATION = 600000;
            tap(map, 160, 200);
            // Only "show" is recorded at this point. The animation has not begun, because the
            // balloon has not yet been drawn and the looper idled.
            assertEquals("[show]", events.toString());
            // The draw lays the balloon out (posted), which starts the show animation.
            MapTestSupport.draw(map);
            // Idling runs the layout posted by the draw, which fires onBalloonAnimationStart.
            MapTestSupport.idle();
            assertEquals("[show, start]", events.toString());
            TextView text = (TextView) mapView.findViewById(R.id.ymk_balloon_text_view);
            assertEquals("Hello", text.getText().toString());
            assertEquals(1, text.getLineCount());

            // The tail's tip is above the marker; the balloon is scaled about it.
            float scale = balloon.animationScale / 100f;
            assertTrue(scale < 0.5f);
            int tipX = 160;
            int tipY = 200 - 10;
            // The expected box is the balloon scaled about its anchor at the tip. With anchor 50,
            // width 100 and scale 0.3, left is 160 - 15 = 145, right is 160 + 15 = 175, and the
            // bottom stays at the tip, y 190. assertNear allows 2 px for filtered edges.
            Rect drawn = bounds(MapTestSupport.draw(map), BALLOON);
            assertNear(tipX - balloon.getAnchorX() * scale, drawn.left);
            assertNear(tipX + (balloon.getWidth() - balloon.getAnchorX()) * scale, drawn.right);
            assertNear(tipY - balloon.getHeight() * scale, drawn.top);
            assertNear(tipY, drawn.bottom);
        } finally {
            BalloonOverlay.ANIMATION_DURATION = duration;
        }
        // Each check moves the clock on by 20 ms, so the animation, now back at its normal
        // duration, can progress until "end" is recorded.
        MapTestSupport.waitFor("show animation ends", () -> {
            MapTestSupport.later(20);
            return events.contains("end");
        });

        Bitmap bitmap = MapTestSupport.draw(map);
        // At full size the box is the balloon's own width and height, placed so that its anchor is
        // at x 160 and its bottom on the tip at y 190.
        int left = 160 - balloon.getAnchorX();
        int top = 190 - balloon.getHeight();
        assertEquals(new Rect(left, top, left + balloon.getWidth(), 190), bounds(bitmap, BALLOON));
        // More than 10 pixels darker than 60 in every channel must lie in the balloon above its
        // bottom 10 rows, and the green and blue backgrounds never give such pixels.
        assertTrue(darkPixels(bitmap, new Rect(left, top, left + balloon.getWidth(), 180)) > 10);

        // Pressing the balloon draws its pressed bitmap; lifting the finger is a click on its view.
        long downTime = touch(map, 0, MotionEvent.ACTION_DOWN, left + 3, top + 3);
        assertColor(BALLOON_PRESSED, MapTestSupport.draw(map), left + 2, top + 2);
        touch(map, downTime, MotionEvent.ACTION_UP, left + 3, top + 3);
        // The click is recorded only once the double tap timeout has passed after the release.
        MapTestSupport.later(ViewConfiguration.getDoubleTapTimeout() + 50);
        assertEquals("[show, start, end, click]", events.toString());
        assertColor(BALLOON, MapTestSupport.draw(map), left + 2, top + 2);

        // A pressed finger dragged off the balloon lets it go, and dragged back on presses it again.
        downTime = touch(map, 0, MotionEvent.ACTION_DOWN, left + 3, top + 3);
        // A 2 px move keeps the finger on the balloon. The move to 20 px above its top leaves it,
        // so the normal colour returns.
        touch(map, downTime, MotionEvent.ACTION_MOVE, left + 5, top + 3);
        touch(map, downTime, MotionEvent.ACTION_MOVE, left + 5, top - 20);
        assertColor(BALLOON, MapTestSupport.draw(map), left + 2, top + 2);
        touch(map, downTime, MotionEvent.ACTION_MOVE, left + 5, top + 3);
        assertColor(BALLOON_PRESSED, MapTestSupport.draw(map), left + 2, top + 2);
        touch(map, downTime, MotionEvent.ACTION_UP, left + 5, top + 3);
        MapTestSupport.later(ViewConfiguration.getDoubleTapTimeout() + 50);

        // Tapping the marker again while its balloon is shown hides the balloon, and no
        // balloon-coloured pixel is left.
        tap(map, 160, 200);
        assertEquals("[show, start, end, click, hide]", events.toString());
        assertTrue(bounds(MapTestSupport.draw(map), BALLOON).isEmpty());
        MapTestSupport.close(activity);
    }

    @Test
    public void longPressLiftsAnItemScrollingMovesItLiftingTheFingerDropsItAndATapMovesIt() {
        ActivityController<Activity> activity = MapTestSupport.showMap(320, 320);
        MapController controller = MapTestSupport.mapView(activity).getMapController();
        View map = MapTestSupport.mapView(activity).getChildAt(0);
        DragAndDropOverlay overlay = new DragAndDropOverlay(controller);
        // The draggable item is centred at 100,200 and is 20 px square.
        DragAndDropItem item = new DragAndDropItem(controller.getGeoPoint(new ScreenPoint(100, 200)),
                square(Color.RED, 20));
        item.setDragable(true);
        overlay.addOverlayItem(item);
        controller.getOverlayManager().addOverlay(overlay);
        assertColor(Color.RED, MapTestSupport.draw(map), 100, 200);
        GeoPoint center = controller.getMapCenter();

        long downTime = touch(map, 0, MotionEvent.ACTION_DOWN, 100, 200);
        // Holding the finger past the long press timeout lifts the item.
        MapTestSupport.later(ViewConfiguration.getLongPressTimeout() + 50);
        // Lifted by its height plus 40 px less its half height, so it shows above the finger.
        Bitmap bitmap = MapTestSupport.draw(map);
        // The lift is 20 + 40 - 10 = 50 px, so the item's centre moves from y 200 to y 150 and
        // nothing red is left at 100,200.
        assertColor(Color.RED, bitmap, 100, 150);
        assertFalse(isColor(Color.RED, bitmap.getPixel(100, 200)));

        // While the item is lifted, the finger moves the item and not the map. The finger at
        // 180,230 puts the item at 180,180, still 50 px above it, and the map centre is unchanged
        // to within 1e-9.
        touch(map, downTime, MotionEvent.ACTION_MOVE, 100, 230);
        touch(map, downTime, MotionEvent.ACTION_MOVE, 180, 230);
        assertColor(Color.RED, MapTestSupport.draw(map), 180, 180);
        assertEquals(center.getLat(), controller.getMapCenter().getLat(), 1e-9);
        assertEquals(center.getLon(), controller.getMapCenter().getLon(), 1e-9);

        // Dropped where it was drawn while lifted.
        touch(map, downTime, MotionEvent.ACTION_UP, 180, 230);
        bitmap = MapTestSupport.draw(map);
        assertColor(Color.RED, bitmap, 180, 180);
        // After the drop the item is no longer lifted above the finger, so it stays at 180,180.
        assertFalse(isColor(Color.RED, bitmap.getPixel(180, 140)));

        MapTestSupport.later(ViewConfiguration.getDoubleTapTimeout() + 50);
        // After an item has been dropped, a tap on the empty map moves it to the tapped point: red
        // appears at 250,80 and leaves 180,180.
        tap(map, 250, 80);
        bitmap = MapTestSupport.draw(map);
        assertColor(Color.RED, bitmap, 250, 80);
        assertFalse(isColor(Color.RED, bitmap.getPixel(180, 180)));

        // An item removed while lifted ends the drag, so the finger moves the map again.
        downTime = touch(map, 0, MotionEvent.ACTION_DOWN, 250, 80);
        MapTestSupport.later(ViewConfiguration.getLongPressTimeout() + 50);
        overlay.removeOverlayItem(item);
        touch(map, downTime, MotionEvent.ACTION_MOVE, 250, 150);
        // The finger moving 70 px down now pans the map, so the centre's latitude grows, which
        // shows the drag has ended.
        assertTrue(controller.getMapCenter().getLat() > center.getLat() + 1e-4);
        touch(map, downTime, MotionEvent.ACTION_UP, 250, 150);
        MapTestSupport.close(activity);
    }

    @Test
    public void tapsGoToTheTopOverlayAndTheShownItemOnlyAndATapElsewhereClosesTheBalloon() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        MapController controller = MapTestSupport.mapView(activity).getMapController();
        View map = MapTestSupport.mapView(activity).getChildAt(0);
        Overlay lower = new Overlay(controller);
        // Overlay priorities 1 and 3 put upper above lower. low and up share the spot at 100,100,
        // and plain has no balloon.
        lower.setPriority((byte) 1);
        Overlay upper = new Overlay(controller);
        upper.setPriority((byte) 3);
        OverlayItem low = item(controller, 100, 100, Color.RED, 40);
        low.setBalloonItem(new BalloonItem(activity.get(), low.getGeoPoint()));
        OverlayItem up = item(controller, 100, 100, Color.BLUE, 40);
        up.setBalloonItem(new BalloonItem(activity.get(), up.getGeoPoint()));
        OverlayItem plain = item(controller, 180, 100, Color.RED, 40);
        lower.addOverlayItem(low);
        lower.addOverlayItem(plain);
        upper.addOverlayItem(up);
        controller.getOverlayManager().addOverlay(lower);
        controller.getOverlayManager().addOverlay(upper);
        BalloonOverlay balloon = controller.getOverlayManager().getBalloon();
        MapTestSupport.draw(map);

        // The tap on the shared spot goes only to upper's item, so up's balloon is shown.
        tap(map, 100, 100);
        assertTrue(balloon.isVisible());
        assertSame(up.getBalloonItem(), balloon.getBalloonItem());
        // An item without a balloon takes the tap, so the balloon stays; the empty map closes it.
        tap(map, 180, 100);
        assertTrue(balloon.isVisible());
        // 100,200 has no item, so the tap falls on the empty map.
        tap(map, 100, 200);
        assertFalse(balloon.isVisible());

        // A hidden item is neither drawn nor hit.
        up.setVisible(false);
        // With up hidden, low is drawn at 100,100 and a tap there shows low's balloon.
        assertColor(Color.RED, MapTestSupport.draw(map), 100, 100);
        tap(map, 100, 100);
        assertTrue(balloon.isVisible());
        assertSame(low.getBalloonItem(), balloon.getBalloonItem());
        MapTestSupport.close(activity);
    }

    @Test
    public void hidingClearingOrRemovingClosesTheBalloonOnlyWhenItIsTheirs() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        MapController controller = MapTestSupport.mapView(activity).getMapController();
        View map = MapTestSupport.mapView(activity).getChildAt(0);
        Overlay mine = new Overlay(controller);
        OverlayItem marker = item(controller, 100, 100, Color.RED, 40);
        marker.setBalloonItem(new BalloonItem(activity.get(), marker.getGeoPoint()));
        OverlayItem other = item(controller, 180, 100, Color.RED, 40);
        mine.addOverlayItem(marker);
        mine.addOverlayItem(other);
        Overlay theirs = new Overlay(controller);
        OverlayItem their = item(controller, 100, 180, Color.BLUE, 40);
        their.setBalloonItem(new BalloonItem(activity.get(), their.getGeoPoint()));
        theirs.addOverlayItem(their);
        controller.getOverlayManager().addOverlay(mine);
        controller.getOverlayManager().addOverlay(theirs);
        BalloonOverlay balloon = controller.getOverlayManager().getBalloon();
        MapTestSupport.draw(map);
        tap(map, 100, 100);
        assertTrue(balloon.isVisible());

        // None of these calls touches the item whose balloon is shown. theirs holds another item,
        // and other has no balloon, so the balloon stays open.
        theirs.setVisible(false);
        theirs.clearOverlayItems();
        mine.removeOverlayItem(other);
        assertTrue(balloon.isVisible());

        // Hiding the overlay that owns the shown balloon closes it, and the overlay's items stop
        // being drawn.
        mine.setVisible(false);
        assertFalse(balloon.isVisible());
        assertFalse(isColor(Color.RED, MapTestSupport.draw(map).getPixel(100, 100)));

        mine.setVisible(true);
        // showBalloon opens the marker's balloon without a tap. Clearing the overlay then closes
        // the balloon and removes the marker from the drawing.
        controller.showBalloon(marker.getBalloonItem());
        assertColor(Color.RED, MapTestSupport.draw(map), 100, 100);
        mine.clearOverlayItems();
        assertFalse(balloon.isVisible());
        assertFalse(isColor(Color.RED, MapTestSupport.draw(map).getPixel(100, 100)));
        MapTestSupport.close(activity);
    }

    @Test
    public void showAndHideTellTheListenerOnceAndABalloonOffTheTopPansTheMapUntilItFits() {
        ActivityController<Activity> activity = MapTestSupport.showMap(320, 320);
        final MapController controller = MapTestSupport.mapView(activity).getMapController();
        final View map = MapTestSupport.mapView(activity).getChildAt(0);
        Overlay overlay = new Overlay(controller);
        // The marker at y 30 is near the top of a 320 px view, so its balloon, drawn above the
        // marker, starts out partly off screen.
        final OverlayItem marker = item(controller, 160, 30, Color.RED, 20);
        final BalloonItem balloon = new BalloonItem(activity.get(), marker.getGeoPoint());
        balloon.setText("Hello");
        List events = new ArrayList();
        balloon.setOnBalloonListener(recorder(events));
        marker.setBalloonItem(balloon);
        overlay.addOverlayItem(marker);
        controller.getOverlayManager().addOverlay(overlay);

        controller.showBalloon(balloon);
        MapTestSupport.draw(map);
        MapTestSupport.idle();
        // Before the pan, the marker's y minus 10 px of tail minus the balloon height is negative,
        // which means the balloon's top is above the view.
        assertTrue(controller.getScreenPoint(marker.getGeoPoint()).getY() - 10 - balloon.getHeight() < 0);
        // The balloon's top, 10 px of tail and its height above the marker's top, must come on screen.
        MapTestSupport.waitFor("map moved down under the balloon", () -> {
            MapTestSupport.draw(map);
            // Each check draws again, so the pan can advance between checks.
            return controller.getScreenPoint(marker.getGeoPoint()).getY() - 10 - balloon.getHeight() > 0;
        });

        controller.hideBalloon();
        // A second hideBalloon on a balloon that is already hidden must not tell the listener
        // again, so show and hide are each counted once.
        controller.hideBalloon();
        assertEquals(1, count(events, "show"));
        assertEquals(1, count(events, "hide"));
        MapTestSupport.close(activity);
    }

    @Test
    public void onlyDraggableItemsLiftAndOtherwiseTheMapScrollsWithTheFinger() {
        ActivityController<Activity> activity = MapTestSupport.showMap(320, 320);
        MapController controller = MapTestSupport.mapView(activity).getMapController();
        View map = MapTestSupport.mapView(activity).getChildAt(0);
        DragAndDropOverlay overlay = new DragAndDropOverlay(controller);
        DragAndDropItem fixed = new DragAndDropItem(controller.getGeoPoint(new ScreenPoint(100, 200)),
                square(Color.RED, 20));
        DragAndDropItem movable = new DragAndDropItem(controller.getGeoPoint(new ScreenPoint(200, 200)),
                square(Color.BLUE, 20));
        movable.setDragable(true);
        movable.setBalloonItem(new BalloonItem(activity.get(), movable.getGeoPoint()));
        overlay.addOverlayItem(fixed);
        overlay.addOverlayItem(movable);
        controller.getOverlayManager().addOverlay(overlay);
        BalloonOverlay balloon = controller.getOverlayManager().getBalloon();
        MapTestSupport.draw(map);

        // No item has been lifted yet, so a tap on the empty map moves none.
        tap(map, 250, 80);
        Bitmap bitmap = MapTestSupport.draw(map);
        assertColor(Color.RED, bitmap, 100, 200);
        assertColor(Color.BLUE, bitmap, 200, 200);

        // A long press on an item that is not draggable lifts nothing; the finger then moves the map.
        long downTime = touch(map, 0, MotionEvent.ACTION_DOWN, 100, 200);
        MapTestSupport.later(ViewConfiguration.getLongPressTimeout() + 50);
        assertColor(Color.RED, MapTestSupport.draw(map), 100, 200);
        // The finger moves +50 and -10 px, and both items move with the map: red from 100,200 to
        // 150,190 and blue from 200,200 to 250,190.
        touch(map, downTime, MotionEvent.ACTION_MOVE, 150, 190);
        bitmap = MapTestSupport.draw(map);
        assertColor(Color.RED, bitmap, 150, 190);
        assertColor(Color.BLUE, bitmap, 250, 190);
        touch(map, downTime, MotionEvent.ACTION_UP, 150, 190);
        MapTestSupport.later(ViewConfiguration.getDoubleTapTimeout() + 50);

        // A tap on a draggable item shows and hides its balloon and leaves the item where it is.
        tap(map, 250, 190);
        assertTrue(balloon.isVisible());
        assertSame(movable.getBalloonItem(), balloon.getBalloonItem());
        // A second tap on the same item hides its balloon. Blue still at 250,190 shows that
        // neither tap moved the item.
        tap(map, 250, 190);
        assertFalse(balloon.isVisible());
        assertColor(Color.BLUE, MapTestSupport.draw(map), 250, 190);
        MapTestSupport.close(activity);
    }

    // ---- helpers ----

    private static Drawable square(int color, int size) {
        // setSize gives the drawable an intrinsic width and height of size pixels; without it a
        // GradientDrawable has no intrinsic size.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setSize(size, size);
        return drawable;
    }

    /** An item of the given colour and size centred on the map at screen point x, y. */
    private static OverlayItem item(MapController controller, float x, float y, int color, int size) {
        // The screen point is turned into a geo point at the map's current centre and zoom, so the
        // item lands on that pixel only until the map moves.
        return new OverlayItem(controller.getGeoPoint(new ScreenPoint(x, y)), square(color, size));
    }

    /** A balloon in the app's own colours: BALLOON, and BALLOON_PRESSED while pressed. */
    private static BalloonItem colouredBalloon(Context context, GeoPoint point) {
        return new BalloonItem(context, point) {
            {
                // The pressed state is added first because a StateListDrawable picks the first
                // matching state set, and the empty set added last matches every state.
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(BALLOON_PRESSED));
                background.addState(new int[0], new ColorDrawable(BALLOON));
                // The background is set from the subclass's instance initialiser, so it is in
                // place as soon as the balloon is constructed.
                model.setBackground(background);
            }
        };
    }

    private static OnBalloonListener recorder(final List events) {
        // Each callback appends one fixed word, so tests compare the list's toString with the
        // expected order, for example "[show, start, end, click]".
        return new OnBalloonListener() {
            public void onBalloonViewClick(BalloonItem balloonItem, View view) {
                events.add("click");
            }

            public void onBalloonShow(BalloonItem balloonItem) {
                events.add("show");
            }

            public void onBalloonHide(BalloonItem balloonItem) {
                events.add("hide");
            }

            public void onBalloonAnimationStart(BalloonItem balloonItem) {
                events.add("start");
            }

            public void onBalloonAnimationEnd(BalloonItem balloonItem) {
                events.add("end");
            }
        };
    }

    /** Dispatches a touch to the map view at the looper's time; returns the gesture's down time. */
    private static long touch(View map, long downTime, int action, float x, float y) {
        // uptimeMillis reads the clock that Robolectric's looper runs on, so event times agree
        // with the clock that MapTestSupport.later moves.
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN starts a gesture. Other actions must be given the down time that
            // the DOWN call returned, or the gesture detectors see unrelated events.
            downTime = now;
        }
        // Meta state 0: no modifier keys.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        map.dispatchTouchEvent(event);
        event.recycle();
        // Idling runs whatever the dispatch posted, such as long press checks, before the caller
        // asserts.
        MapTestSupport.idle();
        return downTime;
    }

    /** A single tap, then the looper's clock moved past the double tap timeout. */
    private static void tap(View map, float x, float y) {
        long downTime = touch(map, 0, MotionEvent.ACTION_DOWN, x, y);
        touch(map, downTime, MotionEvent.ACTION_UP, x, y);
        // 50 ms past the double tap timeout, so the following tap starts a new gesture.
        MapTestSupport.later(ViewConfiguration.getDoubleTapTimeout() + 50);
    }


    private static boolean isColor(int color, int pixel) {
        // Each channel must be within 9 of the target; alpha is ignored.
        return Math.abs(Color.red(color) - Color.red(pixel)) < 10 && Math.abs(Color.green(color) - Color.green(pixel)) < 10
                && Math.abs(Color.blue(color) - Color.blue(pixel)) < 10;
    }

    private static void assertColor(int color, Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        assertTrue(String.format("pixel at %d,%d is %08x", x, y, pixel), isColor(color, pixel));
    }

    private static void assertNear(float expected, int actual) {
        // A 2 px slack either way covers rounding of the scaled size and filtered edges.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= 2);
    }

    /** The box of the pixels mostly of the colour's one channel (filtered edges count too). */
    private static Rect bounds(Bitmap bitmap, int color) {
        Rect box = new Rect();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Only GREEN uses the green channel; any other colour, such as BALLOON_PRESSED,
                // uses blue. A pixel counts when its own channel exceeds the stronger of the other
                // two by more than 100.
                int own = color == Color.GREEN ? Color.green(pixel) : Color.blue(pixel);
                int other = color == Color.GREEN ? Math.max(Color.red(pixel), Color.blue(pixel))
                        : Math.max(Color.red(pixel), Color.green(pixel));
                if (own - other > 100) {
                    // union on an empty Rect sets it to the first pixel, and later pixels grow it,
                    // so an empty result means no pixel matched.
                    box.union(x, y, x + 1, y + 1);
                }
            }
        }
        return box;
    }

    private static int count(List events, String event) {
        int count = 0;
        for (Object each : events) {
            // event.equals is called on the wanted word, so non-string entries simply do not
            // count.
            count += event.equals(each) ? 1 : 0;
        }
        return count;
    }

    private static int darkPixels(Bitmap bitmap, Rect box) {
        int count = 0;
        for (int y = box.top; y < box.bottom; y++) {
            for (int x = box.left; x < box.right; x++) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel counts as dark when red, green and blue are all below 60. The box's
                // right and bottom edges are exclusive.
                count += Color.red(pixel) < 60 && Color.green(pixel) < 60 && Color.blue(pixel) < 60 ? 1 : 0;
            }
        }
        return count;
    }
}
