package ru.yandex.yandexmapkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ru.yandex.core.CoreApplication;
import ru.yandex.yandexmapkit.map.FileCache;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.jams.JamsButton;
import ru.yandex.yandexmapkit.map.scale.ScaleView;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import ru.yandex.yandexmapkit.utils.Utils;

import unnamed.ZoomButtonsUpdater;
import unnamed.ScalingGestureHandler;
import unnamed.GestureHandler;
import unnamed.GestureListener;
import unnamed.MapRotator;
import unnamed.NightMode;
import unnamed.TileManager;
import unnamed.MapTileLayer;
import unnamed.JamsOverlay;
import unnamed.JamInformer;
import unnamed.ConfigHandler;
import unnamed.TileDownloader;
import unnamed.LocaleHelper;
import unnamed.LongPoint;
import unnamed.MapControlsListener;
import unnamed.SemaphoreUpdater;
import unnamed.SuffixFilter;

/**
 * MapControllere provides user interaction with map.<br>
 * You can control the current position, zoom, 
 * rotate the map and monitor these value changes.<br>
 * Provides basic gestural user interface. Can register listeners for OnMapListener events.<br>
 * Also provide an link to a {@link ru.yandex.yandexmapkit.OverlayManager OverlayManager} class.<br>
 * 
 */
public class MapController implements GestureListener, StartupController.StartupListener {
    
    public static final String PREF_UUID = "pref.uuid";
    public static final String PREFS_NAME = "COMMON_PREFS";
    
    private static final String SYSTEM_XML = "system";
    private static final String CONFIG = "config";
    
    private final Context mContext;
    private final Resources mResources;
    private final GestureHandler gesture ;
    public final MapModel mMapModel;
    private final MapRotator mapRotator;
    private View mMapView;
    private MapViewInterface mMapViewInterface;
    private MapView mParentViewGroup;

    private Rect viewport = new Rect(0, 0, 0, 0);
    
    /** Indicates whether events are sent to the controller. */
    private boolean mEnabled = true;
    private boolean scrolling;
    private boolean fling = false;

    private final Downloader downloader;
    private final TileDownloader tileDownloader;
    private final MapTileLayer tiledSurface;
    private final TileManager tileStorage;
    public final JamsOverlay jams;
    
    public List mapLayers; 
    
    public OverlayManager mOverlayManager;
    
    private StartupController mStartupController = null;
    
    private HashMap mExtraStartupParams = new HashMap();

    /** Counts startAll() calls not yet matched by stopAll(). */
    private static int startStopCouner = 0;
    private static FileCache fileCache; ;

    private String mApiKey = null;

    public View screenButtons;
    public View zoomInButton;
    public View zoomOutButton;
    public View findMeButton;
    public JamsButton semaphoreButton;
    private ScaleView scaleView;
    
    private OnClickListener screenButtonListener = new MapControlsListener(this);
    private Runnable checkZoomButtons = new ZoomButtonsUpdater(this);
    
    /**
     * Creates MapController for specified map and {@link ru.yandex.yandexmapkit.MapView MapView}.<br>
     * @param mapView MapViewInterface of map view.
     * @param parent View group of map view.
     * 
     * @see ru.yandex.yandexmapkit.MapView
     */
    public MapController(final MapViewInterface mapView, MapView parent) {
        mParentViewGroup = parent;
        mMapViewInterface = mapView;
        mMapView = (View) mapView;
        mContext = mMapView.getContext();

        mapLayers = new ArrayList();
        mapRotator = new MapRotator(this);
        mMapModel = new MapModel(this);

        mResources = mContext.getResources();
        
        mApiKey = mParentViewGroup.getApiKey();
        downloader = new Downloader(mContext, mApiKey);
        tileDownloader = new TileDownloader(this, mApiKey);
        
        mStartupController = new StartupController(this);
        mStartupController.addStartupListener(this); 
        
        // The file cache is static and shared by every controller in the process, so it is created
        // only by the first one and reused after that.
        if (fileCache == null) {
        	fileCache = new FileCache(mContext, LocaleHelper.getLocaleTag(mContext));
        }
        tileStorage = new TileManager(fileCache, this);
        tiledSurface = new MapTileLayer(this, mMapModel, tileStorage);
        // High-density screens or denser start in HD map mode.
        if (Utils.getDensityDpi(mContext) >= DisplayMetrics.DENSITY_HIGH)
            mMapModel.setHDMap(true);
        jams = new JamsOverlay(this);
        jams.updateInformer(true);
        mapRotator.setTarget(0);
        // Layers must be restored after the file cache exists, because their config files are read
        // from its cache directory.
        restoreMapLayers();
        
        mOverlayManager = new OverlayManager(this);
        // The jams overlay must exist before it is registered with the overlay manager.
        mOverlayManager.addOverlay(jams);
        
        // VERSION.SDK is a string and is parsed here; API level 5 or higher selects the scaling
        // gesture handler, older levels fall back to the plain one.
        boolean isScalingGHAvailable = android.os.Build.VERSION.SDK != null 
				&& Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR;
        
        if (isScalingGHAvailable)
        	gesture = new ScalingGestureHandler(mContext, this);
        else
        	gesture = new GestureHandler(mContext, this);	
        // Loads the stored UUID into Downloader so it is reused across runs.
        loadPreferences();
    }
    
