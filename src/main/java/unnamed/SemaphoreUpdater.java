package unnamed;

import ru.yandex.yandexmapkit.MapController;

/**
 * Posted as a Runnable so the semaphore refresh runs wherever the caller schedules it.
 */
public class SemaphoreUpdater implements Runnable {
	
	final MapController controller;
	final JamInformer callback;

	public SemaphoreUpdater(final MapController controller, final JamInformer callback) {
		this.controller = controller;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		controller.semaphoreButton.updateState(callback);
	}
}
