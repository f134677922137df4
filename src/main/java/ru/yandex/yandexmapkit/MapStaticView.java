/*
 * Draws the map and its overlay items straight onto a plain View's canvas on the UI thread, and
 * hands touch, trackball, size and visibility events to a MapController it owns. Window visibility
 * drives the lifecycle: VISIBLE creates the controller's surface and starts it, and GONE pauses
 * and stops it. The paused flag is what blocks notifyRepaint() until startAll() has run. Repaints
 * are requested as MSG_REPAINT messages on a StaticViewHandler, and each onDraw queues the next
 * one a second later.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Map;

import ru.yandex.core.CoreApplication;
import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

import unnamed.StaticViewHandler;

public class MapStaticView extends View implements MapViewInterface {

	/** Android activity's pause/resume state is handled with these sentinel values. */
	volatile boolean paused;
	volatile boolean running;

	public MapStaticView(Context context, MapView parentViewGroup) {
		super(context);
		init(context,parentViewGroup);
	}

	public MapStaticView(Context context, AttributeSet attrs,MapView parentViewGroup) {
		super(context, attrs);
		init(context,parentViewGroup);
	}

	private void init(Context context, MapView parentViewGroup) {
		CoreApplication.initOnce(context, new MapsCoreApplicationParams());

		getResources().getDisplayMetrics();
		this.mParentViewGroup=parentViewGroup;
		mMapController = new MapController(this, mParentViewGroup);
		// Stays true until startAll(), so notifyRepaint() does nothing before the window first
		// becomes visible.
		paused = true;

		setFocusableInTouchMode(true);
		setFocusable(true);
		// Both sizes stay 0 until onSizeChanged() reports the real layout size.
		this.mHeight = 0;
		this.mWidth = 0;
		// The handler is created last, after the controller; onDraw and notifyRepaint() still
		// check it for null.
		handler = new StaticViewHandler(this);
	}

	/** Run-time data received by onSizeChanged(). */
	private int mWidth = 0;
	private int mHeight = 0;

	/**This handler required for keeping the Static View updated in case when static view is used*/
	private Handler handler;
	/**
	 * Message codes for the handler; this view only sends MSG_REPAINT itself.
	 */
	public static final int MSG_NONE = -1;
	public static final int MSG_REPAINT = 0;
	public static final int MSG_QUIT = 1;


	private MapController mMapController;
	private MapView mParentViewGroup;

	
	
	@Override
	protected void onDraw(Canvas canvas) {

		// The whole canvas is filled white first, so any area the map does not cover shows white.
		canvas.drawColor(Color.WHITE);
		mMapController.getTiledSurface().updateTiles();
		try {
			mMapController.drawMap(canvas);

			// prepareDraw() returns a HashMap with no useful order, so the keys are sorted by
			// OverlayItem's natural order. Items later in the sorted array are painted over
			// earlier ones.
			Map<OverlayItem, IRender> mapOfOverlayItems = mMapController.getOverlayManager().prepareDraw();

			OverlayItem[] keys = mapOfOverlayItems.keySet().toArray(new OverlayItem[] {});
			Arrays.sort(keys);

			for (OverlayItem overlayItem : keys) {
				IRender renderObject = mapOfOverlayItems.get(overlayItem);

				renderObject.draw(canvas, overlayItem);
			}

		} catch(Throwable e){
		}




		// Any pending repaint is dropped before a new one is queued 1000 ms ahead, so at most one
		// MSG_REPAINT from this path is waiting at a time.
		if(handler!=null){
			handler.removeMessages(MSG_REPAINT);
			handler.sendEmptyMessageDelayed(MSG_REPAINT,1000);

		}

	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// INVISIBLE matches neither branch, so the map keeps its running state while merely
		// hidden.
		if(visibility==VISIBLE){
			mMapController.surfaceCreated();
			startAll();
		}else if(View.GONE==visibility){
			// paused is set before the surface is torn down, so repaint requests made meanwhile
			// are ignored.
			paused=true;
			mMapController.surfaceDestroyed();
			stopAll();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;
		// The controller receives the new size at the same point the fields are updated.
		mMapController.sizeChanged(w, h);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mMapController.onTouchEvent(event);
	}

	public boolean onTrackballEvent(MotionEvent event) {
		return mMapController.onTrackballEvent(event);
	}

	public MapController getMapController() {
		return mMapController;
	}

	private void startAll() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		mMapController.startAll();

		// Cleared only after the controller has started, so repaint requests cannot arrive for a
		// controller that is not running.
		paused = false;

	}

	/**
	 * Synchronized and remove-then-send, so a burst of calls collapses into one immediate
	 * MSG_REPAINT.
	 */
	public synchronized void notifyRepaint() {
		if (paused)
			return;
		if(handler!=null){
			try {
				handler.removeMessages(MSG_REPAINT);
				this.handler.sendEmptyMessage(MSG_REPAINT);
			} catch (Exception e) {
			}
		}
	}
	
	private void stopAll() {
		mMapController.stopAll();
	}
	
}
