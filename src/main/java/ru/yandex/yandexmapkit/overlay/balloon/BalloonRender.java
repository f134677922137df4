package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * The render of BalloonOverlay: draws a BalloonItem's rendered bitmap (normal or pressed) above
 * its item, with a tail of offsetY pixels from the bitmap down to the item's anchor point, scaled
 * about that point by the item's animationScale (in percent) while the show animation runs. It
 * also holds the sizes BalloonOverlay lays the balloon out with, in pixels of this display.
 */
public class BalloonRender implements IRender {

    /** Gap between the tail's tip and the item's anchor point. */
    public int verticalOffset;
    /** A balloon whose anchor comes this close to the bottom of the map moves the map. */
    public int bottomMargin;
    /** Room kept free at the right of the map, beside the screen buttons. */
    public int rightMargin;
    /** Width of the map the balloon leaves free: its widest is the map's width less this. */
    public int offsetX;
    /** Height of the tail under the balloon's content. */
    public int offsetY;

    private final float density;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint tailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tail = new Path();

    public BalloonRender(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        verticalOffset = 0;
        // The sizes are in dp scaled to this display and truncated. For example, at density 1.5
        // bottomMargin is 75, rightMargin 72, offsetX 60 and offsetY 15.
        bottomMargin = (int) (50 * density);
        rightMargin = (int) (48 * density);
        offsetX = (int) (40 * density);
        offsetY = (int) (10 * density);
        tailPaint.setStyle(Paint.Style.FILL);
    }

    public float getDensity() {
        return density;
    }

    public void draw(Canvas canvas, OverlayItem overlayItem) {
        BalloonItem item = (BalloonItem) overlayItem;
        Bitmap bitmap = item.getBitmap();
        ScreenPoint point = item.getScreenPoint();
        // Drawing a recycled bitmap throws, so such a balloon is skipped.
        if (bitmap == null || bitmap.isRecycled() || point == null) {
            return;
        }
        // The tail's tip; the content starts anchorX pixels left of it and the item's height
        // (content plus tail) above it, the same box BalloonOverlay hit-tests.
        float tipX = point.getX() - item.getOffsetX() - item.getOffsetCenterX();
        float tipY = point.getY() - item.getOffsetY() - item.getOffsetCenterY() - verticalOffset;
        float left = tipX - item.getAnchorX();
        float top = tipY - item.getHeight();
        float bottom = top + bitmap.getHeight();

        // The animation scale must not reach the items drawn after this one; restore below undoes
        // it.
        canvas.save();
        // A value of 100 draws full size. A value of 50 draws the balloon at half size, shrunk
        // toward the tail's tip, so the tip stays on the anchor.
        float scale = item.animationScale / 100f;
        canvas.scale(scale, scale, tipX, tipY);
        canvas.drawBitmap(bitmap, left, top, bitmapPaint);

        // The tail takes the colour of the content's bottom row above the tip.
        int sampleX = Math.max(0, Math.min(item.getAnchorX(), bitmap.getWidth() - 1));
        tailPaint.setColor(bitmap.getPixel(sampleX, bitmap.getHeight() - 1));
        // The tail is as wide on each side as it is tall. For example, a tail 15 px high has a
        // base 30 px wide, centred on the tip.
        float halfWidth = tipY - bottom;
        tail.reset();
        tail.moveTo(tipX - halfWidth, bottom);
        tail.lineTo(tipX + halfWidth, bottom);
        tail.lineTo(tipX, tipY);
        tail.close();
        canvas.drawPath(tail, tailPaint);
        canvas.restore();
    }
}
