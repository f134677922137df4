package unnamed;

/**
 * Background loop that loads tiles from the layer's ring of tiles and waits on repaintLock when no
 * tile is pending.
 */
class TileLoaderWorker implements Runnable {
    final MapTileLayer layer;

    TileLoaderWorker(MapTileLayer ml) {
        layer = ml;
    }

    private boolean hasPendingTiles() {
        synchronized (layer.repaintLock) {
            // Pending means the read index has not yet caught up with lastTileCount.
            return !(layer.pendingOffsetX == layer.lastTileCount);
        }
    }

    private JamsLoadableTile nextTile() {
        synchronized (layer.repaintLock) {
            // Wraps the read index to 0 at the end of the array, so the tiles array acts as a
            // ring.
            if (layer.pendingOffsetX >= layer.layerTiles.length) {
                layer.pendingOffsetX = 0;
            }
            return layer.layerTiles[layer.pendingOffsetX++];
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
                        tile.loadData(layer.tileLoader);
                    }
                } while (true);

                synchronized (layer.repaintLock) {
                    // Checked again under the lock so that a notify sent between the check and the
                    // wait is not missed.
                    if (!layer.stopRequested && !hasPendingTiles()) {
                        layer.repaintLock.wait();
                    }
                }
            } catch (Throwable ignored) {
            }
        }

    }
}
