/*
 * Orders TileRenderer objects by ascending getPriority value through a raw Comparator, so lower
 * values sort first and equal priorities compare as zero.
 */
package unnamed;

import java.util.Comparator;

class PriorityComparator implements Comparator {

    public int comparePriority(TileRenderer tileRenderer, TileRenderer tileRenderer2) {
        if (tileRenderer.getPriority() < tileRenderer2.getPriority()) {
            return -1;
        } else {
            return tileRenderer.getPriority() > tileRenderer2.getPriority() ? 1 : 0;
        }
    }

    /**
     * Both arguments are cast, so a non-TileRenderer element throws ClassCastException.
     */
    public int compare(Object first, Object second) {
        return comparePriority((TileRenderer) first, (TileRenderer) second);
    }
}
