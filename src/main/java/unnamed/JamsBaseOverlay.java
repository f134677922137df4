/*
 * Overlay subclass that only passes the MapController on to Overlay.
 */
package unnamed;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;

public class JamsBaseOverlay extends Overlay {
   public JamsBaseOverlay(final MapController controller) {
      super(controller);
   }
}
