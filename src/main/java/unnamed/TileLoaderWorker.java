/*
 * Consumes layer.layerTiles as a ring: readIndex advances and wraps to 0, and loading pauses once
 * readIndex equals layer.lastTileCount. Each non-null tile taken is loaded with
 * layer.metaDataParser. Within this class, readIndex and lastTileCount are read and changed only
 * while holding loaderLock.
 */
package unnamed;

/**
 * Background loop that loads tiles from the layer's ring of tiles and waits on loaderLock when no
 * tile is pending.
 */
class TileLoaderWorker implements Runnable {
    final MapTileLayer layer;

    TileLoaderWorker(MapTileLayer layer) {
        this.layer = layer;
    }

    private boolean hasPendingTiles() {
        synchronized (layer.loaderLock) {
            // Pending means readIndex has not caught up with lastTileCount.
            return !(layer.readIndex == layer.lastTileCount);
        }
    }

    private JamsLoadableTile nextTile() {
        synchronized (layer.loaderLock) {
            // The wrap happens before the read because the previous call may have left readIndex
            // equal to the array length.
            if (layer.readIndex >= layer.layerTiles.length) {
                layer.readIndex = 0;
            }
            return layer.layerTiles[layer.readIndex++];
        }
    }

    public void run() {
        while (!layer.stopRequested) {

            try {
                do {
                    if (layer.stopRequested || !hasPendingTiles()) {
                        break;
                    }

                    JamsLoadableTile tile;
                    if ((tile = nextTile()) != null) {
                        tile.loadData(layer.metaDataParser);
                    }
                } while (true);

                synchronized (layer.loaderLock) {
                    // Rechecked under the lock so a tile added after the loop exits is not missed;
                    // the wait ends only on a notify on loaderLock.
                    if (!layer.stopRequested && !hasPendingTiles()) {
                        layer.loaderLock.wait();
                    }
                }
            } catch (Throwable ignored) {
            }
        }

    }
}
