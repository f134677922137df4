package ru.yandex.yandexmapkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * The map control for app layouts. It holds the map view that draws the map (a MapSurfaceView, or
 * a MapStaticView where the app asks for a static map) and the screen controls over it, and hands
 * the app their MapController.
 * <p>
 * In a layout it reads the plain attributes apiKey, staticMap and shareMemory.
 */
public class MapView extends RelativeLayout {

	/**
	 * Shared by every MapView in the process: the attribute read by one layout also applies to all
	 * maps made later.
	 */
	private static boolean shareMemory = false;

	private String apiKey;
	private MapViewInterface mapView;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default is the current value, so a layout without the attribute keeps what an
		// earlier MapView set.
		shareMemory = attrs.getAttributeBooleanValue(null, "shareMemory", shareMemory);
		init(context, attrs, attrs.getAttributeValue(null, "apiKey"),
				attrs.getAttributeBooleanValue(null, "staticMap", false));
	}

	public MapView(Context context, String apiKey) {
		this(context, apiKey, false);
	}

	/**
	 * Made from code there are no attributes, so shareMemory keeps whatever value it already has.
	 */
	public MapView(Context context, String apiKey, boolean staticMap) {
		super(context);
		init(context, null, apiKey, staticMap);
	}

	private void init(Context context, AttributeSet attrs, String apiKey, boolean staticMap) {
		// The key must be set before the map view is made: its controller reads it.
		this.apiKey = apiKey;
		if (staticMap) {
			// With attributes from a layout the map view is given them too.
			mapView = attrs == null ? new MapStaticView(context, this) : new MapStaticView(context, attrs, this);
		} else {
			mapView = attrs == null ? new MapSurfaceView(context, this) : new MapSurfaceView(context, attrs, this);
		}
		// Index 0 keeps the map under the balloon container that its controller has already added.
		addView((View) mapView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mapView.getMapController().initializeScreenButtons();
	}

	/**
	 * Returns the controller of this map.
	 */
	public MapController getMapController() {
		return mapView.getMapController();
	}

	/**
	 * Returns the api key the app gave, or null.
	 */
	public String getApiKey() {
		return apiKey;
	}

	/**
	 * Whether all map views share one memory tile cache.
	 */
	public static boolean isShareMemory() {
		return shareMemory;
	}
}
