/*
 * Holds the map's view state and animates it: the center x,y in map units clamped to
 * 0..Integer.MAX_VALUE, the whole zoom level, and the fractional zoom shown on screen. Gesture and
 * API calls (start, startZooming, setPosition with a duration, startDissolveMap, the manual-zoom
 * trio) set flags, speeds or targets, then create or wake one mover thread. That thread, in run(),
 * steps scrolling, soft moves, zooming and dissolving while holding this object's monitor. Every
 * step marks the model changed and asks the controller to repaint; isChanged reads and clears that
 * mark. Map events are queued in mListYMapEvent under synObjectAction for a dispatcher thread, and
 * day/night and HD tile modes clear and reload tiles when they change.
 */
package ru.yandex.yandexmapkit;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import ru.yandex.yandexmapkit.utils.Utils;

import unnamed.MapEventDispatcher;
import unnamed.MapRotator;
import unnamed.NightMode;
import unnamed.MapPosition;
import unnamed.LongPoint;
import unnamed.SunriseCalc;

public final class MapModel
implements Runnable  {
	/**
	 * Equal to Integer.MAX_VALUE; every position setter clamps x and y into 0..MAP_MAX_POS, doing
	 * the arithmetic in long first so a sum cannot wrap.
	 */
	private static final int MAP_MAX_POS = 2147483647;
	
	public final static int DEFAULT_COORD_X = 1298148171;
    public final static int DEFAULT_COORD_Y = 673221848;
    public final static int DEFAULT_ZOOM = 12;
    public final static int MIN_ZOOM = 1;
    public final static int MAX_ZOOM = 17;
    
	/**
	 * Cap on fling speed in pixels per millisecond, since run multiplies the speed by elapsed
	 * milliseconds to get a pixel shift.
	 */
	private static final float MAX_SCROLL_SPEED = 3;
	/**
	 * Each scroll tick multiplies the speed by this, so after ten ticks about 0.79^10 ≈ 0.095 of
	 * the fling speed is left.
	 */
	private static final float SCROLL_DAMP_FACTOR = 0.79f;
	private static final int SCROLL_SLEEP_TIME = 40;
	private static final int ZOOM_SLEEP_TIME = 45;
	/**
	 * Milliseconds per whole zoom level: run advances zoomCurrent by elapsed/300 each tick, so a
	 * 45 ms tick moves about 0.15 of a level.
	 */
	private static final int ZOOM_TIME = 300;
	
	/**
	 * Soft-move durations in milliseconds, passed as setPosition's duration.
	 */
	public final static int DELAY_VERY_FAST = 200;
	public final static int DELAY_FAST = 400;
	public final static int DELAY_SLOW = 700;
	
	public int x, y;
	private int zoom;
	private int nextZoom;
	/**
	 * POW2[i] holds 2^i for i from 0 to 23, filled by the constructor.
	 */
	public final long POW2[] = new long[24];
	private float manualZoomXPix, manualZoomYPix;
	
	/**
	 * Set by every position or zoom change and cleared when isChanged is read, so the renderer
	 * sees each change once.
	 */
	private boolean changed;
	private MapController mMapController;
	
	/**
	 * The mover thread running run(); created lazily by the animation starters and set back to
	 * null when run exits.
	 */
	private Thread thread;
	
	private boolean scrolling;
	public boolean destroyed;
	private float xSpeed, ySpeed;
	private long lastScrollTime;
	
	private boolean zooming;
	/** Set during a pinch; the mover leaves that zoom to the fingers. */
	private boolean manualZooming;
	private long zoomStartTime;
	private int xStart, yStart;
	private float zoomStart;
	private float zoomCurrent;
	private boolean dissolving;
	private boolean gpsZoom;
	
	private float zoomCenterOffsetX, zoomCenterOffsetY;
	
	/**
	 * Soft-move state from setPosition: start and end positions, total duration softMoveT in ms,
	 * start time, and per-millisecond steps softMoveDX/DY/DZoom used by run.
	 */
	private int softMoveStartX, softMoveStartY, softMoveEndX, softMoveEndY;
	private float softMoveEndZoom, softMoveDZoom, softMoveStartZoom;
	private boolean softMoving;
	private int softMoveT;
	private long softMoveTStart;
	private int softMoveDX;
	private int softMoveDY;
	private boolean moved;
	private boolean isZoomWithCenterPoint;		//При зуме сохранять смещение центра относительно точки зума.
	private LongPoint mZoomWithCenterPoint;		// точка, относительно которой выполняется зум
	private ScreenPoint mZoomWithCenterScreenPoint;
	
	private NightMode mNightType = NightMode.NIGHT_OFF; //при смене режима типа день/ночь тайлы перезагружаются
	private boolean mNightMode = false; //при смене режима типа день/ночь тайлы перезагружаются
	
	//Список данных для вызова слушателей
	public List<OnMapListener> mYMapListeners = new ArrayList<OnMapListener>();
	/**
	 * Thread running MapEventDispatcher over this model; recreated by actionYMapListener whenever
	 * it is missing or no longer alive.
	 */
	private Thread dispatcherThread = null;  
	/**
	 * Pending events, appended by actionYMapListener while holding synObjectAction.
	 */
	public final LinkedList<MapEvent> mListYMapEvent = new LinkedList<MapEvent>();
    /**
     * Lock for mListYMapEvent and the signal that wakes the dispatcher; destroy notifies it as
     * well.
     */
    public Object synObjectAction = new Object();
    
    private boolean perspective = false;
    private Matrix matrixPersp;
    private Matrix matrixPerspBack;
    private volatile boolean isBlockRotate;
    private volatile boolean isNeedChangePivot;
    
     /**
      * setZoom calls back into the controller, so mapController must already be able to handle
      * checkZoomButtonsVisibility; nextZoom stays 0 until setNextZoom is called.
      */
     public MapModel(MapController mapController) {
    	mMapController = mapController;
        x = DEFAULT_COORD_X;
        y = DEFAULT_COORD_Y;
        setZoom(DEFAULT_ZOOM);
        zoomCurrent = getZoom();
        changed = false;
        destroyed = false;
        scrolling = false;
        dissolving = false;
        softMoving = false;
        moved = false;

        int i;
        for (i = 0; i <= 23; i++) {
        	POW2[i] = (1L << i);
        }
    }
    
    /**
     * Only clears the destroyed flag; the mover thread itself is started lazily by start,
     * startToDir, startZooming or a timed setPosition.
     */
    public void startThread() {
        destroyed = false;
    }

    /**
     * Read-and-clear: while dissolving it returns true on every call even without a change, which
     * keeps the renderer redrawing.
     */
    public boolean isChanged() {
        boolean temp = (changed || dissolving);
        changed = false;
        return temp;
    }
    
    public boolean isMoved() {
        return moved;
    }

    public void setMoved(boolean moved) {
        this.moved = moved;
    }

    /**
     * Начало ручного приближения, скроллинг останавливаем
     */
    void startManualZoom(float currentViewX, float currentViewY) {
    	// stop() ends any fling or soft move first, so the mover loop does not fight the fingers;
    	// manualZooming then keeps run() out of its zoom loop.
    	actionYMapListener(new MapEvent(7));
        stop();
        zoomStart = zoomCurrent;
        mMapController.getTiledSurface().snapshotTiles();
        xStart = x;
        yStart = y;
        manualZoomXPix = currentViewX;
        manualZoomYPix = currentViewY;
        manualZooming = true;
        zooming = true;
    }

    /**
     * окончание ручного приближения ("устанавливаем значение текущего зума", "обнавляем позицию")
     */
    void endManualZoom() {
		// Truncates the fractional zoom, so a pinch ending at 12.8 settles on whole level 12.
		setZoom((int) zoomCurrent);
        zooming = false;
        manualZooming = false;
        updatePosition();
        actionYMapListener(new MapEvent(9));
    }

    /**
     * отмена ручного приближения
     */
    void cancelManualZoom() {
        // Leaves zoomCurrent and the center wherever the pinch left them, and sends no event.
        zooming = false;
        manualZooming = false;
    }

    public void processManualZoom(float fXPix, float fYPix, float fZoomVal) {
        if (zooming) {
            // Converts the pinch scale to levels via ln(scale)/ln 2: scale 2 gives +1 level, 0.5
            // gives −1.
            float zoomDelta = (float)Math.log(fZoomVal) / 0.69314F;
            float zoomCur;
            // A step that would leave MIN_ZOOM..MAX_ZOOM is dropped entirely, including its pan.
            if ((zoomCur = zoomStart + zoomDelta) > MAX_ZOOM || zoomCur < MIN_ZOOM) {
                return;
            }

            zoomCurrent = zoomCur;
            // Pans by how far the pinch focus moved since the last call, in pixels, so the map
            // follows the fingers.
            float xDelta = manualZoomXPix - fXPix;
            float yDelta = manualZoomYPix - fYPix;
            manualZoomXPix = fXPix;
            manualZoomYPix = fYPix;
            moveMapInPixels(xDelta, yDelta, true);
            actionYMapListener(new MapEvent(8));
        }
    }

    public synchronized MapPosition getPosition() {
        return new MapPosition(x, y, getZoom());
    }
    /**
     * Меняет текущую позицию x,y,zoom
     */
    public synchronized void setPosition(long posX, long posY, float zoom, int duration) {
        // Clamps the requested center into 0..MAP_MAX_POS before narrowing to int.
        int clampedX = 0;
        if (posX > MAP_MAX_POS) {
            clampedX = MAP_MAX_POS;
        } else if (posX < 0) {
            clampedX = 0;
        } else {
            clampedX = (int) posX;
        }
        int clampedY = 0;
        if (posY > MAP_MAX_POS) {
            clampedY = MAP_MAX_POS;
        } else if (posY < 0) {
            clampedY = 0;
        } else {
            clampedY = (int) posY;
        }
    	// Does nothing to position or zoom when both already match and no zoom runs, though
    	// updatePosition below still marks the model changed.
    	if ((clampedX != this.x || clampedY != this.y) || zooming || (zoom != getZoomCurrent())){
    		 // A positive duration is the animation length in milliseconds. It starts a soft move
    		 // only when no zoom or other soft move is running. Otherwise the position is set
    		 // immediately.
    		 if (duration > 0 && !zooming && !softMoving) {
    	    	this.softMoveEndX = clampedX;
    	    	this.softMoveEndY = clampedY;
    	    	this.softMoveEndZoom = zoom;
    	    	softMoveT = duration;
    	    	softMoveTStart = System.currentTimeMillis();
    	    softMoveStartX = this.x;
    	    softMoveStartY = y;
    	    softMoveStartZoom =  getZoomCurrent();
    	    // Integer division truncates the per-millisecond step for x and y; run snaps to the
    	    // exact end point once the duration has passed.
    	    softMoveDX = (this.softMoveEndX - this.softMoveStartX) / softMoveT;
    	    softMoveDY = (this.softMoveEndY - softMoveStartY) / softMoveT;
    	    softMoveDZoom = (this.softMoveEndZoom - softMoveStartZoom) / softMoveT;
    	    softMoving = true;
    	    actionYMapListener(new MapEvent(1));
            // Lazily creates the mover; when it already exists it sits in wait() on this monitor
            // and notifyAll wakes it.
            if (this.thread == null) {
                this.thread = new Thread(this);
                thread.setName("ymm-map-mover");
                Thread localThread = thread;
                while (localThread != null && localThread.isAlive())
                    Thread.yield();
                thread.start(); 
            } else 
                notifyAll();
    		 } else {
    			  // Immediate jump; xStart/yStart follow the new center except while a zoom is
    			  // running.
    			  this.x = clampedX;
    		      this.y = clampedY;
    			 setZoomCurrent(zoom);
    			 if (!zooming) {
    				 xStart = this.x;
    				 yStart = this.y;
    			 }
    		 }
    	}
    	 updatePosition();
    }
    
    /**
     * Устанавливает признак того, что произошли изменения отображаемой области и
     * вызывает перерисовку.
     */
    private void updatePosition() {
        changed = true;
        mMapController.notifyRepaint();
    }

    /**
     * Проверяет можно ли отрисовывать линейку
     */
	public boolean isRulerVisible() {
		// When a downloaded config exists it decides per zoom; otherwise the ruler shows from zoom
		// 5 up.
		if (Downloader.config != null) {
			return Downloader.config.isZoomAllowed("scaleline", getZoom());
		}
		if (getZoom() >= 5)
			return true;
		return false;
	}
    synchronized void moveMapInPixels(float x, float y) {
		this.moveMapInPixels(x, y, true);
	}
		
	
	private synchronized void moveMapInPixels(float x, float y, boolean updatePosition) {
		this.moveMapInPixels(x, y, true, updatePosition); 
    }
    
    private synchronized void moveMapInPixels(float x, float y, boolean auto, boolean updatePosition) {
        moved = true;
        // Converts the pixel offset to map units through the tiled surface, then shifts the center
        // by that amount.
        LongPoint localLongPoint = mMapController.getTiledSurface().screenToGeo(x, y, null);
        moveMapInPixels23(localLongPoint.x, localLongPoint.y, updatePosition);
    }
    
    private synchronized void moveMapInPixels23(long x, long y) {
        moveMapInPixels23(x, y, true);
    }

    private synchronized void moveMapInPixels23(long x, long y, boolean updatePosition) {
        // Long addition before clamping: x = 2,000,000,000 plus 500,000,000 gives 2.5e9, which
        // clamps to MAP_MAX_POS instead of wrapping negative.
        long newX = this.x + x;
        if (newX > MAP_MAX_POS) {
        	this.x = MAP_MAX_POS;
        } else if (newX < 0) {
          this.x = 0;
        } else {
          this.x = (int) newX;
        }
        long newY = this.y + y;
        if (newY > MAP_MAX_POS) {
        	this.y = MAP_MAX_POS;
        } else if (newY < 0) {
          this.y = 0;
        } else {
        	this.y = (int) newY;
        }
        if (updatePosition) {
        	updatePosition();
        }
    }

    /**
     * Увеличиваем зум
     */
    synchronized void zoomIn(float offsX, float offsY) {
        // Targets one level above the whole zoom; the mover then animates zoomCurrent toward it.
        if (getZoom() < MAX_ZOOM) {
        	setNextZoom(getZoom() + 1);
            startZooming(offsX, offsY);
            updatePosition();
        }
    }

    /**
     * Уменьшаем зум
     */
    synchronized void zoomOut(float offsX, float offsY) {
        if (getZoom() > MIN_ZOOM) {
            // With a fractional zoom above the whole level, such as 12.4 at zoom 12, the first
            // zoom-out targets 12 rather than 11.
            if (getZoomCurrent() > getZoom()) {
                setNextZoom(getZoom());
            } else {
            	setNextZoom(getZoom() - 1);
            }
            startZooming(offsX, offsY);
            updatePosition();
        }
    }

    /**
     * Устанавливает флаги в положение stop
     */
    void stop() {
        // Leaves zooming and manualZooming untouched; ending a soft move early still triggers a
        // repaint.
        scrolling = false;
        dissolving = false;
        if (softMoving) {
        	softMoving = false;
        	updatePosition();
        }
    }


    public void setZoomWithCenterPoint(boolean isZoomWithCenterPoint) {
		this.isZoomWithCenterPoint = isZoomWithCenterPoint;		
	}
    
    /**
     * процесс перемещения
     */
    synchronized void start(float xSpeed, float ySpeed) {
        // Flings are ignored while a soft move runs.
        if (!softMoving) {
        float localSpeed;
        // Scales both components by the same factor so direction is kept: (6, 1.5) gives a factor
        // of 2 and becomes (3, 0.75).
        if ((localSpeed = Utils.max(
                Math.abs(xSpeed / MAX_SCROLL_SPEED),
                Math.abs(ySpeed / MAX_SCROLL_SPEED))) > 1) {
            xSpeed /= localSpeed;
            ySpeed /= localSpeed;
        }
        this.xSpeed = xSpeed;
        this.ySpeed = ySpeed;
        lastScrollTime = System.currentTimeMillis();
        scrolling = true;
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.setName("ymm-map-mover");
            Thread localThread = this.thread;
            while (localThread != null && localThread.isAlive())
                Thread.yield();
            this.thread.start(); 
        } else 
            notifyAll();
        }
    }

	synchronized private void startToDir(float xSpeed, float ySpeed) {
        float localSpeed;
        if ((localSpeed = Utils.max(
                Math.abs(xSpeed / MAX_SCROLL_SPEED),
                Math.abs(ySpeed / MAX_SCROLL_SPEED))) > 1) {
            xSpeed /= localSpeed;
            ySpeed /= localSpeed;
        }
        // Adds to the current speed on one axis only: x when its speed exceeds 0.01 in magnitude,
        // otherwise y.
        if (xSpeed > 0.01 || xSpeed < -0.01) {
        	this.xSpeed += xSpeed;
        }
        else
        	this.ySpeed += ySpeed;
        lastScrollTime = System.currentTimeMillis();
        scrolling = true;
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.setName("ymm-map-mover");
            Thread localThread = this.thread;
            while (localThread != null && localThread.isAlive())
                Thread.yield();
            this.thread.start(); 
        } else 
            notifyAll();
    }
	/**
	 * метод вызывается при анонации всех зумов
	 */
	synchronized private void startZooming(float offsX, float offsY) {
        // Cancels scrolling and soft moves; the anchor and offset below are captured only when no
        // zoom is already running, so repeated taps keep the first anchor.
        this.stop();
        if (!this.zooming) {
        zoomStart = zoomCurrent;
        mZoomWithCenterPoint = mMapController.getTiledSurface().screenToRotatedGeo(offsX, offsY, null);
        // Map units per screen pixel at the start zoom: at zoom 12 it is 2^11 = 2048, so the
        // offset below is in pixels.
        double unitsPerPixel = Math.pow(2.0D, 23.0F - zoomStart);
        zoomCenterOffsetX = (float)((this.x - mZoomWithCenterPoint.x) / unitsPerPixel); // смещение от экранной точки до текущей
        zoomCenterOffsetY = (float)((this.y - mZoomWithCenterPoint.y) / unitsPerPixel);
        }
        // Restarts the step clock, so the first tick measures elapsed time from this call.
        zoomStartTime = System.currentTimeMillis();
        zooming = true;
        actionYMapListener(new MapEvent(4));
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.setName("ymm-map-mover");
            Thread localThread = this.thread;
            while (localThread != null && localThread.isAlive())
                Thread.yield();
            this.thread.start(); 
        } else 
            notifyAll();            
    }

	/**
	 * Mover loop. It handles scrolling, then soft moves, then zooming (not a pinch, which the
	 * fingers drive), then dissolving, each until its flag clears. Then it waits for notifyAll.
	 * The whole loop runs holding this monitor, and wait releases it.
	 */
	public synchronized void run() {
		try {
			while(!destroyed) {
				while (scrolling && !destroyed) {
					try {
						// The timed wait releases the monitor so setters can run, and sets the
						// tick length.
						wait(SCROLL_SLEEP_TIME);
					} catch (Exception e) {
					}
					if (!scrolling) {
						actionYMapListener(new MapEvent(3));
						continue;
					}
					actionYMapListener(new MapEvent(2));

					long time = System.currentTimeMillis();
					long elapsed = time - lastScrollTime;
					lastScrollTime = time;
					xSpeed *= SCROLL_DAMP_FACTOR;
					ySpeed *= SCROLL_DAMP_FACTOR;
					// Shift is damped speed times elapsed time: speed 3 px/ms over a 40 ms tick
					// gives 3×0.79×40 ≈ 95 pixels.
					float scrollingX = xSpeed * elapsed;
					float scrollingY = ySpeed * elapsed;
					if (scrollingX > 1.0f || scrollingX < -1.0f
							|| scrollingY > 1.0f || scrollingY < -1.0f) {
						moveMapInPixels(scrollingX, scrollingY);
					} else {
						// The fling ends once a tick would move at most one pixel on both axes;
						// the elapsed > 0 check keeps a zero-length tick from ending it.
						if (elapsed > 0) {
							scrolling = false;
							actionYMapListener(new MapEvent(3));
						}
					}
				}
				while (softMoving && !destroyed) {
					try {
						wait(SCROLL_SLEEP_TIME);
					} catch (Exception e) {
					}
					if (!softMoving) {
						actionYMapListener(new MapEvent(3));
						continue;
					}
					actionYMapListener(new MapEvent(2));
					long time = System.currentTimeMillis();
					// Time is measured from the start of the soft move, so each position is a
					// linear interpolation rather than an accumulated step.
					long elapsed = time - softMoveTStart;
					long curX = elapsed * softMoveDX + softMoveStartX;
					long curY = elapsed * softMoveDY + softMoveStartY;
					float curZoom = elapsed * softMoveDZoom + softMoveStartZoom;
					// Duration 0 makes setPosition apply the value directly; it is synchronized on
					// this same monitor, which the mover already holds.
					if (softMoving && elapsed < softMoveT)
						setPosition(curX, curY, curZoom, 0);
					else {
						if (softMoving)
							setPosition(softMoveEndX, softMoveEndY, softMoveEndZoom,
									0);
						softMoving = false;
						actionYMapListener(new MapEvent(3));
					}
				}
				while (zooming && !manualZooming && !destroyed) {
					try {
						wait(ZOOM_SLEEP_TIME);
					} catch (Exception e) {
					}		
					boolean stopZoom = false;
					if (!zooming) {
						mMapController.notifyRepaint();
						continue;
					}
					actionYMapListener(new MapEvent(5));
					long time = System.currentTimeMillis();
					long delta = time - zoomStartTime;
					zoomStartTime = time;
					float zoomStep = delta / (float) ZOOM_TIME;
					// Чем дальше zoomCurrent от getZoom(), тем шаг изменения
					// xPos,y меньше. Нужно сделать шаг в резуьлтате которого получим
					// zoomCurrent = getZoom()
					if (zoomCurrent > getNextZoom()) {
						if (zoomCurrent - zoomStep < getNextZoom()) {
							setZoomCurrent(getNextZoom());
							zooming = false;
							changed = true;
							mMapController.notifyRepaint();
							stopZoom = true;
							actionYMapListener(new MapEvent(6));
						} else
							zoomCurrent -= zoomStep;
					} else {
						if (zoomCurrent + zoomStep > getNextZoom()) {
							setZoomCurrent(getNextZoom());
							zooming = false;
							changed = true;
							mMapController.notifyRepaint();
							stopZoom = true;
							actionYMapListener(new MapEvent(6));
						} else
							zoomCurrent += zoomStep;
					}
					//Кол-во оставшихся шагов для перемещения в точку
					int speed = 1 + (int) (Math.abs(zoomCurrent - getNextZoom()) / zoomStep);
					moveMapInZooming(speed);
					if (stopZoom)
						isZoomWithCenterPoint = false;
					changed = true;
					mMapController.notifyRepaint();
				}
				while (dissolving && !destroyed) {
					try {
						wait(ZOOM_SLEEP_TIME);
					} catch (Exception e) {
					}
					if (dissolving) {
						mMapController.notifyRepaint();
					}
				}
				// Idle: repaint once, then block until a starter calls notifyAll or destroy wakes
				// the thread.
				if (!destroyed && (!zooming || manualZooming) && !dissolving && !scrolling)
					try {
						mMapController.notifyRepaint();
						wait();
					} catch (Exception e) {
					}
			}
		} catch (Throwable localThrowable) {
			// A failed step ends its animation, so the map is not left mid-animation.
			scrolling = softMoving = dissolving = false;
			zooming = manualZooming;
		}
		// Cleared so the next starter creates a fresh mover thread.
		thread = null;
	}
    
	/**
	 * Without the center-point flag the center moves 1/speedCoeff of the way to the anchor each
	 * tick, reaching it when speedCoeff is 1; with the flag it is set to the anchor plus the saved
	 * pixel offset scaled to the current zoom, keeping the anchor under the same screen point: 100
	 * px at zoom 13 (1024 units per pixel) is 102,400 units.
	 */
	private void moveMapInZooming(int speedCoeff) {
		float unitsPerPixel = (float) Math.pow(2.0D, 23.0F - zoomCurrent);
	    long anchorDX;
	    long anchorDY;
		anchorDX = mZoomWithCenterPoint.x - x;
	    anchorDY = mZoomWithCenterPoint.y - y;
	    long newX = x + anchorDX / speedCoeff;
	    long newY = y + anchorDY / speedCoeff;
	    if (isZoomWithCenterPoint) {
	    	newX = (long)(x + zoomCenterOffsetX * unitsPerPixel + anchorDX);
		    newY = (long)(y + zoomCenterOffsetY * unitsPerPixel + anchorDY);
		}
	    if (newX > MAP_MAX_POS)
	    	x = MAP_MAX_POS;
	    else if (newX < 0)
	    	x = 0;
	    else
	    	x = (int) newX;
	    if (newY > MAP_MAX_POS)
		      y = MAP_MAX_POS;
		    else if (newY < 0)
		      y = 0;
		    else 
		      y = (int) newY;
	  }
    
    /**
     * Sets the flag and wakes both the dispatcher and the mover so their loops see it, then
     * returns the mover thread, which may be null.
     */
    synchronized Thread destroy() {
    	destroyed = true;
        synchronized (synObjectAction) {
            synObjectAction.notify();
        }
        notifyAll();
        return thread;
    }

    public boolean isZooming() {
        return zooming;
    }

    /**
     * Возвращает изменение масштаба с начала зума
     */
    public float getDeltaZoom() {
        // Fractional levels gained since the current zoom or pinch started; negative when zooming
        // out.
        return zoomCurrent - zoomStart;
    }

    /**
     * Включает режим растворения карты с периодической перерисовкой
     */
    public synchronized void startDissolveMap() {
        // Dissolving cannot start or stop while a zoom animation runs.
        if (!zooming) {
            dissolving = true;
            notifyAll();
        }
    }

    /**
     * Выключает режим растворения карты
     */
    public synchronized void stopDissolveMap() {
        if (!zooming)
            dissolving = false;
    }

    /**
     * Возвращает, включен ли режим растворения карты
     */
    public boolean isDissolving() {
        return dissolving;
    }
    
    /**
     * Values outside MIN_ZOOM..MAX_ZOOM are ignored silently; inside, the whole zoom becomes the
     * truncated value, so 13.7 gives zoom 13.
     */
    void setZoomCurrent(float zoomCurrent) {
        if (zoomCurrent >= MIN_ZOOM && zoomCurrent <= MAX_ZOOM) {
            setZoom((int) zoomCurrent);
            this.zoomCurrent = zoomCurrent;
            updatePosition();
        }
    }

    public float getZoomCurrent() {
        return zoomCurrent;
    }

    /**
     * Устанавливает значение текущего масштаба
     */
    
    private void setZoom(int zoom) {
        // Out-of-range values leave zoom unchanged, but the zoom-button check still runs.
        if (zoom > 0 && zoom <= MAX_ZOOM) {
            this.zoom = zoom;
        }
        mMapController.checkZoomButtonsVisibility();
    }

    public int getZoom() {
        return zoom;
    }

    public int getNextZoom() {
		return nextZoom;
	}

	/**
	 * 0 and values above MAX_ZOOM are ignored.
	 */
	public void setNextZoom(int nextZoom) {
		if (nextZoom > 0 && nextZoom <= MAX_ZOOM) {
            this.nextZoom = nextZoom;
        }
	}

    public int getXStart() {
        return xStart;
    }

    public int getYStart() {
        return yStart;
    }

	public boolean isScrolling() {
		return scrolling;
	}

	public boolean isSoftMoving() {
		return softMoving;
	}

	/**
	 * Setting false makes run's soft-move loop finish on its next tick.
	 */
	public void setSoftMoving(boolean softMoving) {
		this.softMoving = softMoving;
	}
	/**
	 * Задает позицию с учетом направления карты.
	 */
	
    public void setPositionInRotateMode(long posX, long posY, boolean animated, boolean fastAnimation, boolean byUser) {
    	setPositionInRotateMode(posX, posY, getZoomCurrent(), animated, fastAnimation, byUser);
	}
	
    /**
     * While the map rotates, the target is first unrotated around the pivot into map coordinates.
     * Animated moves last DELAY_VERY_FAST only when fast and rotating, otherwise DELAY_SLOW;
     * non-animated moves are bracketed by two events.
     */
    void setPositionInRotateMode(long posX, long posY, float zoom, boolean animated, boolean fastAnimation, boolean byUser) {
    	MapRotator localMapRotator = mMapController.getMapRotator();
        if (localMapRotator.isRotating()) {
            PointF localP = localMapRotator.unrotateAroundPivot(posX, posY);
            posX = (long)localP.x;
            posY = (long)localP.y;
        }
        if (!animated) 
            actionYMapListener(new MapEvent(1));
        setPosition(posX, posY, zoom, (animated) ? ((fastAnimation && localMapRotator.isRotating()) ? DELAY_VERY_FAST : DELAY_SLOW) : 0 );        
        if (!animated) 
            actionYMapListener(new MapEvent(3));
        
    }
    
    // координаты центра в абсолютных пикселях
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
    // Добавляем слушатель MapEvent-ов.
    void addMapListener( OnMapListener ymapListener ) {
        // Guarded by the list itself, so the dispatcher must lock it the same way while iterating.
        synchronized (mYMapListeners) {
              mYMapListeners.add(ymapListener);
        }	
	}
    //Удаляет слушатель MapEvent-ов
    void removeMapListener( OnMapListener ymapListener ) {
        synchronized (mYMapListeners) {
          mYMapListeners.remove(ymapListener);
        }
    }
    /**
     * Данные для нотификации слушележей
     */
    void actionYMapListener( MapEvent mapEvent ) {
        // Notifying before the add is harmless, since the dispatcher cannot take the lock until
        // this block ends; a dead or missing dispatcher is replaced.
        synchronized (synObjectAction) {
            synObjectAction.notify();
            mListYMapEvent.add(mapEvent);
            if ( dispatcherThread == null || !dispatcherThread.isAlive() ) {
                    dispatcherThread = null;
                    dispatcherThread = new Thread(new MapEventDispatcher(this));
                    dispatcherThread.start();
            }
        }
    }



    /**
     * Включает/выключает ночной режим в зависимости от значения параметра
     */
    void setNightMode(NightMode nightType) {
        // NIGHT_AUTO derives the mode from sun position; tiles reload only when the resulting
        // day/night value changes.
        mNightType = nightType;
        if (mNightType == NightMode.NIGHT_OFF) {
            setNightMap(false);
        } else if (mNightType == NightMode.NIGHT_ON) {
            setNightMap(true);
        } else {
            setNightMap(refreshNightAuto());
        }    
    }
    
    NightMode getNightMode() {
        return mNightType;
    }

    /**
     * Вызывает режим Nightmap, если параметр true иначе Daymap
     */
    private void setNightMap(boolean isNightMode) {
    	// Clears and reloads tiles only on an actual change, since every tile must be fetched
    	// again.
    	if (mNightMode != isNightMode) {
    		mNightMode = isNightMode;
    		mMapController.getTiledSurface().clearTiles();
    		mMapController.getTiledSurface().reloadBitmaps();
    	}
    }
    
    /**
     * Вызывает режим HDpi
     */
    void setHDMap(boolean isHDPIMap) {
    	// The HD flag is stored through Tile's debug flag; turning it on doubles the tile size
    	// from 128 to 256 and enables the file cache.
    	if (isHDPIMap != Tile.isDebugEnabled()) {
    		Tile.setDebugEnabled(isHDPIMap);
    		Tile.setTileSize(128 * (isHDPIMap?2:1));	
    		MapController.getFileCache().setEnabled(Tile.isDebugEnabled());
        	mMapController.getTiledSurface().clearTiles();
    		mMapController.getTiledSurface().reloadBitmaps();
    	}
    }
    
     /**
     * Возвращает, включен ли режим HDpi
     */
    boolean isHDMap() {
    	return Tile.isDebugEnabled();
    }
    
    // true - ночная карта, false - дневная
    boolean isNightMap() { 
      // In auto mode the sun check reruns at most once every 60,000 ms; otherwise the stored mode
      // is returned.
      if (mNightType == NightMode.NIGHT_AUTO) {
          if (System.currentTimeMillis() - lastNightCheckTime > 60000) {
              lastNightCheckTime = System.currentTimeMillis();
              setNightMap(refreshNightAuto());
          }
      }
      return mNightMode;
    }
    long lastNightCheckTime = 0;
    
    /**
     * Проверяет день сейчас или ночь
     * @return true - ночь, false - день.
     */
    public boolean refreshNightAuto() {
        // Without a known location the current day/night value is kept.
        MyLocationOverlay localMyLocationOverlay = mMapController.getOverlayManager().getMyLocation();
        if (localMyLocationOverlay != null) {
            MyLocationItem localMyLocationItem = localMyLocationOverlay.getMyLocationItem();
            if (localMyLocationItem != null) {
                GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
                calendar.setTimeZone(Utils.adjustTimeZoneForLocale(calendar.getTimeZone(), Locale.getDefault()));
                GeoPoint localGeoPoint = localMyLocationItem.getGeoPoint(); 
                return isNight(calendar, localGeoPoint.getLat(), localGeoPoint.getLon());
            }
        }

        return mNightMode;
    }
    /**
     * Определяет по текущему времени и координатам, ночь ли сейчас.
     */
    private boolean isNight(GregorianCalendar calendar, double latitude, double longitude)  {
        int day  = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year  = calendar.get(Calendar.YEAR);
        // Holds the zone offset in minutes, not hours: getOffset's milliseconds divided by 60,000,
        // so +3 h gives 180.
        int tzHr = (calendar.getTimeZone().getOffset(calendar.getTimeInMillis() ) / 60000);
        // Correct for DST
        double zenith = 90.833; // sunset/sunrise 90°50′ 

        double julianDate;
        // Юлианская дата текущего дня
        julianDate = getJulianDate(day, month, year);
        double temp;
        // A positive infinite sunrise time counts as night and a negative one as day; only finite
        // results go on to the minute comparison.
        if ((temp = SunriseCalc.sunEventTime(true, julianDate, latitude, longitude, zenith)) == Double.POSITIVE_INFINITY) {
            return true;
        } else if (temp == Double.NEGATIVE_INFINITY) {
            return false;
        }
        // Local sunrise and sunset in minutes after midnight, normalized into 0..1440.
        double sunriseTimeInMin = Math.round( SunriseCalc.normalize(temp + tzHr, 0.0D, 1440.0D));
        double sunsetTimeInMin = Math.round( SunriseCalc.normalize(SunriseCalc.sunEventTime(false, julianDate, latitude, longitude, zenith) + tzHr, 0.0D, 1440.0D));
        //Сравнение текущего времени с временем захода/восхода в минутах.
        temp = calendar.get(Calendar.HOUR_OF_DAY) * 60  + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND) / 60.0d;
        // Night is before sunrise or after sunset: with sunrise 420, sunset 1200 and 21:30 (1290),
        // it is night.
        if(temp < sunriseTimeInMin || temp > sunsetTimeInMin) { 
            return true;
        } else if(temp >= sunriseTimeInMin && temp <= sunsetTimeInMin) {
            return false;
        } else {
            return false;
        }
    }


    /**
     * Вычисляет юлианскую дату.
     */
    private double getJulianDate(int day, int month, int year) {
        // January and February count as months 13 and 14 of the previous year; A and B add the
        // Gregorian century correction, so a year in the 1900s gives A = 19 and B = 2 − 19 + 4 =
        // −13.
        int A;
        int B; 
        double fDay;
        double fMonth;
        double fYear;

        if (month <= 2) {
            month += 12;
            year -= 1;
        }
        fDay = day;
        fMonth = month;
        fYear = year;
        // for extrapolating gregorian year
        A = (int) (fYear / 100.0);
        B = 2 - A + A / 4;        
        return (int) (365.25 * (fYear + 4716)) + (int) (30.6001 * (fMonth + 1)) + fDay + B - 1524.5; 
    }

	public boolean getPerspective() {
		return perspective;
	}

	public Matrix getMatrixPerspBack() {
		return matrixPerspBack;
	}

	public boolean isBlockRotate() {
		return isBlockRotate;
	}

	public boolean isNeedChangePivot() {
		return isNeedChangePivot;
	}
}
