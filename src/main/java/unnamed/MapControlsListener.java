/*
 * Sends clicks on the controller's zoom-in, zoom-out, find-me and semaphore buttons to the
 * matching controller action, so one instance can serve all four buttons; clicks on any other view
 * do nothing.
 */
package unnamed;

import android.view.View;

import ru.yandex.yandexmapkit.MapController;

public class MapControlsListener implements View.OnClickListener {
	
	final MapController controller;
	
	public MapControlsListener(final MapController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View view) {
		if (view.equals(controller.zoomInButton)) {
			controller.zoomIn();
		} else if (view.equals(controller.zoomOutButton)) {
			controller.zoomOut();
		} else if (view.equals(controller.findMeButton)) {
			controller.mOverlayManager.getMyLocation().findMe();
		} else if (view.equals(controller.semaphoreButton)) {
			// Toggles traffic jams by reading their current visibility and passing the opposite
			// value.
			controller.setJamsVisible(!controller.jams.isVisible());
		}
	}
}
