/*
 * Robolectric tests of map layers run against the server that MapTestSupport starts. The first
 * test checks that a custom layer file in the cache's config folder adds only a layer that is new,
 * not a service layer, and has an unused id, and that switching layers changes what is drawn. The
 * second checks that night mode inverts the colours of a layer that allows it, and that HD mode
 * asks for and keeps 256 px tiles. Each drawing is judged by the share of its pixels near one
 * colour.
 */
package ru.yandex.yandexmapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.Tile;

@RunWith(RobolectricTestRunner.class)
public class LayersTest {

    /** The share of pixels within tolerance 12 of each channel of r, g, b. */
    private static float share(Bitmap bitmap, int r, int g, int b) {
        // Each pixel is tested, so the result lies in [0, 1]; for example, 40000 matching pixels
        // of a 256x256 bitmap (65536 pixels) give about 0.61.
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(c) - r) <= 12 && Math.abs(Color.green(c) - g) <= 12 && Math.abs(Color.blue(c) - b) <= 12) {
                    count++;
                }
            }
        }
        return count / (float) (bitmap.getWidth() * bitmap.getHeight());
    }

    /**
     * Linear search by requestName that returns null when no layer has that name, which the
     * assertNull checks below rely on.
     */
    private static MapLayer layer(List layers, String requestName) {
        for (Iterator it = layers.iterator(); it.hasNext();) {
            MapLayer layer = (MapLayer) it.next();
            if (layer.requestName.equals(requestName)) {
                return layer;
            }
        }
        return null;
    }

    @Test
    public void otherLayerShowsItsTilesAndCustomLayerFilesAreListed() throws Exception {
        // A map view made first has the file cache, whose config folder the app puts its layers in.
        new MapView(Robolectric.buildActivity(Activity.class).setup().get(), null, true);
        // The file is written before showMap so that the map started there reads it along with the
        // startup config.
        File custom = new File(MapController.getFileCache().getCacheDir(), "config/custom.xml");
        custom.getParentFile().mkdirs();
        // A new layer, one with the id of a layer already there and a service layer: only the first is taken.
        Files.writeString(custom.toPath(), "<map_layers>\n"
                + "<l request=\"hyb\" id=\"5\" name=\"Hybrid\" ver=\"1\" service=\"0\" size_in_pixels=\"128\" allows_night_mode=\"no\" />\n"
                + "<l request=\"dup\" id=\"2\" name=\"Again\" ver=\"1\" service=\"0\" size_in_pixels=\"128\" allows_night_mode=\"no\" />\n"
                + "<l request=\"svc\" id=\"9\" name=\"Service\" ver=\"1\" service=\"1\" size_in_pixels=\"128\" allows_night_mode=\"no\" />\n"
                + "</map_layers>\n");
        // The finally block removes the files even when an assertion fails.
        try {
            ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
            final MapController controller = MapTestSupport.mapView(activity).getMapController();
            final View map = controller.getMapView();
            // The layers of the startup config (version 2), with the custom one kept.
            List layers = controller.getListMapLayer();
            assertEquals(2, layer(layers, "map").version);
            assertNotNull(layer(layers, "hyb"));
            // "dup" reuses id 2 of a layer that already exists, so it is dropped.
            assertNull(layer(layers, "dup"));
            assertNull(layer(layers, "trf"));
            // Id 9 belongs only to the service layer in the file, so a null here shows that the
            // service layer was not taken.
            assertNull(controller.getMapLayerByLayerId(9));
            assertEquals("map", controller.getCurrentMapLayer().requestName);
            // More than half of the drawn pixels must lie within 12 of (240, 232, 202) in every
            // channel.
            assertTrue(share(MapViewTest.drawWhenShown(map, controller), 240, 232, 202) > 0.5f);

            controller.setCurrentMapLayer(layer(layers, "sat"));
            assertEquals("sat", controller.getCurrentMapLayer().requestName);
            // After the switch a different colour dominates, which shows that the new layer's
            // tiles were fetched and drawn.
            assertTrue(share(MapViewTest.drawWhenShown(map, controller), 66, 124, 56) > 0.5f);
            MapTestSupport.close(activity);
        } finally {
            // Gone with the saved layers too, which took it in, so later maps start without it.
            custom.delete();
            new File(custom.getParentFile(), "system.xml").delete();
        }
    }

    @Test
    public void nightModeInvertsTheTilesAndHdModeAsksFor256PxTiles() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        final MapController controller = MapTestSupport.mapView(activity).getMapController();
        final View map = controller.getMapView();
        assertTrue(share(MapViewTest.drawWhenShown(map, controller), 240, 232, 202) > 0.5f);

        controller.setNightMode(true);
        assertTrue(controller.isNightMode());
        // Each channel of the day colour is taken from 255, giving (15, 23, 53).
        assertTrue(share(MapViewTest.drawWhenShown(map, controller), 255 - 240, 255 - 232, 255 - 202) > 0.5f);
        // The satellite layer does not allow night colours.
        controller.setCurrentMapLayer(controller.getMapLayerByLayerRequestName("sat"));
        // The same colour as by day shows that night mode leaves this layer as it is while the
        // mode is still on.
        assertTrue(share(MapViewTest.drawWhenShown(map, controller), 66, 124, 56) > 0.5f);
        controller.setCurrentMapLayer(controller.getMapLayerByLayerRequestName("map"));
        controller.setNightMode(false);

        // Only requests made after this index are searched for the HD size.
        int asked = MapTestSupport.server().getRequests().size();
        try {
            controller.setHDMode(true);
            assertTrue(controller.isHDMode());
            MapViewTest.drawWhenShown(map, controller);
            boolean large = false;
            List<String> requests = MapTestSupport.server().getRequests();
            for (String uri : requests.subList(asked, requests.size())) {
                large |= uri.contains("/tiles?") && uri.contains("size=256");
            }
            assertTrue(large);
            int zoom = controller.getMapModel().getZoom();
            // Key of the tile under the map centre on layer id 1; shifting by 30 - zoom turns map
            // units into tile indices, for example a shift of 16 at zoom 14.
            Tile tile = controller.getTileStorage().getMemoryCache().get(Tile.makeKey(
                    controller.getMapModel().getX() >> (30 - zoom), controller.getMapModel().getY() >> (30 - zoom), zoom, 1));
            // A bitmap 256 px wide shows that the HD tile was kept at its full size.
            assertEquals(256, tile.getBitmap().getWidth());
        } finally {
            // Turned off in finally so that the mode is reset even when an assertion above fails.
            controller.setHDMode(false);
        }
        MapTestSupport.close(activity);
    }
}
