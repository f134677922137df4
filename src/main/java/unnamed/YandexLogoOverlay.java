package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class YandexLogoOverlay extends Overlay {

	LogoItem logoItem;

	/**
	 * Keeps one logo item at the map view's lower-left corner by recomputing its screen point on
	 * each prepareDraw instead of projecting its geo point.
	 */
	public YandexLogoOverlay(MapController mapController) {

		super(mapController);
		setPriority((byte) -128);
		Context context = mapController.getContext();
		Drawable drawable = context.getResources().getDrawable(
				R.drawable.ymk_ya_logo);
		logoItem = new LogoItem(new GeoPoint(0.0, 0.0), drawable);
		addOverlayItem(logoItem);
	    prepareDrawList.add(logoItem);

	}

	public List prepareDraw() {

		float x = 0, y = 0;
		// x is the item's horizontal centre offset plus 10. For a view 400 pixels tall and a
		// vertical centre offset of 20, y = 400 - 20 - 10 = 370.
		x = 0 + logoItem.getOffsetCenterX() + 10;
		y = getMapController().getMapView().getMeasuredHeight() - logoItem.getOffsetCenterY() - 10;
		logoItem.setScreenPoint(new ScreenPoint(x, y));
		return getPrepareDrawList();
	}
}
