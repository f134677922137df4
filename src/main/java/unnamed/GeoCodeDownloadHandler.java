package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * One reverse geocoding request: asks the service's geocode host what lies at a point and hands
 * the places of its answer, or the failure, to a GeoCodeListener.
 * <p>
 * Request: &lt;geocode host&gt;/geocode?lat=..&amp;lon=.. (degrees, six decimals). Answer: UTF-8 XML
 * with one empty element per place, most precise first, for example
 * <pre>
 * &lt;geocode&gt;
 *   &lt;object kind="house" title="12" subtitle="Moscow, Tverskaya st." lat="55.757" lon="37.615" zoomid="16"/&gt;
 * &lt;/geocode&gt;
 * </pre>
 * An answer without object elements names no place; an error element anywhere makes it a failure.
 */
public final class GeoCodeDownloadHandler implements DownloadHandler {

    /** Index of "geocode" in ConfigHandler.serviceNames. */
    private static final int GEOCODE_SERVICE = 17;

    private final GeoCodeListener listener;
    private final GeoPoint geoPoint;

    public GeoCodeDownloadHandler(GeoCodeListener listener, GeoPoint geoPoint) {
        this.listener = listener;
        this.geoPoint = geoPoint;
    }

    public DownloadJob onCreateDownloadJob(int priority) {
        StringBuilder url = new StringBuilder(Downloader.getServer(GEOCODE_SERVICE));
        // Latitude goes first, then longitude, both in degrees.
        url.append("/geocode?lat=").append(Utils.doubleToString(geoPoint.getLat()));
        url.append("&lon=").append(Utils.doubleToString(geoPoint.getLon()));
        return new DownloadJob(priority, url.toString(), this);
    }

    public void onStartDownload(int priority) {
    }

    /**
     * Only an HTTP 200 answer that reads without an error element is taken; anything else is
     * retried, and reported as a failure after the last attempt.
     */
    public boolean onFinishDownload(DownloadJob job, boolean lastAttempt) {
        List geoCodes = null;
        if (job.getResponseCode() == HttpURLConnection.HTTP_OK && job.getData() != null) {
            GeoCodeParser parser = new GeoCodeParser();
            try {
                // Read as UTF-8, the encoding of the answer, whatever the platform default is.
                XmlReader.parse(parser, new InputStreamReader(new ByteArrayInputStream(job.getData()), "UTF-8"));
                if (!parser.hasError) {
                    geoCodes = parser.geoCodes;
                }
            } catch (Exception e) {
                geoCodes = null;
            }
        }

        // An empty list is still an answer: it is passed on and not retried.
        if (geoCodes != null) {
            listener.onFinishGeoCode(geoCodes);
            return true;
        }
        // The listener hears of a failure only once, after the last attempt; the earlier ones stay
        // silent.
        if (lastAttempt) {
            listener.onGeoCodeFailed();
        }
        return false;
    }

    /**
     * Reads the object elements of a geocode answer into GeoCode objects, in document order.
     */
    private static final class GeoCodeParser extends XmlDefaultHandler {

        final List geoCodes = new ArrayList();
        boolean hasError;

        public void startElement(String name, Attributes attributes) {
            // An error element anywhere fails the whole answer, even after places have been read.
            if (name.equals("error")) {
                hasError = true;
            } else if (name.equals("object")) {
                GeoCode geoCode = new GeoCode();
                geoCode.setTitle(attributes.getValue("title"));
                geoCode.setSubtitle(attributes.getValue("subtitle"));
                geoCode.setKind(attributes.getValue("kind"));
                // A place whose lat or lon is missing or not a number keeps no point.
                try {
                    GeoPoint point = new GeoPoint(Double.parseDouble(attributes.getValue("lat")),
                            Double.parseDouble(attributes.getValue("lon")));
                    geoCode.setGeoPoint(point);
                    geoCode.setPoint(CoordConversion.toXY(point, null));
                } catch (Exception e) {
                }
                // A missing or bad zoomid leaves 0.
                try {
                    geoCode.setZoomid(Integer.parseInt(attributes.getValue("zoomid")));
                } catch (Exception e) {
                }
                // A place is kept even when it has no point or zoomid.
                geoCodes.add(geoCode);
            }
        }
    }
}
