/*
 * Contract for tile drawers, sorted by getPriority through PriorityComparator, each holding a
 * RenderState.
 */
package unnamed;

import android.graphics.Canvas;

import ru.yandex.yandexmapkit.map.Tile;

public interface TileRenderer {
	byte getPriority();

	boolean accept(Tile tile);

	boolean drawTile(Tile tile, Canvas canvas);

	boolean isReady();

	RenderState getRenderState();
}
