/*
 * Keeps a grid of map tiles that covers the view, even when it is rotated, and draws it onto a
 * Canvas. A background thread decodes queued tiles and draws their renderer layers. updateTiles
 * reads position and zoom from the map model under the model's lock, builds the new grid in
 * nextTiles, then swaps it with tiles; drawTiles paints that grid. While a zoom transition runs,
 * drawTiles also paints cachedTiles, the grid that snapshotTiles saved together with an anchor for
 * placing it. prepareTile schedules loading through the TileManager and adds work to a ring-buffer
 * queue, which run drains between start and stop. The coordinate helpers share one divider, 2^(23
 * - currentZoom).
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import ru.yandex.yandexmapkit.utils.Utils;

public final class MapTileLayer implements Runnable {
    public static final byte[] fillColorBytes = {15, 15, 15};
    /**
     * Static, so shared by every instance; loadBitmaps recycles and replaces it, and drawTiles
     * paints it wherever a tile has nothing usable to show.
     */
    public static Bitmap emptyBitmap;
    /**
     * drawTiles shows this bitmap even on tiles not marked visible, and loadBitmaps also hands it
     * to TileManager.emptyTile.
     */
    public static Bitmap noMapBitmap;
    JamsLoadableTile[] layerTiles = new JamsLoadableTile[50];
    /**
     * stop wakes every thread waiting on this monitor.
     */
    Object loaderLock = new Object();
    private final Paint bitmapPaint;
    private final Paint tilePaint;
    private final Matrix scaleMatrix;
    /**
     * TileRenderer instances, kept sorted by listenerComparator so prepareTile asks them in that
     * order.
     */
    private final List listeners = new ArrayList();
    private final PriorityComparator listenerComparator = new PriorityComparator();
    MetaDataParser metaDataParser;
    public final MapModel mapModel;
    private MapController mapController;
    /**
     * Set by stop and cleared by start; run's loops check it, and updateTiles uses the unrotated
     * grid path while it is set.
     */
    boolean stopRequested;
    /**
     * False until setViewSize has sized the arrays; drawTiles and updateTiles do nothing before
     * then.
     */
    private boolean ready;
    /**
     * zoom is the integer level passed to tile requests; currentZoom, the model's current and
     * possibly fractional zoom, drives scaling.
     */
    private int zoom;
    private int screenWidth;
    private int screenHeight;
    private int viewDiagonal;
    private int tilesAcross;
    private int tilesDown;
    private float currentZoom;
    /**
     * zooming remembers what the previous updateTiles saw, so updateTiles reacts once to the end
     * of a zoom; zoomingNow holds the model's state at the latest update.
     */
    private boolean zooming;
    private boolean zoomingNow;
    /**
     * While set, run and prepareTile fill tiles that have no data with upscaled parts of
     * cachedTiles.
     */
    private boolean dissolving;
    private boolean dissolvingNow;
    private long dissolveStartTime;
    /**
     * Map position of the cached grid's top-left corner, multiplied back by the divider at
     * snapshot time; updateTiles uses it to place gridOriginX and gridOriginY.
     */
    private double anchorX;
    private double anchorY;
    private float cachedTileSizeBase;
    private float cachedTileSize;
    private float cachedZoom = -1.0F;
    private float gridOriginX;
    private float gridOriginY;
    /**
     * Grid saved by snapshotTiles, laid out row by row as cachedCols by cachedRows from
     * gridOriginX and gridOriginY, and drawn on top during a transition.
     */
    private Tile[] cachedTiles;
    private int cachedCols;
    private int cachedRows;
    /**
     * 0 means no transition; during a zoom it becomes 2 when deltaZoom exceeds 0.1 and 1
     * otherwise, which picks how updateTiles later retires the cached tiles.
     */
    private int transitionState;
    private int mapX;
    private int mapY;
    private double centerX;
    private double centerY;
    private float tileSize;
    private int gridCols;
    private int gridRows;
    /**
     * Screen position of the grid's top-left tile; tiles holds the grid row by row, gridCols per
     * row.
     */
    private float gridOffsetX;
    private float gridOffsetY;
    private int layerId;
    /**
     * tiles is the grid being drawn and nextTiles the buffer updateTiles fills; the two arrays
     * swap at the end of each update.
     */
    private Tile[] tiles;
    private Tile[] nextTiles;
    /**
     * Whole source area of a tile bitmap at the density-scaled tile size.
     */
    private Rect srcRect;
    private RectF tempRectF;
    private final TileManager tileManager;
    // ring buffer of tiles waiting for the image creator thread
    private Tile[] tileQueue = new Tile[50];
    private int queueHead;
    private int queueTail;
    /**
     * Guards tileQueue, queueHead and queueTail, and is the monitor run waits on for new work.
     */
    private final Object queueLock;
    int lastTileCount;
    int readIndex;
    private Thread renderThread;

    /**
     * Calls loadBitmaps, which needs the controller's context and night-mode flag. The layer id
     * comes from the first entry of mapController.mapLayers, or is 1 when the list is empty.
     */
    public MapTileLayer(MapController mapController, MapModel mapModel, TileManager tileManager) {
        new MapTileLayerHandler(this);
        this.tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        this.bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        this.bitmapPaint.setAntiAlias(false);
        this.mapController = mapController;
        this.zooming = false;
        this.dissolving = false;
        this.transitionState = 0;
        this.tiles = new Tile[1];
        this.nextTiles = new Tile[1];
        this.cachedTiles = null;
        this.queueTail = 0;
        this.queueHead = 0;
        this.queueLock = new Object();
        this.readIndex = 0;
        this.lastTileCount = 0;
        // Density-scaled edge in pixels: for example, a tile size of 256 at density 2 gives 512.
        int tileSize = (int) (Tile.getTileSize() * Tile.getDensityScale());
        this.srcRect = new Rect(0, 0, tileSize, tileSize);
        this.tempRectF = new RectF();
        this.tileManager = tileManager;
        this.mapModel = mapModel;
        this.loadBitmaps();
        this.scaleMatrix = new Matrix();
        // Holds the list's monitor while reading its size and first entry.
        synchronized(this.mapController.mapLayers) {
            this.layerId = this.mapController.mapLayers.size() > 0 ? ((MapLayer)this.mapController.mapLayers.get(0)).layerId : 1;
        }

        // Stays false until setViewSize runs, so nothing is drawn or updated before the view has a
        // size.
        this.ready = false;
        this.metaDataParser = new MetaDataParser();
    }

    /**
     * Clears the stop flag before the thread starts so run's loop is entered; each call creates
     * and starts a new thread running run.
     */
    public void start() {
        this.stopRequested = false;
        this.renderThread = new Thread(this);
        this.renderThread.setName("ymm-img-creator");
        this.renderThread.start();
    }

    /**
     * Decodes both placeholders, scales them to the density-scaled tile size, and inverts them in
     * night mode. The previous bitmaps are recycled first, so nothing may draw them after this
     * call.
     */
    public synchronized void loadBitmaps() {
        Resources resources = this.mapController.getContext().getResources();
        int tileSize = (int) (Tile.getTileSize() * Tile.getDensityScale());
        if (emptyBitmap != null) {
            emptyBitmap.recycle();
        }

        if (noMapBitmap != null) {
            noMapBitmap.recycle();
        }

        emptyBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.ymk_empty_image, Tile.decodeOptions), tileSize, tileSize, true);
        noMapBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.ymk_no_map_image, Tile.decodeOptions), tileSize, tileSize, true);
        if (this.mapController.isNightMode()) {
            emptyBitmap = Utils.invertBitmap(emptyBitmap);
            noMapBitmap = Utils.invertBitmap(noMapBitmap);
        }

        // Keeps the shared empty tile on the current no-map bitmap instead of a recycled one.
        if (TileManager.emptyTile != null) {
            TileManager.emptyTile.setBitmap(noMapBitmap);
        }
    }

    /**
     * Re-sorts after each add, so prepareTile always visits renderers in comparator order.
     */
    public void addListener(TileRenderer r) {
        this.listeners.add(r);
        Collections.sort(this.listeners, this.listenerComparator);
    }

    /**
     * Worked case, 500 by 300: diagonal round(sqrt(340000)) = 583; tilesAcross 3+1 = 4, plus 1
     * since 500&127 = 116, gives 5; tilesDown 2+1+1 = 4; gridRows 4+1+1 = 6, plus 1 since 583&127
     * = 71, gives 7; gridCols max(5,4) = 5; grid arrays 49 entries; queue 49<<2 = 196.
     */
    public synchronized void setViewSize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        this.viewDiagonal = (int) Math.round(Math.sqrt(this.screenWidth * this.screenWidth + this.screenHeight * this.screenHeight));
        this.tilesAcross = (width >>> 7) + 1;
        if ((width & 127) > 0) {
            ++this.tilesAcross;
        }

        this.tilesDown = (height >>> 7) + 1;
        if ((height & 127) > 0) {
            ++this.tilesDown;
        }

        // Sized from the diagonal, the longest span the screen has in any direction, so the square
        // arrays below hold a grid for any rotation; updateTiles later overwrites gridCols and
        // gridRows with the counts it needs.
        this.gridRows = (this.viewDiagonal >>> 7) + 1;
        ++this.gridRows;
        if ((this.viewDiagonal & 127) > 0) {
            ++this.gridRows;
        }

        this.gridCols = Math.max(this.tilesAcross, this.tilesDown);
        if (this.tiles == null) {
            this.tiles = new Tile[this.gridRows * this.gridRows];
        }

        // nextTiles is resized on every call; tiles catches up at the end of updateTiles, which
        // reallocates it when the lengths differ.
        this.nextTiles = new Tile[this.gridRows * this.gridRows];
        synchronized(this.queueLock) {
            // When the queue is smaller than four times the grid area, it is replaced. Queued
            // tiles are dropped and head and tail reset; run copes with this by checking the head
            // slot before removing.
            if (this.gridRows * this.gridRows << 2 > this.tileQueue.length) {
                this.tileQueue = new Tile[this.gridRows * this.gridRows << 2];
                this.queueHead = this.queueTail = 0;
            }
        }

        // Marks the layer usable, then builds the first grid and asks for a redraw.
        this.ready = true;
        this.updateTiles();
        this.mapController.notifyRepaint();
    }

    /**
     * Synchronized like updateTiles, so it never paints a grid that is halfway through the swap.
     * While the model is zooming, the live grid is replaced by a plain background and only cached
     * tiles appear.
     */
    public synchronized void drawTiles(Canvas canvas) {
        if (this.ready) {
            float x;
            float y;
            int cols;
            int rows;
            Tile[] grid;
            int index;
            int row;
            Tile tile;
            if (this.zoomingNow) {
                if (this.mapController.isNightMode()) {
                    canvas.drawColor(Color.BLACK);
                } else {
                    canvas.drawColor(Color.WHITE);
                }
            } else {
                x = this.gridOffsetX;
                y = this.gridOffsetY;
                cols = this.gridCols;
                rows = this.gridRows;
                grid = this.tiles;
                index = 0;
                RectF rect = this.tempRectF;

                for(row = 0; row < rows; ++row) {
                    for(int col = 0; col < cols; ++col) {
                        tile = grid[index++];
                        rect.top = y;
                        rect.left = x;
                        // The extra half pixel makes neighbours overlap, so no gap shows when
                        // tileSize is fractional.
                        rect.bottom = rect.top + this.tileSize + 0.5F;
                        rect.right = rect.left + this.tileSize + 0.5F;
                        // A tile's bitmap is drawn only when it is not recycled and the tile is
                        // marked visible, or when the bitmap is the no-map image. Anything
                        // else falls back to emptyBitmap.
                        if (tile != null && tile.getBitmap() != null && !tile.getBitmap().isRecycled() && (tile.visible || tile.getBitmap() == noMapBitmap)) {
                            canvas.drawBitmap(tile.getBitmap(), this.srcRect, rect, this.tilePaint);
                        } else {
                            canvas.drawBitmap(emptyBitmap, this.srcRect, rect, this.tilePaint);
                        }

                        x += this.tileSize;
                    }

                    x = this.gridOffsetX;
                    y += this.tileSize;
                }
            }

            // tiles of the previous zoom level drawn over the grid during a zoom transition
            if (this.transitionState != 0) {
                // Cached tiles are laid out the same way, but from gridOriginX and gridOriginY at
                // cachedTileSize, which updateTiles scales with deltaZoom.
                x = this.gridOriginX;
                y = this.gridOriginY;
                rows = this.cachedRows;
                cols = this.cachedCols;
                index = 0;
                RectF cachedRect = this.tempRectF;

                for(row = 0; row < rows; ++row) {
                    for(int col = 0; col < cols; ++col) {
                        tile = this.cachedTiles[index++];
                        if (tile != null && tile.getBitmap() != null) {
                            cachedRect.top = y;
                            cachedRect.left = x;
                            cachedRect.bottom = cachedRect.top + this.cachedTileSize + 0.5F;
                            cachedRect.right = cachedRect.left + this.cachedTileSize + 0.5F;
                            // Each frame that draws a cached tile marks it visible and hands it to
                            // storeTile.
                            tile.visible = true;
                            this.tileManager.storeTile(tile);
                            // updateTiles lowers bitmapPaint's alpha during a dissolve, so these
                            // tiles fade out.
                            canvas.drawBitmap(tile.getBitmap(), this.srcRect, cachedRect, this.bitmapPaint);
                        }

                        x += this.cachedTileSize;
                    }

                    x = this.gridOriginX;
                    y += this.cachedTileSize;
                }
            }

        }
    }

    /**
     * Recomputes srcRect from the current tile size and density, which loadBitmaps alone leaves
     * unchanged.
     */
    public void reloadBitmaps() {
        this.loadBitmaps();
        int tileSize = (int) (Tile.getTileSize() * Tile.getDensityScale());
        this.srcRect = new Rect(0, 0, tileSize, tileSize);
    }

    /**
     * Returns true when a visible tile has no bitmap or only emptyBitmap, or prepareTile reports
     * that a tile lost its bitmap. Order: read the model, place the cached grid, advance the
     * transition, lay out the new grid, load it, retire covered cached tiles, hide stale tiles,
     * prefetch a ring around the grid, swap buffers.
     */
    public synchronized boolean updateTiles() {
        boolean changed = false;
        if (!this.ready) {
            return changed;
        }
        float deltaZoom;
        // All model fields are read inside one lock, so zoom, position and flags come from the
        // same moment.
        synchronized(this.mapModel) {
            this.mapController.getMapRotator().updateIntAngle();
            this.zoom = this.mapModel.getZoom();
            this.mapX = this.mapModel.getX();
            this.mapY = this.mapModel.getY();
            this.zoomingNow = this.mapModel.isZooming();
            deltaZoom = this.mapModel.getDeltaZoom();
            this.dissolvingNow = this.mapModel.isDissolving();
            this.currentZoom = this.mapModel.getZoomCurrent();
        }

        float density = Tile.getDensityScale();
        int tileSize = Tile.getTileSize();
        float scaleFactor = Tile.getScaleFactor();
        // Places the cached grid: for cachedZoom 15 the divider is 2^8 = 256, and shiftX is the
        // centre's distance from the cached top-left in the cached grid's pixels. With deltaZoom
        // 1, zoomScale 2, width 800 and shiftX 300, gridOriginX = 400 - 600 = -200.
        if (this.transitionState != 0 || this.zoomingNow) {
            float zoomScale = (float)Math.pow(2.0D, deltaZoom);
            this.cachedTileSize = this.cachedTileSizeBase * zoomScale;
            float cachedDivider = (float)Math.pow(2.0D, 23.0F - this.cachedZoom);
            float shiftX = (float)(((double)this.mapX * scaleFactor * density - this.anchorX) / cachedDivider);
            float shiftY = (float)(((double)this.mapY * scaleFactor * density - this.anchorY) / cachedDivider);
            this.gridOriginX = (this.screenWidth >> 1) - zoomScale * shiftX;
            this.gridOriginY = (this.screenHeight >> 1) - zoomScale * shiftY;
        }

        if (this.zoomingNow) {
            // Cached tiles are drawn fully opaque, with filtering, for as long as the zoom lasts.
            this.bitmapPaint.setAlpha(255);
            this.bitmapPaint.setFilterBitmap(true);
            // For example, deltaZoom 0.5 gives state 2, and deltaZoom -1 gives state 1.
            this.transitionState = deltaZoom > 0.1F ? 2 : 1;
            this.zooming = true;
        } else {
            // zooming was set by the previous update and the model no longer zooms, so this branch
            // runs once, when a zoom ends.
            if (this.zooming) {
                this.zooming = false;
                // State 2 starts a timed fade. State 1 clears the cached tiles at once unless
                // deltaZoom is -0.1 or lower; then they stay until new tiles cover them or they
                // leave the screen.
                if (this.transitionState == 2) {
                    this.dissolving = true;
                    this.dissolveStartTime = System.currentTimeMillis();
                } else {
                    this.dissolving = false;
                    if (this.mapModel.getDeltaZoom() > -0.1F) {
                        if (this.cachedTiles != null) {
                            for(int i = this.cachedTiles.length - 1; i >= 0; --i) {
                                Tile tile;
                                if ((tile = this.cachedTiles[i]) != null) {
                                    tile.visible = false;
                                    this.cachedTiles[i] = null;
                                }
                            }
                        }

                        this.transitionState = 0;
                    }
                }
            } else if (this.transitionState != 0) {
                if (this.dissolvingNow) {
                    long elapsed;
                    // Fade over 200 ms: after 50 ms the alpha is 255 - 12750/200 = 255 - 63 = 192;
                    // past 200 ms the dissolve stops and the snapshot is cleared.
                    if ((elapsed = System.currentTimeMillis() - this.dissolveStartTime) > 200L) {
                        this.mapModel.stopDissolveMap();
                        this.transitionState = 0;
                        this.dissolving = false;

                        for(int i = this.cachedTiles.length - 1; i >= 0; --i) {
                            Tile tile;
                            if ((tile = this.cachedTiles[i]) != null) {
                                tile.visible = false;
                                this.cachedTiles[i] = null;
                            }
                        }
                    } else {
                        this.bitmapPaint.setAlpha(255 - (int)(elapsed * 255L / 200L));
                    }
                } else if (this.transitionState == 1) {
                    // True when the whole cached grid is off screen: its origin lies past the
                    // right or bottom edge, or its far edge lies before the left or top edge.
                    if (this.gridOriginX > this.screenWidth || this.gridOriginX < -this.cachedCols * this.cachedTileSize || this.gridOriginY < -this.cachedRows * this.cachedTileSize || this.gridOriginY > this.screenHeight) {
                        for(int i = this.cachedTiles.length - 1; i >= 0; --i) {
                            Tile tile;
                            if ((tile = this.cachedTiles[i]) != null) {
                                tile.visible = false;
                                this.cachedTiles[i] = null;
                            }
                        }

                        this.transitionState = 0;
                        this.dissolving = false;
                    }
                }
            }

            // Example: currentZoom 15.5 gives 2^7.5, about 181.02; centerX is the map centre in
            // screen pixels at this zoom.
            float divider = (float)Math.pow(2.0D, 23.0F - this.currentZoom);
            this.centerX = (double)this.mapX * scaleFactor * density / divider;
            this.centerY = (double)this.mapY * scaleFactor * density / divider;
            float baseTileSize = tileSize * density;
            // Tiles come at the integer zoom and stretch with the fraction: base 256, currentZoom
            // 15.5 and zoom 15 give 256 * 2^0.5, about 362.
            this.tileSize = (float)(baseTileSize * Math.pow(2.0D, this.currentZoom - this.zoom));
            double left = this.centerX - (this.screenWidth >> 1);
            double top = this.centerY - (this.screenHeight >> 1);
            // Java's % keeps the sign of left, so negatives need an extra tileSize: with tileSize
            // 256, left 1000 gives offset -232, and left -100 gives 100 - 256 = -156. Width 800
            // then needs ceil(3.125) + 1 = 5 columns.
            if (this.stopRequested || this.mapController.getMapRotator().getAngle() == 0.0F) {
                this.gridOffsetX = -(float)(left % this.tileSize) - (left < 0.0D ? this.tileSize : 0.0F);
                this.gridOffsetY = -(float)(top % this.tileSize) - (top < 0.0D ? this.tileSize : 0.0F);
                this.gridCols = (int)Math.ceil(this.screenWidth / this.tileSize) + 1;
                this.gridRows = (int)Math.ceil(this.screenHeight / this.tileSize) + 1;
            } else {
                // bounding box of the rotated screen
                float right = (float)(left + this.screenWidth);
                float bottom = (float)(top + this.screenHeight);
                ScreenPoint pivot = this.mapController.getMapRotator().getScreenPivot();
                float pivotX = (float)left + pivot.getX();
                float pivotY = (float)top + pivot.getY();
                PointF topLeft = this.mapController.getMapRotator().rotatePointAround((float)left, (float)top, pivotX, pivotY);
                PointF topRight = this.mapController.getMapRotator().rotatePointAround(right, (float)top, pivotX, pivotY);
                PointF bottomLeft = this.mapController.getMapRotator().rotatePointAround((float)left, bottom, pivotX, pivotY);
                PointF bottomRight = this.mapController.getMapRotator().rotatePointAround(right, bottom, pivotX, pivotY);
                left = Math.round(Math.min(Math.min(topLeft.x, topRight.x), Math.min(bottomLeft.x, bottomRight.x)));
                float maxX = Math.round(Math.max(Math.max(topLeft.x, topRight.x), Math.max(bottomLeft.x, bottomRight.x)));
                top = Math.round(Math.min(Math.min(topLeft.y, topRight.y), Math.min(bottomLeft.y, bottomRight.y)));
                float maxY = Math.round(Math.max(Math.max(topLeft.y, topRight.y), Math.max(bottomLeft.y, bottomRight.y)));
                this.gridOffsetX = (float)((this.screenWidth >> 1) - (this.centerX - left) - left % this.tileSize);
                this.gridOffsetY = (float)((this.screenHeight >> 1) - (this.centerY - top) - top % this.tileSize);
                float gridRight = (float)((this.screenWidth >> 1) + (maxX - this.centerX) + maxX % this.tileSize);
                float gridBottom = (float)((this.screenHeight >> 1) + (maxY - this.centerY) + maxY % this.tileSize);
                this.gridCols = (int)Math.ceil((gridRight - this.gridOffsetX) / this.tileSize);
                this.gridRows = (int)Math.ceil((gridBottom - this.gridOffsetY) / this.tileSize);
            }

            // Floor division by hand: left -100 at 256 gives 0 - 1 = -1, and left 1000 gives 3,
            // matching the offsets above.
            int firstCol = (int)(left / this.tileSize) - (left < 0.0D ? 1 : 0);
            int firstRow = (int)(top / this.tileSize) - (top < 0.0D ? 1 : 0);
            int endCol = firstCol + this.gridCols;
            int endRow = firstRow + this.gridRows;
            // Without a tile manager the geometry is still updated, but neither grid array is
            // touched.
            if (this.tileManager == null) {
                return changed;
            }

            int index = 0;

            // Fills nextTiles row by row from index 0, matching the order drawTiles reads;
            // nextTiles must hold gridCols × gridRows entries, which setViewSize sizes from the
            // diagonal.
            for(int row = firstRow; row < endRow; ++row) {
                for(int col = firstCol; col < endCol; ++col) {
                    Tile tile = this.tileManager.getOrLoadTile(col, row, this.zoom, this.layerId);
                    // Visibility comes from isTileOnScreen, which accounts for rotation, so
                    // corners of a rotated grid may stay hidden.
                    tile.visible = this.isTileOnScreen(col, row);
                    this.nextTiles[index++] = tile;
                }
            }

            boolean allLoaded = true;
            this.mapController.getServiceMapLayer();
            int length = this.nextTiles.length;

            for(int i = 0; i < length; ++i) {
                Tile tile;
                if ((tile = this.nextTiles[i]) != null && tile.visible) {
                    // The grid counts as fully loaded only when every visible tile has flag bit 1
                    // or bit 4 set in decodedType.
                    allLoaded &= (tile.decodedType & 1) == 1 || (tile.decodedType & 4) == 4;
                    // A missing bitmap or the empty placeholder counts as a change; prepareTile
                    // may then schedule loading or queue the tile.
                    if (tile.getOrLoadBitmap() == null || tile.getOrLoadBitmap() == emptyBitmap) {
                        changed = true;
                    }

                    changed |= this.prepareTile(tile, false);
                }
            }

            // Flushed after the visible batch and again after the prefetch ring.
            this.tileManager.flushFileCache();
            // Runs only once the zoom and any dissolve are over. When every visible tile is
            // loaded, state 1 asks the model to start a dissolve, which the fade branch above then
            // handles; state 2 ends at once.
            if (this.transitionState != 0 && !this.dissolvingNow && !this.zoomingNow) {
                if (allLoaded) {
                    this.dissolveStartTime = System.currentTimeMillis();
                    this.dissolving = false;
                    if (this.transitionState == 1) {
                        this.mapModel.startDissolveMap();
                    } else {
                        this.transitionState = 0;
                    }
                } else if (this.transitionState == 1) {
                    // drop cached tiles that are fully covered by loaded tiles
                    int tileIndex = 0;
                    float tileLeft = this.gridOffsetX;
                    float tileTop = this.gridOffsetY;

                    for(int row = firstRow; row < endRow; ++row) {
                        for(int col = firstCol; col < endCol; ++col) {
                            if ((this.nextTiles[tileIndex].decodedType & 1) == 1) {
                                float cachedLeft = this.gridOriginX;
                                float cachedTop = this.gridOriginY;
                                int cachedIndex = 0;
                                float tileBottom = tileTop + this.tileSize;
                                float tileRight = tileLeft + this.tileSize;
                                if (this.cachedTiles != null) {
                                    for(int cachedRow = 0; cachedRow < this.cachedRows; ++cachedRow) {
                                        for(int cachedCol = 0; cachedCol < this.cachedCols; ++cachedCol) {
                                            Tile cached;
                                            if ((cached = this.cachedTiles[cachedIndex]) != null && cached.getBitmap() != null) {
                                                // The 2-pixel inset lets a cached tile whose edges
                                                // line up exactly with the new tile's still pass the
                                                // strict comparisons.
                                                int innerTop = (int)(cachedTop + 2.0F);
                                                int innerLeft = (int)(cachedLeft + 2.0F);
                                                int innerBottom = (int)(innerTop + this.cachedTileSize - 4.0F);
                                                int innerRight = (int)(innerLeft + this.cachedTileSize - 4.0F);
                                                if (innerTop > tileTop && innerLeft > tileLeft && innerBottom < tileBottom && innerRight < tileRight) {
                                                    cached.visible = false;
                                                    this.cachedTiles[cachedIndex] = null;
                                                }
                                            }

                                            ++cachedIndex;
                                            cachedLeft += this.cachedTileSize;
                                        }

                                        cachedLeft = this.gridOriginX;
                                        cachedTop += this.cachedTileSize;
                                    }
                                }
                            }

                            ++tileIndex;
                            tileLeft += this.tileSize;
                        }

                        tileLeft = this.gridOffsetX;
                        tileTop += this.tileSize;
                    }

                    // The transition ends once no cached tile with a bitmap is left.
                    boolean noCachedLeft = true;
                    if (this.cachedTiles != null) {
                        for(int i = this.cachedTiles.length - 1; i >= 0; --i) {
                            Tile cached;
                            if ((cached = this.cachedTiles[i]) != null && cached.getBitmap() != null) {
                                noCachedLeft = false;
                                break;
                            }
                        }
                    }

                    if (noCachedLeft) {
                        this.transitionState = 0;
                        this.dissolving = false;
                    }
                }
            }

            // Tiles from the previous grid that are absent from the new one, compared by tileX, tileY,
            // zoom and type, lose their visible flag. The emptyTile placeholder is skipped.
            for(int i = this.tiles.length - 1; i >= 0; --i) {
                Tile tile;
                if ((tile = this.tiles[i]) != null && tile.getBitmap() != null && tile != TileManager.emptyTile) {
                    boolean stale = true;

                    // Matching goes by coordinates, zoom and type, not identity, so a different
                    // Tile object for the same cell keeps the old one visible.
                    for(int n = length - 1; n >= 0; --n) {
                        Tile next;
                        if ((next = this.nextTiles[n]) != null && tile.tileX == next.tileX && tile.tileY == next.tileY && tile.zoom == next.zoom && tile.type == next.type) {
                            stale = false;
                            break;
                        }
                    }

                    if (stale) {
                        tile.visible = false;
                    }
                }
            }

            // prefetch the ring of tiles around the visible grid
            int leftCol = firstCol - 1;
            int rightCol = endCol;

            // Side columns run one row past the top and bottom, which covers the corners; the top
            // and bottom rows below cover only the inner columns, so no cell is prepared twice.
            for(int row = firstRow - 1; row < endRow + 1; ++row) {
                // Passing true means only tiles in state 0 get scheduled; states 3, 4 and 5 are
                // not rescheduled for these off-grid tiles.
                this.prepareTile(this.tileManager.getOrLoadTile(leftCol, row, this.zoom, this.layerId), true);
                this.prepareTile(this.tileManager.getOrLoadTile(rightCol, row, this.zoom, this.layerId), true);
            }

            int topRow = firstRow - 1;
            int bottomRow = endRow;

            for(int col = firstCol; col < endCol; ++col) {
                this.prepareTile(this.tileManager.getOrLoadTile(col, topRow, this.zoom, this.layerId), true);
                this.prepareTile(this.tileManager.getOrLoadTile(col, bottomRow, this.zoom, this.layerId), true);
            }

            this.tileManager.flushFileCache();
            // The old grid array is cleared, or resized to match, and then becomes the next
            // buffer, so no entry from an earlier update lingers.
            if (this.tiles.length != this.nextTiles.length) {
                this.tiles = new Tile[this.nextTiles.length];
            } else {
                for(int i = this.tiles.length - 1; i >= 0; --i) {
                    this.tiles[i] = null;
                }
            }

            Tile[] previous = this.tiles;
            this.tiles = this.nextTiles;
            this.nextTiles = previous;
        }

        return changed;
    }

    /**
     * A new layer id drops every cached entry, keeping the array's length, so a transition does
     * not show tiles of the old layer; the same id leaves the snapshot as it is.
     */
    public synchronized void setLayer(int layerId) {
        if (this.layerId != layerId && this.cachedTiles != null && this.cachedTiles.length > 0) {
            for(int i = this.cachedTiles.length - 1; i >= 0; --i) {
                this.cachedTiles[i] = null;
            }
        }

        this.layerId = layerId;
    }

    public int getLayer() {
        return this.layerId;
    }

    public void requestRepaint() {
        if (this.mapController != null) {
            this.mapController.notifyRepaint();
        }

    }

    /**
     * Appends the tile unless it already sits between head and tail, then wakes run.
     */
    public void enqueueTile(Tile tile) {
        synchronized(this.queueLock) {
            int tail = this.queueTail;
            Tile[] queue = this.tileQueue;
            int length = this.tileQueue.length;

            // Wraps by setting position to -1 before the increment: with length 50, head 48 and
            // tail 2, it checks 48, 49, 0 and 1.
            for(int position = this.queueHead; position != tail; ++position) {
                if (position == length) {
                    position = -1;
                } else if (tile == queue[position]) {
                    return;
                }
            }

            // The tail wraps to 0 when it reaches the end of the array.
            queue[tail++] = tile;
            if (tail == length) {
                this.queueTail = 0;
            } else {
                this.queueTail = tail;
            }

            // Wakes run if it is waiting in queueLock.wait for work.
            this.queueLock.notifyAll();
        }
    }

    /**
     * Besides head != tail, a filled head slot counts, so a buffer whose tail has come round to
     * the head still reads as non-empty.
     */
    private boolean hasQueuedTiles() {
        synchronized(this.queueLock) {
            return this.tileQueue[this.queueHead] != null || this.queueHead != this.queueTail;
        }
    }

    /**
     * Leaves the tile in place; run removes it only after working on it, so enqueueTile's
     * duplicate scan still finds it meanwhile.
     */
    private Tile peekTile() {
        synchronized(this.queueLock) {
            return this.tileQueue[this.queueHead];
        }
    }

    /**
     * Worker loop: takes tiles from the head of the queue and decodes them or fills them from the
     * parent tile. It draws their layers and asks for repaints, then waits on queueLock when the
     * queue is empty. When stopped, it clears every tile array.
     */
    public void run() {
        boolean repaintNeeded = false;
        long lastRepaint = 0L;

        while(!this.stopRequested) {
            Tile tile = null;
            try {
                while(!this.stopRequested && this.hasQueuedTiles()) {
                    if ((tile = this.peekTile()) != null) {
                        boolean prepared = false;
                        byte decodedType = tile.decodedType;
                        byte pendingType = tile.pendingType;
                        // The tile is prepared when it has bit 4 set with a pending type of 1, or
                        // is not loaded (bit 1 clear) with any pending type, or when needsUpdate() says so.
                        if ((decodedType & 4) == 4 && pendingType == 1 || (decodedType & 1) != 1 && tile.pendingType != 0 || tile.needsUpdate()) {
                            // Resetting ready makes prepareTile re-check the renderers before the
                            // tile is queued again for that reason.
                            prepared |= Tile.prepareTile(tile);
                            tile.ready = false;
                        }

                        // while dissolving, show an upscaled part of the cached parent tile
                        if (this.dissolving && tile.pendingType == 0 && (tile.decodedType & 4) != 4) {
                            Tile[] cached = this.cachedTiles;
                            int zoomShift;
                            // Only when the cached grid is fewer than 8 levels coarser. Example:
                            // tile zoom 17, cachedZoom 15 gives shift 2; tileX 13 maps to parent
                            // 3, part (13&3) * 128 = 128 of a 512 bitmap, scaled by 4 back to 512.
                            if ((zoomShift = tile.zoom - (int)this.cachedZoom) < 8) {
                                int parentX = tile.tileX >> zoomShift;
                                int parentY = tile.tileY >> zoomShift;
                                if (cached != null) {
                                    for(int index = cached.length - 1; index >= 0; --index) {
                                        Tile parent;
                                        if ((parent = cached[index]) != null && parent.tileX == parentX && parent.tileY == parentY) {
                                            if (tile.drawnLayers != 0 && parent.getPureData() != null) {
                                                Tile.prepareTile(parent);
                                            }

                                            Bitmap parentBitmap;
                                            if ((parentBitmap = parent.getBitmap()) != null && parentBitmap != emptyBitmap) {
                                                int parts = 1 << zoomShift;
                                                int partSize = (int)(Tile.getTileSize() * Tile.getDensityScale()) >> zoomShift;
                                                int partX = (tile.tileX & parts - 1) * partSize;
                                                int partY = (tile.tileY & parts - 1) * partSize;
                                                float scale = (float)Math.pow(2.0D, zoomShift);
                                                this.scaleMatrix.setScale(scale, scale);

                                                Bitmap scaled = null;
                                                try {
                                                    scaled = Bitmap.createBitmap(parentBitmap, partX, partY, partSize, partSize, this.scaleMatrix, true);
                                                } catch (Exception e) {
                                                }

                                                if (scaled != null) {
                                                    tile.setBitmap(scaled);
                                                    // Sets bit 4 and clears bit 1: the tile then counts
                                                    // toward allLoaded in updateTiles but cannot cover
                                                    // cached tiles there, and run's first check prepares
                                                    // it again once pendingType is 1.
                                                    tile.decodedType = (byte)((parent.decodedType | 4) & ~1);
                                                    tile.resetLayers();
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if (!this.dissolving) {
                            this.mapModel.isZooming();
                        }

                        // Repaints are throttled to one every 250 ms while the queue drains; what
                        // is still pending is flushed before the thread waits.
                        repaintNeeded |= prepared | tile.drawLayers();
                        if (repaintNeeded && System.currentTimeMillis() - lastRepaint > 250L) {
                            lastRepaint = System.currentTimeMillis();
                            if (!this.mapModel.isZooming() && !this.mapModel.isDissolving()) {
                                this.requestRepaint();
                            } else {
                                this.mapController.notifyRepaint();
                            }

                            repaintNeeded = false;
                        }
                    }

                    synchronized(this.queueLock) {
                        // A resize may have replaced the queue meanwhile; its head is then not
                        // this tile and stays.
                        if (this.tileQueue[this.queueHead] == tile) {
                            // Clearing the slot lets the emptiness check in hasQueuedTiles see an
                            // empty queue once head meets tail.
                            this.tileQueue[this.queueHead++] = null;
                            if (this.queueHead == this.tileQueue.length) {
                                this.queueHead = 0;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // The tile that failed leaves the queue too, or it would be taken again at once.
                synchronized(this.queueLock) {
                    if (tile != null && this.tileQueue[this.queueHead] == tile) {
                        this.tileQueue[this.queueHead++] = null;
                        if (this.queueHead == this.tileQueue.length) {
                            this.queueHead = 0;
                        }
                    }
                }
            }

            // The check and the wait happen under the lock enqueueTile notifies on, so a tile
            // added in between cannot be missed.
            synchronized(this.queueLock) {
                if (!this.hasQueuedTiles() && !this.stopRequested) {
                    if (repaintNeeded) {
                        if (!this.mapModel.isZooming() && !this.mapModel.isDissolving()) {
                            this.requestRepaint();
                        } else {
                            this.mapController.notifyRepaint();
                        }

                        repaintNeeded = false;
                        lastRepaint = System.currentTimeMillis();
                    }

                    try {
                        // Interruptions are ignored; the outer loop re-checks stopRequested.
                        this.queueLock.wait();
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Reached only after stop, once the loop has ended; every tile array is emptied.
        if (this.cachedTiles != null) {
            for(int i = 0; i < this.cachedTiles.length; ++i) {
                this.cachedTiles[i] = null;
            }
        }

        for(int i = 0; i < this.tiles.length; ++i) {
            this.tiles[i] = null;
        }

        for(int i = 0; i < this.nextTiles.length; ++i) {
            this.nextTiles[i] = null;
        }

        for(int i = 0; i < this.tileQueue.length; ++i) {
            this.tileQueue[i] = null;
        }
    }

    /**
     * Sets the flag, then wakes run and any waiter on loaderLock. Returns the worker thread so a
     * caller can join it; run may still be finishing a tile at that point.
     */
    public Thread stop() {
        this.stopRequested = true;
        synchronized(this.queueLock) {
            this.queueLock.notifyAll();
        }

        synchronized(this.loaderLock) {
            this.loaderLock.notifyAll();
            return this.renderThread;
        }
    }

    /**
     * Returns true only when the tile had a bitmap before this call and lost it during the call;
     * tiles with invalid coordinates return false and nothing else happens.
     */
    private boolean prepareTile(Tile tile, boolean ignoreVisibilityCheck) {
        if (!Utils.isValidTileCoord(tile.tileX, tile.tileY, tile.zoom)) {
            return false;
        } else {
            // State 0 is always scheduled. States 5, 3 and 4 are scheduled only for a visible tile
            // with no pending type, and only when the visibility check is not being ignored.
            if (tile.state == 0 || (tile.state == 5 || tile.state == 3 || tile.state == 4) && tile.pendingType == 0 && tile.visible && !ignoreVisibilityCheck) {
                this.tileManager.scheduleTile(tile);
            }

            boolean hadBitmap = tile.getBitmap() != null;
            if (!tile.empty) {
                boolean layerAdded = false;
                // Tiles showing the no-map image get no renderer layers.
                if (tile.getBitmap() != noMapBitmap) {
                    for(int i = 0; i < this.listeners.size(); ++i) {
                        TileRenderer renderer = (TileRenderer)this.listeners.get(i);
                        boolean rendererReady = renderer.isReady();
                        // A renderer that is not ready but already drew on this tile still marks
                        // it ready; a ready renderer that accepts the tile gets added as a layer.
                        if (!rendererReady && tile.isLayerDrawn(renderer)) {
                            tile.ready = true;
                        } else if (rendererReady && renderer.accept(tile)) {
                            tile.addLayer(renderer);
                            layerAdded = true;
                            tile.ready = true;
                        }
                    }
                }

                // Queued for run when a layer was added, the tile is ready, it has no bitmap in
                // state 3 or 5, or it needs the dissolve fill from a parent tile.
                if (layerAdded || tile.ready || tile.getBitmap() == null && (tile.state == 3 || tile.state == 5) || this.dissolving && tile.pendingType == 0 && (tile.decodedType & 4) != 4) {
                    this.enqueueTile(tile);
                }
            }

            if (hadBitmap && tile.getBitmap() == null) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Does nothing while the model is zooming. Otherwise it refreshes the grid, hides the previous
     * snapshot's tiles and copies the current grid, recording its columns, rows, zoom, tile size
     * and anchor for updateTiles to use during the next transition.
     */
    public void snapshotTiles() {
        if (!this.mapModel.isZooming()) {
            this.dissolving = false;
            this.updateTiles();
            Tile[] current = this.tiles;
            if (this.cachedTiles != null) {
                for(int i = 0; i < this.cachedTiles.length; ++i) {
                    Tile tile;
                    if ((tile = this.cachedTiles[i]) != null) {
                        tile.visible = false;
                    }
                }
            }

            this.cachedTiles = new Tile[current.length];
            System.arraycopy(current, 0, this.cachedTiles, 0, current.length);
            this.cachedCols = this.gridCols;
            this.cachedRows = this.gridRows;
            this.cachedZoom = this.currentZoom;
            float divider = (float)Math.pow(2.0D, 23.0F - this.currentZoom);
            // Example: centerX 1000, width 800, offset -88 gives 512, a tile boundary; times
            // divider 256 it gives anchorX 131072.
            this.anchorX = (this.centerX - (this.screenWidth >> 1) + this.gridOffsetX) * divider;
            this.anchorY = (this.centerY - (this.screenHeight >> 1) + this.gridOffsetY) * divider;
            this.cachedTileSizeBase = this.tileSize;
        }

    }

    public float getCurrentZoom() {
        return this.currentZoom;
    }

    /**
     * Negative tile coordinates are never on screen. The tile's centre is placed on screen and
     * unrotated, then passed to Utils.intersects with bounds that reach past the screen by
     * halfSize or size, so tiles just beyond the edge still count.
     */
    public boolean isTileOnScreen(int tileX, int tileY) {
        if (tileX >= 0 && tileY >= 0) {
            float density = Tile.getDensityScale();
            float scaleFactor = Tile.getScaleFactor();
            float size = (float)(Tile.getTileSize() * density * Math.pow(2.0D, this.currentZoom - this.zoom));
            int halfSize = (int)(size / 2.0F);
            float divider = (float)Math.pow(2.0D, 23.0F - this.currentZoom);
            long left = (long)(this.mapX * scaleFactor * density / divider) - (this.screenWidth >> 1);
            long top = (long)(this.mapY * scaleFactor * density / divider) - (this.screenHeight >> 1);
            PointF center = this.mapController.getMapRotator().unrotateOnScreen((int)((long)(tileX * size) - left) + halfSize, (int)((long)(tileY * size) - top) + halfSize);
            if (Utils.intersects(-halfSize, -halfSize, this.screenWidth + (int)size, this.screenHeight + (int)size, (int)center.x, (int)center.y)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Offset from the map centre times the pixel scale: at currentZoom 15 the scale is scaleFactor
     * * density / 256.
     */
    public PointF geoToScreen(LongPoint point) {
        float scale = Tile.getScaleFactor() * Tile.getDensityScale() / (float)Math.pow(2.0D, 23.0F - this.currentZoom);
        float x = (this.screenWidth >> 1) - (this.mapX - point.x) * scale;
        float y = (this.screenHeight >> 1) - (this.mapY - point.y) * scale;
        return new PointF(x, y);
    }

    public PointF geoToRotatedScreen(LongPoint point) {
        PointF screenPoint = this.geoToScreen(point);
        return this.mapController.getMapRotator().unrotateOnScreen(screenPoint.x, screenPoint.y);
    }

    /**
     * Gives absolute coordinates scaled from the screen origin, without the centre offset that
     * screenToGeoPoint adds; a null point gets a new LongPoint.
     */
    public LongPoint screenToGeo(float x, float y, LongPoint point) {
        if (point == null) {
            point = new LongPoint();
        }

        float divider = (float)Math.pow(2.0D, 23.0F - this.currentZoom);
        float pixelScale = Tile.getScaleFactor() * Tile.getDensityScale();
        point.x = (long)(Math.round(x) / pixelScale * divider);
        point.y = (long)(Math.round(y) / pixelScale * divider);
        return point;
    }

    /**
     * Measures from the screen centre and adds mapX and mapY; the inverse of geoToScreen up to
     * rounding.
     */
    public LongPoint screenToGeoPoint(float x, float y, LongPoint point) {
        if (point == null) {
            point = new LongPoint();
        }

        float divider = (float)Math.pow(2.0D, 23.0F - this.currentZoom);
        float pixelScale = Tile.getScaleFactor() * Tile.getDensityScale();
        point.x = (long)((Math.round(x) - (this.screenWidth >> 1)) / pixelScale * divider) + this.mapX;
        point.y = (long)((Math.round(y) - (this.screenHeight >> 1)) / pixelScale * divider) + this.mapY;
        return point;
    }

    /**
     * Rotates the unrotated result about the rotator's pivot and always returns a new LongPoint,
     * even when one was passed in.
     */
    public LongPoint screenToRotatedGeo(float x, float y, LongPoint point) {
        point = this.screenToGeoPoint(x, y, point);
        PointF rotated = this.mapController.getMapRotator().rotateAroundPivot(point.x, point.y);
        return new LongPoint((long)rotated.x, (long)rotated.y);
    }

    /**
     * Resets the tile manager and empties both grid arrays; cachedTiles and the queue are left as
     * they are.
     */
    public synchronized void clearTiles() {
        if (this.tileManager != null) {
            this.tileManager.reset();
        }

        int i;
        for(i = 0; i < this.tiles.length; ++i) {
            this.tiles[i] = null;
        }

        for(i = 0; i < this.nextTiles.length; ++i) {
            this.nextTiles[i] = null;
        }

    }
}
