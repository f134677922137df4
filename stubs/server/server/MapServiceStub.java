/*
 * Stand-in for the map service the library talks to over HTTP, on the JDK's
 * com.sun.net.httpserver. The library keeps its own host names; runs and tests point the JVM's
 * http.proxyHost/http.proxyPort at this server, so requests arrive with an absolute URI and are
 * routed by the last non-empty segment of the path, whatever the host. Each answer is worked out
 * from the request: startup config, tile pictures, jam styles and jam tracks, reverse geocoding
 * from places.txt and cell locations from cells.txt (both read from the folder named by the
 * system property "stubs.server.dir", else "stubs/server" under the working directory).
 * Tests start it in process with start(0), read getPort() and end it with stop().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public final class MapServiceStub implements HttpHandler {

    /** The tile layers: request name, id, name, version, service flag, night mode allowed. */
    private static final String[] LAYER_REQUESTS = { "map", "sat", "trf" };
    private static final int[] LAYER_IDS = { 1, 2, 7 };
    private static final String[] LAYER_NAMES = { "Map", "Satellite", "Traffic" };
    private static final int[] LAYER_VERSIONS = { 2, 2, 2 };
    private static final boolean[] LAYER_SERVICE = { false, false, true };
    private static final boolean[] LAYER_NIGHT_MODE = { true, false, true };

    /** Services whose hosts the startup answer names (ConfigHandler.serviceNames). */
    private static final String[] SERVICE_HOSTS = { "tiles", "trafficget", "geocode", "cellid" };

    /** Jam speed bands (km/h) with their day colours; the night style of a band is id + 100. */
    private static final float[] BAND_SPEED_FROM = { 0, 20, 40 };
    private static final float[] BAND_SPEED_TO = { 20, 40, 1000 };
    private static final int[] BAND_COLORS = { 0xffe03020, 0xfff0c020, 0xff40b040 };

    /** Places farther than this from the asked point are not named by geocode answers. */
    private static final double GEOCODE_RADIUS_M = 50000;
    private static final int GEOCODE_RESULTS = 3;

    private static final double EARTH_RADIUS_M = 6371000;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    /** Every request URI received, in order, for tests to read. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private MapServiceStub(HttpServer server, ExecutorService executor, File dataDir) {
        this.server = server;
        this.executor = executor;
        this.dataDir = dataDir;
    }

    /**
     * Starts the server on the loopback address; port 0 takes a free port (see getPort).
     */
    public static MapServiceStub start(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        String dir = System.getProperty("stubs.server.dir");
        File dataDir = new File(dir != null ? dir : "stubs" + File.separator + "server");

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "map-service-stub");
            thread.setDaemon(true);
            return thread;
        });
        MapServiceStub stub = new MapServiceStub(server, executor, dataDir);
        server.createContext("/", stub);
        server.setExecutor(executor);
        server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URIs of the requests received so far. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** args[0]: the port (8080 when absent). */
    public static void main(String[] args) throws IOException {
        MapServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("map service stand-in on 127.0.0.1:" + stub.getPort()
                + " (use it as the http proxy)");
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            requests.add(uri.toString());
            String path = uri.getPath() == null ? "" : uri.getPath();
            // The last segment that is not empty: "/mapkit/cellid_location/" is "cellid_location".
            String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            String route = trimmed.substring(trimmed.lastIndexOf('/') + 1);
            Map<String, String> params = parseQuery(uri.getRawQuery());
            String host = uri.getHost() != null ? uri.getAuthority() : exchange.getRequestHeaders().getFirst("Host");

            if (route.equals("startup")) {
                send(exchange, 200, "text/xml; charset=utf-8", startup(params, host).getBytes("UTF-8"));
            } else if (route.equals("tiles")) {
                byte[] tile = tile(params);
                if (tile == null) {
                    sendText(exchange, 404, "no such tile layer or coordinates");
                } else {
                    send(exchange, 200, "application/octet-stream", tile);
                }
            } else if (route.equals("tjamstyles.gz")) {
                send(exchange, 200, "application/x-gzip", gzip(jamStyles().getBytes("windows-1251")));
            } else if (route.equals("jamsvec")) {
                byte[] body = jamTracks(params).getBytes("UTF-8");
                send(exchange, 200, "text/xml; charset=utf-8", params.containsKey("gzip") ? gzip(body) : body);
            } else if (route.equals("geocode")) {
                send(exchange, 200, "text/xml; charset=utf-8", geocode(params).getBytes("UTF-8"));
            } else if (route.equals("cellid_location") || route.equals("cellid")) {
                send(exchange, 200, "text/xml; charset=utf-8", cellLocation(params).getBytes("UTF-8"));
            } else {
                sendText(exchange, 404, "unknown request " + path);
            }
        } catch (IllegalArgumentException e) {
            sendText(exchange, 400, "bad request: " + e.getMessage());
        } catch (IOException e) {
            sendText(exchange, 500, "failed: " + e);
        } finally {
            exchange.close();
        }
    }

    // ---- startup

    /**
     * The config for ?uuid=..&lang=..&...: the uuid asked (a new one when there is none), the
     * host the request went to for each service the library looks up (in mobile API mode the
     * library adds "/mapkit" itself), the zoom intervals and the layers.
     */
    private String startup(Map<String, String> params, String host) {
        String uuid = params.get("uuid");
        if (uuid == null || uuid.trim().length() == 0) {
            uuid = UUID.randomUUID().toString().replace("-", "");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<startup>\n");
        xml.append("<uuid>").append(escape(uuid.trim())).append("</uuid>\n");
        if (host != null) {
            xml.append("<query_hosts>\n");
            for (int i = 0; i < SERVICE_HOSTS.length; i++) {
                xml.append("<host type=\"").append(SERVICE_HOSTS[i]).append("\">http://")
                        .append(escape(host)).append("</host>\n");
            }
            xml.append("</query_hosts>\n");
        }
        // Jams are asked from zoom 4 and the scale line is shown from zoom 5, up to the deepest
        // zoom (17).
        xml.append("<objectshowintervals>\n");
        xml.append("<interval object=\"semaphores\" min_zoom=\"4\" max_zoom=\"17\"/>\n");
        xml.append("<interval object=\"scaleline\" min_zoom=\"5\" max_zoom=\"17\"/>\n");
        xml.append("</objectshowintervals>\n");
        xml.append("<map_layers>\n");
        for (int i = 0; i < LAYER_REQUESTS.length; i++) {
            xml.append("<l request=\"").append(LAYER_REQUESTS[i]).append("\" id=\"").append(LAYER_IDS[i])
                    .append("\" name=\"").append(LAYER_NAMES[i]).append("\" ver=\"").append(LAYER_VERSIONS[i])
                    .append("\" service=\"").append(LAYER_SERVICE[i] ? 1 : 0)
                    .append("\" size_in_pixels=\"128\" allows_night_mode=\"")
                    .append(LAYER_NIGHT_MODE[i] ? "yes" : "no").append("\"/>\n");
        }
        xml.append("</map_layers>\n</startup>\n");
        return xml.toString();
    }

    // ---- tiles

    /**
     * Asked as ?l=<layer request name>&x=..&y=..&z=..&v=<layer version>&size=<128 or 256>; at zoom
     * z there are 2^(z+1) tiles each way. The answer is the archive header the library's Tile
     * reads (signature, one index entry, digest, the layer version asked, else the one of the
     * startup answer, and the size mark: 100 for 256 px, 0 for 128 px) followed by the PNG.
     */
    private byte[] tile(Map<String, String> params) throws IOException {
        int layer = indexOf(LAYER_REQUESTS, params.get("l"));
        if (layer < 0) {
            return null;
        }
        int x = intParam(params, "x");
        int y = intParam(params, "y");
        int zoom = intParam(params, "z");
        if (zoom < 0 || zoom > 23 || x < 0 || y < 0 || x >= (2 << zoom) || y >= (2 << zoom)) {
            return null;
        }
        boolean large = params.containsKey("size") && intParam(params, "size") >= 256;
        int pixels = large ? 256 : 128;
        int version = params.containsKey("v") ? intParam(params, "v") : LAYER_VERSIONS[layer];

        byte[] png = drawTile(layer, x, y, zoom, pixels);

        byte[] tile = new byte[38 + png.length];
        writeIntLE(tile, 0, ('Y') | ('T' << 8) | ('L' << 16) | ('D' << 24));
        writeShortLE(tile, 4, 1);
        writeShortLE(tile, 6, 1);
        System.arraycopy(md5(png), 0, tile, 8, 16);
        writeShortLE(tile, 24, version);
        writeIntLE(tile, 26, 0);
        writeShortLE(tile, 30, large ? 100 : 0);
        writeShortLE(tile, 32, 0);
        writeIntLE(tile, 34, png.length);
        System.arraycopy(png, 0, tile, 38, png.length);
        return tile;
    }

    /**
     * Draws the tile: a ground colour of the layer, a street grid laid out in world pixels (so it
     * runs on across neighbouring tiles and changes with the zoom), and a block whose place,
     * size and colour follow from x, y and zoom. Service layers are transparent but for the
     * block's outline.
     */
    private static byte[] drawTile(int layer, int x, int y, int zoom, int pixels) throws IOException {
        boolean service = LAYER_SERVICE[layer];
        BufferedImage image = new BufferedImage(pixels, pixels,
                service ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float unit = pixels / 128f;
        int hash = mix(x * 73856093 ^ y * 19349663 ^ zoom * 83492791 ^ layer * 2654435);

        Color ground;
        Color street;
        if (LAYER_REQUESTS[layer].equals("sat")) {
            ground = new Color(60 + (x + y) % 2 * 12, 88 + zoom * 3 % 40, 56);
            street = new Color(150, 146, 130);
        } else {
            ground = new Color(240, 236 - (x + y) % 2 * 8, 226 - zoom * 2 % 40);
            street = new Color(255, 255, 255);
        }
        if (!service) {
            g.setColor(ground);
            g.fillRect(0, 0, pixels, pixels);

            // Streets every 96 world pixels (at 128 px a tile), shifted by the zoom.
            int period = Math.round(96 * unit);
            int width = Math.max(2, Math.round((2 + zoom / 4) * unit));
            long originX = (long) x * pixels + Math.round(zoom * 17 * unit);
            long originY = (long) y * pixels + Math.round(zoom * 29 * unit);
            g.setColor(street);
            for (int px = (int) (period - originX % period) % period; px < pixels; px += period) {
                g.fillRect(px, 0, width, pixels);
            }
            for (int py = (int) (period - originY % period) % period; py < pixels; py += period) {
                g.fillRect(0, py, pixels, width);
            }
        }

        int blockSize = Math.round((24 + (hash & 15)) * unit);
        int blockX = (int) ((hash >>> 4 & 0x7f) * unit * (128 - 24 - 15) / 128);
        int blockY = (int) ((hash >>> 11 & 0x7f) * unit * (128 - 24 - 15) / 128);
        Color block = Color.getHSBColor((hash >>> 18 & 0xff) / 256f, service ? 0.9f : 0.35f, 0.85f);
        g.setColor(block);
        if (service) {
            g.drawOval(blockX, blockY, blockSize, blockSize);
        } else {
            g.fillOval(blockX, blockY, blockSize, blockSize);
            g.setColor(block.darker());
            g.drawRect(0, 0, pixels - 1, pixels - 1);
        }
        g.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- jams

    /**
     * Styles for each speed band: day ids 1..3 and night ids 101..103 (darker), with lines that
     * get wider as the map comes closer (the style's zoom counts from 23 at the closest).
     */
    private static String jamStyles() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n<styles>\n");
        for (int night = 0; night < 2; night++) {
            for (int band = 0; band < BAND_COLORS.length; band++) {
                int color = night == 0 ? BAND_COLORS[band] : darker(BAND_COLORS[band]);
                xml.append("<style id=\"").append(band + 1 + night * 100).append("\" speed_from=\"")
                        .append(fmt(BAND_SPEED_FROM[band])).append("\" speed_to=\"")
                        .append(fmt(BAND_SPEED_TO[band])).append("\">\n");
                // Inverted zoom ranges 0-8, 9-12, 13-23 (map zoom 15-17, 11-14, 0-10): close,
                // middle, far.
                int[] from = { 0, 9, 13 };
                int[] to = { 8, 12, 23 };
                for (int range = 0; range < from.length; range++) {
                    float width = 6f - range * 2;
                    xml.append("<zoom from=\"").append(from[range]).append("\" to=\"").append(to[range]).append("\">\n");
                    xml.append("<line_color>").append(hex(color)).append("</line_color>\n");
                    xml.append("<line_width>").append(fmt(width)).append("</line_width>\n");
                    xml.append("<line_width_street_modifier>").append(fmt(width / 6)).append("</line_width_street_modifier>\n");
                    if (range == 0) {
                        xml.append("<arrows>\n<color>").append(hex(darker(color))).append("</color>\n");
                        xml.append("<dash>12</dash>\n<space>24</space>\n<thickness>2</thickness>\n");
                        xml.append("<arrow_height>3</arrow_height>\n<arrow_length>5</arrow_length>\n</arrows>\n");
                    }
                    xml.append("</zoom>\n");
                }
                xml.append("</style>\n");
            }
        }
        xml.append("</styles>\n");
        return xml.toString();
    }

    /**
     * Jam tracks for ?zoom=..&tl_lat=..&tl_lon=..&br_lat=..&br_lon=..: tracks along the lines of
     * a grid in degrees whose step follows the box (two to five lines each way), so a street
     * stays where it is when the box moves; speeds follow from each line's place. One informer at
     * the box centre, its value (0..10) from the centre and the zoom.
     */
    private static String jamTracks(Map<String, String> params) {
        int zoom = intParam(params, "zoom");
        double top = doubleParam(params, "tl_lat");
        double left = doubleParam(params, "tl_lon");
        double bottom = doubleParam(params, "br_lat");
        double right = doubleParam(params, "br_lon");
        if (top < bottom) {
            double swap = top;
            top = bottom;
            bottom = swap;
        }
        if (right < left) {
            double swap = right;
            right = left;
            left = swap;
        }

        long now = System.currentTimeMillis() / 1000;
        double centerLat = (top + bottom) / 2;
        double centerLon = (left + right) / 2;
        int value = (int) (Math.abs(Math.floor(centerLat * 20) * 7 + Math.floor(centerLon * 20) * 3) + zoom) % 11;
        String color = value <= 3 ? "green" : value <= 6 ? "yellow" : "red";

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<tjam_tracks>\n<meta>\n");
        xml.append("<time>").append(now).append("</time>\n");
        xml.append("<next_update>120</next_update>\n");
        xml.append("<informer_expire_in>300</informer_expire_in>\n");
        xml.append("<jams_expire_in>600</jams_expire_in>\n");
        xml.append("<jam_informers>\n<informer lat=\"").append(coord(centerLat)).append("\" lon=\"")
                .append(coord(centerLon)).append("\" value=\"").append(value).append("\" color=\"")
                .append(color).append("\"/>\n</jam_informers>\n");
        xml.append("</meta>\n<tracks>\n");

        double step = gridStep(Math.max(top - bottom, right - left));
        // Lines of latitude (west to east) and of longitude (north to south).
        // The small allowance keeps a line lying on the box edge from being lost to rounding.
        for (long n = (long) Math.ceil(bottom / step - 1e-9); n <= (long) Math.floor(top / step + 1e-9); n++) {
            appendTrack(xml, n, true, n * step, left, right);
        }
        for (long n = (long) Math.ceil(left / step - 1e-9); n <= (long) Math.floor(right / step + 1e-9); n++) {
            appendTrack(xml, n, false, n * step, top, bottom);
        }
        xml.append("</tracks>\n</tjam_tracks>\n");
        return xml.toString();
    }

    private static void appendTrack(StringBuilder xml, long line, boolean alongLatitude, double at,
            double from, double to) {
        int speedIndex = (int) (Math.abs(line * 7 + (alongLatitude ? 0 : 3)) % 6);
        float speed = 5 + speedIndex * 9;
        int band = 0;
        while (band < BAND_SPEED_TO.length - 1 && speed >= BAND_SPEED_TO[band]) {
            band++;
        }
        int category = (int) (Math.abs(line) % 3) + 1;
        xml.append("<track style_id=\"").append(band + 1).append("\" avg_speed=\"").append(fmt(speed))
                .append("\" street_category=\"").append(category).append("\">");
        int points = 8;
        for (int i = 0; i <= points; i++) {
            double along = from + (to - from) * i / points;
            double lat = alongLatitude ? at : along;
            double lon = alongLatitude ? along : at;
            xml.append(coord(lat)).append(' ').append(coord(lon)).append(' ');
        }
        xml.append("</track>\n");
    }

    /** The smallest of 1, 2, 5 times a power of ten that is at least a fifth of span. */
    private static double gridStep(double span) {
        double target = Math.max(span / 5, 1e-6);
        double power = Math.pow(10, Math.floor(Math.log10(target)));
        double[] factors = { 1, 2, 5, 10 };
        for (int i = 0; i < factors.length; i++) {
            if (factors[i] * power >= target) {
                return factors[i] * power;
            }
        }
        return 10 * power;
    }

    // ---- geocode

    /**
     * ?lat=..&lon=..: the places of places.txt nearest the point (up to three, within 50 km),
     * the most precise kind first (the one with the deepest zoom), then the nearer; each is
     * titled with its own name, subtitled with the nearest locality.
     */
    private String geocode(Map<String, String> params) throws IOException {
        double lat = doubleParam(params, "lat");
        double lon = doubleParam(params, "lon");
        List<String[]> places = readData("places.txt", 4);

        List<String[]> nearest = new ArrayList<String[]>();
        List<Double> distances = new ArrayList<Double>();
        String locality = null;
        double localityDistance = Double.MAX_VALUE;
        for (String[] place : places) {
            double distance = distance(lat, lon, Double.parseDouble(place[0]), Double.parseDouble(place[1]));
            if (place[2].equals("locality") && distance < localityDistance) {
                locality = place[3];
                localityDistance = distance;
            }
            if (distance > GEOCODE_RADIUS_M) {
                continue;
            }
            int at = 0;
            while (at < distances.size() && distances.get(at) <= distance) {
                at++;
            }
            distances.add(at, distance);
            nearest.add(at, place);
        }

        while (nearest.size() > GEOCODE_RESULTS) {
            nearest.remove(nearest.size() - 1);
        }
        // A stable sort, so places of the same kind stay nearest first.
        nearest.sort((a, b) -> zoomForKind(b[2]) - zoomForKind(a[2]));

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<geocode>\n");
        for (int i = 0; i < nearest.size(); i++) {
            String[] place = nearest.get(i);
            String subtitle = locality != null && localityDistance <= GEOCODE_RADIUS_M && !locality.equals(place[3])
                    ? locality : "";
            xml.append("<object kind=\"").append(escape(place[2])).append("\" title=\"").append(escape(place[3]))
                    .append("\" subtitle=\"").append(escape(subtitle)).append("\" lat=\"").append(place[0])
                    .append("\" lon=\"").append(place[1]).append("\" zoomid=\"").append(zoomForKind(place[2]))
                    .append("\"/>\n");
        }
        xml.append("</geocode>\n");
        return xml.toString();
    }

    private static int zoomForKind(String kind) {
        if (kind.equals("house")) {
            return 16;
        } else if (kind.equals("street") || kind.equals("metro") || kind.equals("bridge")) {
            return 15;
        } else if (kind.equals("district") || kind.equals("hydro")) {
            return 13;
        } else if (kind.equals("locality")) {
            return 10;
        }
        return 14;
    }

    // ---- cell location

    /**
     * ?cellid=..&operatorid=<network code>&countrycode=<country code>&lac=..: the cell's place
     * from cells.txt, with the n-point north of it at the cell's accuracy radius; a cell not
     * there gets an error element naming it.
     */
    private String cellLocation(Map<String, String> params) throws IOException {
        int cellId = intParam(params, "cellid");
        int lac = intParam(params, "lac");
        String operator = require(params.get("countrycode"), "countrycode").trim()
                + require(params.get("operatorid"), "operatorid").trim();

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        for (String[] cell : readData("cells.txt", 6)) {
            if (Integer.parseInt(cell[0]) == cellId && Integer.parseInt(cell[1]) == lac && cell[2].equals(operator)) {
                double lat = Double.parseDouble(cell[3]);
                double lon = Double.parseDouble(cell[4]);
                double accuracy = Double.parseDouble(cell[5]);
                double nLat = lat + Math.toDegrees(accuracy / EARTH_RADIUS_M);
                xml.append("<location><coordinates latitude=\"").append(coord(lat)).append("\" longitude=\"")
                        .append(coord(lon)).append("\" nlatitude=\"").append(coord(nLat)).append("\" nlongitude=\"")
                        .append(coord(lon)).append("\"/></location>\n");
                return xml.toString();
            }
        }
        xml.append("<error>").append(escape("Unknown cell " + cellId + " (area " + lac + ", network " + operator + ")"))
                .append("</error>\n");
        return xml.toString();
    }

    // ---- data files

    /**
     * Lines of whitespace-separated fields; the last of columns fields takes the rest of the
     * line. Blank lines and lines starting with '#' are skipped.
     */
    private List<String[]> readData(String name, int columns) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(new File(dataDir, name)), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\\s+", columns);
                if (fields.length == columns) {
                    rows.add(fields);
                }
            }
        } finally {
            reader.close();
        }
        return rows;
    }

    // ---- helpers

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!params.containsKey(key)) {
                params.put(key, value);
            }
        }
        return params;
    }

    private static String require(String value, String name) {
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    private static int intParam(Map<String, String> params, String name) {
        return Integer.parseInt(require(params.get(name), name).trim());
    }

    private static double doubleParam(Map<String, String> params, String name) {
        return Double.parseDouble(require(params.get(name), name).trim());
    }

    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** Metres between two points on a sphere of the earth's mean radius. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return EARTH_RADIUS_M * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static int mix(int h) {
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        return h ^ h >>> 16;
    }

    private static int darker(int argb) {
        int r = (argb >> 16 & 0xff) * 2 / 3;
        int g = (argb >> 8 & 0xff) * 2 / 3;
        int b = (argb & 0xff) * 2 / 3;
        return argb & 0xff000000 | r << 16 | g << 8 | b;
    }

    private static String hex(int argb) {
        return String.format(Locale.ROOT, "%08x", argb);
    }

    private static String fmt(float value) {
        return value == (int) value ? Integer.toString((int) value) : String.format(Locale.ROOT, "%.2f", value);
    }

    /** Six decimals and no exponent, the form the library's coordinate reader takes. */
    private static String coord(double value) {
        return String.format(Locale.ROOT, "%.6f", value);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(out);
        zip.write(data);
        zip.close();
        return out.toByteArray();
    }

    private static void writeIntLE(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
        b[at + 2] = (byte) (value >> 16);
        b[at + 3] = (byte) (value >> 24);
    }

    private static void writeShortLE(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
    }

    private static void sendText(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, "text/plain; charset=utf-8", text.getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
