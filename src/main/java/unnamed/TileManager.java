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

	private boolean lastOrientation;
	public TileCache memoryCache;
	public static TileCache sharedMemoryCache;

	private static TileManager instance;

	public static Tile emptyTile;
	public static boolean downloadsDisabled;
	public static boolean offlineMode;

	public TileManager(FileCache fc, MapController mc) {
		// Starts from the opposite of Tile.p() so that the updateCacheSize call below always
		// builds a cache the first time.
		this.lastOrientation = !Tile.p();
		this.mapController = mc;
		this.fileCache = fc;
		instance = this;
		updateCacheSize();

		// emptyTile is static and shared by all managers, so it is built once under the class
		// lock.
		synchronized (TileManager.class) {
			if (emptyTile == null) {
                emptyTile = new Tile(mapController.getContext(), -1L, -1, -1, -1, -1, "", false, true);
                emptyTile.l = 4;
                emptyTile.a(MapTileLayer.fillColorBytes);
                emptyTile.a(MapTileLayer.noMapBitmap);
                emptyTile.k = 1;
                emptyTile.h = 1;
            }
		}
	}

	/**
	 * Rebuilds the memory cache only when Tile.p() has changed since the last call; otherwise it
	 * does nothing.
	 */
	public void updateCacheSize() {
		if (lastOrientation != Tile.p()) {
			lastOrientation = Tile.p();
			int tileCapacity = 0;

			DisplayMetrics metrics;
			if ((metrics = mapController.getContext().getResources().getDisplayMetrics()) != null) {
				int tileSize = Tile.n();
				// A 1080x1920 screen with 256-pixel tiles gives (5+3)*(8+3) = 88 tiles, so the
				// visible area plus a margin stays cached.
				int rows = (int) (Math.ceil((double) metrics.widthPixels / tileSize) + 3);
				int cols = (int) Math.ceil((double) metrics.heightPixels / tileSize) + 3;
				tileCapacity = rows * cols;
			}

			int maxTiles = Tile.p() ? 37 : 150;

			if (maxTiles < tileCapacity) {
				maxTiles = tileCapacity;
			}
			int maxCacheSize = Tile.p() ? 100 : 400;
			// In shared mode the first cache built is reused, so later size changes do not resize
			// it.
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
		// Coordinates rejected by Utils.a yield the shared emptyTile instead of a cached tile.
		if (Utils.a(x, y, zoom)) {
			long key = Tile.a(x, y, zoom, type);
			Tile tile = memoryCache.get(key);

			if (tile == null) {
				MapLayer mapLayer = mapController.getMapLayerByLayerId(type);

				// If no layer matches the type, null is returned and nothing is cached.
				if (mapLayer != null) {
					if (mapLayer.isService) {
						tile = new JamsLoadableTile(mapController.getContext(), key, x, y, zoom, type, mapLayer.requestName, true);
                    } else {
						boolean isAllowNightMode = mapLayer.isAllowNightMode ? mapController.isNightMode() : false;
                        tile = new Tile(mapController.getContext(), key, x, y, zoom, type, mapLayer.requestName, false, isAllowNightMode);
                    }

                    tile.g = mapLayer.isCustom;
                    memoryCache.put(key, tile);
				}
			}

			return tile;
		} else {
			return emptyTile;
		}
	}

	void storeTile(Tile t) {
		memoryCache.touch(t);
	}

	public void requestTile(Tile tile, boolean downloadIfPlanned) {
		if (tile.f() != null && tile.f().length > 0) {
			if (tile.e) {
				tile.k = 16;
			} else {
				tile.k = 1;
			}

			MapLayer requestedMapLayer = mapController.getMapLayerByLayerId(tile.type);
			boolean goLoadTile = false;

			// A tile that has data is refreshed when offline, when its version is older than the
			// layer's, or when a non-jams tile's check value differs from the one expected for the
			// current Tile.p() mode (100 or 0).
			if (offlineMode || requestedMapLayer != null && tile.g() < requestedMapLayer.version ||
					!(tile instanceof JamsLoadableTile) && tile.f().length >= 8
							&& (Tile.p() ? 2 : 1) * 100 - 100 != tile.i()) {

				if (tile.t) {
					tile.l = 3;
					// Uses requestedMapLayer without a null check, so this branch expects the
					// layer to exist.
					tile.a(requestedMapLayer.version);
				} else {
					if (!downloadsDisabled && downloadIfPlanned) {
						mapController.getTileDownloader().a(tile);
						tile.l = 5;
					}
					goLoadTile = true;
				}
			} else {
				// Reaching this point means the data is current, so a pending download is
				// cancelled before the tile is marked ready.
				if (tile.l == 5) {
					tile.a();
				}

				tile.l = 3;
			}

			tile.v = true;

			if (downloadIfPlanned) {
				if (tile.u && tile.l != 5 && !goLoadTile) {
					this.fileCache.a(tile, this);
				}
            } else {
				// Any exception here ends the request without changing the tile further.
				try {
					mapController.getTiledSurface().f();
					if (tile.l != 5 && !goLoadTile) {
						this.fileCache.a(tile, this);
					}
				} catch (Exception e) {
					return;
				}
            }
        } else if (downloadIfPlanned) {
			try {
				// With no data, only non-custom tiles that are forced or visible are downloaded;
				// the others are marked state 3.
				if (!downloadsDisabled && !tile.g && (tile.x || tile.w && mapController.isTileVisible(tile))) {
					tile.l = 2;
					mapController.getTileDownloader().a(tile);
				} else {
					tile.l = 3;
				}
			} catch (Exception e) {
				tile.l = 4;
			}
        } else {
			tile.l = 4;
		}
	}

	/**
	 * Queues a file-cache load only for tiles that are not loaded yet, and marks them state 1
	 * first so they are not queued twice.
	 */
	void scheduleTile(Tile tile) {
		if (tile.l == 0 || tile.k == 0) {
			tile.l = 1;
			this.fileCache.b(tile, this);
		}

	}

	public TileCache getMemoryCache() {
		return this.memoryCache;
	}

	void flushFileCache() {
		this.fileCache.f();
	}

	/**
	 * Clearing before updateCacheSize matters because a resize replaces the cache only when the
	 * mode has changed.
	 */
	void reset() {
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
