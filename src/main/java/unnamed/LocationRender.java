/*
 * Draws location items according to their type. Type 1 draws the icon rotated about its screen
 * point by the bearing, or unrotated when the bearing is unknown. Type 2 draws the icon, tinted
 * while highlighted. Type 3 fills and then outlines a circle. Any other type draws nothing.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;

public class LocationRender implements IRender {

    Paint fillPaint;
    Paint strokePaint;

    public LocationRender() {
        fillPaint = new Paint();
        fillPaint.setColor(0x33bb9f82);
        fillPaint.setStyle(android.graphics.Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        strokePaint = new Paint();
        strokePaint.setColor(0xff968373);
        strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.0F);
        strokePaint.setAntiAlias(true);
    }

    public void drawItem(Canvas canvas, MyLocationItem locationItem) {

        float offsetCenterX = locationItem.getOffsetCenterX();
        float offsetX = locationItem.getOffsetX();
        float offsetCenterY = locationItem.getOffsetCenterY();
        float offsetY = locationItem.getOffsetY();

        switch (locationItem.getType()) {
        case 1: // '\001'
            Drawable icon = locationItem.getDrawable();
            if (locationItem.isBearingUnknown()) {
                icon.setBounds(locationItem.getRectBounds());
                icon.draw(canvas);
            } else {
                // save and restore keep the rotation from carrying over to later drawing on the
                // canvas.
                canvas.save();
                canvas.rotate(locationItem.getBearing(), locationItem.getScreenPoint().getX(), locationItem.getScreenPoint().getY());
                icon.setBounds(locationItem.getRectBounds());
                icon.draw(canvas);
                canvas.restore();
            }
            break;

        case 2: // '\002'
            // Type 2 relies on the item being a HighlightableLocationItem; any other class
            // reporting type 2 fails this cast.
            HighlightableLocationItem highlightableLocationItem = (HighlightableLocationItem) locationItem;
            Drawable iconDrawable = locationItem.getDrawable();
            iconDrawable.setBounds(locationItem.getRectBounds());
            // Multiplying by opaque blue zeroes the red and green channels; the filter is cleared
            // otherwise because the drawable keeps it between draws.
            if (highlightableLocationItem.isHighlighted())
            	iconDrawable.setColorFilter(0xff0000ff, android.graphics.PorterDuff.Mode.MULTIPLY);
            else
                iconDrawable.clearColorFilter();
            iconDrawable.draw(canvas);
            break;

        case 3: // '\003'
            ShapeDrawable shapeDrawable = (ShapeDrawable) locationItem
                    .getDrawable();
            // The drawable's paint is replaced with the translucent fill and then the opaque
            // 1-pixel stroke, drawing the same bounds twice so the outline lies over the fill.
            shapeDrawable.getPaint().set(fillPaint);
            shapeDrawable.setBounds(locationItem.getRectBounds());
            shapeDrawable.draw(canvas);
            shapeDrawable.getPaint().set(strokePaint);
            shapeDrawable.setBounds(locationItem.getRectBounds());
            shapeDrawable.draw(canvas);
            break;
        }
    }

	public void draw(Canvas canvas, OverlayItem overlayItem) {
		drawItem(canvas, (MyLocationItem) overlayItem);
	}
}
