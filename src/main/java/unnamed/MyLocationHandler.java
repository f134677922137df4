/*
 * Dispatches overlay messages by code. 5 and 6 set GPS inactive or active and refresh the
 * position, 1 requests a location and repeats every 10 s, 2 resets the heading tracker, 7
 * refreshes, and 0 shows the "msg" string as a long toast. Other codes are ignored and any
 * exception is swallowed.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public final class MyLocationHandler extends Handler {

    private final MyLocationOverlay overlay;

    public MyLocationHandler(MyLocationOverlay overlay) {
        this.overlay = overlay;
    }

    public void handleMessage(Message message) {
        try {
            switch (message.what) {
            default:
                return;

            case 5: // '\005'
            case 6: // '\006'
                overlay.setGpsActive(6 == message.what);
                overlay.refreshPosition();
                return;

            case 1: // '\001'
                overlay.getDownloader().requestLocation();
                // Removing every pending 1 before re-posting leaves a single queued repeat, even
                // if 1 is also sent from elsewhere.
                removeMessages(1);
                sendEmptyMessageDelayed(1, 10000L);
                return;

            case 2: // '\002'
                overlay.getHeadingTracker().reset();
                return;

            case 7: // '\007'
                overlay.refreshPosition();
                break;

            case 0: // '\0'
                String errorMessage = message.getData().getString("msg");
                Toast.makeText(overlay.getContext(), errorMessage, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception exception) {
            return;
        }
    }
}
