/*
 * Holds one map tile's image and the renderer layers drawn over it. Raw bytes enter through
 * setPureData, which parses a header when the signature matches. prepareTile then decodes them
 * through decodeBitmap into an RGB_565 bitmap at the current tile size and resets the layer bits.
 * drawLayers lets each ready renderer paint in priority order and records success in the
 * drawnLayers bit mask. setBitmap recycles the replaced bitmap and locks or unlocks the tile in
 * the manager's memory cache, except for the two shared placeholder bitmaps, while the decode
 * options and tile size are static and shared by all tiles.
 */
package ru.yandex.yandexmapkit.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.yandex.yandexmapkit.utils.Utils;

import unnamed.IndexEntry;
import unnamed.MapTileLayer;
import unnamed.RenderState;
import unnamed.TileArchiveHeader;
import unnamed.TileCache;
import unnamed.TileManager;
import unnamed.TileRenderer;

public class Tile {

	/**
	 * Makes the next needsUpdate call return true once; addLayer sets it when a layer lands ahead
	 * of existing ones, and markDirty sets it on demand.
	 */
	private boolean dirty = false;

	/**
	 * Little-endian int of these four bytes, compared with the first four bytes of incoming data
	 * in setPureData to decide whether a header is present.
	 */
	public static final int signature = Utils.readIntLE(new byte[] {
			'Y', 'T', 'L', 'D' }, 0);

	/**
	 * RenderState objects kept in ascending renderer priority; the layer at index i owns bit (2 <<
	 * i) of drawnLayers.
	 */
	public List layers;

	/**
	 * Bit mask of layers already painted on the bitmap; bit 0 is never used, so layer 0 is 2,
	 * layer 1 is 4 and layer 2 is 8.
	 */
	public int drawnLayers = 0;
	public byte state;
	public int frame;
	public String key;
	public boolean requested, visible;
	public boolean cancelled;
	public byte decodedType;
	public byte pendingType;
	public Tile parentTile;
	public Tile childTile;
	public boolean rendered;
	public boolean pinned;
	public boolean expired;
	public boolean empty;
	public boolean ready;
	public boolean needsTransform;

	int cacheOffset;
	int cacheSlot;
	int cacheLength;
	String filePath;

	public final int zoom;
	public final int type;
	public final int tileX;
	public final int tileY;

	public byte[] pureData;

	private TileArchiveHeader header;

	/**
	 * Key given to the constructor; makeKey shows the packing of type, zoom, x and y into such a
	 * key.
	 */
	private long tileKey;

	private static float densityScale = 1f;

	/**
	 * Edge length in pixels used for decode options and as the minimum width in decodeBitmap;
	 * getScaleFactor measures it against 128.
	 */
	private static int tileSize = 128;


	private static boolean hdMode = false;

	private Bitmap bitmap;

	public static BitmapFactory.Options decodeOptions;

	public Tile(Context context, long tileKey, int tileX, int tileY,
			int zoomLevel, int tileType, String key, boolean empty,
			boolean rotated) {

		// Creates the shared decode options on first use, so decodeBitmap and setTileSize find
		// them non-null once any tile exists.
		getDecodeOptions(context);

		this.tileKey = tileKey;
		this.tileX = tileX;
		this.tileY = tileY;
		this.zoom = zoomLevel;
		this.type = tileType;
		this.key = key;
		this.empty = empty;
		this.needsTransform = rotated;

		ready = false;
		state = 0;
		requested = false;
		cancelled = false;
		expired = false;
		rendered = false;
		frame = 0;
		visible = false;
	}

	/**
	 * A renderer that is already present is ignored. A new one goes after every layer of equal or
	 * lower priority, so equal priorities keep insertion order; for example, priorities [1, 3]
	 * with a new 2 give pos 1. Inserting anywhere but the end shifts the bit indices of later
	 * layers, so the drawn mask is cleared and the tile marked dirty to repaint everything.
	 */
	public void addLayer(TileRenderer renderer) {
		if (layers == null) {
			layers = new ArrayList();
		}

		RenderState state = findLayer(renderer);

		if (state == null) {
			state = renderer.getRenderState();

			int pos = 0;
			while (pos < layers.size()) {
				if (((RenderState) layers.get(pos)).getRenderer().getPriority() <= renderer
						.getPriority())
					pos++;
				else
					break;
			}

			if (layers.size() != pos && layers.size() > 0) {
				drawnLayers = 0;
				dirty = true;
			}

			layers.add(pos, state);
		}
	}

