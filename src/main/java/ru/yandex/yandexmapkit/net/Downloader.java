/*
 * Coordinates network downloads through the DownloadWorker that each instance creates, while
 * static fields hold process-wide settings: the server config, the client id and its bytes, and a
 * gate state. Requests go through downloadProccess, which asks the handler to build a job and then
 * either queues it on the worker or finishes the handler at once when the gate is closed.
 * getServer reads URLs from the config once setConfig has supplied one, and falls back to
 * ServerConfig.getHost() otherwise. Static helpers build a multipart body around the fixed
 * boundary, and XOR a buffer in place before taking its CRC32.
 */
package ru.yandex.yandexmapkit.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;

import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Utils;

import unnamed.GeoCodeDownloadHandler;
import unnamed.DownloadWorker;
import unnamed.ConfigHandler;
import unnamed.ServerConfig;

public final class Downloader {
    /**
     * Each multipart part starts with "--" plus these bytes, and the body ends with "--", these
     * bytes, then "--".
     */
    public static final byte[] boundary = new byte[]{'e', 'd', 'g', 'e', '_', 'h', 'e', 'r', 'e'};
    public static ConfigHandler config = null;
    private static String uuid = null;
    private static byte[] uuidBytes = null;
    /**
     * Static and shared by every instance; 0 lets downloadProccess queue only priority
     * Integer.MIN_VALUE or forced jobs, and reset moves it to 1 without a config or 2 with one.
     */
    protected static int state = 0;
    private final DownloadWorker manager;
    private Context context;
    private String url;

    public Context getContext() {
        return this.context;
    }

    public Downloader(Context context, String url) {
        this.context = context;
        this.url = url;
        this.manager = new DownloadWorker(this);
    }

    public void start() {
        this.manager.resume();
    }

    public static String getUUID() {
        return uuid;
    }

    public static byte[] getUUIDBytes() {
        return uuidBytes;
    }

    public static void setUUID(String id) {
        // An id of four characters or fewer after trimming is ignored and any earlier id is kept;
        // for example " abcd " trims to four characters and is dropped. The bytes use the platform
        // default charset.
        if (id != null && id.trim().length() > 4) {
            uuid = id.trim();
            uuidBytes = uuid.getBytes();
        }
    }

    public static void setConfig(ConfigHandler cfg) {
        if (cfg != null) {
            config = cfg;
            // An id already set, for example through setUUID, takes precedence over the one in the
            // config.
            if (getUUID() == null) {
                setUUID(cfg.uuid);
            }
        }
    }

    public void reset() {
        setState(config == null ? 1 : 2);
        if (this.manager != null) {
            this.manager.allowAllJobs();
        }
    }

    public static String getMapServer() {
        return getServer(1);
    }

    /**
     * Looks up the service name at index n and falls back to index 0, then to
     * ServerConfig.getHost(); a URL of four characters or fewer counts as missing. In mobile API
     * mode "/mapkit" is appended only to configured URLs, not to the fallback host. n must be a
     * valid index into serviceNames, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static String getServer(int n) {
        String url;
        if (config != null) {
            url = (String) config.params.get(ConfigHandler.serviceNames[n]);
            if (url != null && url.length() > 4) {
                return ServerConfig.isMobileApi() ? url + "/mapkit" : url;
            } else {
                url = (String) config.params.get(ConfigHandler.serviceNames[0]);
                if (url != null && url.length() > 4) {
                    return ServerConfig.isMobileApi() ? url + "/mapkit" : url;
                }
            }
        }
        return ServerConfig.getHost();
    }

    public void setState(int state) {
        Downloader.state = state;
        if (this.manager != null) {
            this.manager.getThread();
        }
    }

    /**
     * The job is built before the checks, so onCreateDownloadJob always runs. While state is 0,
     * only priority Integer.MIN_VALUE or a forced job gets queued; otherwise the handler is finished
     * at once with a fresh job. A null job with a worker present and the gate passed is dropped
     * without a callback.
     */
    public void downloadProccess(DownloadHandler handler, int priority) {
        DownloadWorker mngr = this.manager;
        DownloadJob job = handler.onCreateDownloadJob(priority);
        if (mngr == null || (state == 0 && priority != Integer.MIN_VALUE && (job == null || !job.isForced()))) {
            handler.onFinishDownload(new DownloadJob(priority, handler), true);
        } else if (job != null) {
            mngr.enqueue(job);
            mngr.getThread();
        }
    }

    public void getGeoCode(GeoCodeListener listener, GeoPoint geoPoint) {
        // Geocoding uses priority 1, so while state is 0 it is queued only if the handler's job is
        // forced.
        downloadProccess(new GeoCodeDownloadHandler(listener, geoPoint), 1);
    }

    /**
     * The loop is driven by names; types (when not null) and values must be at least as long. A
     * null or "" type omits the Content-Type line. Null values, or any exception raised while
     * writing, yields null. An empty names array gives only the closing delimiter.
     */
    public static byte[] buildMultipartBody(String[] names, String[] types, byte[][] values) {
        if (values == null) {
            return null;
        }
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            for (int i = 0; i < names.length; i++) {
                os.write('-');
                os.write('-');
                os.write(boundary);
                os.write("\r\nContent-Disposition: form-data; name=\"".getBytes());
                os.write(names[i].getBytes());
                os.write('\"');
                if (!(types == null || types[i].equals(""))) {
                    os.write("\r\nContent-Type: ".getBytes());
                    os.write(types[i].getBytes());
                }
                os.write("\r\n\r\n".getBytes());
                os.write(values[i]);
                os.write("\r\n".getBytes());
            }
            os.write('-');
            os.write('-');
            os.write(boundary);
            os.write("--\r\n".getBytes());
            return os.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Changes src in place by XOR with the key repeated cyclically; for example, with 5 source
     * bytes and a 2-byte key, key indices 0,1,0,1,0 are used. The CRC32 is taken over the changed
     * bytes. An empty src is hashed unchanged; an empty key with a non-empty src throws at key[0].
     */
    public static long xorAndHash(byte[] src, byte[] key) {
        int i = 0;
        int count = src.length;
        int keyIndex = 0;
        int lastKeyIndex = key.length - 1;
        while (i < count) {
            src[i] = (byte) (src[i] ^ key[keyIndex]);
            if (keyIndex == lastKeyIndex) {
                keyIndex = 0;
            } else {
                keyIndex++;
            }
            i++;
        }
        return Utils.crc32(src);
    }

    public static ConfigHandler getConfig() {
        return config;
    }

    public static int getState() {
        return state;
    }

    public void stop() {
        if (this.manager != null) {
            this.manager.stop();
        }
    }

    public String getUrl() {
        return this.url;
    }
}
