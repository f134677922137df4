/*
 * Hash table from long tile keys to Tile objects, with a power-of-two number of buckets. Each
 * bucket is a growable array in which null marks a free slot. The key's high and low 32 bits are
 * XORed and masked to choose a bucket, and lookups compare against each tile's getTileKey. Buckets
 * are created with two slots on first use and doubled when full; remove and clear only null out
 * slots, so buckets never shrink.
 */
package unnamed;

import ru.yandex.yandexmapkit.map.Tile;

public final class TileHashTable {

	Tile[][] buckets;
	int mask;

	public TileHashTable(int capacity) {
		// rounds the bucket count up to a power of two
		int size;
		// Example: capacity 100 gives 128 buckets and mask 127, while capacity 0 or 1 gives a
		// single bucket.
		for (size = 1; size < capacity; size <<= 1) {
		}
		buckets = new Tile[size][];
		mask = size - 1;
	}

	void clear() {
		Tile[] bucket;
		for (int i = buckets.length - 1; i >= 0; i--) {
			if ((bucket = buckets[i]) != null) {
				for (int j = bucket.length - 1; j >= 0; j--) {
					bucket[j] = null;
				}
			}
		}
	}

	void remove(long key) {
		Tile[] bucket;
		Tile existing;
		// Example: key 0x0000000100000002 XORs low 2 with high 1 to get 3, which is then masked to
		// pick the bucket.
		if ((bucket = buckets[((int) key ^ (int) (key >>> 32)) & mask]) != null) {
			for (int j = bucket.length - 1; j >= 0; j--) {
				if ((existing = bucket[j]) != null) {
					if (existing.getTileKey() == key) {
						bucket[j] = null;
						return;
					}
				}
			}
		}
	}

	boolean contains(long key) {
		Tile[] bucket;
		Tile existing;
		if ((bucket = buckets[((int) key ^ (int) (key >>> 32)) & mask]) != null) {
			for (int j = bucket.length - 1; j >= 0; j--) {
				if ((existing = bucket[j]) != null) {
					if (existing.getTileKey() == key) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * No existing entry with the same key is looked for; TileCache.put checks contains first.
	 */
	void put(long key, Tile tile) {
		int index = ((int) key ^ (int) (key >>> 32)) & mask;
		Tile[] bucket, newBucket;
		if ((bucket = buckets[index]) == null) {
			bucket = buckets[index] = new Tile[2];
		}
		// Scans from the end and fills the last free slot found.
		for (int j = bucket.length - 1; j >= 0; j--) {
			if (bucket[j] == null) {
				bucket[j] = tile;
				return;
			}
		}
		int len;
		newBucket = new Tile[(len = bucket.length) << 1];
		System.arraycopy(bucket, 0, newBucket, 0, len);
		buckets[index] = newBucket;
		// The new tile goes into the first slot of the added half.
		newBucket[len] = tile;
	}

	Tile get(long key) {
		Tile[] bucket;
		Tile existing;
		if ((bucket = buckets[((int) key ^ (int) (key >>> 32)) & mask]) != null) {
			for (int j = bucket.length - 1; j >= 0; j--) {
				if ((existing = bucket[j]) != null) {
					if (existing.getTileKey() == key) {
						return existing;
					}
				}
			}
		}
		return null;
	}
}
