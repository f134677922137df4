package ru.yandex.yandexmapkit.map;

/**
 * A change of the map sent to each OnMapListener. The message codes: 1 scroll begins, 2 scroll
 * moves, 3 scroll ends, 4 zoom animation begins, 5 zoom animation moves, 6 zoom animation ends, 7
 * manual zoom begins, 8 manual zoom moves, 9 manual zoom ends, 10 long press at (x, y).
 */
public class MapEvent {
    private final int msg;
    /**
     * Position of the long press (code 10); other events carry (0, 0).
     */
    private final float x;
    private final float y;

    public MapEvent(int msg) {
        // Events that carry no point get x and y of 0.
        this(msg, 0, 0);
    }

    public MapEvent(int msg, float x, float y) {
        this.msg = msg;
        this.x = x;
        this.y = y;
    }

    public int getMsg() {
        return msg;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
