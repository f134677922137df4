/*
 * Routes MSG_REPAINT to the surface view's doRepaint and MSG_QUIT to its doQuit on the handler's
 * thread; other codes are ignored, and exceptions from either call are swallowed.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import ru.yandex.yandexmapkit.MapSurfaceView;

public final class SurfaceViewHandler extends Handler {

	private final MapSurfaceView view;

	public SurfaceViewHandler(MapSurfaceView view) {
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case MapSurfaceView.MSG_REPAINT:
				view.doRepaint();
				break;
			case MapSurfaceView.MSG_QUIT:
				view.doQuit();
				break;
			}
		} catch (Exception e) {
		}
	}
}
