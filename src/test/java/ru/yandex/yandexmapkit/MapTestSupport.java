package ru.yandex.yandexmapkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.MapServiceStub;

/**
 * Test helpers: the map service stand-in as the JVM's http proxy, a map view shown in an activity,
 * waiting for the library's own threads, and drawing the map into a bitmap.
 */
public final class MapTestSupport {

    /**
     * Shared by every caller. Take the request count before an action and count from there (see
     * countRequests).
     */
    private static MapServiceStub server;

    private MapTestSupport() {
    }

    /** Starts the stand-in once and points the JVM's http proxy at it. */
    public static synchronized MapServiceStub server() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port, read back through getPort.
                server = MapServiceStub.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Plain http URLs then go to the server whatever host they name. https is governed by
            // its own properties.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
        return server;
    }

    /** The number of requests after the first from ones whose URI contains part. */
    public static int countRequests(int from, String part) {
        List<String> requests = server().getRequests();
        int count = 0;
        for (int i = from; i < requests.size(); i++) {
            count += requests.get(i).contains(part) ? 1 : 0;
        }
        return count;
    }

    /** A loopback port nothing listens on. */
    public static int closedPort() throws IOException {
        // Bound to a free loopback port and closed again, so the number is known and nothing
        // listens there.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** A started activity showing a static MapView of the given size in pixels, without an api key. */
    public static ActivityController<Activity> showMap(int width, int height) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // true makes the static map, which needs no api key.
        show(controller, new MapView(controller.get(), null, true), width, height);
        return controller;
    }

    /** Puts mapView on the activity's screen at the given size in pixels, which starts the map. */
    public static void show(ActivityController<Activity> controller, MapView mapView, int width, int height) {
        // Started first, so the map's first requests already go through the proxy.
        server();
        Activity activity = controller.get();
        FrameLayout frame = new FrameLayout(activity);
        // The frame keeps the given pixel size instead of letting the map fill the content view.
        frame.addView(mapView, new FrameLayout.LayoutParams(width, height));
        activity.setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        idle();
    }

    public static MapView mapView(ActivityController<Activity> controller) {
        ViewGroup content = (ViewGroup) controller.get().findViewById(android.R.id.content);
        // Relies on the layout built by show: content view, then the frame, then the map view at
        // index 0.
        return (MapView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Runs what is posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, running what falls due. */
    public static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until condition holds; fails after ten seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // Wall-clock time, not the looper clock, since the library's own threads run in real time.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                // The pause lets the other threads work between idles.
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            // Rethrown as is, so a timeout or a failed assertion in the condition stays a test
            // failure.
            throw e;
        } catch (Exception e) {
            // Other exceptions, InterruptedException from the sleep included, become unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Draws the view as the screen would show it. */
    public static Bitmap draw(View view) {
        // Needs a laid-out view: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pauses, stops and destroys the activity, which stops the map. */
    public static void close(ActivityController<Activity> controller) {
        controller.pause().stop().destroy();
        // Runs what the stop and destroy posted to the main looper.
        idle();
    }
}
