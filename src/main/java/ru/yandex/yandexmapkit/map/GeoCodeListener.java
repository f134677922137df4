package ru.yandex.yandexmapkit.map;

import java.util.List;

/**
 * Receives the answer of a reverse geocoding request made with Downloader.getGeoCode. Exactly one
 * of the two methods is called per request, on the download thread (or at once on the calling
 * thread when the request could not be queued).
 */
public interface GeoCodeListener {

    /**
     * Called with the places the service found at the point, as GeoCode objects, most precise
     * first; the list is empty when the answer names no place there.
     */
    void onFinishGeoCode(List geoCodes);

    /**
     * Called when no answer could be had: every download attempt failed, the service answered
     * with an error, or its answer could not be read.
     */
    void onGeoCodeFailed();
}
