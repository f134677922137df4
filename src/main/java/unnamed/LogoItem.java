/*
 * Represents an overlay item for the logo with the highest byte priority.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class LogoItem extends OverlayItem {

	public LogoItem(GeoPoint geoPoint, Drawable drawable) {
		super(geoPoint, drawable);
		setPriority(Byte.MAX_VALUE);
	}
}
