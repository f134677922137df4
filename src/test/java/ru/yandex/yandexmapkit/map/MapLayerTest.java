/*
 * Round-trip tests of MapLayer's XML form. The bundled layer resource parses into three layers,
 * and toXml of those parses back into a list whose toXml is the same string. Fields of the second
 * and third entries are checked. A truncated document makes parse return null rather than an empty
 * list.
 */
package ru.yandex.yandexmapkit.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.yandex.yandexmapkit.R;

@RunWith(RobolectricTestRunner.class)
public class MapLayerTest {

    @Test
    public void savedLayersReadBackAsWritten() {
        List layers = MapLayer.parse(RuntimeEnvironment.getApplication().getResources().getXml(R.xml.ymk_map_layers));
        assertEquals(3, layers.size());

        String xml = MapLayer.toXml(layers);
        List again = MapLayer.parse(new ByteArrayInputStream(xml.getBytes()));
        // Comparing the two XML strings, and not the lists, checks that writer and reader agree on
        // every field the writer emits.
        assertEquals(xml, MapLayer.toXml(again));
        MapLayer sat = (MapLayer) again.get(1);
        assertEquals(2, sat.layerId);
        assertEquals("sat", sat.requestName);
        assertFalse(sat.isAllowNightMode);
        assertTrue(((MapLayer) again.get(2)).isService);
    }

    @Test
    public void malformedFileGivesNoLayers() {
        // The input stops inside an attribute, so the XML is malformed rather than just empty.
        assertEquals(null, MapLayer.parse(new ByteArrayInputStream("<map_layers><l id=".getBytes())));
    }
}
