package example;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapTestSupport;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import unnamed.MapTileLayer;
import unnamed.TileCache;

/**
 * Runs the example under Robolectric with the map service stand-in: lays it out at phone size
 * (480x800 px), waits for the tiles, saves what the map view draws to target/example.png and
 * prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Counts the tiles of the current layer and zoom on screen ([0]) and those of them drawn from
     * their own bitmap ([1]), as MapTileLayer.drawTiles would draw them.
     */
    static int[] countTiles(MapController controller) {
        MapTileLayer layer = controller.getTiledSurface();
        TileCache cache = controller.getTileStorage().getMemoryCache();
        int zoom = controller.getMapModel().getZoom();
        // A tile spans 2^(30 - zoom) map units each way.
        int centerX = controller.getMapModel().getX() >> (30 - zoom);
        int centerY = controller.getMapModel().getY() >> (30 - zoom);
        int[] count = new int[2];
        // Looks 8 tiles each way from the centre tile: 17 × 128 px = 2176 px, past the 800 px
        // height, more so at 256 px.
        for (int y = centerY - 8; y <= centerY + 8; y++) {
            for (int x = centerX - 8; x <= centerX + 8; x++) {
                if (layer.isTileOnScreen(x, y)) {
                    count[0]++;
                    // Only the memory cache is consulted. A tile held only in the file cache
                    // counts as not drawn.
                    Tile tile = cache.get(Tile.makeKey(x, y, zoom, layer.getLayer()));
                    // Counts only visible tiles with a live bitmap of their own, not the shared
                    // empty one.
                    if (tile != null && tile.visible && tile.getBitmap() != null && !tile.getBitmap().isRecycled()
                            && tile.getBitmap() != MapTileLayer.emptyBitmap) {
                        count[1]++;
                    }
                }
            }
        }
        return count;
    }

    @Test
    public void run() throws Exception {
        // Started before the activity, so its first requests already go through the proxy.
        MapTestSupport.server();
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        MapView mapView = activity.get().getMapView();
        mapView.setLayoutParams(new FrameLayout.LayoutParams(480, 800));
        // Lets the layout at 480x800 run before the first draw.
        MapTestSupport.idle();
        final MapController controller = mapView.getMapController();

        // Each look draws the map as the screen would, which asks for the tiles it lacks.
        MapTestSupport.waitFor("the tiles on screen", () -> {
            MapTestSupport.draw(mapView);
            int[] tiles = countTiles(controller);
            // tiles[0] > 0 keeps an empty count from passing at once.
            return tiles[0] > 0 && tiles[1] == tiles[0];
        });
        // Drawn again after the wait, so the saved picture holds every tile counted.
        Bitmap picture = MapTestSupport.draw(mapView);
        File file = new File("target/example.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        GeoPoint center = controller.getMapCenter();
        int tiles = countTiles(controller)[1];
        System.out.println("example: " + picture.getWidth() + "x" + picture.getHeight() + " px saved to " + file);
        System.out.println("example: center " + center.getLat() + ", " + center.getLon()
                + ", zoom " + controller.getZoomCurrent()
                + ", layer " + controller.getCurrentMapLayer().name
                + ", tiles drawn " + tiles);
        // Fails when no tile was drawn, even though the picture was saved.
        assertTrue(tiles > 0);
        activity.pause().stop().destroy();
    }
}
