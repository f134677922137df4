/*
 * Builds a startup request, hands it to a native component, and passes the parsed reply to the
 * downloader and to registered listeners. resume() creates the native handle only when none exists
 * (0 means none) and sends a request at once. pause() shuts the handle down and zeroes it, so the
 * next resume() sends a fresh request. The request is a string buffer: host, UUID and locale, then
 * a count and that many key/value string pairs. onStartupReady() reads a length-prefixed byte
 * block, parses it with the replaceable StartupParser, and acts only on a reply without error.
 */
package ru.yandex.yandexmapkit;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.yandex.core.CoreApplication;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.Utils;

import unnamed.ByteBufferWriter;
import unnamed.ConfigHandler;
import unnamed.DeviceIdHelper;
import unnamed.LocaleHelper;
import unnamed.ServerConfig;
import unnamed.XmlReader;

public class StartupController {
    /**
     * Called only for replies whose parsed config has no error.
     */
    public interface StartupListener {
        void onStartup(ConfigHandler startup);
    }

    public static class StartupParser {
        /**
         * Decodes the bytes as UTF-8 and fills a new ConfigHandler through XmlReader.
         */
        public ConfigHandler parseStartup(byte[] data) throws UnsupportedEncodingException {
            ConfigHandler startup = new ConfigHandler();
            InputStreamReader reader =
                    new InputStreamReader(new ByteArrayInputStream(data), "UTF-8");
            XmlReader.parse(startup, reader);
            return startup;
        }
    }

    private MapController mapController;

    private Downloader downloader;

    /**
     * Duplicates are allowed; removeStartupListener() removes only the first match.
     */
    private List listeners = new ArrayList();

    private StartupParser startupParser;

    private long nativeHandle = 0;

    private native static long nativeInit(Object controller);

    private native static void nativeShutdown(long handle);

    public StartupController(MapController mapController) {
        this.mapController = mapController;
        this.downloader = mapController.getDownloader();
        this.startupParser = new StartupParser();
    }

    public void resume(HashMap startupParams) {
        // A repeated resume() without pause() does nothing, so each active period sends at most
        // one request.
        if(0==nativeHandle){
            nativeHandle = nativeInit(this);

            fetchStartup(startupParams);
        }
    }

    public void pause() {
        if (0 != nativeHandle) {
            nativeShutdown(nativeHandle);
            nativeHandle = 0;
        }
    }

    private void fetchStartup(HashMap startupParams) {
        ByteBufferWriter buffer = new ByteBufferWriter();
        String out = "startup host=" + ServerConfig.getHost();

        // These three strings come before the pair count and in this fixed order; whatever reads
        // the buffer must expect the same layout.
        buffer.writeString(ServerConfig.getHost());
        buffer.writeString(Downloader.getUUID());
        buffer.writeString(LocaleHelper.getLocaleTag(CoreApplication.getApplicationContext()));
        ArrayList keyList = new ArrayList();
        ArrayList valueList = new ArrayList();
        // Non-mobile builds send only app_version. Mobile builds send ymk_version plus app_id, and
        // also api_key and deviceid when those are non-null.
        if (!ServerConfig.isMobileApi()) {
            keyList.add("app_version");
            valueList.add(ServerConfig.getApiVersion());
        } else {
            keyList.add("ymk_version");
            valueList.add(ServerConfig.getApiVersion());

            if (null != mapController.getApiKey()) {
                keyList.add("api_key");
                valueList.add(mapController.getApiKey());
            }

            keyList.add("app_id");
            valueList.add(mapController.getContext().getPackageName());

            String deviceId = DeviceIdHelper.getDeviceId(mapController.getContext());
            if (null != deviceId) {
                keyList.add("deviceid");
                valueList.add(deviceId);
            }
        }

        keyList.add("app_platform");
        valueList.add("android");

        keyList.add("screen_w");
        // Concatenating with "" turns the int into a string, since every value is written with
        // writeString().
        valueList.add(mapController.getWidth() + "");

        keyList.add("screen_h");
        valueList.add(mapController.getHeight() + "");

        keyList.add("manufacturer");
        valueList.add(Utils.getManufacturer());

        keyList.add("model");
        valueList.add(Build.MODEL);

        keyList.add("os_version");
        valueList.add(Build.VERSION.RELEASE);

        // Count = built-in pairs + caller pairs. Example: a non-mobile build has 7 built-ins
        // (app_version, app_platform, screen_w, screen_h, manufacturer, model, os_version); with 2
        // caller params the count is 9. startupParams must not be null.
        buffer.writeInt(keyList.size() + startupParams.size());
        for (int i = 0; i < keyList.size(); i++) {
            buffer.writeString((String) keyList.get(i));
            buffer.writeString((String) valueList.get(i));
        }
        // Caller pairs follow the built-ins; a caller key equal to a built-in one is sent twice,
        // not replaced.
        for (Iterator it = startupParams.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            buffer.writeString((String) e.getKey());
            buffer.writeString((String) e.getValue());
        }
        // Runs only from resume() right after nativeInit(), so nativeHandle is nonzero here.
        fetchStartup(nativeHandle, buffer.buffer);
    }


    /**
     * Reads a 4-byte int length from the buffer's current position, then exactly that many bytes
     * of XML.
     */
    public void onStartupReady(ByteBuffer byteBuffer) {
        ByteBufferWriter buffer = new ByteBufferWriter(byteBuffer);
        byte[] data = new byte[buffer.buffer.getInt()];
        buffer.buffer.get(data);
        ConfigHandler startup;
        try {
            startup = startupParser.parseStartup(data);
        } catch (IOException exc) {
            // A reply that fails to parse is dropped: the downloader is left unchanged and no
            // listener is called.
            return;
        }

        if (!startup.hasError) {
            Downloader.setConfig(startup);
            // The downloader's state is set to 1 when there is no UUID and to 2 otherwise, and
            // then reset.
            downloader.setState(Downloader.getUUID() == null ? 1 : 2);
            downloader.reset();
            // Iterates over a copy, so a listener can add or remove listeners inside onStartup().
            Iterator it = new ArrayList(listeners).iterator();
            while (it.hasNext()) {
                StartupListener listener = (StartupListener) it.next();
                listener.onStartup(startup);
            }
        }
    }

    private native static void fetchStartup(long handle, ByteBuffer byteBuffer);

    public void setStartupParser(StartupParser startupParser) {
        // The replacement parser is used for every reply that arrives afterwards.
        this.startupParser = startupParser;
    }

    public void addStartupListener(StartupListener listener) {
        listeners.add(listener);
    }

    public void removeStartupListener(StartupListener listener) {
        listeners.remove(listener);
    }
}
