/*
 * Least-recently-used cache of map tiles. Tiles are found by long key in a TileHashTable and
 * ordered by a doubly linked list threaded through their own parentTile and childTile fields. get
 * and touch move a tile to the head, and put adds one there; when size exceeds maxSize, the tail
 * tile is evicted, its bitmap cleared and its key removed. A static lock counter triggers trim,
 * which frees bitmaps of tiles not marked visible, starting from the tail, without unlinking them.
 */
package unnamed;

import ru.yandex.yandexmapkit.map.Tile;

public final class TileCache {

	private final TileHashTable table;
	private int maxSize;
	/**
	 * Static, so every cache instance shares the count; each constructor resets it to 0.
	 */
	public volatile static int lockedCount;
	private final int maxLockedCount;
	private final int trimBatch;
	private int size;
	private Tile head, tail;

	public TileCache(int maxLockedCount, int maxSize) {
		table = new TileHashTable(maxSize);
		this.maxSize = maxSize;
		this.maxLockedCount = maxLockedCount;
		// Example: maxLockedCount 30 frees 5 bitmaps per trim, and any value below 12 gives 1.
		trimBatch = Math.max(maxLockedCount / 6, 1);
		lockedCount = 0;
		size = 0;
	}

	synchronized private void trimTo(int size) {
		if (size < 0) {
			size = 0;
		}
		// Evicts from the tail until size is at most the target; a target of 0 also empties the
		// table and the list ends.
		while (this.size > size) {
			evictOne();
		}
		if (size == 0) {
			table.clear();
			head = tail = null;
		}
	}

	synchronized private void evictOne() {
		Tile tile = removeTail();
		if (tile.getBitmap() != null) {
			tile.clearTile();
		}
		table.remove(tile.getTileKey());
	}

	// parentTile links towards the head (most recent), childTile towards the tail
	synchronized private Tile removeTail() {
		Tile tile, prev;
		if ((tile = tail) != null) {
			size--;
			tile.childTile = null;
			prev = tile.parentTile;
			tile.parentTile = null;
			if ((tail = prev) == null) {
				tail = head;
			}
		}
		return tile;
	}

	synchronized private void pushFront(Tile tile) {
		size++;
		if (head == null) {
			head = tile;
			tail = tile;
			head.parentTile = null;
			tile.childTile = null;
		} else {
			head.parentTile = tile;
			tile.childTile = head;
		}
		tile.parentTile = null;
		head = tile;
	}

	synchronized private void moveToFront(Tile tile) {
		if (tile == head) {
			return;
		}
		// When the tail moves to the front, its parent becomes the new tail.
		if (tile == tail) {
			tail = tile.parentTile;
			tail.childTile = null;
			tile.parentTile = null;
			tile.childTile = head;
			head.parentTile = tile;
			head = tile;
		} else {
			tile.parentTile.childTile = tile.childTile;
			tile.childTile.parentTile = tile.parentTile;
			tile.parentTile = null;
			tile.childTile = null;
			if (head == null) {
				head = tile;
				tail = tile;
				head.parentTile = null;
				tile.childTile = null;
				return;
			} else {
				head.parentTile = tile;
			}
			tile.parentTile = null;
			tile.childTile = head;
			head = tile;
		}
	}

	synchronized public Tile get(long key) {
		Tile tile;
		// With maxSize 0 the order is not touched, but a found tile is still returned.
		if ((tile = table.get(key)) != null && maxSize > 0) {
			if (table.contains(key)) {
				moveToFront(tile);
			} else {
				pushFront(tile);
				table.put(key, tile);
				if (size > maxSize) {
					evictOne();
				}
			}
		}
		return tile;
	}

	synchronized public void touch(Tile tile) {
		if (maxSize > 0 && table.contains(tile.getTileKey())) {
			moveToFront(tile);
		}
	}

	synchronized public void put(long key, Tile tile) {
		// An existing key keeps its place, and the new tile is not stored.
		if (maxSize > 0 && !table.contains(key)) {
			pushFront(tile);
			table.put(key, tile);
			// Size grows by one per put, so one eviction restores the limit.
			if (size > maxSize) {
				evictOne();
			}
		}
	}

	/**
	 * Frees at most trimBatch bitmaps of tiles not marked visible, from the least recently used,
	 * while keeping the tiles listed.
	 */
	synchronized public void trim() {
		int batch = trimBatch;
		Tile tile = tail;
		while (batch > 0 && tile != null) {
			if (tile.getBitmap() != null && !tile.visible) {
				tile.clearTile();
				batch--;
			}
			tile = tile.parentTile;
		}
	}

	/**
	 * Empties the cache, clearing each evicted tile's bitmap; it relies on trimTo for locking.
	 */
	void reset() {
		trimTo(0);
		trimTo(maxSize);
	}

	synchronized public void lock(Tile tile) {
		if (table.contains(tile.getTileKey())) {
			// The post-increment compares the old count, so with a maximum of 30, trimming starts
			// at the 32nd lock counted from 0.
			if (lockedCount++ > maxLockedCount) {
				trim();
			}
		}
	}

	synchronized public void unlock(Tile tile) {
		// Only tiles still in the table are uncounted, mirroring lock.
		if (table.contains(tile.getTileKey())) {
			lockedCount--;
		}
	}
}