	public RenderState findLayer(TileRenderer renderer) {
		if (layers != null) {
			for (int i = 0; i < layers.size(); i++) {
				RenderState state = (RenderState) layers.get(i);
				if (state.getRenderer().equals(renderer))
					return state;
			}
		}

		return null;
	}

	public void markDirty() {
		dirty = true;
	}

	/**
	 * Consumes the dirty flag first. Otherwise it reports true when some layer's renderer is not
	 * ready while its drawn bit is set, or when that renderer's accept returns true for this tile.
	 */
	public boolean needsUpdate() {
		if (dirty) {
			dirty = false;
			return true;
		}

		if (layers == null) {
			return false;
		}

		for (int i = 0; i < layers.size(); i++) {
			RenderState state = (RenderState) layers.get(i);
			TileRenderer renderer = state.getRenderer();

			if ((!renderer.isReady() && isLayerBitSet(i))
					|| renderer.accept(this)) {
				return true;
			}
		}

		return false;
	}

	public boolean isLayerDrawn(TileRenderer renderer) {
		if (layers == null) {
			return false;
		}

		for (int i = 0; i < layers.size(); i++) {
			RenderState state = (RenderState) layers.get(i);

			if (state.getRenderer().equals(renderer))
				return isLayerBitSet(i);
		}

		return false;
	}

	private boolean isLayerBitSet(int index) {
		int mask = 2 << index;
		if ((drawnLayers & mask) == mask)
			return true;
		return false;
	}

	/**
	 * Returns false without drawing while the tile shows the no-map placeholder. A Canvas needs a
	 * mutable bitmap, so a missing bitmap starts as a mutable copy of the shared empty bitmap and
	 * an immutable one is swapped for a mutable copy. Only ready layers with a clear bit are
	 * drawn, and the canvas is made lazily for the first of them. A bit is set only when drawTile
	 * returns true, so a failed layer is tried again on the next call.
	 */
	public boolean drawLayers() {
		if (layers == null)
			return false;

		boolean drawn = false;

		if (getBitmap() == MapTileLayer.noMapBitmap) {
			return false;
		}

		if (getBitmap() == null) {
			setBitmap(MapTileLayer.emptyBitmap.copy(Bitmap.Config.RGB_565, true));

			if (getBitmap() == null)
				return false;
		}

		if (!getBitmap().isMutable()) {
			setBitmap(getBitmap().copy(Bitmap.Config.RGB_565, true));

			if (getBitmap() == null)
				return false;
		}

		Canvas canvas = null;

		for (int i = 0; i < layers.size(); i++) {
			RenderState state = (RenderState) layers.get(i);
			TileRenderer renderer = state.getRenderer();

			int mask = 2 << i;
			if (renderer.isReady() && (drawnLayers & mask) != mask) {
				if (canvas == null) {
					canvas = new Canvas(this.getBitmap());
				}

				if (renderer.drawTile(this, canvas)) {
					drawnLayers |= mask;
					drawn = true;
				}
			}
		}

		return drawn;
	}

	/**
	 * Synchronized so that concurrent first callers build a single options object. The temp buffer
	 * is tileSize*tileSize*5 bytes, which is 81920 for a tile size of 128.
	 */
	public static synchronized BitmapFactory.Options getDecodeOptions(
			Context context) {
		if (decodeOptions == null) {
			decodeOptions = new BitmapFactory.Options();
			decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			decodeOptions.inDither = false;
			decodeOptions.inPurgeable = true;
			decodeOptions.outHeight = decodeOptions.outWidth = tileSize;
			decodeOptions.inDensity = Utils.getDensityDpi(context);
			decodeOptions.inTempStorage = new byte[tileSize * tileSize * 5];
		}
		return decodeOptions;
	}

