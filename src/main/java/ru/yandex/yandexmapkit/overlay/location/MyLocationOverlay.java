/*
 * Shows the device location on the map with three items that share one balloon: a GPS marker with
 * bearing, a network marker that can be highlighted, and an accuracy circle. setGpsActive picks
 * which of them is visible and becomes currentItem; setLocation feeds the network marker and the
 * circle and, while the heading tracker is inactive, posts message 5 to the handler.
 * refreshPosition then recenters or scrolls the map, steers the map rotator in follow mode and
 * notifies listeners. onMapActionEvent records gesture state that decides whether recentering and
 * rotation happen, and setEnabled, scheduleRepaint and stopTracking start and stop the tracking
 * parts.
 */
package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import ru.yandex.yandexmapkit.utils.Utils;

import unnamed.AccuracyCircleItem;
import unnamed.BearingLocationItem;
import unnamed.CompassSensorListener;
import unnamed.CompassTracker;
import unnamed.CoordinatesXmlParser;
import unnamed.GpsLocationListener;
import unnamed.HighlightableLocationItem;
import unnamed.IdGenerator;
import unnamed.LocationInitTask;
import unnamed.LocationRender;
import unnamed.LongPoint;
import unnamed.MapRotator;
import unnamed.MyLocationHandler;

public class MyLocationOverlay extends Overlay implements OnMapListener, OnBalloonListener {

	private boolean autoScroll = true;

	private Handler handler;

	private CompassTracker compassTracker;

	private CompassSensorListener followController;

	private GpsLocationListener headingTracker;

	private boolean following = false;

	private Context context;

	private BearingLocationItem gpsItem;

	private HighlightableLocationItem lbsItem;

	private AccuracyCircleItem accuracyItem;

	/**
	 * Volatile, so a value written on one thread is seen by reads on another.
	 */
	private volatile CoordinatesXmlParser locationData;

	/**
	 * The item that prepareDraw, refreshPosition and findMe treat as the location; it stays null
	 * until setGpsActive is called.
	 */
	MyLocationItem currentItem;

	private OnBalloonListener balloonListener;

	/**
	 * ИД оверлея.
	 */
	public static final int ID = IdGenerator.nextId();

	/** Оверлей включен. */
	private boolean enabled = true;

	/** скачиваем данные локейшна. */
	private MyLocationDownloader downloader;
	
	private MapRotator mapRotator;

	/**
	 * True between a gesture start event and its end event in onMapActionEvent; while set,
	 * auto-scroll is skipped and the rotator is not unlocked.
	 */
	private boolean gestureActive = false;

	/**
	 * Set when a gesture ended with the marker at its expected screen spot, or by findMe; it makes
	 * the next refreshPosition recenter on the location.
	 */
	private boolean centeredOnGesture = false;

	/**
	 * Конструктор.
	 * @param  pMapController  контроллер карты
	 */
	public MyLocationOverlay(MapController pMapController) {
		super(pMapController);
		setPriority((byte) 0x0a);

		context = pMapController.getContext();
		mapRotator = pMapController.getMapRotator();
		
		Resources res = context.getResources();

		BalloonItem balloonItem = new BalloonItem(context, new GeoPoint(0, 0));
		balloonItem.setText(context.getString(R.string.ymk_my_place));

		gpsItem = new BearingLocationItem(new GeoPoint(0, 0), res
				.getDrawable(R.drawable.ymk_user_location_gps));
		gpsItem.setBalloonItem(balloonItem);

		lbsItem = new HighlightableLocationItem(new GeoPoint(0, 0), res
				.getDrawable(R.drawable.ymk_user_location_lbs));
		lbsItem.setHighlightDrawable(res.getDrawable(R.drawable.ymk_user_location_gps));
		lbsItem.setBalloonItem(balloonItem);
		// Both markers share one BalloonItem, so this overlay gets its clicks whichever marker is
		// shown.
		balloonItem.setOnBalloonListener(this);

		accuracyItem = new AccuracyCircleItem();

		addOverlayItem(gpsItem);
		addOverlayItem(lbsItem);
		addOverlayItem(accuracyItem);

		handler = new MyLocationHandler(this);
		renderer = new LocationRender();
		setIRender(renderer);

		getMapController().addMapListener(this);

		headingTracker = new GpsLocationListener(this);

		downloader = new MyLocationDownloader(this);
		followController = new CompassSensorListener(this);
	}

