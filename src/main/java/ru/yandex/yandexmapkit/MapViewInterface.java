package ru.yandex.yandexmapkit;

/**
 * The view that draws the map for a MapController: MapSurfaceView or MapStaticView.
 */
public interface MapViewInterface {
    /**
     * Asks the view to draw the map again.
     */
    void notifyRepaint();

    MapController getMapController();
}
