/*
 * Starts the overlay's heading tracker and creates a CompassTracker from the overlay's context
 * only if none exists yet. It then sends message 1 to the overlay's handler.
 */
package unnamed;

import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class LocationInitTask implements Runnable {
    final MyLocationOverlay overlay;

    public LocationInitTask(MyLocationOverlay overlay) {
        this.overlay = overlay;
    }

    public void run() {
        MyLocationOverlay.startHeadingTracker(overlay);
        if (MyLocationOverlay.peekCompassTracker(overlay) == null) {
            MyLocationOverlay.setCompassTracker(overlay, new CompassTracker(
                    MyLocationOverlay.getContextOf(overlay), true));
        }
        MyLocationOverlay.getHandlerOf(overlay).sendEmptyMessage(1);
    }
}
