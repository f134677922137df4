/*
 * Enables or disables the controller's zoom buttons to match the model's zoom level. At the
 * maximum, zoom-in is disabled; at the minimum, zoom-out is disabled; otherwise both are enabled.
 * Nothing happens when screenButtons is null.
 */
package unnamed;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;

public class ZoomButtonsUpdater implements Runnable {

	final MapController controller;

	public ZoomButtonsUpdater(MapController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		if (controller.screenButtons != null) {
			if (controller.mMapModel.getZoom() == MapModel.MAX_ZOOM) {
				// At the maximum, zoom-out is re-enabled only together with disabling zoom-in; if
				// zoom-in is already disabled, nothing changes.
				if (controller.zoomInButton.isEnabled()) {
					controller.zoomInButton.setEnabled(false);
					if (!controller.zoomOutButton.isEnabled()) {
						controller.zoomOutButton.setEnabled(true);
					}
				}
			} else if (controller.mMapModel.getZoom() == MapModel.MIN_ZOOM) {
				if (controller.zoomOutButton.isEnabled()) {
					controller.zoomOutButton.setEnabled(false);
					if (!controller.zoomInButton.isEnabled()) {
						controller.zoomInButton.setEnabled(true);
					}
				}
			} else {
				// Each button's state is set only when it differs from the wanted state.
				if (!controller.zoomOutButton.isEnabled()) {
					controller.zoomOutButton.setEnabled(true);
				}
				if (!controller.zoomInButton.isEnabled()) {
					controller.zoomInButton.setEnabled(true);
				}
			}
		}
	}
}
