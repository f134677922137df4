/*
 * Loops until the model is marked destroyed, taking queued MapEvents one at a time and passing
 * each one to every registered OnMapListener. Queue access uses model.synObjectAction as the lock;
 * when the queue is empty, the thread waits on that lock and resumes only after another thread
 * notifies it.
 */
package unnamed;

import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;

public class MapEventDispatcher implements Runnable {

	final MapModel model;

	public MapEventDispatcher(MapModel model) {
		this.model = model;
	}

	@Override
	public void run() {
		while (!model.destroyed) {
			try {
				MapEvent event = null;
				synchronized (model.synObjectAction) {
					if (!model.mListYMapEvent.isEmpty()) {
						event = model.mListYMapEvent.getFirst();
						model.mListYMapEvent.remove(event);
					} else {
						// After waking, the loop re-checks destroyed and the queue before
						// delivering anything.
						model.synObjectAction.wait();
					}
				}
				if (event != null)
				synchronized (model.mYMapListeners) {
					for (OnMapListener mapListener : model.mYMapListeners) {
						mapListener.onMapActionEvent(event);
					}
				}
			} catch (Exception e) {
				// Any exception, including an interruption of the wait, just restarts the loop.
				continue;
			}
		}
	}
}
