package unnamed;

/**
 * Zoom levels from min to max, both included, at which a config object is allowed.
 */
public final class ZoomRange {

    public final int min;
    public final int max;

    /**
     * Not checked: a min above max leaves no zoom level in the range.
     */
    public ZoomRange(int min, int max) {
        this.min = min;
        this.max = max;
    }
}
