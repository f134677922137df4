package unnamed;

import android.os.Handler;
import android.os.Message;

/**
 * Runs repaint requests for a map tile layer on the handler's thread.
 */
public final class MapTileLayerHandler extends Handler {

	private final MapTileLayer layer;

	/**
	 * The no-argument Handler binds to the creating thread's looper, so build this on a thread
	 * that has one.
	 */
	public MapTileLayerHandler(MapTileLayer layer) {
		this.layer = layer;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			// Only what 0 is acted on; other codes and any exception are ignored.
			switch (msg.what) {
			case 0:
				layer.requestRepaint();
				break;
			}
		} catch (Exception e) {
		}
	}
}
