/*
 * Builds a single screen whose whole content is a static map view centred on PLACE at zoom 14,
 * with one overlay holding a round pin item whose balloon reads "Here" and is shown at once.
 * getMapView lets a test reach that view after the activity is set up.
 */
package example;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * The example app: one screen with a static map (no api key), one item on it and the item's
 * balloon shown.
 */
public class ExampleActivity extends Activity {

    public static final GeoPoint PLACE = new GeoPoint(55.7522, 37.6156);

    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new MapView(this, null, true);
        MapController controller = mapView.getMapController();
        controller.setPositionNoAnimationTo(PLACE, 14);

        // A ShapeDrawable has no size of its own, so the 24x24 px intrinsic size is what gives the
        // pin its drawn size.
        ShapeDrawable pin = new ShapeDrawable(new OvalShape());
        pin.getPaint().setColor(0xff2060e0);
        pin.setIntrinsicWidth(24);
        pin.setIntrinsicHeight(24);

        Overlay overlay = new Overlay(controller);
        OverlayItem item = new OverlayItem(PLACE, pin);
        // The balloon is anchored at the item's own point, attached to the item, and shown through
        // the controller only after the overlay holding the item is registered.
        BalloonItem balloon = new BalloonItem(this, item.getGeoPoint());
        balloon.setText("Here");
        item.setBalloonItem(balloon);
        overlay.addOverlayItem(item);
        controller.getOverlayManager().addOverlay(overlay);
        controller.showBalloon(balloon);

        setContentView(mapView);
    }

    public MapView getMapView() {
        return mapView;
    }
}
