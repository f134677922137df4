/*
 * Robolectric tests of reverse geocoding through the map's downloader. Answer records what reached
 * the listener in volatile fields, because the callback may run on another thread while geoCode
 * polls answered on the test thread. Each test waits for the start-up config before it asks. It
 * then checks three outcomes: a list led by a house, an empty list for open ocean, or
 * onGeoCodeFailed when the proxy port points at a port with nothing listening.
 */
package ru.yandex.yandexmapkit.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.yandex.yandexmapkit.MapTestSupport;
import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

@RunWith(RobolectricTestRunner.class)
public class GeoCodeTest {

    /** Keeps what reached the listener; "failed" when onGeoCodeFailed was called. */
    private static final class Answer implements GeoCodeListener {
        volatile List geoCodes;
        volatile boolean failed;
        /**
         * Both callbacks set answered last, after the field the test reads. So once answered is
         * seen, geoCodes or failed has already been written.
         */
        volatile boolean answered;

        public void onFinishGeoCode(List geoCodes) {
            this.geoCodes = geoCodes;
            answered = true;
        }

        public void onGeoCodeFailed() {
            failed = true;
            answered = true;
        }
    }

    /** Asks the map's downloader for the address at the point and waits for the listener. */
    private static Answer geoCode(ActivityController<Activity> activity, double lat, double lon) {
        final Answer answer = new Answer();
        MapTestSupport.mapView(activity).getMapController().getDownloader().getGeoCode(answer, new GeoPoint(lat, lon));
        // Returns as soon as either callback has run; the caller checks which one it was.
        MapTestSupport.waitFor("geocode answer", () -> answer.answered);
        return answer;
    }


    @Test
    public void addressAtAPointReachesTheListener() {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        // Geocoding is asked for only once Downloader.getConfig() is non-null.
        MapTestSupport.waitFor("startup config", () -> Downloader.getConfig() != null);

        // Next to the stand-in's house "Tverskaya street, 13": the house first, in Moscow.
        Answer answer = geoCode(activity, 55.7617, 37.6090);
        assertFalse(answer.failed);
        GeoCode house = (GeoCode) answer.geoCodes.get(0);
        assertEquals(GeoCode.OBJECT_KIND_HOUSE, house.getKind());
        assertEquals("Moscow, Tverskaya street, 13", house.getDisplayName());
        assertEquals(16, house.getZoomid());
        // The returned point differs from the query by 0.0001 in each coordinate, so the result
        // carries the house's own position and not the point asked for.
        assertEquals(55.7616, house.getGeoPoint().getLat(), 1e-6);
        assertEquals(37.6089, house.getGeoPoint().getLon(), 1e-6);
        // The request URI carries latitude then longitude, each with six decimals.
        assertTrue(MapTestSupport.countRequests(0, "/geocode?lat=55.761700&lon=37.609000") > 0);

        MapTestSupport.close(activity);
    }

    @Test
    public void noPlaceAndFailedDownloadReachTheListenerAsSuch() throws IOException {
        ActivityController<Activity> activity = MapTestSupport.showMap(256, 256);
        MapTestSupport.waitFor("startup config", () -> Downloader.getConfig() != null);

        // In the ocean, far from every place: an answer naming none.
        Answer nowhere = geoCode(activity, 0.5, -30.5);
        assertFalse(nowhere.failed);
        assertTrue(nowhere.geoCodes.isEmpty());

        // The service unreachable: after the last attempt the listener hears of the failure.
        String port = System.getProperty("http.proxyPort");
        // closedPort gives a port with nothing listening, so every attempt fails and, after the
        // last one, the listener gets onGeoCodeFailed.
        System.setProperty("http.proxyPort", String.valueOf(MapTestSupport.closedPort()));
        Answer failed;
        try {
            failed = geoCode(activity, 55.7617, 37.6090);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertTrue(failed.failed);
        // On failure onFinishGeoCode is never called, so geoCodes keeps its initial null.
        assertNull(failed.geoCodes);

        MapTestSupport.close(activity);
    }
}
