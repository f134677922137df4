/*
 * Supplies tiles to the map. getOrLoadTile finds tiles in a memory cache by key and creates a Tile
 * or JamsLoadableTile for unknown keys. scheduleTile queues a file-cache read, and requestTile
 * decides from a tile's data whether to keep it, download it or mark it missing, writing state
 * codes on the tile. The cache size depends on screen size and Tile.isDebugEnabled() and is
 * rebuilt by updateCacheSize when that mode flips. Each constructor stores itself as the static
 * instance, and emptyTile is shared by all managers.
 */
package unnamed;

import android.util.DisplayMetrics;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.FileCache;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.utils.Utils;

public final class TileManager {
	private final MapController mapController;
	private final FileCache fileCache;

	private boolean lastHdMode;
	public TileCache memoryCache;
	/**
	 * Created once when MapView.isShareMemory() is true and never resized, so later mode flips
	 * keep its first limits.
	 */
	public static TileCache sharedMemoryCache;

	private static TileManager instance;

	public static Tile emptyTile;
	public static boolean downloadsDisabled;
	public static boolean offlineMode;

	public TileManager(FileCache fileCache, MapController mapController) {
		// Starts from the opposite of Tile.isDebugEnabled() (HD mode) so that the updateCacheSize
		// call below always builds a cache the first time.
		this.lastHdMode = !Tile.isDebugEnabled();
		this.mapController = mapController;
		this.fileCache = fileCache;
		instance = this;
		updateCacheSize();

		// The class lock makes concurrent constructors build emptyTile once; it has key -1, state
		// 4 and the fill color data.
		synchronized (TileManager.class) {
			if (emptyTile == null) {
                emptyTile = new Tile(mapController.getContext(), -1L, -1, -1, -1, -1, "", false, true);
                emptyTile.state = 4;
                emptyTile.setPureData(MapTileLayer.fillColorBytes);
                emptyTile.setBitmap(MapTileLayer.noMapBitmap);
                emptyTile.pendingType = 1;
                emptyTile.decodedType = 1;
            }
		}
	}

	/**
	 * Rebuilds the memory cache only when Tile.isDebugEnabled() (HD mode) has changed since the
	 * last call; otherwise it does nothing.
	 */
	public void updateCacheSize() {
		if (lastHdMode != Tile.isDebugEnabled()) {
			lastHdMode = Tile.isDebugEnabled();
			int tileCapacity = 0;

			DisplayMetrics metrics;
			if ((metrics = mapController.getContext().getResources().getDisplayMetrics()) != null) {
				int tileSize = Tile.getTileSize();
				// Screen size in tiles rounded up plus a margin of 3 on each axis; 1080x1920 with
				// 256-pixel tiles gives 8 by 11, so 88 tiles.
				int cols = (int) (Math.ceil((double) metrics.widthPixels / tileSize) + 3);
				int rows = (int) Math.ceil((double) metrics.heightPixels / tileSize) + 3;
				tileCapacity = rows * cols;
			}

			// The screen count only raises these floors, so 88 stays 150 in normal mode but
			// replaces 37 in debug mode.
			int maxTiles = Tile.isDebugEnabled() ? 37 : 150;

			if (maxTiles < tileCapacity) {
				maxTiles = tileCapacity;
			}
			int maxCacheSize = Tile.isDebugEnabled() ? 100 : 400;
			if (MapView.isShareMemory()) {
				if (sharedMemoryCache == null) {
					sharedMemoryCache = new TileCache(maxTiles, maxCacheSize);
				}

				memoryCache = sharedMemoryCache;
			} else {
				memoryCache = new TileCache(maxTiles, maxCacheSize);
			}

		}
	}

	Tile getOrLoadTile(int x, int y, int zoom, int type) {
		// Coordinates rejected by Utils.isValidTileCoord yield the shared emptyTile instead of a cached tile.
		if (Utils.isValidTileCoord(x, y, zoom)) {
			long key = Tile.makeKey(x, y, zoom, type);
			Tile tile = memoryCache.get(key);

			if (tile == null) {
				// With no layer for this type, null is returned and nothing is cached.
				MapLayer mapLayer = mapController.getMapLayerByLayerId(type);

				if (mapLayer != null) {
					if (mapLayer.isService) {
						tile = new JamsLoadableTile(mapController.getContext(), key, x, y, zoom, type, mapLayer.requestName, true);
                    } else {
						boolean isAllowNightMode = mapLayer.isAllowNightMode ? mapController.isNightMode() : false;
                        tile = new Tile(mapController.getContext(), key, x, y, zoom, type, mapLayer.requestName, false, isAllowNightMode);
                    }

                    // The tile is cached before any data is loaded, so later lookups with this key
                    // return the same object.
                    tile.rendered = mapLayer.isCustom;
                    memoryCache.put(key, tile);
				}
			}

			return tile;
		} else {
			return emptyTile;
		}
	}

