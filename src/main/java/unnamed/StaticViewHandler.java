/*
 * Handles MSG_REPAINT by invalidating the static map view on the handler's thread; other message
 * codes are ignored and exceptions are swallowed.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import ru.yandex.yandexmapkit.MapStaticView;

public final class StaticViewHandler extends Handler {

	private final MapStaticView view;

	public StaticViewHandler(MapStaticView view) {
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case MapStaticView.MSG_REPAINT:
				view.invalidate();
				break;
			}
		} catch (Exception e) {
		}
	}
}
