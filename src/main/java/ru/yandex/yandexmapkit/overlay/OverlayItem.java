/*
 * Represents a map marker: a geographic point with its projected LongPoint, a drawable, a screen
 * position set by the owning overlay, and offsets that shift both the drawable and an attached
 * balloon. The constructor and setDrawable center the drawable on the point by storing half its
 * intrinsic size. getRectBounds combines those offsets with the user offsets and the screen point
 * to give the hit and draw rectangle, so setScreenPoint must come first whenever a drawable is
 * set. Items order by priority, then by projected y.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import unnamed.LongPoint;

public class OverlayItem implements Comparable {
    protected GeoPoint geoPoint;
    /**
     * Projected coordinates from CoordConversion.toXY, recomputed in setGeoPoint so they stay in
     * step with geoPoint.
     */
    protected LongPoint p;
    protected Drawable drawable;
    protected boolean visible = true;
    protected byte priority = 0;
    protected ScreenPoint screenPoint;
    protected int offsetY = 0;
    protected int offsetX = 0;
    private int offsetCenterY = 0;
    private int offsetCenterX = 0;
    /**
     * Reused on each call, so getRectBounds returns the same Rect object and overwrites earlier
     * results.
     */
    protected Rect rectBounds = new Rect();
    private BalloonItem balloonItem;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
        this.drawable = drawable;
        this.p = CoordConversion.toXY(this.geoPoint, null);
        // An intrinsic size of -1 leaves the center offsets at 0. For a 33x20 drawable the shift
        // by one gives 16 and 10.
        if (this.drawable != null && this.drawable.getIntrinsicWidth() != -1 && this.drawable.getIntrinsicHeight() != -1) {
            this.offsetCenterX = this.drawable.getIntrinsicWidth() >> 1;
            this.offsetCenterY = this.drawable.getIntrinsicHeight() >> 1;
        }
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public byte getPriority() {
        return this.priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public GeoPoint getGeoPoint() {
        return this.geoPoint;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
        this.p = CoordConversion.toXY(this.geoPoint, null);
        if (getBalloonItem() != null) {
            // Keeps an attached balloon at the marker's new position.
            getBalloonItem().setGeoPoint(geoPoint);
        }
    }

    public Drawable getDrawable() {
        return this.drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        // As in the constructor, a null drawable leaves the offsets as they are.
        if (this.drawable != null && this.drawable.getIntrinsicWidth() != -1 && this.drawable.getIntrinsicHeight() != -1) {
            this.offsetCenterX = this.drawable.getIntrinsicWidth() >> 1;
            this.offsetCenterY = this.drawable.getIntrinsicHeight() >> 1;
        }
    }

    public LongPoint getPoint() {
        return this.p;
    }

    public ScreenPoint getScreenPoint() {
        return this.screenPoint;
    }

    public void setScreenPoint(ScreenPoint point) {
        this.screenPoint = point;
    }

    public int getOffsetY() {
        return this.offsetY;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        if (this.balloonItem != null) {
            // The balloon's y offset includes the centering offset plus the user offset, while its
            // x offset receives only the user offset.
            this.balloonItem.setOffsetCenterY(this.offsetCenterY + this.offsetY);
        }
    }

    public int getOffsetX() {
        return this.offsetX;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
        if (this.balloonItem != null) {
            this.balloonItem.setOffsetCenterX(this.offsetX);
        }
    }

    public BalloonItem getBalloonItem() {
        return this.balloonItem;
    }

    public void setBalloonItem(BalloonItem balloonItem) {
        this.balloonItem = balloonItem;
        if (this.balloonItem != null) {
            this.balloonItem.setOffsetCenterX(this.offsetX);
            this.balloonItem.setOffsetCenterY(this.offsetCenterY + this.offsetY);
            // The back-link lets Overlay match a shown balloon to the item it belongs to.
            this.balloonItem.setOverlayItem(this);
        }
    }

    protected void setOffsetCenterY(int offsetCenterY) {
        this.offsetCenterY = offsetCenterY;
    }

    protected void setOffsetCenterX(int offsetCenterX) {
        this.offsetCenterX = offsetCenterX;
    }

    public int getOffsetCenterX() {
        return this.offsetCenterX;
    }

    public int getOffsetCenterY() {
        return this.offsetCenterY;
    }

    public Rect getRectBounds() {
        // Without a drawable it returns a new rectangle at -1 with zero size, which the overlay's
        // culling and hit tests work with.
        if (this.drawable == null) {
            return new Rect(-1, -1, -1, -1);
        }
        // Example: a 32x40 drawable has centers 16 and 20; with offsetY 20 and the screen point
        // (100,200), left is 84, top is 160, right is 116 and bottom is 200. So an offsetY of half
        // the height puts the bottom edge on the point.
        int XOffset = -getOffsetCenterX();
        int YOffset = -getOffsetCenterY();
        XOffset -= getOffsetX();
        YOffset -= getOffsetY();
        this.rectBounds.left = (int) ((float) XOffset);
        this.rectBounds.left = (int) (this.rectBounds.left + getScreenPoint().getX());
        this.rectBounds.top = (int) ((float) YOffset);
        this.rectBounds.top = (int) (this.rectBounds.top + getScreenPoint().getY());
        this.rectBounds.right = this.rectBounds.left + this.drawable.getIntrinsicWidth();
        this.rectBounds.bottom = this.rectBounds.top + this.drawable.getIntrinsicHeight();
        return this.rectBounds;
    }

    public int comparePosition(OverlayItem overlayItem) {
        // Priority fills the high 32 bits and y the low bits. For example, with non-negative y,
        // priority 1 with y 10 against priority 0 with y 500 gives keys 2^32+10 and 500, so the
        // result is 1. With equal priority, the lower y sorts first.
        long key = ((long) getPriority()) << 32;
        long y = (int) getPoint().y;
        long otherKey = ((long) overlayItem.getPriority()) << 32;
        long otherY = (int) overlayItem.getPoint().y;
        key |= y;
        otherKey |= otherY;
        if (key < otherKey) {
            return -1;
        }
        if (key > otherKey) {
            return 1;
        }
        return 0;
    }

    public int compareTo(Object another) {
        return comparePosition((OverlayItem) another);
    }
}