    /**
     * Inflates the controls only once; later calls return the same view. Each control is optional
     * in the layout and is wired only when found.
     */
    public synchronized View initializeScreenButtons() {
    	if (screenButtons == null) {
	    	screenButtons = LayoutInflater.from(mContext).inflate(R.layout.ymk_screen_buttons_layout, mParentViewGroup);
	        zoomInButton = screenButtons.findViewById(R.id.ymk_zoom_in);
	        if (zoomInButton != null)
	        	zoomInButton.setOnClickListener(screenButtonListener);
	        zoomOutButton = screenButtons.findViewById(R.id.ymk_zoom_out);
	        if (zoomOutButton != null)
	        	zoomOutButton.setOnClickListener(screenButtonListener);
	        findMeButton = screenButtons.findViewById(R.id.ymk_find_me);
	        if (findMeButton != null)
	        	findMeButton.setOnClickListener(screenButtonListener);
	        semaphoreButton = (JamsButton) screenButtons.findViewById(R.id.ymk_semaphore);
	        if (semaphoreButton != null) {
	        	semaphoreButton.stopBlink();
	        	semaphoreButton.setOnClickListener(screenButtonListener);
	        	semaphoreButton.setController(jams);
            }
	        scaleView = (ScaleView) screenButtons.findViewById(R.id.ymk_scale);
	        if (scaleView != null) {
		        scaleView.attachController(this);
	        }
    	}

    	return screenButtons;
    }

    void startAll() {
    	// The static counter is shared by all controllers, so the shared file cache is detached
    	// only when the last running controller stops.
    	startStopCouner++;
    	mMapModel.startThread();
        mapRotator.start();
        TileManager.setInstance(tileStorage);
        tiledSurface.start();
        downloader.start();
        tileDownloader.start();
        
        // A cache that was stopped by an earlier stopAll gets this controller's context back
        // before it is used again.
        if (fileCache != null && fileCache.stopped) {
        	fileCache.setContext(mContext);
        }
        fileCache.addListener(tileStorage);
        
        tiledSurface.requestRepaint();
        String q = "mapController: startAll: " + mExtraStartupParams;
        // Startup parameters set through setExtraStartupParams must be set before this call to
        // take effect on resume.
        mStartupController.resume(mExtraStartupParams);
        
        CoreApplication.sendEvent(new int[] {46});
    }

    void stopAll() {
    	startStopCouner--;
        // Preferences and the cache are flushed before the worker threads stop, so pending data is
        // written first.
        mStartupController.pause();
        savePreferences();
        
        fileCache.requestFlush();
        fileCache.removeListener(getTileStorage());
        // The worker is detached only when no started controller remains; otherwise the other
        // controllers would lose it.
        if (fileCache != null && startStopCouner == 0) {
        	fileCache.detachWorker(true);
        }
        
        if (semaphoreButton != null)
        	semaphoreButton.startBlinking();
        downloader.stop();
        tileDownloader.stop();
        mMapModel.destroy();
        mapRotator.stop();
        tiledSurface.stop();
    }
    
    /**
     * Returns the context associated with this controller.
     */
    public Context getContext() {
        return mContext;
    }
    
    /**
     * Returns the {@link ru.yandex.yandexmapkit.MapModel MapModel} object corresponding to this controller. 
     * @see {@link ru.yandex.yandexmapkit.MapModel MapModel}.
     */
    public MapModel getMapModel() {
        return mMapModel;
    }

    /**
     * Returns the {@link MapRotator MapRotator} object corresponding to this controller.
     */
    public MapRotator getMapRotator() {
        return mapRotator;
    }

    /**
     * Returns the {@link JamsOverlay JamsOverlay} object corresponding to this controller.
     */
    public JamsOverlay getJams() {
        return jams;
    }

    /**
     * Returns the {@link MapTileLayer MapTileLayer} object corresponding to this controller.
     */
    public MapTileLayer getTiledSurface() {
        return tiledSurface;
    }