	/**
	 * The return value tells whether any layer had been drawn before this call, since it is read
	 * before the reset. An empty tile returns false, and a missing manager or memory cache skips
	 * decoding. A null decode result still goes through setBitmap and drops the old bitmap, and
	 * any Throwable trims the cache and clears the tile. Layers are reset in every decode case, so
	 * they repaint on the new image.
	 */
	public static synchronized boolean prepareTile(Tile tile) {
		if (tile.empty)
			return false;

		Bitmap bitmap;
		boolean wasChanged = tile.drawnLayers != 0;

		TileManager manager = TileManager.getInstance();
		if (manager == null)
			return wasChanged;

		TileCache cache = manager.getMemoryCache();

		if (cache == null)
			return wasChanged;

		if (tile.pendingType != 0) {
			try {
				bitmap = decodeBitmap(tile);

				if (bitmap != null) {
					tile.decodedType = tile.pendingType;
				}

				tile.setBitmap(bitmap);
			} catch (Throwable thr) {
				// On failure free the memory cache and clear the tile
				cache.trim();
				tile.clearTile();
			}

			tile.resetLayers();
		}

		return wasChanged;
	}

	/**
	 * Resets each layer's state and clears the drawn mask, so the next drawLayers repaints every
	 * ready layer.
	 */
	public void resetLayers() {
		if (layers != null) {
			for (Iterator i = layers.iterator(); i.hasNext();) {
				RenderState st = (RenderState) i.next();

				st.reset();
			}
		}

		drawnLayers = 0;
	}

	/**
	 * Besides dropping the bitmap through setBitmap, this removes all layers, so renderers must be
	 * added again with addLayer.
	 */
	public void clearTile() {
		setBitmap(null);
		decodedType = 0;

		resetLayers();

		if (layers != null)
			layers.clear();
	}

	public void setPureData(byte[] data) {

		// Data shorter than 30 bytes or without the signature is stored as raw image bytes and
		// has no header.
		if (data == null || data.length < 30
				|| Utils.readIntLE(data, 0) != signature) {
			pureData = data;
			header = null;
			return;
		}

		pureData = data;

		// If the header fails to parse it stays null, and decodeBitmap then decodes from offset 0
		// with the header bytes included.
		try {
			header = new TileArchiveHeader(pureData);
		} catch (Exception ex) {
			header = null;
		}
	}

	public byte[] getPureData() {
		return pureData;
	}

	public int getHeaderCode() {
		if (header != null)
			return header.version;

		return 0;
	}

	public void setHeaderCode(int code) {
		if (header != null)
			header.version = code;
	}

	public String getHeaderName() {
		if (header != null)
			return header.digestHex;

		return "";
	}

	/**
	 * Key of the header's first index entry, or 0 when there is no header or the entry list is
	 * null or empty.
	 */
	public int getFirstChunkType() {
		if (header != null && header.entries != null && header.entries.size() > 0) {
			return  ((IndexEntry)header.entries.get(0)).entryKey;
		}
		return 0;
	}

	/**
	 * Returns null for an empty tile, for pendingType 0, for missing data or for a failed decode.
	 * It returns the shared noMapBitmap when pureData is the very fillColorBytes array, matched by
	 * reference rather than by content.
	 */
	public static synchronized Bitmap decodeBitmap(Tile tile) {

		byte type = tile.pendingType;

		if (tile.empty) {
			return null;
		}

		if (type == 0) {
			return null;
		}

		Bitmap bitmap = null;
		BitmapFactory.Options optionsObj = Tile.decodeOptions;

		if (tile.getPureData() == MapTileLayer.fillColorBytes) {
			return MapTileLayer.noMapBitmap;
		}

		try {

			if (tile.getPureData() != null) {

				int offset = 0;
				if (tile.header != null) {
					offset = tile.header.dataOffset;
				}

				// Target density is the source density times densityScale; with inDensity 240 and
				// a scale of 1 the target is 240, so no density scaling happens.
				optionsObj.inTargetDensity = (int) (optionsObj.inDensity * densityScale);

				bitmap = BitmapFactory.decodeByteArray(tile.getPureData(),
						offset, tile.getPureData().length - offset, optionsObj);

				if (bitmap != null) {
					// Applied to tiles built with the rotated flag.
					if (tile.needsTransform) {
						bitmap = Utils.invertBitmap(bitmap);
					}
				}

				if (bitmap != null) {
					// Only the width is checked: a 64-pixel-wide image at tile size 128 becomes
					// 128x128 and the original is recycled, while wider images are kept as they
					// are.
					if (bitmap.getWidth() < tileSize) {
						Bitmap temp = bitmap;
						bitmap = Bitmap.createScaledBitmap(bitmap, tileSize,
								tileSize, true);
						temp.recycle();
					}
				}

			}

		} catch (OutOfMemoryError e) {
			// Out of memory trims the memory cache. Other exceptions are swallowed, and either way
			// bitmap keeps whatever value it had when the failure happened.
			TileManager manager = TileManager.getInstance();
			TileCache cache = manager.getMemoryCache();

			cache.trim();
		} catch (Exception e) {
		}

		if (bitmap != null) {

			// Any result that is not RGB_565, including one whose config is null, becomes a
			// mutable RGB_565 copy and the source is recycled.
			if (bitmap.getConfig() == null
					|| bitmap.getConfig() != Bitmap.Config.RGB_565) {

				Bitmap temp = bitmap;
				bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
				temp.recycle();
			}
		}

		return bitmap;
	}

