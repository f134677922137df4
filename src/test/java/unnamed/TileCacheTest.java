/*
 * Checks that TileCache, once it holds more tiles than it allows, drops the one least recently put
 * or read, with reads counting as use.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.yandex.yandexmapkit.map.Tile;

/**
 * Robolectric supplies the application context that the Tile constructor takes.
 */
@RunWith(RobolectricTestRunner.class)
public class TileCacheTest {

    /**
     * Tiles differ only in x, so each key is distinct.
     */
    private static Tile tile(int x) {
        return new Tile(RuntimeEnvironment.getApplication(), Tile.makeKey(x, 0, 10, 1), x, 0, 10, 1, "map", false, false);
    }

    @Test
    public void leastRecentlyUsedTileIsEvictedPastTheLimit() {
        TileCache cache = new TileCache(10, 2);
        Tile a = tile(1), b = tile(2), c = tile(3);
        cache.put(a.getTileKey(), a);
        cache.put(b.getTileKey(), b);
        // Reading a makes b the least recently used one.
        assertSame(a, cache.get(a.getTileKey()));
        cache.put(c.getTileKey(), c);

        // Putting c pushes the cache past its limit, so b is dropped while a and c remain.
        assertNull(cache.get(b.getTileKey()));
        assertNotNull(cache.get(a.getTileKey()));
        assertNotNull(cache.get(c.getTileKey()));
    }
}
