package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import ru.yandex.core.CoreApplication;
import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

import unnamed.SurfaceViewHandler;
import unnamed.LongPoint;

/**
 * Map view that renders on its own "ymm-main" looper thread, driven by REPAINT and QUIT messages.
 */
public final class MapSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable,MapViewInterface {

	boolean firstRun;

	/**
	 * SurfaceHolder is the interface used by Android windowing to control
	 * Surfaces.
	 */
	private SurfaceHolder surfaceHolder;

	private Thread mainThread;
	private Handler handler;
	public static final int MSG_NONE = -1;
	public static final int MSG_REPAINT = 0;
	public static final int MSG_QUIT = 1;

	/** Indicates whether the rendering thread has been started. */
	volatile boolean running;

	/** Set while the surface is unavailable; drawing is skipped then. */
	volatile boolean surfaceDestroyed;
	/** Android activity's pause/resume state is handled with these sentinel values. */
	volatile boolean paused;

	/**
	 * Message codes queued before the render thread's handler exists; replayed by
	 * processDelayedMessages().
	 */
	private ArrayList delayedMessages;
	private int mWidth = 0;

	private int mHeight = 0;


	boolean findTownWarningWasShown;
	int notifiedNewsId;


	/** True when the next doRepaint() has to redraw the surface. */
	boolean invalidate = false;

	private MapController mMapController;


	public MapSurfaceView(Context context, AttributeSet attrs, MapView parentViewGroup) {
		super(context,attrs);
		init(context,parentViewGroup);


	}

	public MapSurfaceView(Context context, MapView parentViewGroup) {
		super(context);

		init(context,parentViewGroup);

	}

	private void init(Context context,MapView parentViewGroup) {
		/* MapController and other resources need to be
		initialized before the rendering thread is launched. */

		CoreApplication.initOnce(context, new MapsCoreApplicationParams());

		getResources().getDisplayMetrics();

		this.mParentViewGroup=parentViewGroup;
		mMapController = new MapController(this,mParentViewGroup);

		firstRun = false;
		this.delayedMessages = new ArrayList();

		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);

		paused = true;
		findTownWarningWasShown = false;
		surfaceDestroyed = true;
		mapMoved = false;

		setFocusableInTouchMode(true);
		setFocusable(true);
		this.mHeight = 0;
		this.mWidth = 0;}

	public MapController getMapController() {
		return mMapController;
	}

	private MapView mParentViewGroup;
	/**
	 * The thread that actually draws the animation
	 */
	public void run() {
		// The render thread needs its own looper so the handler created next receives messages on
		// this thread.
		Looper.prepare();
		this.handler = new SurfaceViewHandler(this);
		this.processDelayedMessages();
		Looper.loop();
	}

	/**
	 * If the handler is still missing after a 250 ms wait, the queued messages are dropped when
	 * the list is cleared.
	 */
	private synchronized void processDelayedMessages() {
		if (!this.delayedMessages.isEmpty()) {
			if (this.handler == null) {
				try {
					Thread.sleep(250);
				} catch (Exception e) {
				}
			}
			if (this.handler != null) {
				for (Object message : this.delayedMessages) {
					this.handler.sendEmptyMessage((Integer) message);
				}
			}
			this.delayedMessages.clear();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Starts the render thread once; running is cleared when stopAll() sends QUIT, so a surface
		// made again before the old thread quits gets a new thread.
		if (!running) {
			running = true;
			this.mainThread = new Thread(this, "ymm-main");
			mainThread.start();
			// wait until the thread has created its handler
			while (this.handler == null) {
				Thread.yield();
			}
		}
		surfaceDestroyed = false;
		this.processDelayedMessages();
		mMapController.surfaceCreated();
		startAll();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		// A failure while resizing is ignored; the previous size stays in the controller.
		try {
			mWidth = w;
			mHeight = h;
			mMapController.sizeChanged(w, h);
		} catch (Exception e) {
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceDestroyed = true;
		paused = true;
		mMapController.surfaceDestroyed();
		stopAll();
	}

	private void startAll() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		mMapController.startAll();
		paused = false;
		notifyRepaint();
	}

	private void stopAll() {
		mMapController.stopAll();
		if (this.handler != null) {
			try {
				// QUIT ends the looper via doQuit(), and the next surfaceCreated() starts a fresh
				// thread.
				this.handler.sendEmptyMessage(MapSurfaceView.MSG_QUIT);
			} catch (Exception e) {
			}
			this.handler = null;
			running = false;
		}
	}

	public synchronized void notifyRepaint() {
		// The flag is set even when paused, so the next doRepaint() after resuming redraws.
		setInvalidate(true);
		if (paused)
			return;
		if (this.handler != null && running) {
			try {
				this.handler.removeMessages(MSG_REPAINT);
				this.handler.sendEmptyMessage(MSG_REPAINT);
			} catch (Exception e) {
			}
		}
	}

	public boolean onTouchEvent(MotionEvent event) {

		return mMapController.onTouchEvent(event);
	}

	public boolean onTrackballEvent(MotionEvent event) {

		return mMapController.onTrackballEvent(event);
	}

	public void setInvalidate(boolean invalidate) {
		this.invalidate = invalidate;
	}

	private boolean isInvalidate() {
		return invalidate;
	}

	/**
	 * Must run on the render thread: it quits the calling thread's looper. The state is cleared
	 * only when it still belongs to this thread, not to one a new surface started.
	 */
	public void doQuit() {
		if (this.handler != null && this.handler.getLooper() == Looper.myLooper()) {
			running = false;
			this.handler = null;
		}
		Looper.myLooper().quit();
	}

	public void doRepaint() {
		if (mMapController.getTiledSurface().updateTiles()) {
			setInvalidate(true);
		}
		// With no surface, the pending redraw is dropped instead of locking a canvas that is gone.
		if (surfaceDestroyed)
			setInvalidate(false);
		Canvas canvas = null;
		if (isInvalidate()) {
			setInvalidate(false);
			try {
				canvas = surfaceHolder.lockCanvas(null);
				mMapController.drawMap(canvas);

				Map<OverlayItem, IRender> mapOfOverlayItems = mMapController.getOverlayManager().prepareDraw();

				OverlayItem[] keys = mapOfOverlayItems.keySet().toArray(new OverlayItem[] {});
				Arrays.sort(keys);

				for (OverlayItem overlayItem : keys) {
					IRender renderObject = mapOfOverlayItems.get(overlayItem);

					renderObject.draw(canvas, overlayItem);
				}

			} catch (Throwable e) {
            } finally {
                // The canvas must be posted even if drawing failed, or the surface stays locked.
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }

		if (this.handler != null) {
			this.handler.removeMessages(MapSurfaceView.MSG_REPAINT);
			// Polls every 700 ms so tiles that finish loading trigger a redraw through
			// updateTiles().
			this.handler.sendEmptyMessageDelayed(MapSurfaceView.MSG_REPAINT,
					700);
		}

	}

	public boolean mapMoved;

	public LongPoint bufPoint=new LongPoint();
	public PointF bufPointF=new PointF();






}