	void storeTile(Tile t) {
		// storeTile records a use of an already cached tile in memoryCache through touch, rather
		// than adding a new one.
		memoryCache.touch(t);
	}

	/**
	 * Has three outcomes: a tile with data is kept or refreshed, a tile without data may be
	 * downloaded when downloadIfPlanned is true, and otherwise it gets state 4.
	 */
	public void requestTile(Tile tile, boolean downloadIfPlanned) {
		if (tile.getPureData() != null && tile.getPureData().length > 0) {
			if (tile.empty) {
				tile.pendingType = 16;
			} else {
				tile.pendingType = 1;
			}

			MapLayer requestedMapLayer = mapController.getMapLayerByLayerId(tile.type);
			boolean goLoadTile = false;

			// A tile that has data is refreshed when offline, when its version is older than the
			// layer's, or when a non-jams tile's check value differs from the one expected for the
			// current Tile.isDebugEnabled() mode (100 or 0).
			if (offlineMode || requestedMapLayer != null && tile.getHeaderCode() < requestedMapLayer.version ||
					!(tile instanceof JamsLoadableTile) && tile.getPureData().length >= 8
							&& (Tile.isDebugEnabled() ? 2 : 1) * 100 - 100 != tile.getFirstChunkType()) {

				// A cancelled stale tile is accepted with state 3 and stamped with the layer
				// version, so the version check no longer flags it.
				if (tile.cancelled) {
					tile.state = 3;
					tile.setHeaderCode(requestedMapLayer.version);
				} else {
					// goLoadTile is set whether or not a download starts, which skips the
					// file-cache write further down.
					if (!downloadsDisabled && downloadIfPlanned) {
						mapController.getTileDownloader().downloadTile(tile);
						tile.state = 5;
					}
					goLoadTile = true;
				}
			} else {
				// Reaching this point means the data is current; a tile whose refresh download
				// (state 5) brought it is marked dirty so the new data is decoded again.
				if (tile.state == 5) {
					tile.markDirty();
				}

				tile.state = 3;
			}

			// ready is set for every tile with data, whatever branch was taken.
			tile.ready = true;

			if (downloadIfPlanned) {
				// With downloads allowed, only an expired tile that is not being refreshed is
				// written back to the file cache.
				if (tile.expired && tile.state != 5 && !goLoadTile) {
					this.fileCache.cacheTile(tile, this);
				}
            } else {
				// Without downloads the surface is repainted first; an exception from either call
				// ends the method silently.
				try {
					mapController.getTiledSurface().requestRepaint();
					if (tile.state != 5 && !goLoadTile) {
						this.fileCache.cacheTile(tile, this);
					}
				} catch (Exception e) {
					return;
				}
            }
        } else if (downloadIfPlanned) {
			try {
				// Downloads only when enabled, when the tile is not rendered locally, and when it
				// was requested or is on screen; state 2 is set before the download call, and a
				// failure there gives state 4.
				if (!downloadsDisabled && !tile.rendered && (tile.requested || tile.visible && mapController.isTileVisible(tile))) {
					tile.state = 2;
					mapController.getTileDownloader().downloadTile(tile);
				} else {
					tile.state = 3;
				}
			} catch (Exception e) {
				tile.state = 4;
			}
        } else {
			tile.state = 4;
		}
	}

	void scheduleTile(Tile tile) {
		// requestTile sets pendingType to 1 or 16 once data exists, so a tile with data and a
		// non-zero state is not read again.
		if (tile.state == 0 || tile.pendingType == 0) {
			tile.state = 1;
			this.fileCache.queueRead(tile, this);
		}

	}

	public TileCache getMemoryCache() {
		return this.memoryCache;
	}

	void flushFileCache() {
		this.fileCache.wakeWorker();
	}

	void reset() {
		// updateCacheSize afterwards rebuilds the cache only if the mode has flipped.
		this.memoryCache.reset();
		updateCacheSize();
	}

	public MapController getMapController() {
		return this.mapController;
	}

	public static TileManager getInstance() {
		return instance;
	}

	public static void setInstance(TileManager tileManager) {
		instance = tileManager;
	}
}