    /**
     * Returns the {@link TileManager TileManager} object corresponding to this controller.
     */
    public TileManager getTileStorage() {
        return tileStorage;
    }
    
    /**
     * Returns the {@link ru.yandex.yandexmapkit.net.Downloader Downloader} object corresponding to this controller.
     * @see {@link ru.yandex.yandexmapkit.net.Downloader Downloader}.
     */
    public Downloader getDownloader() {
        return downloader;
    }
    
    /**
     * Returns the {@link TileDownloader TileDownloader} object corresponding to this controller.
     */
    public TileDownloader getTileDownloader() {
        return tileDownloader;
    }
    
    /**
     * Returns whether the information of traffic jams is shown.
     * @return "true" if it is shown, otherwise "false".
     */
    public boolean isJamsVisible() { 
        return jams.isVisible();
    }
    
    /**
     * Shows/hides information about traffic jams.
     */
    public void setJamsVisible(boolean visible) {
        // Skipping an unchanged value avoids an informer refresh and a repaint.
        if (jams.isVisible() != visible) {
            jams.setVisible(visible);
            jams.updateInformer(false);
            notifyRepaint();
        }
    }

    public void jamsInformerIsUpdated(JamInformer informer) {
    	if (semaphoreButton != null)
    		semaphoreButton.post(new SemaphoreUpdater(this, informer));
    }
    /*
     * UI updating
     */
    
    /**
     * Indicates that the view needs to be repainted.
     */
    public void notifyRepaint() {
    	mMapViewInterface.notifyRepaint();
    }
    
    /**
     * Calls this method when the surface is created. 
     */
    public void surfaceCreated() {
        mOverlayManager.resume();
    }
    
    /**
     * Call this method every time the size of the Map View have changed.
     */
    public void sizeChanged(int width, int height) {
        tiledSurface.setViewSize(width, height);
        setViewport(0, 0, width, height);
        jams.update(false);
    }
    
    public void setViewport(int vleft, int vtop, int vright, int vbottom) {
        viewport.left = vleft;
        viewport.top = vtop;
        viewport.right = vright;
        viewport.bottom = vbottom;
    }
    
    /**
     * Returns a copy of the viewport rectangle of the Map View
     */
    public Rect getViewport() {
    	// A copy is returned so that callers cannot change the controller's viewport.
    	return new Rect(viewport);
    }
    
    /**
     * Call this method every time the surface is destroyed or hided.
     */
    public void surfaceDestroyed() {
        mOverlayManager.destroyed();
    }

    
    /**
     * Enables(true) or disables(false) all interactions with the MapController instance
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    
    /**
     * Returns whether the view is enabled.
     * @return "true" if it is enabled, otherwise "false".
     */
    public boolean isEnabled() {
        return mEnabled;
    }
    
    /**
     * Increases the zoom level.
     */
    public void zoomIn() {
    	// The view center, as half the width and height, is the zoom anchor.
    	zoomIn(mMapView.getWidth() >> 1, mMapView.getHeight() >> 1);
    }

    /**
     * Increases the zoom level.<br>
     * @param x The x coordinate of the scPoint, which is used to save it onscreen after the zoom.
     * @param y The y coordinate of the scPoint, which is used to save it onscreen after the zoom.
     */
    public void zoomIn(float x, float y) {
        // A snapshot of the current tiles is taken before zooming, so they can still be shown
        // while tiles for the new level load.
        tiledSurface.snapshotTiles();
        mMapModel.zoomIn(x, y);
    }
    
    /**
     * Decreases the zoom level.
     */
    public void zoomOut() {
    	zoomOut(mMapView.getWidth() >> 1, mMapView.getHeight() >> 1);
    }   

    /**
     * Decreases the zoom level.
     * @param x The x coordinate of the scPoint, which is used to save it onscreen after the zoom.
     * @param y The y coordinate of the scPoint, which is used to save it onscreen after the zoom.
     */
    public void zoomOut(float x, float y) {
        tiledSurface.snapshotTiles();
        mMapModel.zoomOut(x, y);
    }
    
