package ru.yandex.yandexmapkit.map;

/**
 * Receives the map's MapEvents.
 */
public interface OnMapListener {
    void onMapActionEvent(MapEvent event);
}
