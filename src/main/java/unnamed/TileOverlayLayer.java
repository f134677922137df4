/*
 * Draws traffic-jam tracks onto map tiles and decides when a tile needs redrawing. accept compares
 * the serial and zoom last stored on a tile's JamsOverlayItem with the current JamsTile, and
 * drawTile then renders each track. A track is drawn as one rounded casing path, with direction
 * arrows on top when its style asks for them. The static paints and paths are shared by every
 * instance and are rewound and recoloured for each track, so they are meant for one drawing pass
 * at a time.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.utils.Utils;

public final class TileOverlayLayer
        implements TileRenderer {

    /**
     * Supplies the jams tiles, the style table, the map's night-mode flag and visibility.
     */
    private final JamsOverlay source;

    public TileOverlayLayer(JamsOverlay source) {
        // Holds the mode of the jams tile drawn last and picks the night style ids for its tracks.
        nightMode=false;
        this.source = source;
    }

    public boolean drawTile(final Tile tile, final Canvas c) {
        return drawJams(tile, c);
    }

    /**
     * strokePaint draws arrow heads and arrows that fit whole in one segment, casingPaint draws
     * the track line, and innerPaint draws arrow shafts that span segment joins.
     */
    static Paint strokePaint;
    static Paint casingPaint;
    static Paint innerPaint;
    static Path casingPath;
    static Path innerPath;
    private boolean nightMode;

    static {
        strokePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        casingPaint = new Paint(strokePaint);
        casingPaint.setPathEffect(new CornerPathEffect(15));
        casingPaint.setStrokeCap(Paint.Cap.ROUND);

        innerPaint = new Paint(strokePaint);
        innerPaint.setPathEffect(new CornerPathEffect(5));

        casingPath = new Path();
        innerPath = new Path();
    }

    /**
     * Returns true only if at least one track's scaled bounding box passed the bounds check, and
     * records the tile's serial and zoom on its overlay item so accept can skip redraws.
     */
    private boolean drawJams(Tile tile, Canvas canvas) {
        if (!isReady())
            return false;
        boolean hasDarwn = false;
        try {
            JamsTile jamsTile = source.getJamsTile(tile);
            if (jamsTile != null) {
                // Styles are indexed by this level; for example, tile zoom 15 gives 8 and bias
                // 256, so one tile unit covers 256 track units.
                final int zoom = 23 - tile.zoom;
                final float bias = (float) Math.pow(2, zoom);
                float density = Tile.getDensityScale();
                // The tile's left edge in track coordinates is tileX × bias × 128; with bias 256
                // and tileX 3 that is 98304.
                int tileLeft = (int) (tile.tileX * bias * 128F);
                int tileTop = (int) (tile.tileY * bias * 128F);
                StyleParser styleParser = source.getStyles();
                boolean anyDrawn = false;
                int numTracks = jamsTile.trackCount;
                // Each jams tile keeps the mode its tracks were styled for, as other map tiles may
                // draw other jams tiles; a change forces every track's cached styles of this jams
                // tile to be looked up again for the other palette.
                boolean mapModeChanged = (jamsTile.nightMode != source.getMapController().isNightMode());
                nightMode = jamsTile.nightMode = source.getMapController().isNightMode();
                JamTrack jamTrack;
                RoadStyle styles[];
                RoadStyle roadstyle;
                for (int trackIndex = 0; trackIndex < numTracks; trackIndex++) {
                    jamTrack = jamsTile.tracks[trackIndex];
                    // Styles are cached on the track and fetched again only when missing or when
                    // the day/night mode flipped.
                    if (jamTrack.styles == null || mapModeChanged) {
                        // Night styles live at id + 100, so style 3 is looked up as 103, with a
                        // fallback to 3 if no night entry exists.
                        int styleId = nightMode ? jamTrack.styleId + 100 : jamTrack.styleId;

                        styles = styleParser.findStyles(styleId, zoom, jamTrack.avgSpeed);
                        if (styles == null && nightMode)
                            styles = styleParser.findStyles(jamTrack.styleId, zoom, jamTrack.avgSpeed);
                        jamTrack.styles = styles;
                    }
                    if (jamTrack.styles != null && (roadstyle = jamTrack.styles[zoom]) != null) {
                        // The bounding box is widened by the margin on every side, so both its
                        // width and height grow by twice the margin.
                        int lineWidth = roadstyle.margin << 1;
                        float scale = density / bias;
                        int clipX = (int) ((jamTrack.minX - tileLeft) * scale) - roadstyle.margin;
                        int clipY = (int) ((jamTrack.minY - tileTop) * scale) - roadstyle.margin;
                        int clipW = (int) ((jamTrack.maxX - jamTrack.minX) * scale) + lineWidth;
                        int clipH = (int) ((jamTrack.maxY - jamTrack.minY) * scale) + lineWidth;
                        if (Utils.isWithinMapBounds(clipX, clipY, clipW, clipH)) {
                            anyDrawn = true;
                            // The clip test above uses density only, while drawing coordinates
                            // also apply the tile scale factor.
                            scale = density / bias * Tile.getScaleFactor();
                            float strokeWidth = roadstyle.lineWidth;
                            if (Tile.isDebugEnabled())
                                strokeWidth = (float) (strokeWidth * 1.5D);
                            // Higher street categories get thinner lines; for example, width 8,
                            // spacing 2 and category 3 give 4.
                            strokeWidth -= roadstyle.spacing * (jamTrack.streetCategory - 1);
                            int offset = Utils.round(strokeWidth);
                            lineWidth = offset << 1;
                            int[] startPoints = jamTrack.points;
                            int totalPoints = jamTrack.pointCount;
                            int curX = (int) ((startPoints[0] - tileLeft) * scale);
                            int curY = (int) ((startPoints[1] - tileTop) * scale);
                            strokePaint.setColor(roadstyle.lineColor);
                            strokePaint.setStrokeWidth(strokeWidth);
                            casingPaint.setColor(roadstyle.lineColor);
                            casingPaint.setStrokeWidth(strokeWidth);
                            casingPath.rewind();
                            casingPath.moveTo(curX, curY);
                            // visible runs are lengthened by this many pixels at both ends
                            byte extended = 4;
                            float prevEndX = 0.0F;
                            float prevEndY = 0.0F;
                            float dx = 0.0F;
                            float dy = 0.0F;
                            float endX = 0.0F;
                            float endY = 0.0F;
                            boolean pathStarted = false;
                            boolean hasSegment = false;
                            // Points form a flat array of x,y pairs; the first pair was read
                            // above, so reading starts at index 2.
                            for (int pointIndex = 2; pointIndex < totalPoints; pointIndex += 2) {
                                int nextX = (int) ((startPoints[pointIndex] - tileLeft) * scale);
                                int nextY = (int) ((startPoints[pointIndex + 1] - tileTop) * scale);
                                // Points that collapse onto the same pixel are skipped, which also
                                // keeps segLength from being zero in the division.
                                if (curX == nextX && curY == nextY)
                                    continue;
                                int segDx = nextX - curX;
                                int segDy = nextY - curY;
                                float segLength = (float) Math.sqrt(segDx * segDx + segDy * segDy);
                                float unitX = segDx / segLength;
                                float unitY = segDy / segLength;
                                int absDx = Utils.abs(nextX - curX);
                                int absDy = Utils.abs(nextY - curY);
                                int minX = nextX <= curX ? nextX : curX;
                                int minY = nextY <= curY ? nextY : curY;
                                // Each segment's box is widened by half the stroke width before
                                // the bounds test. Visible runs are joined into one line, and a
                                // hidden segment starts a new subpath at its far end.
                                if (Utils.isWithinMapBounds(minX - offset, minY - offset, absDx + lineWidth, absDy + lineWidth)) {
                                    if (!pathStarted)
                                        casingPath.moveTo(curX - unitX * extended, curY - unitY * extended);
                                    casingPath.lineTo(nextX, nextY);
                                    pathStarted = true;
                                    hasSegment = true;
                                    prevEndX = nextX;
                                    prevEndY = nextY;
                                    dx = unitX;
                                    dy = unitY;
                                } else {
                                    casingPath.moveTo(nextX, nextY);
                                    hasSegment = false;
                                }
                                endX = nextX + unitX * extended;
                                endY = nextY + unitY * extended;
                                curX = nextX;
                                curY = nextY;
                            }
                            // If the last segment was hidden, the line is finished from the last
                            // visible point, extended 4 pixels in that segment's direction. The
                            // endpoint computed for the hidden segment is not used.
                            if (!hasSegment) {
                                casingPath.moveTo(prevEndX, prevEndY);
                                endX = prevEndX + dx * extended;
                                endY = prevEndY + dy * extended;
                            }
                            casingPath.lineTo(endX, endY);
                            canvas.drawPath(casingPath, casingPaint);
                            if (roadstyle.hasArrows) {
                                float scaleFactor = density / bias * Tile.getScaleFactor();
                                // Arrow segments get their own bounds box, widened on each side by
                                // half the arrow width.
                                int halfArrowWidth = Utils.round(roadstyle.arrowWidth) >> 1;
                                int arrowSpan = halfArrowWidth << 1;
                                int pointList[] = jamTrack.points;
                                int numPoints = jamTrack.pointCount;
                                strokePaint.setColor(roadstyle.arrowColor);
                                innerPaint.setColor(roadstyle.arrowColor);
                                innerPath.rewind();
                                int startX_ = (int) ((pointList[0] - tileLeft) * scaleFactor);
                                int startY_ = (int) ((pointList[1] - tileTop) * scaleFactor);
                                // Carries the distance to the next arrow start from one segment to
                                // the next, so the arrow pattern stays even across joins.
                                float arrowOffset = 0.0F;
                                for (int j = 2; j < numPoints; j += 2) {
                                    int endX_ = (int) ((pointList[j] - tileLeft) * scaleFactor);
                                    int endY_ = (int) ((pointList[j + 1] - tileTop) * scaleFactor);
                                    if (startX_ != endX_ || startY_ != endY_) {
                                        int deltaX = Utils.abs(endX_ - startX_);
                                        int deltaY = Utils.abs(endY_ - startY_);
                                        int x1 = endX_ <= startX_ ? endX_ : startX_;
                                        int y1 = endY_ <= startY_ ? endY_ : startY_;
                                        if (Utils.isWithinMapBounds(x1 - halfArrowWidth, y1 - halfArrowWidth, deltaX + arrowSpan, deltaY + arrowSpan))
                                            arrowOffset = drawDirection(canvas, innerPath, arrowOffset, startX_, startY_, endX_, endY_, roadstyle);
                                        startX_ = endX_;
                                        startY_ = endY_;
                                    }
                                }

                                // Draws the shaft left open by the final segment, then rewinds the
                                // path so the next track starts empty.
                                canvas.drawPath(innerPath, innerPaint);
                                innerPath.rewind();
                            }
                        }
                    }
                }

                hasDarwn = anyDrawn;
                // The stored serial and jams zoom are what accept compares against the next time.
                JamsOverlayItem item = (JamsOverlayItem) tile.findLayer(this);
                item.setState(jamsTile.serial);
                item.jamsZoom = jamsTile.zoom;
            }
        } catch (Throwable ex) {
        }
        return hasDarwn;
    }

    /**
     * Draws direction arrows along one segment, continuing the arrow pattern
     * from the previous segment. Returns the distance left before the next arrow starts.
     */
    private float drawDirection(Canvas canvas, Path path, float offset, int startX, int startY, int endX, int endY, RoadStyle style) {
        // offset above gap means an arrow shaft is already in progress from the previous segment,
        // and offset minus gap is the shaft length still to draw.
        int segDx = endX - startX;
        int segDy = endY - startY;
        if (segDx == 0 && segDy == 0)
            return offset;
        float fromX = startX;
        float fromY = startY;
        float vecX = endX - fromX;
        float vecY = endY - fromY;
        float length = (float) Math.sqrt(segDx * segDx + segDy * segDy);
        float unitX = vecX / length;
        float unitY = vecY / length;
        float gap = style.arrowGap;
        float arrowLength = style.arrowLength;
        // Example with gap 10 and arrowLength 20, so period 30, on a 40-pixel segment with offset
        // 0. One full arrow is drawn and rest is 10. A shaft is then opened at position 30 and 20
        // is returned. On the next segment, offset 20 is above gap, so the tip lands 10 pixels in,
        // completing a 20-pixel shaft.
        float period = arrowLength + gap;
        float headWidth = style.arrowHeadWidth;
        float headLength = style.arrowHeadLength;
        float width = style.arrowWidth;
        // Perpendicular to the segment and scaled to the head width; the two head strokes go to
        // the base plus and minus this vector.
        float normalX = -unitY * headWidth;
        float normalY = unitX * headWidth;
        strokePaint.setStrokeWidth(width);
        innerPaint.setStrokeWidth(width);
        // finish the arrow carried over from the previous segment
        if (offset > gap) {
            // If the carried shaft does not reach its tip within this segment, the whole segment
            // is added to the shaft path and no head is drawn.
            if (length >= offset - gap) {
                float back = offset - gap;
                float tipX = fromX + unitX * back;
                float tipY = fromY + unitY * back;
                float baseX = tipX - unitX * headLength;
                float baseY = tipY - unitY * headLength;
                path.lineTo(tipX, tipY);
                canvas.drawLine(tipX, tipY, baseX + normalX, baseY + normalY, strokePaint);
                canvas.drawLine(tipX, tipY, baseX - normalX, baseY - normalY, strokePaint);
            } else {
                path.lineTo(endX, endY);
            }
        }
        // A segment shorter than the pending distance consumes part of it and draws nothing new.
        if (length <= offset)
            return offset - length;
        float remaining = length - offset;
        float originX = fromX + unitX * offset;
        float originY = fromY + unitY * offset;
        int count = (int) (remaining / period);
        float rest = remaining - count * period;
        float next = period - rest;
        // A trailing remainder long enough for a full shaft gets one more complete arrow.
        // Otherwise the remainder becomes an open shaft that continues into the next segment.
        if (rest >= arrowLength)
            count++;
        float position = 0.0F;
        for (int k = 0; k < count; k++) {
            float tip = position + arrowLength;
            float tipX = originX + unitX * tip;
            float tipY = originY + unitY * tip;
            float baseX = tipX - unitX * headLength;
            float baseY = tipY - unitY * headLength;
            canvas.drawLine(tipX, tipY, baseX + normalX, baseY + normalY, strokePaint);
            canvas.drawLine(tipX, tipY, baseX - normalX, baseY - normalY, strokePaint);
            canvas.drawLine(originX + unitX * position, originY + unitY * position, tipX, tipY, strokePaint);
            position += period;
        }
        // The completed carry-over shaft is drawn here before the path is reused for a possible
        // new open shaft.
        canvas.drawPath(path, innerPaint);
        path.rewind();
        // start the shaft of an arrow that continues into the next segment
        if (rest < arrowLength) {
            float last = period * count;
            path.moveTo(originX + unitX * last, originY + unitY * last);
            path.lineTo(endX, endY);
        }
        return next;
    }

    /**
     * Returns true when the tile should be redrawn. This happens when it has no overlay item, when
     * its recorded serial is older than the jams tile's, or when the jams data's zoom is now
     * closer to the tile's zoom than the one drawn before. For example, tile zoom 12, recorded
     * zoom 10 and current zoom 12 give 2 − 0 > 0, so the tile is redrawn.
     */
    public boolean accept(Tile tile) {
        JamsOverlay overlay = source;
        JamsOverlayItem jamsOverlayItem = (JamsOverlayItem) tile.findLayer(this);

        if (!overlay.isVisible())
            return false;

        JamsTile jtile = overlay.getJamsTile(tile);

        if (jtile == null)
            return false;

        if (jamsOverlayItem == null || jamsOverlayItem.getState() < jtile.serial) {
            return true;
        }

        if (Math.abs(jamsOverlayItem.jamsZoom - tile.zoom) - Math.abs(jtile.zoom - tile.zoom) <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each call makes a fresh item bound to this renderer; it later holds the drawn serial and
     * zoom.
     */
    public RenderState getRenderState() {
        return new JamsOverlayItem(this);
    }

    public byte getPriority() {
        return 0;
    }

    public boolean isReady() {
        return source.isVisible();
    }

}