    /**
     * Shows/hides Find Me button on the map.
     * @param visible True if button is shown.
     */
    public void showFindMeButton(boolean visible) {
    	if (findMeButton != null)
    		findMeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows/hides Jams button on the map.
     * @param visible True if button is shown.
     */
    public void showJamsButton(boolean visible) {
    	if (semaphoreButton != null)
    		semaphoreButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Shows/hides Zoom buttons on the map.
     * @param visible True if buttons are shown.
     */
    public void showZoomButtons(boolean visible) {
    	if (zoomInButton != null)
    		zoomInButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    	if (zoomOutButton != null)
    		zoomOutButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    public void showScaleView(boolean visible) {
    	if (scaleView != null)
    		scaleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    void checkZoomButtonsVisibility() {    	
    	mMapView.post(checkZoomButtons);
    }
    
    /*
     *  event handling
     */
    
    /**
     * Handles Touch events. MapView must forward them here
     */
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, touches are neither consumed nor passed on to overlays or gestures.
        if (!isEnabled()) {
            return false;
        }
        
        // redispatch
        if (!mOverlayManager.onTouchEvent(event)) {
        	gesture.handleTouch(event);
        }
        return true;
    }

    /**
     * Handles Trackball events. MapView must forward them here.
     */
    public boolean onTrackballEvent(MotionEvent event) {
        return mOverlayManager.onTrackballEvent(event);
    }
    
    /*
     * things below are gesture listeners
     */
    
    public void onTwoFingersSingleTap(float x, float y) {
    	zoomOut(x,y);
    }
    
    public void onFling(float vX, float vY) {
    	// A fling only continues a scroll that is already in progress. Velocity is negated and
    	// divided by 1000, so the map moves the opposite way to the finger, at a rate per
    	// millisecond.
    	if (scrolling) {
    		fling = true;	
        	mMapModel.start(-vX/1000, -vY/1000);
    	}
    }
    public void onScaleBegin(float x, float y) {
    	mMapModel.startManualZoom(x, y);
    };
    public void onScaleEnd() {
    	mMapModel.endManualZoom();
    };
    public void onScale(float x, float y, float zoom) {
    	mMapModel.processManualZoom(x, y, zoom);
    };
    
    public void onSingleTapUp(float x, float y) {
        if (!mOverlayManager.onSingleTapUp(x, y)) {
        	hideBalloon();
        }
    }
    public void onScroll(float distanceX, float distanceY, float lastX, float lastY) {
		if (!mOverlayManager.onScroll(distanceX, distanceY, lastX, lastY)) {
			// Moves of at most one pixel on both axes are ignored as jitter, so a tap does not
			// start a scroll.
			if (distanceX > 1 || distanceY > 1 || distanceX < -1 || distanceY < -1) {
				// Event 1 marks the first movement of a scroll; each later movement sends event 2.
				if (!scrolling) {
					getMapModel().actionYMapListener(new MapEvent(1));
				} else {
					getMapModel().actionYMapListener(new MapEvent(2));	
				}
				scrolling = true;
				getMapModel().moveMapInPixels(distanceX, distanceY);
			}
		}
    }
    
    public void onLongPress(float x, float y) {
    	if (!mOverlayManager.onLongPress(x, y))
            this.getMapModel().actionYMapListener(new MapEvent(10, x, y));
    }
    public void onDown(float x, float y) {
    	if (!mOverlayManager.onDown(x, y)) {
	    	// A new touch clears the scroll state and stops any running fling.
	    	scrolling = false;
	    	getMapModel().stop();
    	}
    }
    
    public void onUp(float x, float y) {
        // Scroll end (event 3) is sent here only when no fling took over; the flag is cleared on
        // every up event.
        if (scrolling && !fling) {
            getMapModel().actionYMapListener(new MapEvent(3));
            scrolling = false;
        }
        fling = false;
        mOverlayManager.onUp(x, y);
    }
    
    public void onDoubleTap(float x, float y) {
    	if (!mOverlayManager.onDoubleTap(x, y))
    		zoomIn(x,y);
    }
    
    /**
     * Returns {@link ru.yandex.yandexmapkit.OverlayManager OverlayManager} corresponding to this controller. 
     */
    public OverlayManager getOverlayManager () {
        return mOverlayManager;
    }
    
    /**
     * Returns a slot for the map on screen corresponding to this controller. 
     */
    public View getMapView() {
        return mMapView;
    }
    
    /**
     * Shows the balloon on the map. 
     * @param item Balloon for show.
     */
    public void showBalloon(BalloonItem item) {
        mOverlayManager.getBalloon().setVisible(true);
        mOverlayManager.getBalloon().setBalloonItem(item);
        if (item != null &&  item.getOnBalloonListener() != null)
        	item.getOnBalloonListener().onBalloonShow(item);
        notifyRepaint();
    }

    /**
     * Hides the balloon. 
     */
    public void hideBalloon() {
    	// Returns early when already hidden, so the hide listener fires once per show.
    	if (!mOverlayManager.getBalloon().isVisible())
    		return;
        mOverlayManager.getBalloon().setVisible(false);
        BalloonItem item = mOverlayManager.getBalloon().getBalloonItem();
    	if (item != null &&  item.getOnBalloonListener() != null)
    		item.getOnBalloonListener().onBalloonHide(item);
        notifyRepaint();
    }
    
    /**
     * Rewrites config/system.xml with the current layers. Write errors are ignored, so a failed
     * save leaves the layers that createDefaultMapLayers finds on the next start.
     */
    private void saveMapLayers() {
        String externalStorage = fileCache.getCacheDir();
        FileOutputStream outStream = null;
        try {
            
            File configDir = new File(externalStorage + fileCache.getSeparator() + CONFIG);
            if (!configDir.exists()) {
                configDir.mkdirs();
            }
            File system = new File(externalStorage + fileCache.getSeparator() + CONFIG + fileCache.getSeparator() + SYSTEM_XML + ".xml");
            if (system != null && system.exists()) {
                system.delete();
            }
            outStream = new FileOutputStream(system);
            outStream.write(MapLayer.toXml(mapLayers).getBytes());
            outStream.flush();

        } catch (Exception e) {
        } finally {
            if (outStream != null) {
            try {
                outStream.close();
            } catch (Exception e) { }
            }
        }
    }

    private List createDefaultMapLayers() {
        List layers = null;
        String externalStorage = fileCache.getCacheDir();
        File systemFile = new File(externalStorage + fileCache.getSeparator() + CONFIG + fileCache.getSeparator() + SYSTEM_XML + ".xml");
        if (systemFile != null && systemFile.exists() && systemFile.canRead()) {
            try {
                layers = MapLayer.parse(new FileInputStream(systemFile));
            } catch (FileNotFoundException e) {
            }
        } 
        // Falls back to the bundled layer resource when the saved file is absent, unreadable or
        // has no layers.
        if (layers == null || layers.size() == 0) {
        	layers = MapLayer.parse(mResources.getXml(R.xml.ymk_map_layers));
        }
        return layers;
    }
    
    /**
     * Adds layers from every other xml file in the config directory, skipping system.xml, ids
     * already present and service layers. Added layers are marked custom so processMapLayers keeps
     * them.
     */
    private void createUserLayers(List layers) {
        // custom map layers ...
        String externalStorage = fileCache.getCacheDir();
        String configDirPath = externalStorage + fileCache.getSeparator() + CONFIG;
        File configDir = new File(configDirPath);
        if (configDir != null && configDir.exists()) {
            // The folder's path is absolute, so it is listed here: Utils.listFileNamesWithSuffix
            // looks under the storage root and finds nothing for it.
            String[] files = configDir.list(new SuffixFilter(".xml"));
            for (int i = 0; files != null && i < files.length; i++) {
                files[i] = files[i].substring(0, files[i].length() - ".xml".length());
            }
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    if (SYSTEM_XML.equals(files[i])) {
                        continue;
                    }
                    File config = new File(configDirPath + fileCache.getSeparator() + files[i] + ".xml");
                    if (config != null && config.exists() && config.canRead()) {
                        try {
                            List customMapLayers = MapLayer.parse(new FileInputStream(config));
                            if (customMapLayers != null && customMapLayers.size() > 0) {
                                Iterator customItr = customMapLayers.iterator();
                                while (customItr.hasNext()) {
                                    MapLayer mapLayer = (MapLayer) customItr.next();
                                    boolean exists = false;
                                    Iterator itr = layers.iterator();
                                    while (itr.hasNext()) {
                                        MapLayer cur = (MapLayer) itr.next();
                                        if (cur.layerId == mapLayer.layerId) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (exists || mapLayer.isService) 
                                        continue;
                                    mapLayer.isCustom = true;
                                    layers.add(mapLayer);
                                }
                            }
                        } catch (FileNotFoundException e) { }
                    }
                }
            }
        }
    }

    /**
     * Returns MapLayer instance by layerId or null if layer did not found 
     */
	public MapLayer getMapLayerByLayerId(int layerId) {
        // This locks on the list object that was current when the call started; restoreMapLayers
        // and processMapLayers replace the list, so later calls lock a different object.
        synchronized (mapLayers) {
            if (mapLayers != null && mapLayers.size() > 0) {
                MapLayer mapLayer;
                Iterator itr = mapLayers.iterator();
                while (itr.hasNext()) {
                    mapLayer = (MapLayer) itr.next();
                    if (mapLayer.layerId == layerId) {
                        return mapLayer;
                    }
                }

            }
        }
        return null;
    }
	
    /**
     * Returns MapLayer instance by layerName or null if layer did not found 
     */
    public MapLayer getMapLayerByLayerRequestName(String layerName) {
        if (layerName == null || layerName.length() == 0) 
            return null;
        
        synchronized (mapLayers) {
            if (mapLayers != null && mapLayers.size() > 0) {
                MapLayer mapLayer;
                Iterator itr = mapLayers.iterator();
                while (itr.hasNext()) {
                    mapLayer = (MapLayer) itr.next();
                    // Matches by prefix, so the first layer whose request name starts with
                    // layerName is returned.
                    if (mapLayer.requestName.startsWith(layerName)) {
                        return mapLayer;
                    }
                }

            }
        }
        return null;
    }

    public MapLayer getServiceMapLayer() {
        synchronized (mapLayers) {
            if (mapLayers != null && mapLayers.size() > 0) {
                MapLayer mapLayer;
                Iterator itr = mapLayers.iterator();
                while (itr.hasNext()) {
                    mapLayer = (MapLayer) itr.next();
                    if (mapLayer.isService) {
                        return mapLayer;
                    }
                }

            }
        }
        return null;
    }
    
    private void restoreMapLayers() {
        synchronized (mapLayers) {
            List layers = createDefaultMapLayers();
            if (layers != null) {
                createUserLayers(layers);
                mapLayers = new ArrayList(layers);
            }
        }
    }
    
    void processMapLayers(ConfigHandler handler) {
        synchronized (mapLayers) {
            // Layers from the server config replace the list, with custom layers appended. An
            // empty config keeps the current list and saves nothing.
            List myLayers = new ArrayList(handler.layers);
            if (myLayers.size() > 0) {
                Iterator itr = mapLayers.iterator();
                while (itr.hasNext()) {
                    MapLayer layer = (MapLayer)itr.next();
                    if (layer.isCustom) {
                        myLayers.add(layer);
                    }
                }
                // A new list is assigned rather than changed in place, so iterators over the old
                // list are not disturbed.
                mapLayers = myLayers;
                saveMapLayers();
            }
        }
    }
    
    void setMapType(int mode) {
        // forces layer redrawing
    	if (this.tiledSurface.getLayer() != mode) {
			this.tiledSurface.setLayer(mode);
	    	notifyRepaint();
    	}
    }
    
    private int getMapType() {
        return tiledSurface.getLayer();
    }

    /**
     * Returns the list of map layers that are not service layers
     */
    public List getListMapLayer() {
        // Iterates the list without a lock, unlike the lookup methods.
        List result = new ArrayList();
        Iterator itr = this.mapLayers.iterator();
        while (itr.hasNext()) {
            MapLayer layer = (MapLayer)itr.next();
            if (layer.isService) {
                continue;
            }
            result.add(layer);
        }
        return result;
    }

    public MapLayer getCurrentMapLayer() {
        return getMapLayerByLayerId(getMapType());
    }

    public void setCurrentMapLayer(MapLayer layer) {
        setMapType(layer.layerId);
    }
    
    /**
     * Renders the map.
     */
    void drawMap(Canvas c) {
    	c.save();
        // Rotation is the negated angle about the rotator's screen pivot, so only the tiles are
        // rotated and restore undoes it.
        if (mapRotator.isRotating()) {
            ScreenPoint pivot = mapRotator.getScreenPivot();
            c.rotate(-mapRotator.getIntAngle(), pivot.getX(), pivot.getY());
        }
        tiledSurface.drawTiles(c);
        
        // draw center point
            ScreenPoint pivot = mapRotator.getScreenPivot();
            c.drawPoint(pivot.getX(), pivot.getY(), new Paint());
        c.restore();
    }
    
    /**
     * Return screen coordinates on view for specified geo-coordinates
     * @param geoPoint GeoPoint geo-coordinates
     */
    public ScreenPoint getScreenPoint(GeoPoint geoPoint) {
    	if (geoPoint == null) {
    		return null;
    	}
    	return getScreenPoint(CoordConversion.toXY(geoPoint, null));
    }
    
    public ScreenPoint getScreenPoint(LongPoint longPoint) {
    	if (longPoint == null) {
    		return null;
    	}
    	
    	PointF point = this.tiledSurface.geoToRotatedScreen(longPoint);

    	return new ScreenPoint(point.x, point.y);
    }
    
    public LongPoint get23Point(ScreenPoint point)	{
    	// transform screen point to map coordinates
    	return getTiledSurface()
		.screenToRotatedGeo(
			point.getX(), point.getY(), null); 
    }
    
    public GeoPoint getGeoPoint(ScreenPoint point)	{
    	// convert map coordinates to geo point
    	return CoordConversion.toLL(this.get23Point(point));
    }

    public GeoPoint getMapCenter() {
        return CoordConversion.toLL(new LongPoint(mMapModel.x, mMapModel.y)); 
    }
    
    public boolean isTileVisible(Tile tile) {
    	// A non-empty tile of a different layer is never visible; empty tiles are checked only by
    	// position.
    	if( tile.type != tiledSurface.getLayer() &&
    			!tile.empty)
    	{
    		return false;
    	} else {
    		return tiledSurface.isTileOnScreen(tile.tileX, tile.tileY);
    	}
    }
    
    
    /**
     * Return width of map view
     */
    public int getWidth() {
    	return mMapView.getWidth();
    }
    
    /**
     * Returns height of map view
     */
    public int getHeight() {
    	return mMapView.getHeight();
    }
    
    /**
     * Sets new center point by transition animation.
     * @param geoPoint position
     */
    public void setPositionAnimationTo(GeoPoint geoPoint) {
    	setPositionAnimationTo(CoordConversion.toXY(geoPoint, null));
    }
        
    public void setPositionAnimationTo(LongPoint longPoint) {
    	// Positions are in the 2^23-scaled map units produced by CoordConversion.toXY.
    	mMapModel.setPositionInRotateMode(longPoint.x, longPoint.y, true, false, false);
    }
    
    /**     
     * @param geoPoint position
     * @param zoom on which it will be set
     */
    public void setPositionAnimationTo(GeoPoint geoPoint, float zoom) {
    	setPositionAnimationTo(CoordConversion.toXY(geoPoint, null), zoom);
    }
    
    /**     
     * @param longPoint position
     * @param zoom on which it will be set
     */
    public void setPositionAnimationTo(LongPoint longPoint, float zoom) {
        mMapModel.setPositionInRotateMode(longPoint.x, longPoint.y, zoom, true, false, false);
    }

    /**
     * Sets new center point without transition animation.
     * @param geoPoint new center point
     */
    public void setPositionNoAnimationTo(GeoPoint geoPoint) {
    	setPositionNoAnimationTo(CoordConversion.toXY(geoPoint, null));
    }
    
    public void setPositionNoAnimationTo(LongPoint longPoint) {
    	mMapModel.setPositionInRotateMode(longPoint.x, longPoint.y, false, false, false);
    }
    
    public void setPositionNoAnimationTo(GeoPoint geoPoint, float zoom) {
    	setPositionNoAnimationTo(CoordConversion.toXY(geoPoint, null), zoom);
    }
    
    /**
     * Sets new center point without transition animation on specific zoom.
     * @param longPoint new center point
     * @param zoom zoom on which it will be set
     */
    public void setPositionNoAnimationTo(LongPoint longPoint, float zoom) {
    	mMapModel.setPositionInRotateMode(longPoint.x, longPoint.y, zoom, false, false, false);
    	// Tiles are refreshed at once because no animation will trigger the update.
    	getTiledSurface().updateTiles();
    }
    
    /**
     * Sets new rotate angle by transition animation.
     * @param angle new rotate angle
     */
    public void setRotateAnimtionTo(float angle) {
        mapRotator.setTarget(angle);
    }
    
    /**
     * Sets new  rotate angle without transition animation.
     * @param angle new rotate angle
     */
    public void setRotateNoAnimtionTo(float angle) {
        // The angle is truncated to whole degrees.
        mapRotator.setAngle((int)angle);
    }
    
    /**
     * Returns current zoom.
     */
    public float getZoomCurrent() {
        return mMapModel.getZoomCurrent();
    }
    
    /**
     * Sets new zoom.
     * @param zoom new zoom
     */
    public void setZoomCurrent(float zoom) {
        mMapModel.setZoomCurrent(zoom);
    }

    
    /**
     * Adds OnMapListener.
     * @param listener New OnMapListener
     * @see ru.yandex.yandexmapkit.map.OnMapListener
     */
    public void addMapListener(OnMapListener listener) {
        mMapModel.addMapListener(listener);
    }
    
    /**
     * Removed OnMapListener
     * @param listener Removed OnMapListener;
     */
    public void removeMapListener(OnMapListener listener) {
        mMapModel.removeMapListener(listener);
    }
    
    private void savePreferences() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_UUID, Downloader.getUUID());
        editor.commit();
    }
	    
