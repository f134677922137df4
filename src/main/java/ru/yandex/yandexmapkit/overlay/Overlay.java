/*
 * Holds a layer of map items, culls them to the visible screen for drawing, and answers taps by
 * hit-testing the culled list. prepareDraw sets each item's screen point and fills
 * prepareDrawList, so findItemAt and the gesture handlers see only what was last prepared. The
 * overlay keeps the map's shared balloon consistent: hiding the overlay, clearing items, or
 * removing the item the balloon belongs to hides the balloon. Overlays sort by priority, with
 * higher priorities first.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;
import ru.yandex.yandexmapkit.utils.Utils;

import unnamed.IdGenerator;

public class Overlay implements Comparable {
    private final int id = IdGenerator.nextId();
    protected MapController mapController;
    /**
     * overlayItems is the master list; prepareDrawList is the subset that passed the last
     * prepareDraw. Both are handed out only as copies.
     */
    protected List overlayItems = new ArrayList();
    protected List prepareDrawList = new ArrayList();
    private IRender iRender;
    private byte priority;
    private boolean visible = true;

    public Overlay(MapController mapController) {
        this.mapController = mapController;
        this.iRender = new OverlayIRender();
    }

    public MapController getMapController() {
        return this.mapController;
    }

    public byte getPriority() {
        return this.priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            hideBalloonIfShown();
        }
    }

    public IRender getIRender() {
        return this.iRender;
    }

    public void setIRender(IRender iRender) {
        this.iRender = iRender;
    }

    /**
     * Returns a copy, so adding to or removing from the result does not change the overlay.
     */
    public List getOverlayItems() {
        return new ArrayList(this.overlayItems);
    }

    public void addOverlayItem(OverlayItem overlayItem) {
        this.overlayItems.add(overlayItem);
    }

    public void removeOverlayItem(OverlayItem item) {
        // The balloon is hidden only when it is visible and belongs to the removed item; removing
        // any other item leaves it as it is.
        if (this.mapController.getOverlayManager() != null) {
            BalloonOverlay balloon = this.mapController.getOverlayManager().getBalloon();
            if (balloon != null && balloon.isVisible()) {
                BalloonItem balloonItem = balloon.getBalloonItem();
                if (balloonItem != null && balloonItem.isVisible() && balloonItem.getOverlayItem().equals(item)) {
                    this.mapController.hideBalloon();
                }
            }
        }
        this.overlayItems.remove(item);
    }

    public void clearOverlayItems() {
        // Must run before the clear, because hideBalloonIfShown checks whether the balloon's item
        // is in overlayItems, and after clearing it would never match.
        hideBalloonIfShown();
        this.overlayItems.clear();
    }

    private void hideBalloonIfShown() {
        if (this.mapController != null) {
            if (this.mapController.getOverlayManager() != null) {
                BalloonOverlay balloon = this.mapController.getOverlayManager().getBalloon();
                if (balloon != null && balloon.isVisible()) {
                    BalloonItem balloonItem = balloon.getBalloonItem();
                    if (balloonItem != null && balloonItem.isVisible() && this.overlayItems.contains(balloonItem.getOverlayItem())) {
                        this.mapController.hideBalloon();
                    }
                }
            }
        }
    }

    public List prepareDraw() {
        // Cleared first, so a hidden overlay returns an empty list, and findItemAt then finds
        // nothing.
        this.prepareDrawList.clear();
        if (!isVisible()) {
            return this.prepareDrawList;
        }
        Iterator iter = getOverlayItems().iterator();
        while (iter.hasNext()) {
            OverlayItem overlayItem = (OverlayItem) iter.next();
            // Any Throwable from one item is swallowed, so that item is skipped while the rest are
            // still culled.
            try {
                if (overlayItem.isVisible() && overlayItem.getDrawable() != null) {
                    // The screen point must be set before getRectBounds, which reads it.
                    overlayItem.setScreenPoint(this.mapController.getScreenPoint(overlayItem.getPoint()));
                    Rect overlayItemBounds = overlayItem.getRectBounds();
                    Rect screenRect = new Rect(0, 0, this.mapController.getMapView().getWidth(), this.mapController.getMapView().getHeight());
                    // Only items whose bounds meet the view rectangle (0,0,width,height) are kept.
                    if (Utils.rectsIntersect(overlayItemBounds, screenRect)) {
                        this.prepareDrawList.add(overlayItem);
                    }
                }
            } catch (Throwable th) {
            }
        }
        return getPrepareDrawList();
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean onSingleTapUp(float x, float y) {
        OverlayItem result = findItemAt(x, y);
        if (result == null) {
            return false;
        }
        // When the tapped item's balloon is the one shown and both are visible, the tap hides it;
        // otherwise it shows that balloon. Any hit returns true, even for an item without a
        // balloon.
        if (result.getBalloonItem() != null) {
            if (this.mapController.getOverlayManager().getBalloon().getBalloonItem().equals(result.getBalloonItem()) && this.mapController.getOverlayManager().getBalloon().isVisible() && result.getBalloonItem().isVisible()) {
                this.mapController.hideBalloon();
            } else {
                this.mapController.showBalloon(result.getBalloonItem());
            }
        }
        return true;
    }

    public boolean onScroll(float dx, float dy, float lastX, float lastY) {
        return false;
    }

    public boolean onLongPress(float x, float y) {
        // A long press is consumed when it lands on an item, with no other action.
        return findItemAt(x, y) != null;
    }

    public boolean onDown(float x, float y) {
        return false;
    }

    public boolean onUp(float x, float y) {
        return false;
    }

    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    public boolean onTrackballEvent(MotionEvent motionEvent) {
        return false;
    }

    protected OverlayItem findItemAt(float x, float y) {
        // Scans the last prepared list in order and returns the first match; the coordinates are
        // truncated to int, and items with a null LongPoint are skipped.
        Iterator iter = getPrepareDrawList().iterator();
        while (iter.hasNext()) {
            OverlayItem overlayItem = (OverlayItem) iter.next();
            if (overlayItem.getPoint() != null && Utils.rectContainsPoint(overlayItem.getRectBounds(), (int) x, (int) y)) {
                return overlayItem;
            }
        }
        return null;
    }

    /**
     * Higher priority sorts first: priority 5 against 2 returns -1, and equal priorities return 0.
     */
    public int compareByPriority(Overlay another) {
        if (getPriority() > another.getPriority()) {
            return -1;
        }
        return getPriority() < another.getPriority() ? 1 : 0;
    }

    protected List getPrepareDrawList() {
        return new ArrayList(this.prepareDrawList);
    }

    public int getId() {
        return this.id;
    }

    /**
     * A non-Overlay argument throws ClassCastException.
     */
    public int compareTo(Object another) {
        return compareByPriority((Overlay) another);
    }
}
