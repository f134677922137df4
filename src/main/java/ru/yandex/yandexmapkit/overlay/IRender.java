package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;

/**
 * Draws an overlay's items on the map canvas.
 */
public interface IRender {
    /**
     * Draws one item; an item it cannot place should be skipped.
     */
    void draw(Canvas canvas, OverlayItem item);
}
