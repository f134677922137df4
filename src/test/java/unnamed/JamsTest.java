/*
 * Runs the traffic-jam overlay and its button on a map shown under Robolectric. It checks drawn
 * track colours, the button's level and text, requests per zoom, the blink after a failed download
 * and restyling for night mode. Jams are switched on by clicking the button or through
 * MapController.setJamsVisible. MapTestSupport.waitFor then polls, because tracks, styles and the
 * informer arrive through downloads and queued messages. The button's level selects its background
 * from drawables: 3 shows the informer, 4 is off and 5 blinks after a failed download.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.LevelListDrawable;
import android.view.View;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapTestSupport;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.jams.JamsButton;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

@RunWith(RobolectricTestRunner.class)
public class JamsTest {

    /** The stand-in's line colours for speeds under 20 km/h and from 40 km/h. */
    private static final int SLOW_COLOR = 0xffe03020;
    private static final int FAST_COLOR = 0xff40b040;

    private static JamsButton jamsButton(MapView mapView) {
        // The semaphore view in the map's layout is the jams button.
        return (JamsButton) mapView.findViewById(R.id.ymk_semaphore);
    }

    /**
     * Whether a pixel within two pixels across a line through the point (vertical or horizontal)
     * has the colour, allowing for the tiles' 16-bit colours.
     */
    private static boolean lineHasColor(Bitmap bitmap, ScreenPoint point, boolean vertical, int color) {
        for (int d = -2; d <= 2; d++) {
            // For a vertical line the samples move across it in x; for a horizontal line they move
            // in y. The point's coordinates are truncated, not rounded.
            int c = bitmap.getPixel((int) point.getX() + (vertical ? d : 0), (int) point.getY() + (vertical ? 0 : d));
            // A 16-bit RGB565 pixel loses up to 7 of red and blue and up to 3 of green, so a
            // tolerance of 12 per channel still matches.
            if (Math.abs(Color.red(c) - Color.red(color)) <= 12 && Math.abs(Color.green(c) - Color.green(color)) <= 12
                    && Math.abs(Color.blue(c) - Color.blue(color)) <= 12) {
                return true;
            }
        }
        return false;
    }



    @Test
    public void jamsButtonShowsTracksInTheirStyleColoursAndTheInformerThenHidesThem() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        MapView mapView = MapTestSupport.mapView(activity);
        MapController controller = mapView.getMapController();
        final View map = mapView.getChildAt(0);
        final JamsButton button = jamsButton(mapView);
        // The position and zoom are fixed before the screen points are taken, so those points stay
        // valid for the whole test.
        controller.setPositionNoAnimationTo(new GeoPoint(55.71, 37.61), 12);

        // In this view the stand-in has a track along longitude 37.6 at 14 km/h and one along
        // latitude 55.7 at 50 km/h, and an informer of 1 point, green.
        final ScreenPoint slow = controller.getScreenPoint(new GeoPoint(55.72, 37.6));
        final ScreenPoint fast = controller.getScreenPoint(new GeoPoint(55.70, 37.63));
        button.performClick();
        MapTestSupport.waitFor("jam tracks drawn", () -> {
            Bitmap bitmap = MapTestSupport.draw(map);
            return lineHasColor(bitmap, slow, true, SLOW_COLOR) && lineHasColor(bitmap, fast, false, FAST_COLOR);
        });
        // Level 3 comes only after the informer answer; the test then checks its text and
        // background.
        MapTestSupport.waitFor("informer on the button", () -> button.level == 3);
        assertEquals("1", button.getText().toString());
        assertSame(button.drawables[3], button.getBackground());

        button.performClick();
        MapTestSupport.waitFor("jam tracks gone", () -> {
            Bitmap bitmap = MapTestSupport.draw(map);
            return !lineHasColor(bitmap, slow, true, SLOW_COLOR) && !lineHasColor(bitmap, fast, false, FAST_COLOR);
        });
        // Switching off returns the button to level 4 with empty text.
        MapTestSupport.waitFor("button off", () -> button.level == 4);
        assertEquals("", button.getText().toString());

        MapTestSupport.close(activity);
    }

    @Test
    public void failedJamsDownloadMakesTheButtonBlink() throws IOException {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        MapView mapView = new MapView(activity.get(), null, true);
        final boolean[] started = new boolean[1];
        // The test waits for the startup answer so that the proxy change below affects only the
        // jams download that follows.
        mapView.getMapController().getStartupController().addStartupListener(config -> started[0] = true);
        MapTestSupport.show(activity, mapView, 256, 256);
        MapTestSupport.waitFor("startup", () -> started[0]);
        final JamsOverlay jams = mapView.getMapController().getJams();
        JamsButton button = jamsButton(mapView);

        String port = System.getProperty("http.proxyPort");
        // Pointing the proxy at a closed port makes the connection fail; the old value is restored
        // in finally even if the wait times out.
        System.setProperty("http.proxyPort", String.valueOf(MapTestSupport.closedPort()));
        try {
            button.performClick();
            MapTestSupport.waitFor("failed jams download", () -> jams.isDownloadFailed());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // idle runs the queued messages that switch the button to its blinking level.
        MapTestSupport.idle();
        assertEquals(5, button.level);
        LevelListDrawable blink = (LevelListDrawable) button.drawables[5];
        assertSame(blink, button.getBackground());
        // The blink drawable toggles between levels 1 and 0 every 750 ms, as the two waits show.
        assertEquals(1, blink.getLevel());
        MapTestSupport.later(750);
        assertEquals(0, blink.getLevel());
        MapTestSupport.later(750);
        assertEquals(1, blink.getLevel());

        MapTestSupport.close(activity);
    }

    @Test
    public void tracksAreAskedForOnlyFromZoom4() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        MapController controller = MapTestSupport.mapView(activity).getMapController();
        final JamsOverlay jams = controller.getJams();
        GeoPoint moscow = new GeoPoint(55.71, 37.61);
        controller.setPositionNoAnimationTo(moscow, 12);
        controller.setJamsVisible(true);
        // The download at zoom 12 also brings the styles, so the later showing at zoom 3 has them
        // at hand.
        MapTestSupport.waitFor("jam tracks at zoom 12", () -> jams.jamsByZoom[12] != null);
        controller.setJamsVisible(false);

        // Shown again at zoom 3 with the styles at hand: nothing is asked for (a request would be
        // queued at once, before the one for zoom 4).
        final int from = MapTestSupport.server().getRequests().size();
        controller.setPositionNoAnimationTo(moscow, 3);
        controller.setJamsVisible(true);
        controller.setPositionNoAnimationTo(moscow, 4);
        MapTestSupport.waitFor("jam tracks asked for", () -> MapTestSupport.countRequests(from, "/jamsvec?zoom=4&") > 0);
        // The check at zoom 4 runs first; because requests are queued in order, a zoom 3 request
        // would already be recorded by the time it passes.
        assertEquals(0, MapTestSupport.countRequests(from, "/jamsvec?zoom=3&"));

        MapTestSupport.close(activity);
    }

    @Test
    public void jamsButtonShownAgainDrawsItsInformerAtOnce() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        MapView mapView = MapTestSupport.mapView(activity);
        mapView.getMapController().setPositionNoAnimationTo(new GeoPoint(55.71, 37.61), 12);
        final JamsButton button = jamsButton(mapView);
        // onClick is called directly, so switching happens on this thread without going through
        // the view's click handling.
        button.onClick(button);
        MapTestSupport.waitFor("informer on the button", () -> button.level == 3);

        // Hidden, the overlay's update draws the button off; shown again, the click draws the informer.
        button.onClick(button);
        // After the overlay's update has run while hidden, the button is at level 4.
        MapTestSupport.idle();
        assertEquals(4, button.level);
        button.onClick(button);
        // Without any wait, the click that shows jams again sets the informer background and its
        // text.
        assertSame(button.drawables[3], button.getBackground());
        assertEquals("1", button.getText().toString());
        MapTestSupport.close(activity);
    }

    @Test
    public void aNightSwitchRestylesTheTracksOfEveryJamsTile() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        MapController controller = MapTestSupport.mapView(activity).getMapController();
        final JamsOverlay jams = controller.getJams();
        controller.setJamsVisible(true);
        MapTestSupport.waitFor("jam tracks at zoom 12", () -> jams.jamsByZoom[12] != null);
        // The activity is closed, but the jams overlay and its styles stay in use for the direct
        // drawing below.
        MapTestSupport.close(activity);

        // Jams at zooms 15 and 16, each with a track without speed, styled by its id; both drawn by day.
        TileOverlayLayer layer = new TileOverlayLayer(jams);
        Canvas canvas = new Canvas(Bitmap.createBitmap(128, 128, Bitmap.Config.RGB_565));
        Tile[] tiles = new Tile[2];
        JamTrack[] tracks = new JamTrack[2];
        for (int i = 0; i < 2; i++) {
            tracks[i] = new JamTrack(1, -1, 1, 4);
            tracks[i].addPoint(new GeoPoint(55.71, 37.60));
            tracks[i].addPoint(new GeoPoint(55.72, 37.60));
            JamsTile jamsTile = new JamsTile(15 + i, 0, 0, 1 << 30, 1 << 30);
            jamsTile.tracks[0] = tracks[i];
            jamsTile.trackCount = 1;
            jams.jamsByZoom[15 + i] = jamsTile;
            // Each tile has the zoom of its jams entry, 15 or 16, so the layer draws that entry's
            // single track.
            tiles[i] = new Tile(controller.getContext(), 0, 0, 0, 15 + i, 1, "map", false, false);
            // Drawing by day gives each track its day style.
            layer.drawTile(tiles[i], canvas);
        }
        controller.setNightMode(true);
        // After the night switch, zoom 16 is drawn before 15, so both tracks must pick up the
        // night style, not only the most recently drawn one.
        layer.drawTile(tiles[1], canvas);
        layer.drawTile(tiles[0], canvas);
        Object night = jams.getStyles().overflowStyles.get(101);
        // Both tracks must hold the very same style object from the overflow table.
        assertSame(night, tracks[1].styles);
        assertSame(night, tracks[0].styles);
    }
}
