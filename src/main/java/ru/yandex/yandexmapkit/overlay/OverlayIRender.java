package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * The default render of an overlay: draws an item's drawable at the item's screen point, moved by
 * its centre and user offsets (the box getRectBounds gives).
 */
public class OverlayIRender implements IRender {

    public void draw(Canvas canvas, OverlayItem item) {
        Drawable drawable = item.getDrawable();
        // An item with no picture, or not yet placed on the screen, has nothing to draw and no
        // bounds to draw it in.
        if (drawable == null || item.getScreenPoint() == null) {
            return;
        }
        drawable.setBounds(item.getRectBounds());
        drawable.draw(canvas);
    }
}
