package ru.yandex.yandexmapkit.overlay.location;

/**
 * Receives each refresh of the user's position from MyLocationOverlay, with the marker now shown
 * (the GPS or the network one).
 */
public interface OnMyLocationListener {

    /**
     * The item passed is the GPS or the network marker.
     */
    void onMyLocationChange(MyLocationItem myLocationItem);
}
