/*
 * Feeds startup XML through XmlReader into a fresh ConfigHandler and checks the fields it fills:
 * uuid, query hosts keyed by their type attribute, map layers, zoom ranges per object, the error
 * flag and the changelog labels. Every test parses into its own handler, so no state carries over
 * from one test to the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.yandex.yandexmapkit.map.MapLayer;

@RunWith(RobolectricTestRunner.class)
public class ConfigHandlerTest {

    /**
     * Parses the whole string synchronously; the handler's fields can be read as soon as this
     * returns.
     */
    private static ConfigHandler parse(String xml) {
        ConfigHandler handler = new ConfigHandler();
        XmlReader.parse(handler, new StringReader(xml));
        return handler;
    }

    @Test
    public void startupConfigGivesUuidHostsLayersAndZoomRanges() {
        ConfigHandler config = parse("<startup><uuid>abcdef123</uuid>"
                + "<query_hosts><host type=\"geocode\">http://geo.example</host></query_hosts>"
                + "<objectshowintervals><interval object=\"semaphores\" min_zoom=\"5\" max_zoom=\"10\"/>"
                + "</objectshowintervals><map_layers>"
                + "<l request=\"map\" id=\"1\" name=\"Map\" ver=\"3\" service=\"0\" size_in_pixels=\"128\"/>"
                + "<l request=\"trf\" id=\"7\" name=\"Jams\" service=\"1\" allows_night_mode=\"no\"/>"
                + "</map_layers></startup>");

        assertFalse(config.hasError);
        assertEquals("abcdef123", config.uuid);
        assertEquals("http://geo.example", config.params.get("geocode"));
        assertEquals(2, config.layers.size());
        MapLayer map = (MapLayer) config.layers.get(0);
        MapLayer jams = (MapLayer) config.layers.get(1);
        assertEquals("map", map.requestName);
        assertEquals(3, map.version);
        // The service attribute "0" gives false and "1" gives true.
        assertFalse(map.isService);
        assertTrue(jams.isService);
        // A layer without a ver attribute gets version -1.
        assertEquals(-1, jams.version);
        assertFalse(jams.isAllowNightMode);

        // Both bounds are inclusive; objects without a range are allowed at every zoom.
        assertFalse(config.isZoomAllowed("semaphores", 4));
        assertTrue(config.isZoomAllowed("semaphores", 5));
        assertTrue(config.isZoomAllowed("semaphores", 10));
        assertFalse(config.isZoomAllowed("semaphores", 11));
        assertTrue(config.isZoomAllowed("scaleline", 1));
    }

    @Test
    public void errorAnswerIsMarkedAndLayerWithoutIdIsDropped() {
        // An error element anywhere in the answer sets hasError.
        assertTrue(parse("<startup><error>bad request</error></startup>").hasError);

        ConfigHandler config = parse("<startup><map_layers>"
                + "<l request=\"map\" id=\"1\" name=\"Map\"/><l request=\"sat\" id=\"x\" name=\"Sat\"/>"
                + "</map_layers></startup>");
        // The layer whose id is "x" is not a number and is dropped; only the one with id 1
        // remains.
        assertEquals(1, config.layers.size());
    }

    @Test
    public void changelogChangesBecomeLabelsWithTheirVersions() {
        ConfigHandler config = parse("<startup><changelog><changes version=\"3\">Night mode</changes>"
                + "<changes version=\"4\">Jams</changes></changelog></startup>");
        assertEquals(Arrays.asList("Night mode", "Jams"), config.labels);
        // Labels and their versions come out in document order, as parallel lists with the
        // versions as integers.
        assertEquals(Arrays.asList(3, 4), config.labelIds);
    }
}