	/**
	 * Decodes only on first access; prepareTile may still leave the bitmap null.
	 */
	public Bitmap getOrLoadBitmap() {
		if (getBitmap() == null) {
			if (!empty)
				prepareTile(this);
		}
		return getBitmap();
	}

	/**
	 * Gives the bytes after the header only for tiles flagged empty that have a parsed header. It
	 * returns null otherwise, or when dataOffset lies past the end of the data.
	 */
	public byte[] getImageBytes() {
		if (header != null && empty) {
			int offset = header.dataOffset;
			int length = pureData.length - offset;

			if (length < 0)
				return null;

			byte[] data = new byte[length];
			System.arraycopy(pureData, offset, data, 0, length);

			return data;
		}

		return null;
	}

	/**
	 * Type goes from bit 53, zoom from bit 48, x from bit 24 and y in the low bits; x=1, y=2,
	 * zoom=3, type=0 gives (3<<48)|(1<<24)|2. The fields stay apart only while zoom is below 32, x
	 * and y fit in 24 bits, and y is non-negative, because y is widened with sign extension.
	 */
	public static long makeKey(int x, int y, int zoom, int type) {
		return ((((long) type) << 53) | (((long) zoom) << 48)
				| (((long) x) << 24) | y);
	}

	public long getTileKey() {
		return tileKey;
	}

	public static float getDensityScale() {
		return densityScale;
	}

	public static int getTileSize() {
		return tileSize;
	}

	/**
	 * Dereferences decodeOptions, so a tile must have been built or getDecodeOptions called first.
	 * A size of 256 gives a 327680-byte temp buffer.
	 */
	public static void setTileSize(int tileSize) {
		Tile.tileSize = tileSize;
		Tile.decodeOptions.outHeight = Tile.decodeOptions.outWidth = tileSize;

		Tile.decodeOptions.inTempStorage = new byte[tileSize * tileSize * 5];
	}

	public static float getScaleFactor() {
		// A tile size of 192 gives 1.5.
		return tileSize / 128f;
	}

	/**
	 * ScaleView halves the distance it displays while this flag is on.
	 */
	public static void setDebugEnabled(boolean enabled) {
		hdMode = enabled;
	}

	public static boolean isDebugEnabled() {
		return hdMode;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * The replaced bitmap is recycled and unlocked in the cache, and the new one is locked. The
	 * shared emptyBitmap and noMapBitmap are never recycled, locked or unlocked.
	 */
	public void setBitmap(Bitmap bitmap) {
		Bitmap oldBitmap = this.bitmap;
		this.bitmap = bitmap;

		TileManager manager = TileManager.getInstance();
		TileCache cache = null;

		if (manager != null)
			cache = manager.getMemoryCache();

		if (oldBitmap != null && oldBitmap != MapTileLayer.emptyBitmap
				&& oldBitmap != MapTileLayer.noMapBitmap) {
			oldBitmap.recycle();

			if (cache != null)
				cache.unlock(this);
		}

		if (bitmap != null && bitmap != MapTileLayer.emptyBitmap
				&& bitmap != MapTileLayer.noMapBitmap && cache != null) {
			cache.lock(this);
		}
	}
}