	/**
	 * @see Overlay#getId()
	 */
	public int getId() {
		return ID;
	}

	/**
	 * Устанавливает режим автоматического наведения на местоположение.
	 * @param autoScroll вкл-выкл
	 */
	public void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
	}

	private LocationRender renderer;

	private List myLocationListeners = new ArrayList();

	/**
	 * @see Overlay#prepareDraw()
	 */
	public List prepareDraw() {
		this.prepareDrawList.clear();

		// Nothing is drawn while the overlay is hidden or before setGpsActive has chosen an item.
		if (!isVisible() || currentItem == null) {
			return prepareDrawList;
		}

		for (OverlayItem item : (List<OverlayItem>) overlayItems) {

			MyLocationItem oItem = (MyLocationItem) item;

			try {
				if (!oItem.isVisible()) {
					continue;
				}
				// The screen point is recomputed on every call so the rectangle test below uses
				// the current map position.
				oItem.setScreenPoint(mapController.getScreenPoint(oItem.getPoint()));

				// 3 - круг точности
				if (oItem.getType() == 3) {
					int r = oItem.getRadius();
					float zoom = getMapController().getTiledSurface().getCurrentZoom();

					int coordZoom = 23;

					// The radius is kept at coordinate zoom 23, and each level below halves it: at
					// zoom 20 with tile scale 1, levels is 8 and a radius of 512 becomes 64 px.
					float levels = (float) Math.pow(2, coordZoom - zoom);

					float tileScale = Tile.getScaleFactor() * Tile.getDensityScale();

					int radiusPx = (int) ((r * tileScale) / levels);

					((AccuracyCircleItem) oItem).setAccuracyRadius(radiusPx);
				}

				Rect screenRect = new Rect(0, 0, mapController.getMapView().getWidth(), mapController.getMapView().getHeight());

				// Only items overlapping the map view are drawn; an exception for one item just
				// leaves that item out.
				if (Utils.rectsIntersect(item.getRectBounds(), screenRect)) {
					prepareDrawList.add(oItem);
				}

			} catch (Throwable t) {
			}

		}

		// In follow mode the rotator unlocks once a marker is on screen and no gesture runs, and
		// locks again when nothing is visible.
		if (isFollowing() && !prepareDrawList.isEmpty() && !gestureActive && mapRotator.isLocked()) {
			mapRotator.setLocked(false);
		} else if (isFollowing() && prepareDrawList.isEmpty() && !mapRotator.isLocked()) {
			mapRotator.setLocked(true);
		}

		return getPrepareDrawList();
	}

	/** центрировать на местоположении при следующем обновлении */
	boolean pendingCenter = true;

	/**
	 * Runs under the overlay's lock; listeners are notified even when autoScroll is off.
	 */
	public synchronized void refreshPosition() {
		if (autoScroll) {
			// pendingCenter starts true, so the first update centers on the location; after that
			// only centeredOnGesture triggers a full recenter.
			if (pendingCenter || centeredOnGesture) {
				pendingCenter = false;
				getMapController().setPositionAnimationTo(getMyLocationItem().getGeoPoint());
			} else {
				// center
				if (headingTracker.isActive() && prepareDrawList.contains(gpsItem) && gpsItem.getAnchor() != null) {
					if (!gestureActive) {
						// скроллим... со страшными костылями.
						LongPoint newCenter23 = new LongPoint();
						LongPoint centerPoint23 = mapController.get23Point(new ScreenPoint(mapController.getMapView().getWidth() >> 1,
								mapController.getMapView().getHeight() >> 1));

						LongPoint anchor = gpsItem.getAnchor();
						LongPoint target = gpsItem.getPoint();
						if (target.x != anchor.x || target.y != anchor.y) {
							// Moves the center by as far as the GPS point has left its anchor,
							// keeping the marker's screen spot: center x 1000, anchor 500 and
							// target 510 give 1010.
							newCenter23.x = (centerPoint23.x + target.x - anchor.x);
							newCenter23.y = (centerPoint23.y + target.y - anchor.y);
							getMapController().setPositionAnimationTo(newCenter23);
						}
					}
				}
			}

			if (isFollowing()) {
				// In follow mode the rotator turns to the item's bearing around the item's point.
				mapRotator.setTarget(getMyLocationItem().getBearing());
				mapRotator.setPivot(getMyLocationItem().getPoint());
			}
			
			// notify repaint!
			getMapController().notifyRepaint();
		}

		// listeners
		synchronized (myLocationListeners) {
			// Iterates under the same lock that addMyLocationListener and removeMyLocationListener
			// take.
			for (Iterator iterator = myLocationListeners.iterator(); iterator.hasNext();) {
				OnMyLocationListener listener = (OnMyLocationListener) iterator.next();
				listener.onMyLocationChange(getMyLocationItem());
			}
		}
	}

	public CompassTracker hideBalloonIfShown() {
		return compassTracker;
	}

	public CoordinatesXmlParser getLocationData() {
		return locationData;
	}

	public void setLocationData(CoordinatesXmlParser locationData) {
		this.locationData = locationData;
	}

	public Context getContext() {
		return context;
	}

	/* Методы для OnBalloonListener */
	public void onBalloonViewClick(BalloonItem pBalloonItem, View pView) {
		if (balloonListener != null) {
			balloonListener.onBalloonViewClick(pBalloonItem, pView);
		}
	}

	public void onBalloonShow(BalloonItem pBalloonItem) {
	}

	public void onBalloonHide(BalloonItem pBalloonItem) {
	}

	public void onBalloonAnimationStart(BalloonItem pBalloonItem) {
	}

	public void onBalloonAnimationEnd(BalloonItem pBalloonItem) {
	}

	@Override
	public boolean onSingleTapUp(float x, float y) {
		boolean result = super.onSingleTapUp(x, y);

		if (result) {
			MyLocationItem tapped = (MyLocationItem) findItemAt(x, y);
			// 3 - круг точности
			if (tapped.getType() == 3) {
				return false;
			}
			// A tap on a marker, as opposed to the circle, starts a download for the current
			// location's geo point.
			downloader.download(getMyLocationItem().getGeoPoint());
		}
		return result;
	}

	public MyLocationItem getMyLocationItem() {
		return currentItem;
	}

	public void setLocation(GeoPoint point, int accuracy, boolean highlight) {
		accuracyItem.setGeoPoint(point);
		accuracyItem.setRadius(accuracy);

		lbsItem.setGeoPoint(point);
		lbsItem.setHighlighted(highlight);

		if (!getHeadingTracker().isActive()) {
			getHandler().sendEmptyMessage(5);
		}
	}

	public BearingLocationItem getGpsItem() {
		return gpsItem;
	}

	public void setGpsActive(boolean active) {
		gpsItem.setVisible(active);
		accuracyItem.setVisible(!active);
		lbsItem.setVisible(!active);
		// With GPS on only the GPS marker shows; with it off the network marker and the accuracy
		// circle show, and currentItem switches with them.
		currentItem = active ? gpsItem : lbsItem;
	}

	public void setFollowing(boolean active) {
		// A call with the current value returns early, so the compass listener is not started
		// twice.
		if (active == following) {
			return;
		}

		gpsItem.setFollowMode(active);
		lbsItem.setFollowMode(active);
		following = active;

		mapRotator.setReady(active);

		// 1 - GPS; with no fix yet the compass follows, as for a network fix
		if (currentItem != null && currentItem.getType() == 1) {
			if (active) {
				animateToGps();
			}

		} else {
			if (active) {
				followController.start();
			} else {
				followController.stop();
			}
		}

	}

	public boolean isFollowing() {
		return following;
	}

	public boolean isAtCenter() {
		if (currentItem == null) {
			return false;
		}
		ScreenPoint p = currentItem.getScreenPoint();
		int centerX = mapController.getMapView().getWidth() >> 1;
		int centerY = mapController.getMapView().getHeight() >> 1;
		if (isFollowing() && currentItem.getType() == 1) {
			// In GPS follow mode the marker is expected two thirds down: a height of 900 gives
			// 300, shifted left once to 600.
			centerY = (mapController.getMapView().getHeight() / 3) << 1;
		}
		// Rounded screen coordinates must match exactly; a marker one pixel off does not count as
		// centered.
		if (p != null && Math.round(p.getX()) == centerX && Math.round(p.getY()) == centerY) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Вкл-выкл оверлея: рисование и обмен данными.
	 */
	public void setEnabled(boolean enabled) {
		// Acts only on a change: enabling posts the init task, and disabling stops the trackers.
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (isEnabled()) {
				scheduleRepaint();
			} else {
				stopTracking();
			}

		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Возвращает контроллер follow-режима.
	 * @return контроллер
	 */
	public CompassSensorListener getFollowController() {
		return followController;
	}

	/**
	 * Возвращает контроллер обновления данных о местоположении.
	 * @return контроллер
	 */
	public GpsLocationListener getHeadingTracker() {
		return headingTracker;
	}

	/**
	 * Возвращает загрузчик данных о местоположении.
	 * @return загрузчик
	 */
	public MyLocationDownloader getDownloader() {
		return downloader;
	}

	/**
	 * Возвращает Handler обработки событий локейшна.
	 * @return хэндлер
	 */
	public Handler getHandler() {
		return handler;
	}

	/** Инициирует вывод геолокации на карту. */
	public void scheduleRepaint() {
		if (isEnabled()) {
			// The init task is posted to the map view's queue and runs on the UI thread later, not
			// inside this call.
			getMapController().getMapView().post(new LocationInitTask(this));
		}
	}

	public void stopTracking() {
		headingTracker.detach();
		followController.stop();
		if (compassTracker != null) {
			compassTracker.release();
			compassTracker = null;
		}
		// Drops any pending message 1, the one findMe sends to start locating.
		handler.removeMessages(1);
	}

	public void onMapActionEvent(MapEvent mapEvent) {
		// Any map event cancels pending and gesture-based centering until a gesture ends with the
		// marker at center.
		pendingCenter = false;
		centeredOnGesture = false;
		switch (mapEvent.getMsg()) {

			// The first group of event codes marks a gesture start and locks rotation in follow
			// mode; the second group ends it and checks whether the marker was left at center.
			case 1:
			case 4:
			case 7:
				if (isFollowing()) {
					mapRotator.setLocked(true);
				}
				gestureActive = true;
			break;

			case 3:
			case 6:
			case 9:
				centeredOnGesture = isAtCenter();
				gestureActive = false;
			break;

		}

	}

	@Override
	public boolean onLongPress(float x, float y) {
		MyLocationItem peekedLocationItem = (MyLocationItem) findItemAt(x, y);
		if (peekedLocationItem == null) {
			return false;
		}

		// A long press on the GPS or network marker is reported as handled; one on the circle, or
		// on nothing, returns false.
		if (peekedLocationItem.getType() == 1
				|| peekedLocationItem.getType() == 2) {
			// тапнули на маркер местонахождения
			return true;
		}

		return false;

	}

	public void findMe() {
		MyLocationItem current = getMyLocationItem();
		// With no location yet, follow mode is left with the rotator pivot pinned to the screen
		// center, then a fresh lookup is requested via message 1 with the old data cleared.
		if (current == null) {
			if (isFollowing()) {
				int centerX = mapController.getMapView().getWidth() >> 1;
				int centerY = mapController.getMapView().getHeight() >> 1;
				mapRotator.setPivot(mapController.get23Point(new ScreenPoint(centerX, centerY)));

				setFollowing(false);
			}
			locating = true;
			setLocationData(null);
			getHandler().sendEmptyMessage(1);
		} else {
			// Marks the view as centered so the next refreshPosition keeps following the location.
			centeredOnGesture = true;
			if (isFollowing() && current.getType() == 1) {
				animateToGps();
			} else {
				getMapController().setPositionAnimationTo(current.getPoint());
			}
			// 2 - LBS
			if (current.getType() == 2) {
				// A network position is shown at once and refined by a new lookup.
				locating = true;
				setLocationData(null);
				getHandler().sendEmptyMessage(1);
			}
		}
	}

	private void animateToGps() {
		// скроллим... со страшными костылями.
		MyLocationItem current = getMyLocationItem();
		if (current == null || current.getType() != 1) {
			return;
		}

		LongPoint newCenter23 = new LongPoint();
		LongPoint centerPoint23 = mapController.get23Point(new ScreenPoint(mapController.getMapView().getWidth() >> 1,
				mapController.getMapView().getHeight() >> 1));

		// The center and the two-thirds point give a screen offset in zoom-23 coordinates;
		// subtracting it from the GPS point puts the marker two thirds down: center y 1000, target
		// y 1300 and marker y 5000 give a new center y of 4700.
		LongPoint targetPoint23 = mapController.get23Point(new ScreenPoint(mapController.getMapView().getWidth() >> 1, (mapController.getMapView()
				.getHeight() / 3) << 1));

		newCenter23.x = (current.getPoint().x - (targetPoint23.x - centerPoint23.x));
		newCenter23.y = (current.getPoint().y - (targetPoint23.y - centerPoint23.y));

		getMapController().setPositionAnimationTo(newCenter23);
	}

	/** флаг - идёт поиск местоположения */
	boolean locating = false;

	public void setBalloonItem(BalloonItem balloonItem) {
		gpsItem.setBalloonItem(balloonItem);
		lbsItem.setBalloonItem(balloonItem);
	}

	public void addMyLocationListener(OnMyLocationListener listener) {
		synchronized (myLocationListeners) {
			myLocationListeners.add(listener);
		}
	}

	public void removeMyLocationListener(OnMyLocationListener listener) {
		synchronized (myLocationListeners) {
			myLocationListeners.remove(listener);
		}
	}

	/**
	 * Builds a message whose what stays 0 and whose text sits under the key "msg" for the handler.
	 */
	void sendMessageText(String text) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("msg", text);
		msg.setData(b);
		getHandler().sendMessage(msg);
	}

	void sendMessageResource(int id) {
		sendMessageText(getContext().getString(id));
	}

	//
	// access
	//

	public static void startHeadingTracker(MyLocationOverlay moo) {
		// Static accessors let other classes reach private fields; this one attaches the heading
		// tracker to the given overlay.
		moo.headingTracker.attach(moo);
	}

	public static CompassTracker peekCompassTracker(MyLocationOverlay moo) {
		return moo.compassTracker;
	}

	/**
	 * Stores the tracker that stopTracking later releases, and returns it to the caller.
	 */
	public static CompassTracker setCompassTracker(MyLocationOverlay moo, CompassTracker tracker) {
		moo.compassTracker = tracker;
		return tracker;
	}

	public static Context getContextOf(MyLocationOverlay moo) {
		return moo.context;
	}

	public static Handler getHandlerOf(MyLocationOverlay moo) {
		return moo.handler;
	}

}
