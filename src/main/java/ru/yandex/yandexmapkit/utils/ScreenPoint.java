package ru.yandex.yandexmapkit.utils;

/**
 * A point on the map view, in screen pixels.
 */
public class ScreenPoint {
    private float x;
    private float y;

    /**
     * The point (0, 0); with no setters it stays there.
     */
    public ScreenPoint() {
    }

    public ScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
