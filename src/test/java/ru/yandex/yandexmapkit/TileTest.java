/*
 * Robolectric tests of tile loading, tile drawing and the file cache. mapGroundShare scores a
 * drawn bitmap by the share of pixels in the map layer's ground colour. The first test waits until
 * more than half of a 256 by 256 view has that colour, checks that tile requests for layer "map"
 * were made, and checks that no file was left under /tmp/cache after closing. The second test
 * forces the target SDK to 7.0 and checks that the cache folder lies inside a private app folder.
 * The third adds a renderer that throws on every tile and checks that the number of draw attempts
 * stops growing.
 */
package ru.yandex.yandexmapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.yandex.core.CoreApplication;
import ru.yandex.yandexmapkit.map.FileCache;
import ru.yandex.yandexmapkit.map.Tile;

import unnamed.RenderState;
import unnamed.TileRenderer;

@RunWith(RobolectricTestRunner.class)
public class TileTest {

    /** The share of pixels in the colour of the stand-in's "map" layer ground. */
    static float mapGroundShare(Bitmap bitmap) {
        // A pixel counts only when red is above 235, green above 220 and blue is between 181 and
        // 227. The float cast keeps the division from truncating to 0; for a 256 by 256 bitmap the
        // count is divided by 65536.
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                if (Color.red(c) > 235 && Color.green(c) > 220 && Color.blue(c) < 228 && Color.blue(c) > 180) {
                    count++;
                }
            }
        }
        return count / (float) (bitmap.getWidth() * bitmap.getHeight());
    }

    private static int countFiles(File dir) {
        int count = 0;
        // listFiles returns null for a missing or unreadable folder, and the loop then counts 0.
        // So a cache folder that was never created passes the check below.
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Folders are walked recursively and only plain files add to the count.
            count += files[i].isDirectory() ? countFiles(files[i]) : 1;
        }
        return count;
    }

    @Test
    public void visibleTilesAreDownloadedDecodedAndDrawnWithoutTouchingTheDiskCache() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        final View map = MapTestSupport.mapView(activity).getChildAt(0);

        // The condition draws the map view afresh each time it is checked, so it sees the tiles as
        // they arrive.
        MapTestSupport.waitFor("map tiles drawn", () -> mapGroundShare(MapTestSupport.draw(map)) > 0.5f);
        assertTrue(MapTestSupport.countRequests(0, "/tiles?l=map&") > 0);

        // Without an api key the disk cache is off: nothing is written to its store.
        MapTestSupport.close(activity);
        // The count is taken after close, so files written while the map shuts down would also
        // fail it.
        assertEquals(0, countFiles(new File("/tmp/cache")));
    }

    @Test
    public void withoutExternalStorageTheCacheGoesToTheAppsPrivateFolder() {
        Context context = RuntimeEnvironment.getApplication();
        // The core application is initialised with the maps parameters before a FileCache is
        // built.
        CoreApplication.initOnce(context, new MapsCoreApplicationParams());
        // Platforms from 7.0 refuse world-readable folders to apps that target them.
        int target = context.getApplicationInfo().targetSdkVersion;
        // targetSdkVersion is a writable field on the shared ApplicationInfo. It is restored in
        // finally so later tests keep the real target.
        context.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        try {
            // The returned path must start with the absolute path of the private folder given by
            // getDir, not with any external storage path.
            String dir = new FileCache(context, "ru-RU").getCacheDir();
            assertTrue(dir, dir.startsWith(context.getDir("yandexmaps", Context.MODE_PRIVATE).getAbsolutePath()));
        } finally {
            context.getApplicationInfo().targetSdkVersion = target;
        }
    }

    @Test
    public void aTileThatFailsToBeDrawnLeavesTheQueue() throws InterruptedException {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        MapController controller = MapTestSupport.mapView(activity).getMapController();
        MapViewTest.drawWhenShown(controller.getMapView(), controller);

        // A layer whose drawing fails on every tile, as a failing bitmap operation does.
        final AtomicInteger draws = new AtomicInteger();
        // The renderer has priority 1, accepts every tile and reports itself ready, so each queued
        // tile reaches its drawTile, which counts the attempt and throws.
        controller.getTiledSurface().addListener(new TileRenderer() {
            public byte getPriority() { return 1; }
            public boolean accept(Tile tile) { return true; }
            public boolean drawTile(Tile tile, Canvas canvas) {
                draws.incrementAndGet();
                throw new IllegalStateException("bitmap");
            }
            public boolean isReady() { return true; }
            public RenderState getRenderState() { return new RenderState(this); }
        });
        // updateTiles queues the visible tiles again, so the newly added renderer is asked to draw
        // them.
        controller.getTiledSurface().updateTiles();
        MapTestSupport.waitFor("tiles tried", () -> draws.get() > 0);
        // The count is read after one half-second pause and must be unchanged after a second one,
        // so tiles whose drawing failed are not tried again and again.
        Thread.sleep(500);
        int tried = draws.get();
        Thread.sleep(500);
        assertEquals(tried, draws.get());
        MapTestSupport.close(activity);
    }
}
