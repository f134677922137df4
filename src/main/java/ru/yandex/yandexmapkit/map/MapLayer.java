package ru.yandex.yandexmapkit.map;

import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import unnamed.ConfigHandler;
import unnamed.XmlReader;

/**
 * One map layer: the name its tiles are requested by, its id and shown name, the version of its
 * tiles, whether it is a service layer (jams) drawn over the others, its tile size, whether it
 * may be shown in night colours, and whether it came from a custom layer file. Lists of layers are
 * read from and written to the map_layers form of the startup config.
 */
public class MapLayer {

    public final String requestName;
    public final int layerId;
    public final String name;
    public final int version;
    public final boolean isService;
    public final int sizeInPixels;
    public final boolean isAllowNightMode;
    /**
     * Not final, so it can be set after the layer is read, and toXml never writes it.
     */
    public boolean isCustom;

    public MapLayer(String requestName, int layerId, String name, int version, boolean isService,
            int sizeInPixels, boolean isAllowNightMode) {
        this.requestName = requestName;
        this.layerId = layerId;
        this.name = name;
        this.version = version;
        this.isService = isService;
        this.sizeInPixels = sizeInPixels;
        this.isAllowNightMode = isAllowNightMode;
    }

    /**
     * Reads the layers of a map_layers file in the platform charset (the one toXml's text is saved
     * in) and closes the stream. Returns null when the file is not well-formed XML.
     */
    public static List parse(InputStream inputStream) {
        ConfigHandler handler = new ConfigHandler();
        try {
            // No charset is named, so the platform default is used, the same one toXml's text is
            // saved in.
            XmlReader.parse(handler, new InputStreamReader(inputStream));
        } catch (RuntimeException e) {
            // A read that fails part way gives null, never a partial list.
            return null;
        } finally {
            try {
                // Closed on success and on failure alike. A failing close is ignored because the
                // layers are already read by then.
                inputStream.close();
            } catch (IOException e) {
            }
        }
        return handler.layers;
    }

    /**
     * Reads the layers of a map_layers xml resource and closes the parser. Returns null when the
     * resource cannot be read.
     */
    public static List parse(XmlResourceParser parser) {
        ConfigHandler handler = new ConfigHandler();
        try {
            XmlReader.parse(handler, parser);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The parser is closed on both paths, so the resource is never left open.
            parser.close();
        }
        return handler.layers;
    }

    /**
     * Writes the layers in the map_layers form that parse reads back. An absent request or name
     * is left out, so it reads back as absent.
     */
    public static String toXml(List layers) {
        StringBuffer xml = new StringBuffer();
        xml.append("<map_layers>\n");
        Iterator itr = layers.iterator();
        while (itr.hasNext()) {
            MapLayer layer = (MapLayer) itr.next();
            xml.append("    <l");
            if (layer.requestName != null) {
                xml.append(" request=\"").append(escape(layer.requestName)).append('"');
            }
            xml.append(" id=\"").append(layer.layerId).append('"');
            if (layer.name != null) {
                xml.append(" name=\"").append(escape(layer.name)).append('"');
            }
            xml.append(" ver=\"").append(layer.version).append('"');
            // The two flags are spelled differently: service as 1 or 0, night mode as yes or no.
            xml.append(" service=\"").append(layer.isService ? 1 : 0).append('"');
            xml.append(" size_in_pixels=\"").append(layer.sizeInPixels).append('"');
            xml.append(" allows_night_mode=\"").append(layer.isAllowNightMode ? "yes" : "no").append('"');
            xml.append(" />\n");
        }
        xml.append("</map_layers>\n");
        return xml.toString();
    }

    /**
     * Escapes the characters that would break a double-quoted attribute. For example, A&B "x"
     * becomes A&amp;B &quot;x&quot;. The apostrophe stays as it is because attributes use double
     * quotes. The value must not be null; toXml only passes values it has checked.
     */
    private static String escape(String value) {
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
            case '&':
                escaped.append("&amp;");
                break;
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            default:
                escaped.append(ch);
                break;
            }
        }
        return escaped.toString();
    }
}