    private void loadPreferences() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Downloader.setUUID(prefs.getString(PREF_UUID, null));
    }

    public void setExtraStartupParams(HashMap params) {
    	if (params == null)
    		throw new IllegalStateException("extraStartupParams can't be null");
    	this.mExtraStartupParams = params;
    }
    
    public void showRegion(int left, int right, int top, int bottom) {
    	// center point
    	long x = (right >> 1) + (left >> 1);
    	long y = (bottom >> 1) + (top >> 1);
    	// labelsSize is always zero here, so no margin is subtracted from the viewport.
    	float labelsSize = 0 * getContext().getResources().getDisplayMetrics().density;
        float scale = Tile.getScaleFactor() * Tile.getDensityScale();
    	// Zoom that fits the region into the viewport: log2(viewportPixels * 2^23 / (scale *
    	// regionUnits)) on each axis, taking the smaller so both axes fit, capped at 17. Example:
    	// a 512 px wide viewport, scale 1 and a region 2^23 units wide gives log2(512) = 9. A
    	// zero-width or zero-height region divides by zero, giving an infinite log that the cap
    	// turns into 17.
    	float tmpZoom = Math.min (Math.min(  
        		(float) (Math.log(
        		(((viewport.right-viewport.left)-labelsSize*2) * Math.pow(2, 23) ) / (scale*(right - left))
        		) / Math.log(2))
        		,
        		(float) (Math.log(
        		(((viewport.bottom-viewport.top)-labelsSize*2) * Math.pow(2, 23) ) / (scale*(bottom - top))
        		) / Math.log(2))
        		), 
        		MapModel.MAX_ZOOM);

    	// Truncating toward zero snaps to the whole zoom level at or below the fitted value, so
    	// the region is never cropped by rounding up.
    	int zoom = (int)tmpZoom;    	
    	// Map units per screen pixel at this zoom, as 2^(20 - zoom); at zoom 9 that is 2^11 =
    	// 2048.
    	float scaledPixel = (float)Math.pow(2, 23-zoom-3);
    	float vleft, vtop;
    	PointF floatPoint;
    	// The viewport's top-left corner is rotated with the map, then converted from screen
    	// pixels to map units, so that the position passed to the model is offset by that corner.
    	floatPoint = mapRotator.rotateByAngle(viewport.left, viewport.top);
    	vleft = floatPoint.x; vtop = floatPoint.y;
    	vleft /= scale; vtop /= scale;
    	vleft *= scaledPixel;  vtop *= scaledPixel;
    	mMapModel.setPositionInRotateMode(x-(long)(vleft), y-(long)(vtop), zoom, false, false, false);
    	this.notifyRepaint();
    }

	public StartupController getStartupController() {
		return this.mStartupController;
	}

	public void onStartup(ConfigHandler config) {
        processMapLayers(config);
	}

	public static FileCache getFileCache() {
		return fileCache;
	}

	public ViewGroup getParentViewGroup() {
		return mParentViewGroup;
	}  
	
    public void setHDMode(boolean HDMode){
    	mMapModel.setHDMap(HDMode);
    }

    public boolean isHDMode() {
    	return mMapModel.isHDMap();
    }
    
    public boolean isNightMode() {
    	return mMapModel.isNightMap();
    }
    
    public void setNightMode(boolean isNight) {
        mMapModel.setNightMode(isNight ? NightMode.NIGHT_ON : NightMode.NIGHT_OFF); 
    }
    
    public void setZoomToSpan(double latSpan, double lonSpan) {
    	LongPoint p = CoordConversion.toXY(new GeoPoint(latSpan, lonSpan), null);
    	LongPoint p0 = CoordConversion.toXY(new GeoPoint(0, 0), null);
    	float labelsSize = 0 * getContext().getResources().getDisplayMetrics().density;
        float scale = Tile.getScaleFactor() * Tile.getDensityScale();
    	// Same fit as in showRegion, but the span is measured as the distance in map units between
    	// the projected span point and the projection of (0, 0).
    	float tmpZoom = Math.min (Math.min(  
        		(float) (Math.log(
        		(((viewport.right-viewport.left)-labelsSize*2) * Math.pow(2, 23) ) / (scale*(Math.abs(p.x-p0.x)))
        		) / Math.log(2))
        		,
        		(float) (Math.log(
        		(((viewport.bottom-viewport.top)-labelsSize*2) * Math.pow(2, 23) ) / (scale*(Math.abs(p.y-p0.y)))
        		) / Math.log(2))
        		), 
        		MapModel.MAX_ZOOM);

    	// scaledPixel is not used below; only the truncated zoom is applied, and the center is
    	// left unchanged.
    	int zoom = (int)tmpZoom;    	
    	float scaledPixel = (float)Math.pow(2, 23-zoom-3);
    	this.setZoomCurrent(zoom);
    	this.notifyRepaint();
    }
    
    public String getApiKey()	{
    	return this.mApiKey;
    }
}
