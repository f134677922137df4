/*
 * Holds the map's overlays keyed by getId() in a LinkedHashMap, which is rebuilt in the overlays'
 * natural order on every add. Each input method walks a fresh copy of that list in order and stops
 * at the first overlay that returns true, which becomes the result; if no overlay consumes the
 * event, the result is false. prepareDraw() gathers every item from every overlay, each mapped to
 * its overlay's renderer, for the views to sort and paint. The constructor registers a hidden
 * balloon, a location overlay and a logo overlay.
 */
package ru.yandex.yandexmapkit;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import unnamed.YandexLogoOverlay;

public class OverlayManager {

    private MapController mMapController;

    private Map mMapOfOverlay;

    /**
     * Kept in its own field so getBalloon() works without an id lookup; the same object is also in
     * the map.
     */
    private final BalloonOverlay mBalloon;

    public OverlayManager(MapController mapController) {
        mMapController = mapController;
        mMapOfOverlay = new LinkedHashMap();

        mBalloon = new BalloonOverlay(mapController);
        // The balloon starts hidden, with an empty-text item already attached so later code can
        // show or move it without creating one.
        mBalloon.setVisible(false);

        BalloonItem balloonItem = new BalloonItem(mapController.getContext(), new GeoPoint(15.64, 17.5));
        balloonItem.setText("");
        mBalloon.setBalloonItem(balloonItem);

        // The order of these calls does not set dispatch or draw order; sortByValue() does.
        addOverlay(mBalloon);
        addOverlay(new MyLocationOverlay(mapController));
        addOverlay(new YandexLogoOverlay(mapController));
    }

    /**
     * Copies the values, sorts them with Collections.sort (so every overlay must be Comparable to
     * the others), and rebuilds a LinkedHashMap keyed by id in that order. Example: if A has id 1,
     * B has id 2, and B compares lower than A, the result iterates B first, then A.
     */
    public Map sortByValue(Map map) {
        List list = new ArrayList(map.values());
        Collections.sort(list);
        Map result = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();
            result.put(overlay.getId(), overlay);
        }
        return result;
    }

    public void addOverlay(Overlay overlay) {
        // An overlay whose id is already present replaces the earlier one, so each id appears
        // once.
        mMapOfOverlay.put(overlay.getId(), overlay);

        //resort
        mMapOfOverlay = sortByValue(mMapOfOverlay);
    }

    public void removeOverlay(Overlay overlay) {
        // No re-sort is needed here, because removing an entry from a LinkedHashMap keeps the
        // order of the rest.
        mMapOfOverlay.remove(overlay.getId());
    }

    /**
     * Returns a new list on every call, so code iterating it can add or remove overlays without
     * touching the map being walked.
     */
    public List getOverlays() {
        return new LinkedList(mMapOfOverlay.values());
    }

    public Overlay getOverlay(int id) {
        return (Overlay) mMapOfOverlay.get(id);
    }

    /**
     * Overlays earlier in sort order get the event first; once one returns true, the rest never
     * see it.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        List list = getOverlays();

        boolean result = false;

        for (Iterator it = list.iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();

            if (overlay.onTouchEvent(motionEvent)) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean onSingleTapUp(float x, float y) {
        List list = getOverlays();

        boolean result = false;

        for (Iterator it = list.iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();

            if (overlay.onSingleTapUp(x, y)) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean onScroll(float distanceX, float distanceY, float lastX, float lastY) {
        List list = getOverlays();

        boolean result = false;

        for (Iterator it = list.iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();

            // distanceX/Y come negated for the map (last position minus current); overlays get the
            // finger's move and its last position, so the move plus the last position is where
            // the finger is now.
            if (overlay.onScroll(-distanceX, -distanceY, lastX, lastY)) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean onLongPress(float x, float y) {
        List list = getOverlays();

        boolean result = false;

        for (Iterator it = list.iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();

            if (overlay.onLongPress(x, y)) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean onDown(float x, float y) {
        List list = getOverlays();

        boolean result = false;

        for (Iterator it = list.iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();

            if (overlay.onDown(x, y)) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean onUp(float x, float y) {
        List list = getOverlays();

        boolean result = false;

        for (Iterator it = list.iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();

            if (overlay.onUp(x, y)) {
                result = true;
                break;
            }
        }

        return result;

    }

    public boolean onDoubleTap(float x, float y) {
        List list = getOverlays();

        boolean result = false;

        for (Iterator it = list.iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();

            if (overlay.onDoubleTap(x, y)) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean onTrackballEvent(MotionEvent motionEvent) {
        List list = getOverlays();

        boolean result = false;

        for (Iterator it = list.iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();

            if (overlay.onTrackballEvent(motionEvent)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Keyed by item, so if two overlays return the same item (by equals/hashCode), the later
     * overlay's renderer wins and the item is drawn once.
     */
    public Map prepareDraw() {
        Map renderers = new HashMap();

        for (Iterator it = getOverlays().iterator(); it.hasNext();) {
            Overlay overlay = (Overlay) it.next();
            List drawItems = overlay.prepareDraw();

            for (Iterator iter = drawItems.iterator(); iter.hasNext();) {
                OverlayItem overlayItem = (OverlayItem) iter.next();
                renderers.put(overlayItem, overlay.getIRender());
            }
        }

        return renderers;
    }

    public BalloonOverlay getBalloon() {
        return mBalloon;
    }

    /**
     * Precondition: the location overlay must still be registered under MyLocationOverlay.ID,
     * otherwise this returns null and resume() cannot use it.
     */
    public MyLocationOverlay getMyLocation() {
        return (MyLocationOverlay) getOverlay(MyLocationOverlay.ID);
    }

    public void resume() {
        getMyLocation().scheduleRepaint();
    }

    public void destroyed() {
        // Checked for null so destroyed() still works after the location overlay has been removed.
        Overlay myLocationOverlay = getOverlay(MyLocationOverlay.ID);
        if (null != myLocationOverlay) {
            ((MyLocationOverlay)myLocationOverlay).stopTracking();
        }
    }
}
