/*
 * Acts as a location item whose bounds are a square centred on its screen point and sized by a
 * pixel radius instead of by its icon, so an oval drawable is drawn as the accuracy circle. It
 * starts hidden, with type 3 and the lowest byte priority.
 */
package unnamed;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Круг точности
 */
public class AccuracyCircleItem extends MyLocationItem {

    private float accuracyRadius = 0.0F;

    /**
     * Shape and drawable are static, so every instance made by the public constructor shares one
     * ShapeDrawable, and a change to its paint or bounds affects all of them.
     */
    static Shape circleShape = new OvalShape();
    static ShapeDrawable circleDrawable = new ShapeDrawable(circleShape);

    public AccuracyCircleItem() {
        this(new GeoPoint(0.0D, 0.0D), circleDrawable);
    }

    private AccuracyCircleItem(GeoPoint geoPoint, Drawable icon) {
        super(geoPoint, icon);
        setType(3);
        setVisible(false);
        setPriority(Byte.MIN_VALUE);
    }

    /**
     * Радиус в пикселях
     */
    public float getAccuracyRadius() {
        return accuracyRadius;
    }

    public void setAccuracyRadius(float accuracyRadius) {
        this.accuracyRadius = accuracyRadius;
    }

    /**
     * Хак для рисования круга точности
     */
    public Rect getRectBounds() {
        float accuracyRadius = getAccuracyRadius();
        float screenPointX = getScreenPoint().getX();
        float screenPointY = getScreenPoint().getY();

        // Each edge is truncated toward zero: with the screen point at (100, 200) and a radius of
        // 15.7, the result is left 84, top 184, right 115, bottom 215. rectBounds is the inherited
        // field, so the same Rect is rewritten and returned on each call.
        rectBounds.left = (int)(screenPointX - accuracyRadius);
        rectBounds.top = (int)(screenPointY - accuracyRadius);
        rectBounds.right = (int)(screenPointX + accuracyRadius);
        rectBounds.bottom = (int)(screenPointY + accuracyRadius);
        return rectBounds;
    }
}
