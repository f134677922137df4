/*
 * Robolectric tests of map start-up and of the downloader before start-up. The first test shows a
 * map with one extra start-up parameter and finds the start-up request among the URIs the test
 * server recorded. It then checks the layers the controller holds against those saved to
 * config/system.xml in the file cache. After the activity is closed, it checks that the
 * downloader's UUID sits in the shared preferences. The second test runs downloadProccess in state
 * 0 with a handler that creates no job, and restores the shared downloader state afterwards.
 */
package ru.yandex.yandexmapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void startupConfigFromTheServiceSetsUuidAndLayers() throws Exception {
        // setup() takes the activity through create, start and resume, so it can host the map view
        // built next.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        MapView mapView = new MapView(activity.get(), null, true);
        MapController controller = mapView.getMapController();
        HashMap params = new HashMap();
        params.put("test_param", "42");
        controller.setExtraStartupParams(params);
        // Showing the map sends the start-up request. The loop below keeps the last recorded URI
        // that holds "/startup?", so if start-up ran twice the newest request is checked.
        MapTestSupport.show(activity, mapView, 256, 256);

        String startup = null;
        for (String uri : MapTestSupport.server().getRequests()) {
            if (uri.contains("/startup?")) {
                startup = uri;
            }
        }
        assertNotNull(startup);
        assertTrue(startup, startup.contains("test_param=42"));

        // The service's layers (version 2) replace the bundled ones (version 1) and are saved.
        List layers = controller.getListMapLayer();
        assertEquals(2, layers.size());
        assertEquals(2, ((MapLayer) layers.get(0)).version);
        // The saved file is read with the same parser as the bundled layers. It must hold three
        // entries while the controller lists two, so the file and the list are compared by count
        // only.
        File system = new File(MapController.getFileCache().getCacheDir(), "config/system.xml");
        List saved = MapLayer.parse(new FileInputStream(system));
        assertEquals(3, saved.size());

        MapTestSupport.close(activity);
        // The UUID is checked after the activity is closed, so it must have been written under
        // MapController.PREF_UUID in the private preferences named MapController.PREFS_NAME.
        String uuid = Downloader.getUUID();
        assertNotNull(uuid);
        assertEquals(uuid, activity.get().getSharedPreferences(MapController.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(MapController.PREF_UUID, null));
    }

    @Test
    public void beforeStartupARequestForNothingIsFinishedAtOnce() {
        Downloader downloader = new Downloader(RuntimeEnvironment.getApplication(), null);
        // A one-element array lets the anonymous handler pass its result out, because locals it
        // captures cannot be reassigned.
        final boolean[] finished = new boolean[1];
        // The state is read through the static Downloader.getState(), so it is shared beyond this
        // downloader. It is put back in finally so that state 0 does not leak into later tests.
        int state = Downloader.getState();
        downloader.setState(0);
        try {
            // The handler returns no job. The assertion after the try passes only if
            // onFinishDownload has run with lastAttempt true before downloadProccess returns.
            downloader.downloadProccess(new DownloadHandler() {
                public DownloadJob onCreateDownloadJob(int priority) {
                    return null;
                }

                public void onStartDownload(int priority) {
                }

                public boolean onFinishDownload(DownloadJob job, boolean lastAttempt) {
                    finished[0] = lastAttempt;
                    return true;
                }
            }, 1);
        } finally {
            downloader.setState(state);
        }
        assertTrue(finished[0]);
    }
}
