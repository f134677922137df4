package unnamed;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;

/**
 * Downloads the map tiles that TileManager asks for, on a Downloader of its own, and hands each
 * one back to TileManager, which marks it loaded (or failed), stores it in the file cache and has
 * it decoded and drawn. Like every download, tiles wait until the startup answer has released
 * the queue; a tile asked for before that comes back at once as not downloaded.
 * <p>
 * Request: &lt;tiles host&gt;/tiles?l=&lt;layer request name&gt;&amp;x=..&amp;y=..&amp;z=..&amp;v=&lt;layer
 * version&gt;&amp;size=&lt;tile size in pixels, 128 or 256 in HD mode&gt;, to which the download
 * thread adds lang, api_key and uuid. The answer body is taken as the tile's data.
 */
public final class TileDownloader {

    /** Tile jobs queue behind the requests of priority 1. */
    private static final int TILE_PRIORITY = 0;

    private final MapController mapController;
    private final Downloader downloader;
    /** Tiles asked for whose download has not ended yet. */
    private final ArrayList pendingTiles = new ArrayList();

    public TileDownloader(MapController mapController, String apiKey) {
        this.mapController = mapController;
        this.downloader = new Downloader(mapController.getContext(), apiKey);
    }

    public void start() {
        downloader.start();
    }

    /**
     * Stops the download thread. Its queue is dropped, so each tile still waiting is handed back
     * as not downloaded, which lets TileManager ask for it again later.
     */
    public void stop() {
        downloader.stop();
        Object[] tiles;
        // Copied and cleared under the lock, but handed back outside it, so requestTile never runs
        // while the lock is held.
        synchronized (pendingTiles) {
            tiles = pendingTiles.toArray();
            pendingTiles.clear();
        }
        for (int i = 0; i < tiles.length; i++) {
            mapController.getTileStorage().requestTile((Tile) tiles[i], false);
        }
    }

    /**
     * Queues the download of tile.
     */
    public void downloadTile(Tile tile) {
        synchronized (pendingTiles) {
            // Added before the job is queued, so a download that ends at once finds the tile here
            // to remove.
            pendingTiles.add(tile);
        }
        downloader.downloadProccess(new TileRequest(tile), TILE_PRIORITY);
    }

    /**
     * Builds the tile URL from the tile's layer, position and the current tile size.
     */
    String buildUrl(Tile tile) {
        StringBuilder url = new StringBuilder(Downloader.getMapServer());
        url.append("/tiles?l=").append(tile.key);
        url.append("&x=").append(tile.tileX);
        url.append("&y=").append(tile.tileY);
        url.append("&z=").append(tile.zoom);
        // A tile whose layer id the controller no longer knows is still asked for, just without
        // v=.
        MapLayer layer = mapController.getMapLayerByLayerId(tile.type);
        if (layer != null) {
            url.append("&v=").append(layer.version);
        }
        // The size is read when the URL is built for the job, not when the tile was queued.
        url.append("&size=").append(Tile.getTileSize());
        return url.toString();
    }

    /**
     * Ends the download of tile: with data it is set on the tile, without it the tile keeps
     * what it had; either way TileManager takes the tile back.
     */
    void finishTile(Tile tile, byte[] data) {
        synchronized (pendingTiles) {
            // Removes one entry per finish. A tile queued twice is listed twice.
            pendingTiles.remove(tile);
        }
        // The data is set before the tile is handed back, so the hand-back sees it.
        if (data != null) {
            tile.setPureData(data);
        }
        mapController.getTileStorage().requestTile(tile, false);
        // Repaint only when new data arrived. A tile that failed leaves the screen as it was.
        if (data != null) {
            mapController.notifyRepaint();
        }
    }

    /**
     * The download of one tile.
     */
    private final class TileRequest implements DownloadHandler {

        private final Tile tile;

        TileRequest(Tile tile) {
            this.tile = tile;
        }

        public DownloadJob onCreateDownloadJob(int priority) {
            return new DownloadJob(priority, buildUrl(tile), this);
        }

        public void onStartDownload(int priority) {
        }

        /**
         * An HTTP 200 answer with a body is the tile; anything else is retried, and after the
         * last attempt the tile goes back without data.
         */
        public boolean onFinishDownload(DownloadJob job, boolean lastAttempt) {
            // An empty body counts as a failure, like any code other than 200.
            if (job.getResponseCode() == HttpURLConnection.HTTP_OK && job.getData() != null && job.getData().length > 0) {
                finishTile(tile, job.getData());
                return true;
            }
            if (lastAttempt) {
                finishTile(tile, null);
            }
            // False asks for another attempt. On the last attempt the tile has already been handed
            // back without data.
            return false;
        }
    }
}
