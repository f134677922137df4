/*
 * Runs map views under Robolectric and checks, by drawing them into bitmaps and reading pixels,
 * that they show tiles, a logo and screen controls and follow their surface's life. compiledLayout
 * turns an XML layout into aapt's binary form so LayoutInflater can build map views from layout
 * attributes as in an app. tilesShown reads the controller's model, tile layer and memory cache to
 * decide whether every on-screen tile of the current zoom holds a real bitmap. drawWhenShown
 * redraws until that holds, and MoveTest reuses both methods. Surface tests call the fake holder's
 * callbacks themselves to play the host's part.
 */
package ru.yandex.yandexmapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import unnamed.MapTileLayer;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    /** A layout with a static map and a default one, in the form an app writes. */
    private static final String LAYOUT = """
            <?xml version="1.0" encoding="utf-8"?>
            <LinearLayout xmlns:android="http://schemas.android.com/apk/res/android"
                android:layout_width="match_parent" android:layout_height="match_parent"
                android:orientation="vertical">
                <ru.yandex.yandexmapkit.MapView android:layout_width="256px" android:layout_height="256px"
                    staticMap="true" shareMemory="false" />
                <ru.yandex.yandexmapkit.MapView android:layout_width="256px" android:layout_height="256px" />
            </LinearLayout>
            """;

    /** Compiles LAYOUT with aapt, as an app's build does, and returns its parser. */
    private static XmlResourceParser compiledLayout() throws Exception {
        // A fresh temp directory holds an aapt project: the layout under res/layout and a manifest
        // that names only a package.
        File dir = Files.createTempDirectory("layout").toFile();
        File res = new File(dir, "res/layout");
        res.mkdirs();
        // strip() drops the text block's leading whitespace so the XML declaration is the first
        // character, as XML requires.
        Files.writeString(new File(res, "maps.xml").toPath(), LAYOUT.strip());
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"example.layout\"/>");
        File apk = new File(dir, "layout.apk");
        // aapt must be on the PATH and the framework resources apk must exist at this path, since
        // -I links the android: attributes against it; inheritIO puts aapt's messages in the test
        // output.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml", "-S",
                dir + "/res", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString())
                .inheritIO().start();
        // A non-zero exit code fails the test here, before the apk is opened.
        assertEquals(0, aapt.waitFor());
        byte[] data;
        try (ZipFile zip = new ZipFile(apk)) {
            // The apk holds the layout as compiled binary XML under the same path as its source.
            data = zip.getInputStream(zip.getEntry("res/layout/maps.xml")).readAllBytes();
        }
        // Children are listed before their parents because File.delete removes a directory only
        // when it is empty; delete results are not checked.
        for (File file : new File[] { new File(res, "maps.xml"), res, res.getParentFile(),
                new File(dir, "AndroidManifest.xml"), apk, dir }) {
            file.delete();
        }
        // android.content.res.XmlBlock is not public, so it is loaded and built from the compiled
        // bytes by reflection, and newParser gives the XmlResourceParser that the test passes to
        // inflate.
        Class<?> xmlBlock = ReflectionHelpers.loadClass(MapViewTest.class.getClassLoader(), "android.content.res.XmlBlock");
        Object block = ReflectionHelpers.callConstructor(xmlBlock, ClassParameter.from(byte[].class, data));
        return ReflectionHelpers.callInstanceMethod(xmlBlock, block, "newParser");
    }

    /** Whether every tile of the map's grid on screen has its own bitmap. */
    static boolean tilesShown(MapController controller) {
        // Checks a 9 by 9 block of tile coordinates centred on the tile that holds the model's
        // centre; tiles the layer reports as off screen are skipped.
        MapTileLayer layer = controller.getTiledSurface();
        int zoom = controller.getMapModel().getZoom();
        // A tile spans 2^(30 - zoom) map units each way.
        int centerX = controller.getMapModel().getX() >> (30 - zoom);
        int centerY = controller.getMapModel().getY() >> (30 - zoom);
        int shown = 0;
        for (int y = centerY - 4; y <= centerY + 4; y++) {
            for (int x = centerX - 4; x <= centerX + 4; x++) {
                if (layer.isTileOnScreen(x, y)) {
                    // The cache key joins the coordinates, the zoom and the layer's id, so a tile
                    // cached for another zoom does not count.
                    Tile tile = controller.getTileStorage().getMemoryCache().get(Tile.makeKey(x, y, zoom, layer.getLayer()));
                    // A missing or hidden tile, or one with no bitmap or still holding the shared
                    // emptyBitmap, means the screen is not yet filled.
                    if (tile == null || !tile.visible || tile.getBitmap() == null || tile.getBitmap() == MapTileLayer.emptyBitmap) {
                        return false;
                    }
                    shown++;
                }
            }
        }
        // Requiring at least one tile keeps an unsized view, with nothing on screen, from passing.
        return shown > 0;
    }

    /** Draws the map, as the screen does, until every tile on screen is shown; returns the drawing. */
    static Bitmap drawWhenShown(final View map, final MapController controller) {
        // Each try draws the map before checking the cache, so the check sees the state left by a
        // draw.
        MapTestSupport.waitFor("tiles shown", () -> {
            MapTestSupport.draw(map);
            return tilesShown(controller);
        });
        // One more draw after the check gives a bitmap with every tile in it.
        return MapTestSupport.draw(map);
    }

    @Test
    public void mapViewsFromALayoutStartStaticOrOnTheirSurface() throws Exception {
        MapTestSupport.server();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // inflate gets the reflected parser and no parent, and its LinearLayout becomes the
        // content view.
        activity.get().setContentView(LayoutInflater.from(activity.get()).inflate(compiledLayout(), null));
        MapTestSupport.idle();
        // The LinearLayout is the only child of android.R.id.content, and its children are the two
        // MapViews in layout order.
        ViewGroup maps = (ViewGroup) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);

        // With staticMap="true" the MapView's first child is a MapStaticView, which is drawn
        // directly until map ground covers over half of it.
        final View staticMap = ((MapView) maps.getChildAt(0)).getChildAt(0);
        assertTrue(staticMap instanceof MapStaticView);
        MapTestSupport.waitFor("static map drawn", () -> TileTest.mapGroundShare(MapTestSupport.draw(staticMap)) > 0.5f);

        // The default map draws on a surface, and starts when the host has made that surface.
        MapView surfaceMapView = (MapView) maps.getChildAt(1);
        MapSurfaceView surfaceMap = (MapSurfaceView) surfaceMapView.getChildAt(0);
        final MapController controller = surfaceMapView.getMapController();
        // Zoom 10 is set before the surface exists, so the tile requests counted below must carry
        // z=10.
        controller.setPositionNoAnimationTo(new GeoPoint(59.94, 30.31), 10);
        // countRequests looks only at requests made after this count.
        int asked = MapTestSupport.server().getRequests().size();
        SurfaceHolder holder = surfaceMap.getHolder();
        // The test calls each registered callback itself, created before changed, as a host does
        // when it makes a 256 by 256 surface.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceMap).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGB_565, 256, 256);
        }
        MapTestSupport.waitFor("surface map tiles", () -> tilesShown(controller));
        assertTrue(MapTestSupport.countRequests(asked, "z=10") > 0);
        for (SurfaceHolder.Callback callback : shadowOf(surfaceMap).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        MapTestSupport.close(activity);
    }

    /** Whether the drawing of the whole map view differs from that of its map within control's bounds. */
    private static boolean drawnOver(Bitmap mapOnly, Bitmap all, View mapView, View control) {
        // The control's offset inside mapView is its window position minus mapView's; both bitmaps
        // must start at mapView's top-left for the same x, y to mean the same place.
        int[] origin = new int[2];
        int[] place = new int[2];
        mapView.getLocationInWindow(origin);
        control.getLocationInWindow(place);
        // The loop covers the control's width by height rectangle and returns at the first
        // differing pixel; a zero-size control gives false.
        for (int y = place[1] - origin[1]; y < place[1] - origin[1] + control.getHeight(); y++) {
            for (int x = place[0] - origin[0]; x < place[0] - origin[0] + control.getWidth(); x++) {
                if (mapOnly.getPixel(x, y) != all.getPixel(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void showsTilesScreenControlsAndLogo() {
        // A 320 by 320 map, so the logo check below reads row 302.
        ActivityController<Activity> activity = MapTestSupport.showMap(320, 320);
        MapView mapView = MapTestSupport.mapView(activity);
        final MapController controller = mapView.getMapController();
        final View map = mapView.getChildAt(0);

        Bitmap mapOnly = drawWhenShown(map, controller);
        assertTrue(TileTest.mapGroundShare(mapOnly) > 0.5f);
        // The logo (a solid red box) at the bottom left.
        int logo = mapOnly.getPixel(30, 320 - 18);
        // The pixel 30 px from the left and 18 px above the bottom edge must be strongly red with
        // little green and blue; the colour in hex is the failure message.
        assertTrue(Integer.toHexString(logo), Color.red(logo) > 200 && Color.green(logo) < 60 && Color.blue(logo) < 60);

        // The screen controls are drawn over the map, and each can be hidden and shown again.
        final TextView scale = (TextView) mapView.findViewById(R.id.ymk_scale);
        View[] controls = { controller.zoomInButton, controller.zoomOutButton, controller.findMeButton,
                controller.semaphoreButton, scale };
        // The whole MapView is drawn, controls included, and each control must change some pixel
        // of its own rectangle compared with the map-only drawing.
        Bitmap all = MapTestSupport.draw(mapView);
        for (View control : controls) {
            assertTrue(drawnOver(mapOnly, all, mapView, control));
        }
        controller.showZoomButtons(false);
        controller.showFindMeButton(false);
        controller.showJamsButton(false);
        controller.showScaleView(false);
        // idle runs pending main-looper work before the visibility check and the new drawing.
        MapTestSupport.idle();
        all = MapTestSupport.draw(mapView);
        for (View control : controls) {
            // Hidden controls are GONE and leave their rectangles exactly as the map alone draws
            // them.
            assertEquals(View.GONE, control.getVisibility());
            assertFalse(drawnOver(mapOnly, all, mapView, control));
        }
        controller.showZoomButtons(true);
        controller.showFindMeButton(true);
        controller.showJamsButton(true);
        controller.showScaleView(true);
        MapTestSupport.idle();
        all = MapTestSupport.draw(mapView);
        for (View control : controls) {
            assertTrue(drawnOver(mapOnly, all, mapView, control));
        }

        // Zoom buttons step the zoom and are disabled at the ends; the scale text follows.
        controller.setZoomCurrent(16);
        // The test waits until the scale text is set, then keeps it to compare with the text at
        // 17.
        MapTestSupport.waitFor("scale at 16", () -> scale.getText().length() > 0);
        final String scaleAt16 = scale.getText().toString();
        assertTrue(controller.zoomInButton.performClick());
        // From 16, one click reaches 17, the top zoom, which must also disable zoom in.
        MapTestSupport.waitFor("zoom 17", () -> controller.getZoomCurrent() == 17 && !controller.zoomInButton.isEnabled());
        MapTestSupport.waitFor("scale at 17", () -> !scale.getText().toString().equals(scaleAt16));
        // From 2, one zoom-out click reaches 1, the bottom, which disables zoom out and leaves
        // zoom in enabled.
        controller.setZoomCurrent(2);
        controller.zoomOutButton.performClick();
        MapTestSupport.waitFor("zoom 1", () -> controller.getZoomCurrent() == 1 && !controller.zoomOutButton.isEnabled());
        assertTrue(controller.zoomInButton.isEnabled());

        // The jams button turns jams on; find me asks where the device's cell is.
        controller.semaphoreButton.performClick();
        // Clicking semaphoreButton must make jams visible.
        assertTrue(controller.isJamsVisible());
        TelephonyManager telephony = (TelephonyManager) activity.get().getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony shadow reports this operator and a GSM cell with LAC 7701 and cell id
        // 10001.
        shadowOf(telephony).setNetworkOperator("25001");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7701, 10001);
        shadowOf(telephony).setCellLocation(cell);
        // Requests are counted first, so only a request sent after the click and carrying
        // cellid=10001 satisfies the wait.
        final int asked = MapTestSupport.server().getRequests().size();
        controller.findMeButton.performClick();
        MapTestSupport.waitFor("cell location asked", () -> MapTestSupport.countRequests(asked, "cellid=10001") > 0);
        MapTestSupport.close(activity);
    }

    @Test
    public void surfaceMadeAgainBeforeTheRenderThreadQuitsIsDrawnOn() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        MapView mapView = new MapView(activity.get(), null, false);
        MapTestSupport.show(activity, mapView, 256, 256);
        final MapSurfaceView surfaceMap = (MapSurfaceView) mapView.getChildAt(0);
        SurfaceHolder holder = surfaceMap.getHolder();
        // Only surfaceCreated is called here; no surfaceChanged follows.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceMap).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The render thread is busy while the surface goes and comes back, so its QUIT waits.
        final CountDownLatch busy = new CountDownLatch(1);
        ((Handler) ReflectionHelpers.getField(surfaceMap, "handler")).post(() -> {
            // The posted task blocks the handler's thread on the latch, so any work the surface
            // callbacks post lines up behind it; an interrupt ends the wait early.
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        // Destroy and then create reach each callback while the thread is blocked, so both arrive
        // before the earlier work finishes.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceMap).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
            callback.surfaceCreated(holder);
        }
        // Releasing the latch lets the queued work run in order; without this call the handler's
        // thread stays blocked and the wait below cannot pass.
        busy.countDown();
        // The view's invalidate field is read directly, and the wait passes once it is false,
        // which the test takes as a draw on the re-created surface.
        MapTestSupport.waitFor("redrawn on the new surface", () -> !surfaceMap.invalidate);
        for (SurfaceHolder.Callback callback : shadowOf(surfaceMap).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        MapTestSupport.close(activity);
    }

    @Test
    public void controlsWithoutTheJamsButtonStillMakeAMap() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Controls as an app's layout without the optional jams button: an id-less view is left in its place.
        activity.get().getLayoutInflater().setFactory2(new LayoutInflater.Factory2() {
            // Any tag whose name ends in JamsButton becomes a plain View with no id; returning
            // null for other names lets the inflater create them as usual.
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                return name.endsWith("JamsButton") ? new View(context) : null;
            }

            // The older Factory entry point forwards with no parent, so both entry points give the
            // same views.
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        });
        // The factory must be set before the MapView is built, because the assertions right after
        // construction already see its effect on the controls.
        MapView mapView = new MapView(activity.get(), null, true);
        // With no view carrying the jams button's id the controller leaves semaphoreButton null,
        // while the other controls are still found.
        assertNull(mapView.getMapController().semaphoreButton);
        assertNotNull(mapView.getMapController().zoomInButton);
        // Showing and closing the map must not throw when the jams button is absent.
        MapTestSupport.show(activity, mapView, 256, 256);
        MapTestSupport.close(activity);
    }
}
