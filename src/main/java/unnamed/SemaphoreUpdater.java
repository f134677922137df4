/*
 * Refreshes the controller's semaphore button from the given jam informer on every run; both
 * references are fixed when the object is built.
 */
package unnamed;

import ru.yandex.yandexmapkit.MapController;

public class SemaphoreUpdater implements Runnable {
	
	final MapController controller;
	final JamInformer informer;

	public SemaphoreUpdater(final MapController controller, final JamInformer informer) {
		this.controller = controller;
		this.informer = informer;
	}
	
	@Override
	public void run() {
		controller.semaphoreButton.updateState(informer);
	}
}
