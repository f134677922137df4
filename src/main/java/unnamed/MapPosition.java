package unnamed;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * The map centre in 2^23-scaled map units and the integer zoom level at one moment.
 */
public class MapPosition {
	public final int x;
	public final int y;
	public final int zoom;

	public MapPosition(int x, int y, int zoom) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	/**
	 * Converts only x and y back to latitude and longitude; zoom plays no part in it.
	 */
	public GeoPoint toGeoPoint() {
		return CoordConversion.toLL(new LongPoint(x, y));
	}
}
