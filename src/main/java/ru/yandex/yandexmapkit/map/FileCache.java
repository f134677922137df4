/*
 * Caches map tiles on disk through a single low-priority worker thread that runs run(): cacheTile
 * queues tiles for writing and queueRead queues read requests, both under tileLock, and each
 * starts the worker if none exists. The worker writes queued tiles through the native writeTile
 * and reads requests through the native readTilesAll. For tiles still without data it parses the
 * cache files itself in loadTiles, then calls back every registered TileManager and asks for a
 * repaint. It sleeps on stateLock until wakeWorker, requestFlush or detachWorker notifies it. The
 * format version and header are static, so all instances share them.
 */
package ru.yandex.yandexmapkit.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import ru.yandex.core.CoreApplication;
import ru.yandex.yandexmapkit.utils.Utils;

import unnamed.JamsLoadableTile;
import unnamed.MapTileLayer;
import unnamed.ServerConfig;
import unnamed.StringPair;
import unnamed.TileManager;

public final class FileCache implements Runnable
{
	/**
	 * File header whose bytes 4 and 5 are rewritten by setVersion; being static, a version change
	 * affects every instance.
	 */
	private static final byte[]	header = { 'Y','N','D','X', 1, 0 };

	/**
	 * Computed once at class load from bytes 0 to 3 only, so later version writes into header
	 * leave it unchanged; loadTiles compares each file's first four bytes against it.
	 */
	private static final int	magicValue		= Utils.readIntLE(header, 0); // 'YNDX'

	/** Mutex to protect the request queues. */
	private final Object		tileLock	= new Object();

	/** Dedicated thread for the file cache worker. */
	private volatile Thread		worker;
	/**
	 * Guards worker creation and the wait/notify handshake with run(); the wake, flush and erase
	 * flags are set under it.
	 */
	private final Object		stateLock		= new Object();
	/**
	 * Tiles waiting to be written, guarded by tileLock and drained all at once by the worker.
	 */
	private final ArrayList		writeQueue		= new ArrayList();
	/**
	 * Pending read requests, guarded by tileLock; queueRead keeps at most one entry per x, y, zoom
	 * and type.
	 */
	private final ArrayList		readQueue		= new ArrayList();
	private boolean				flushRequested;
	private boolean				wakeRequested;
	
	/** Array for converting hex digits on the fly. */
	private static final char[]	hexDigits		= { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',	'c', 'd', 'e', 'f' };

	private String basePath = "";

	/**
	 * Per zoom level, the digit count loadTiles uses to split tile coordinates into path digits;
	 * filled by reset().
	 */
	private final int[] zoomDepths;
	/**
	 * Set when setVersion is called with dirty true; reset() clears it.
	 */
	private boolean	dirty;
	
	/**
	 * Static current format version: reset() raises it to cacheMode, and loadTiles lowers it when
	 * a file reports an older version other than 1; it goes into byte 24 of each tile header built
	 * in loadTiles.
	 */
	private static int formatVersion	= 1;
	/**
	 * Erase progress from 0 to 100, updated by eraseAll.
	 */
	private volatile int		eraseProgress	= 0;
	private boolean				eraseRequested	= false;
	private boolean				eraseFailed		= false;
	/**
	 * Set when the worker exits or is detached as idle; queueRead then answers requests at once
	 * instead of queueing them, until reset() clears it.
	 */
	public volatile boolean		stopped;

	/** When set the worker aborts processing any remaining tiles. */
	public volatile boolean		abortRequested;
	/**
	 * Cleared when a write or read step throws; cacheTile queues nothing while it is false.
	 */
	public volatile boolean		ready;
	private final String		locale;
	/**
	 * When set, detachWorker drops the worker at once and marks the erase as failed so eraseAll
	 * stops.
	 */
	private boolean				eraseRunning;
	/** File separator */
	private final char			separator;

	/**
	 * reset() raises formatVersion to this value when it is larger; at -1 nothing changes.
	 */
	public static int			cacheMode		= -1;
	/**
	 * Value 1 selects the fixed external card path in initBasePath, eraseAll and
	 * selectCacheLocation.
	 */
	public static int			storageMode;

	/**
	 * Holds indexes into the tile array for the file being read; doubled when full.
	 */
	private int[]	indexBuffer = new int[200 * 3];
	/**
	 * Holds the 10-byte file header and each 6-byte index entry read in loadTiles.
	 */
	private byte[]	readBuffer	= new byte[6000];

	/**
	 * Scratch buffer where loadTiles assembles each tile's file path.
	 */
	private final char[]		pathBuffer		= new char[300];
	/**
	 * Per-zoom directory prefix, built at the start of run(); loadTiles indexes it by zoom, so
	 * run() must fill it before any read.
	 */
	private final char[][]		cachePaths		= new char[24][];
	/**
	 * Static, so the last worker's base path sets it for all instances.
	 */
	private static int			prefixLength;
	private ArrayList listeners		= new ArrayList();
	private boolean 			enabled			= false;
	private Context context;

	/**
	 * While true, the worker skips writing the tiles it takes off the write queue.
	 */
	private volatile boolean suspended;

	public void addListener(TileManager listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeListener(TileManager listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public String getCacheDir()
	{
		// Fills basePath first when it is still empty, then appends the locale-specific relative
		// path from getRelativeCachePath.
		if(	basePath == null ||	basePath.equals(""))
			initBasePath();
		return basePath + getRelativeCachePath();
	}

	public char getSeparator()
	{
		return separator;
	}

	
	public FileCache(Context context, String locale)
	{
		// A null locale defaults to ru-RU, which then appears in the cache folder names.
		if	(locale == null) locale = "ru-RU";
		worker = null;
		this.locale	= locale;
		separator = File.separatorChar;
		this.context = context;
		initBasePath();
		deleteCache();
		selectCacheLocation(storageMode);
		// zoomDepths must exist before setContext, because setContext calls reset(), which fills
		// it.
		zoomDepths = new int[24];
		setContext(context);
	}

	public	void	setContext(Context context)
	{
		this.context = context;
		reset();
	}

	public	void	reset()
	{
		// Clears stopped and abort so a worker that exited can be started again by the next
		// cacheTile or queueRead.
		ready = true;
		stopped = false;
		wakeRequested = false;
		flushRequested = false;
		synchronized (tileLock)
		{
			writeQueue.clear();
			readQueue.clear();
		}

		// Number of bytes needed to hold the tile count of each zoom level.
		for	(int i = 0; i < 24; ++i)
		{
			int	j = 0;
			// limit is 4 to the power i+1, and j counts how many 8-bit steps it takes to pass it:
			// zoom 0 gives 1, zoom 4 (limit 1024) gives 2, zoom 10 (limit 2^22) gives 3, zoom 23
			// (limit 2^48) gives 6.
			long	limit = 4L << (i << 1);
			for	(long s = 1; s < limit; s <<= 8) ++j;
			zoomDepths[i] = j;
		}

		abortRequested	= false;
		dirty			= false;

		if	(cacheMode > formatVersion) setVersion(cacheMode, true);
	}


	public void setVersion(int version, boolean dirty)
	{
		// Updates both the static field and the two version bytes of the shared header.
		formatVersion	= version;
		Utils.writeShortLE(version, header, 4);
		// ORed, so one dirty call keeps the flag set until reset().
		this.dirty	|= dirty;
	}


	public synchronized void	initBasePath()
	{
		String	path	= null;

		// With external storage mounted, storageMode 1 picks a fixed card path and any other mode
		// the platform's external directory; otherwise the app's private directory is used, or
		// './' when no context is set yet.
		if	(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			if	(storageMode == 1) path	= "/sdcard/external_sd";
			else
			{
				path	= Environment.getExternalStorageDirectory().getAbsolutePath();
			}
		}
		else
		{
			path	= (context == null) ?
				null : context.getDir("yandexmaps", Context.MODE_PRIVATE).getAbsolutePath();
		}

		path	= buildCachePath(path == null ? "./" : path);

		// basePath is set only while still empty; later calls compute a path but leave it
		// unchanged.
		if	(basePath.equals(""))	basePath	= path;
	}


	public Thread detachWorker(boolean idle)
	{
		Thread	t;

		synchronized (stateLock)
		{
			t	= worker;
			eraseRequested	= false;

			// With idle set, or while an erase runs, the worker reference is dropped and stopped
			// is set, so run() leaves its loop at the next check; otherwise only abortRequested is
			// set, which makes run() break after its current write step and skip reads.
			if	(idle || eraseRunning)
			{
				worker 	= null;
				stopped	= true;
			}
			else
			{
				abortRequested = true;
			}

			// Marking the erase failed makes eraseAll and collectCacheFiles return at their next
			// check.
			if	(eraseRunning)
			{
				eraseRunning	= false;
				eraseFailed		= true;
			}

			// Wakes a worker waiting in run() so it sees the new flags.
			stateLock.notifyAll();
		}

		// Returns the worker as it was before detaching, possibly null.
		return t;
	}

	public void run() {
		CoreApplication.registerCurrentThread();
		try {
			initBasePath();
			for (int i = 0; i < cachePaths.length; i++) {
                // Each zoom gets base + 'cache' + separator + zoom + separator, so zoom 5 ends in
                // 'cache/5/' and zoom 12 in 'cache/12/'.
                cachePaths[i] = (basePath + "cache" + separator + i + separator).toCharArray();
            }
			// Length of a zoom prefix minus two, because indexes 10..23 add one digit over 0..9.
			// The tile sort compares names only to the right of this point.
			prefixLength = cachePaths[0].length - 2;
			flushRequested = false;
			ready = true;
		} catch (Throwable thrown) {
			// On setup failure, pending writes are dropped and pending reads are answered through
			// the listeners, so requesters are not left waiting.
			if (writeQueue != null) {
				writeQueue.clear();
			}
			worker = null;
			context = null;
			stopped = true;
			dispatchQueued();
			return;
		}

		long tsLastWrite = System.currentTimeMillis();
		// The loop runs until detachWorker clears worker or sets stopped, or until an abort breaks
		// it.
		while (worker != null && !stopped) {
			Tile[] tilesToCache = null;
			Tile[] requests = null;
			synchronized (tileLock) {
				final boolean writePending;
				// With no reads pending, writes go out once 15 seconds have passed since the last
				// write; with reads pending, only once 10 or more are queued. A flush request
				// forces them either way.
				if (readQueue.isEmpty()) {
					writePending = writeQueue.size() > 0 && (System.currentTimeMillis() - tsLastWrite) > 15000;
				} else {
					writePending = writeQueue.size() >= 10;
				}
				if (writePending || flushRequested) {
					flushRequested = false;
					tilesToCache = new Tile[writeQueue.size()];
					writeQueue.toArray(tilesToCache);
					writeQueue.clear();
				}
				// Under abort, reads stay queued; dispatchQueued answers them after the loop.
				if (!abortRequested) {
					final int requestCount = readQueue.size();
					if (requestCount > 0) {
						requests = new Tile[requestCount];
						readQueue.toArray(requests);
						readQueue.clear();
					}
				}
			}
			// A failing write clears ready, which stops cacheTile from queueing more tiles.
			if (!suspended && tilesToCache != null && tilesToCache.length > 0) {
				try {
					for (int i = 0; i < tilesToCache.length; i++) {
						writeTile(tilesToCache[i].tileX, tilesToCache[i].tileY, tilesToCache[i].zoom, tilesToCache[i].type, tilesToCache[i].getPureData());
					}
				} catch (Exception e) {
					ready = false;
				} catch (Error ignored) {
					ready = false;
				}
				tsLastWrite = System.currentTimeMillis();
			}
			// An abort skips reads, erase and the wait, and leaves the loop.
			if (abortRequested) {
				break;
			}
			if (requests != null) {
				try {
					// readTilesAll fills what it can; tiles still without data are handled below.
					readTilesAll(requests);
					ArrayList<Tile> unloadedTiles = new ArrayList<Tile>(requests.length);
					for (int i = 0; i < requests.length; i++) {
						if (requests[i].getPureData() == null || requests[i].getPureData().length == 0) {
							// Tiles of that class that come back empty are left as they are.
							// Others are marked expired; those with nonnegative coordinates get a
							// second try from the cache files in loadTiles, and the rest receive
							// the fill color bytes.
							if (!(requests[i] instanceof JamsLoadableTile)) {
								requests[i].expired = true;
								if (requests[i].tileX >= 0 && requests[i].tileY >= 0) {
									unloadedTiles.add(requests[i]);
								} else {
									requests[i].setPureData(MapTileLayer.fillColorBytes);
								}
							}
						} else {
							requests[i].expired = false;
							requests[i].setPureData(requests[i].getPureData());
						}
					}

					if (unloadedTiles.size() > 0) {
						loadTiles(unloadedTiles.toArray(new Tile[0]));
					}
				} catch (Exception e) {
					ready = false;
				} catch (Error ignored){}
				// Every request is handed back to the listeners in reverse order, whether or not
				// data was found, followed by one repaint.
				for (int i = requests.length - 1; i >= 0; i--) {
					notifyListeners(requests[i]);
				}
				TileManager.getInstance().getMapController().notifyRepaint();
			}
			// An erase runs on this thread between batches: the native cache is deleted, files are
			// removed and the location is selected again.
			if (eraseRequested && !abortRequested) {
				deleteCache();
				eraseAll();
				selectCacheLocation(FileCache.storageMode);
			}
			if (!stopped && !abortRequested) {
				synchronized (stateLock) {
					// The wait has no timeout and only wakeWorker, requestFlush and detachWorker
					// notify it, so when a flag is already set the worker yields instead of
					// waiting.
					if (!wakeRequested && !eraseRequested) {
						try {
							stateLock.wait();
						} catch (InterruptedException ignored) {}
					} else {
						Thread.yield();
					}
					wakeRequested = false;
				}
			}
		}

		if (this.writeQueue != null) {
			this.writeQueue.clear();
		}
		// stopped stays true after exit, so queueRead answers directly until reset();
		// abortRequested is cleared so a later worker is not aborted at once.
		worker = null;
		stopped = true;
		abortRequested = false;
		dispatchQueued();
		CoreApplication.unregisterCurrentThread();
	}

	public void cacheTile(Tile tile, TileManager mgr) {
		// With the mobile API and no API key, nothing is cached.
		if (ServerConfig.isMobileApi() && mgr.getMapController().getApiKey() == null) return;


		// Only payloads of 8 to 65535 bytes are queued.
		if (tile.getPureData() != null && tile.getPureData().length >= 8 && tile.getPureData().length < 65536) {
			final int x = tile.tileX;
			final int y = tile.tileY;
			final int zoom = tile.zoom;
			// Coordinates must be nonnegative and below 2 << zoom, zoom must be below 24 (the size
			// of cachePaths and zoomDepths), and ready must be set.
			if (x >= 0 && y >= 0 && zoom >= 0 && zoom < 24 && x < (2 << zoom) && y < (2 << zoom) && ready) {
				Bitmap bitmap = null;
				try {
					// A tile whose data yields no bitmap is skipped unless it is marked empty, so
					// undecodable data is not queued.
					bitmap = tile.getOrLoadBitmap();
				} catch (Throwable ignored) {}
				if (bitmap == null && !tile.empty) {
					return;
				}

				synchronized (tileLock) {
					writeQueue.add(tile);
				}
				// A worker that is already waiting picks the tile up only on a pass that its
				// timer, a flush or a wake allows.
				startWorker();
			}
		}
	}

	public void requestFlush() {
		synchronized (stateLock) {
			// The next pass writes every queued tile regardless of count or age.
			flushRequested = true;
			wakeRequested = true;
			stateLock.notifyAll();
		}
	}


	/**
	 * Add tile to the external read request queue. Call in unsynchronized
	 * state.
	 * @param tile tile to read
	 * @param mgr tile manager used to check the API key
	 */
	public void queueRead(Tile tile, TileManager mgr)
	{
		// When the worker has stopped, or the API key check fails, the tile goes straight back to
		// the listeners without a read.
		if (stopped || (ServerConfig.isMobileApi() && mgr.getMapController().getApiKey() == null)) {
			notifyListeners(tile);
			return;
		}

		Tile requester = tile;
		synchronized	(tileLock)
		{
			final int x = requester.tileX;
			final int y = requester.tileY;
			final int zoom = requester.zoom;
			final int type = requester.type;
			int			i = 0;
			int			count = 0;
			Tile		queued;
			count = readQueue.size();
			while (i < count)
			{
				queued = (Tile)readQueue.get(i);

				// A request for the same x, y, zoom and type is already queued, so this tile
				// object is not queued and gets no callback of its own.
				if (queued.tileX == x && queued.tileY == y && queued.zoom == zoom && queued.type == type)
				{
					return;
				}

				++i;
			}

			readQueue.add(tile);
		}

		startWorker();
	}


	private void	startWorker()
	{
		// The check is made under stateLock, so two callers cannot both start a worker.
		synchronized (stateLock)
		{
			// A worker that exists but is waiting is not woken here; wakeWorker does that.
			if	(worker == null)
			{
				worker	= new Thread(this);

				worker.setPriority(Thread.MIN_PRIORITY);
				worker.start();
			}
		}
	}


	public	void	wakeWorker()
	{
		synchronized (stateLock)
		{
			wakeRequested = true;
			stateLock.notifyAll();
		}		
	}


	/**
	 * Load tile data from the cache files for the tiles in the request array.
	 * @param tiles tiles to look up
	 */
	private Tile[] loadTiles(Tile[] tiles) throws IOException {
		// Returns the same array; found data is set on the tiles through setPureData, and tiles
		// not found stay without data.
		if (tiles == null || tiles.length == 0 || stopped) {
			return tiles;
		}

		int i = 0;
		int count = 0;
		for (; i < tiles.length; i++) {
			final Tile task = tiles[i];
            // Zoom indexes cachePaths directly, so it must stay within 0 to 23.
            final char[] path = cachePaths[task.zoom];
			System.arraycopy(path, 0, pathBuffer, 0, path.length);
			int index		= path.length;
			final int		maxDepth	= zoomDepths[task.zoom];
			int				x		= 0;
			int				y		= 0;
			// step starts at 16^(maxDepth-1), and each pass takes one hex digit of x and y and
			// divides step by 16. Passes before the last write the digit pair and a separator as a
			// directory level; the digits of the last pass are appended after the loop. For zoom
			// 10 (maxDepth 3) there is one pass with step 256: tile (300, 5) gives digits 1 and 0,
			// the name ends in '10', and the remainder is (44, 5).
			int				step	= 1 << 4 * (maxDepth - 1);
			int             digitX = 0;
			int             digitY = 0;

			// When maxDepth is below 3 (zoom 0 to 7), the loop body does not run, so the name gets
			// '00' and the whole coordinate is left as the remainder.
			for	(int j = 0; j <= maxDepth - 3; j++, step >>= 4)
			{
				digitX = (task.tileX - x) / step;
				digitY = (task.tileY - y) / step;
				x += step * digitX;
				y += step * digitY;

				if	(j < maxDepth - 3)
				{
					pathBuffer[index++]	= hexDigits[digitX];
					pathBuffer[index++]	= hexDigits[digitY];
				}

				if	(j < maxDepth - 3)	pathBuffer[index++] = separator;
			}

            pathBuffer[index++] = hexDigits[digitX];
            pathBuffer[index++] = hexDigits[digitY];
			// For maxDepth of 3 or more the last step is 256, so the remainder is below 256.
			int tx = task.tileX - x;
			int ty = task.tileY - y;
			// Interleave the bits of tx and ty (Morton order) to get the tile's slot in the file index.
			tx = (tx | tx << 8) & 0xff00ff;
			tx = (tx | tx << 4) & 0xf0f0f0f;
			tx = (tx | tx << 2) & 0x33333333;
			tx = (tx | tx << 1) & 0x55555555;
			ty = (ty | ty << 8) & 0xff00ff;
			ty = (ty | ty << 4) & 0xf0f0f0f;
			ty = (ty | ty << 2) & 0x33333333;
			ty = (ty | ty << 1) & 0x55555555;
			// Each index entry is 6 bytes, a 4-byte offset and a 2-byte length, so slot is the
			// byte offset of the entry from the index start; remainder (1, 1) interleaves to 3 and
			// gives slot 18.
			final int slot = (tx | ty << 1) * 6;
			
			// The last character of the name is the low four bits of the tile type as one hex
			// digit.
			pathBuffer[index++]	= hexDigits[task.type & 0xf];

			task.filePath	= String.valueOf(pathBuffer, 0, index);
			// cacheSlot carries the index slot offset until the index is read.
			task.cacheSlot	= slot;
		}

        // Sort tiles by file name, and by index slot within the same file
		for (count = 0; count < tiles.length; count++) {
			i = count;
			while (i > 0)	{
				boolean	sharedPath;
				// Names of equal length are compared from the end down to just past prefixLength;
				// if all those characters match they count as one file and are ordered by slot,
				// otherwise by plain string order. The sorted order lets the read pass below open
				// each file once per run of equal names.
				if (tiles[i - 1].filePath.length() != tiles[i].filePath.length()) {
					sharedPath = false;
				} else {
					int j = tiles[i - 1].filePath.length() - 1;
					while(j > prefixLength && tiles[i - 1].filePath.charAt(j) == tiles[i].filePath.charAt(j)) --j;
					sharedPath = (j <= prefixLength);
				}
				if (sharedPath) {
					if (tiles[i - 1].cacheSlot <= tiles[i].cacheSlot) break;
				} else if (tiles[i - 1].filePath.compareTo(tiles[i].filePath) <= 0) {
					break;
				}
				final Tile swap = tiles[i];
				tiles[i] = tiles[i - 1];
				tiles[i - 1] = swap;
				i -= 1;
			}
		}

		String currentName = "";
		int	indexOffset	= 0;
		for(i = 0; i < tiles.length; i++)
		{
			final String filePath = tiles[i].filePath;
			// Each name is compared with the previous one only, so a run of equal names opens the
			// file once; a missing file is skipped for the whole run because currentName is
			// already updated.
			if(!filePath.equals(currentName)) {
				currentName = filePath;
				RandomAccessFile file = null;
				try {
					File cacheFile = new File(tiles[i].filePath);
					if (!cacheFile.exists()) {
						continue;
					}
					file = new RandomAccessFile(cacheFile, "r");
					// The 10-byte file header holds the magic int, the version short and the int
					// offset of the index.
					file.readFully(readBuffer, 0, 10);
					int magic = Utils.readIntLE(readBuffer, 0);
					int version = Utils.readShortLE(readBuffer, 4);
					if (magic != magicValue) {
						continue;
					}
					// A file version other than 1 that is below formatVersion lowers the shared
					// format version and sets dirty.
					if (version != 1) {
						if (version < formatVersion) {
							setVersion(version, true);
						}
					}
					indexOffset = Utils.readIntLE(readBuffer, 6);
					count = 0;
					for(int i2 = 0; i2 < tiles.length; i2++)
					{
						// Only tiles of this file that still have no data are collected, so tiles
						// filled by readTilesAll are not read again.
						if(tiles[i2].filePath.compareTo(filePath) != 0 || tiles[i2].getPureData() != null) continue;
						indexBuffer[count] = i2;
						// The buffer doubles once full, for example from 600 to 1200 entries,
						// before the next index is stored.
						if (++count >= indexBuffer.length) {
							int[]	newIndexBuffer	= new int[indexBuffer.length << 1];
							System.arraycopy(indexBuffer, 0, newIndexBuffer, 0, indexBuffer.length);
							indexBuffer	= newIndexBuffer;
						}
						file.seek(indexOffset + tiles[i2].cacheSlot);
						try {
							file.readFully(readBuffer, 0, 6);
						} catch(Exception exception2) {
							// A short index read ends the whole call; tiles not yet reached keep
							// their state.
							return tiles;
						}
						tiles[i2].cacheOffset = Utils.readIntLE(readBuffer, 0);
						tiles[i2].cacheLength = Utils.readShortLE(readBuffer, 4);
					}

					int i3 = 0;
					// Insertion sort by data offset, so payloads are read moving forward through
					// the file.
					while(i3 < count)
					{
						int k2 = i3;
						for(; k2 > 0 && tiles[indexBuffer[k2 - 1]].cacheOffset > tiles[indexBuffer[k2]].cacheOffset; k2--)
						{
							final int swap = indexBuffer[k2];
							indexBuffer[k2] = indexBuffer[k2 - 1];
							indexBuffer[k2 - 1] = swap;
						}

						i3++;
					}

					for(int j3 = 0; j3 < count; j3++)
					{
						Tile tile = null;
						try
						{
							tile = tiles[indexBuffer[j3]];
						}
						catch(Exception exception)
						{
							try
							{
								String message = "j = " + j3 + " tilesInCurrentFile.len = " + indexBuffer.length + " tileRequests.len " + tiles.length;
							}
							catch(Exception exception1) { }

							try
							{
								String message = " tilesInCurrentFile[j] = " + indexBuffer[j3];
							}
							catch(Exception exception2) { }

							continue;
						}

						// A zero or negative offset is treated as not stored, and the tile stays
						// without data.
						if(tile.cacheOffset > 0)
						{
							file.seek(tile.cacheOffset);
							byte[] tileData;
							try {
								// The stored payload is prefixed by a 38-byte tile header built
								// here. cacheLength carries the payload length read from the
								// index.
								tileData = new byte[tile.cacheLength + 38];
							} catch (OutOfMemoryError outofmemoryerror) {
								// On out of memory, two GC requests and a 250 ms pause come before
								// one more allocation; a second failure propagates out of
								// loadTiles.
								System.gc();
								System.gc();
								try
								{
									Thread.sleep(250L);
								}
								catch(Exception exception4) { }
								tileData = new byte[tile.cacheLength + 38];
							}

							final byte[] temp = tileData;
							final int len = tile.cacheLength + 38;
							// Header layout: signature int at 0, shorts 1 and 1 at 4 and 6, 16
							// zero bytes at 8, format version short at 24, ints 0 and 1 at 26 and
							// 30, and the payload length int at 34; for cacheLength 1000 the array
							// is 1038 bytes and bytes 34 to 37 hold 1000.
							Utils.writeIntLE(Tile.signature, temp, 0);
							Utils.writeShortLE(1, temp, 4);
							Utils.writeShortLE(1, temp, 6);
							System.arraycopy(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, temp, 8, 16);
							Utils.writeShortLE(formatVersion, temp, 24);
							Utils.writeIntLE(0, temp, 26);
							Utils.writeIntLE(1, temp, 30);
							Utils.writeIntLE(len - 38, temp, 34);
							int read;
							// read may return fewer bytes than asked, so reading repeats until the
							// payload is complete; end of file returns at once and leaves this
							// tile without data.
							for(int total = file.read(tileData, 38, tileData.length - 38); total + 38 < tileData.length; total += read)
							{
								read = file.read(tileData, total + 38, tileData.length - total - 38);
								if(read == -1) return tiles;
							}

							tile.setPureData(tileData);
						}
					}
				} finally {
					// The file is closed on every path, including continue and early return.
					if(file != null)
						try
						{
							file.close();
						}
						catch(Exception exception3) { }
				}
			}
		}
		return tiles;
	}


	/**
	 * Erase all cached tiles (actual erase impl).
	 */
	private void	eraseAll()
	{
		eraseRequested	= false;
		eraseProgress	= 0;

		// Returns at once while eraseFailed is set.
		if	(eraseFailed)	return;

		try
		{
			ArrayList	list	= new ArrayList();
			String		failureMessage = null;
			String path = null;

			if	(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				if  (storageMode == 1) path    = buildCachePath("/sdcard/external_sd");
				else
				{
					path	= buildCachePath(Environment.getExternalStorageDirectory().getAbsolutePath());
				}

				// Both the plain cache folder and the locale cache folder are listed: on external
				// storage when it is mounted, and in the private app directory when a context
				// exists.
				collectCacheFiles(path + "cache" + separator, list, false);
				collectCacheFiles(path + getRelativeCachePath() + separator, list, false);

			}

			if (context != null)
			{
				String internalPath	= context.getDir("yandexmaps", Context.MODE_PRIVATE).getAbsolutePath();
				internalPath	= buildCachePath(internalPath);

				collectCacheFiles(internalPath + "cache" + separator, list, false);
				collectCacheFiles(internalPath + getRelativeCachePath() + separator, list, false);
			}

			eraseProgress	= 10;

			// Progress goes from 10 after listing up to 100: with 50 files, file 25 sets 10 +
			// 25*90/50 = 55.
			for	(int i = 0, n = list.size(); i < n; ++i)
			{
				StringPair	item = (StringPair) list.get(i);

				if	(eraseFailed)	return;

				try
				{
					// A failed delete sets eraseFailed, and the next iteration returns before
					// deleting more.
					if	(!new File(item.first + separator + item.second).delete())
					{
						failureMessage = "eraseAllSynchro() failed to delete " +
							"'" + item.first + "'+'" + item.second + "'";
						eraseProgress	= 100;
						eraseFailed		= true;
					}
				}
				catch	(Exception ex)
				{
					failureMessage = "eraseAllSynchro() failed to delete " +
						"'" + item.first + "'+'" + item.second + "' coz " + ex;

					eraseProgress	= 100;
					eraseFailed		= true;
				}

				eraseProgress	= 10 + (i * 90 / n);
			}

			// Afterwards the directory trees under path are removed.
			deleteRecursive(new File(path + "cache").getAbsolutePath());
			deleteRecursive(new File(path + "data" + separator + "cache").getAbsolutePath());
			eraseProgress	= 100;
			eraseRunning	= false;
		}
		catch (Throwable th)
		{

			eraseProgress	= 100;
			eraseFailed		= true;
		}
	}


	/**
	 * Recursively list all cache files.
	 * @param d root path
	 * @param files the list of (dir,name) results
	 * @param info if true the size and modification time of each file are queried
	 */
	private void	collectCacheFiles(String d, ArrayList files, boolean info)
	{
		File	dir	= new File(d);

		if	(!dir.exists())	return;

		File[]	list	= dir.listFiles();
		int		n		= list.length;

		for	(int i = 0; i < n; ++i)
		{
			File	f	= list[i];

			// The do/while(false) lets break move on to the next entry.
			do
			{
				// Check cancellation.
				if	(!info)
				{
					// A set eraseFailed stops the listing.
					if	(eraseFailed)	return;
				}

				// Skip names longer than 3 characters and hidden files.
				String	name;

				// Cache names are at most 3 characters (two hex digits plus the type digit for
				// files, two digits for directories, one or two for zoom levels), so longer names
				// are skipped.
				if	((name = f.getName()).length() > 3)	break;

				if	(name.charAt(0) == '.')				break;

				// Plain files are recorded, directories are walked down.
				if	(!f.isDirectory())
				{
					if	(info)
					{
						long	size = f.length();
						long	modified = f.lastModified();
					}

					// Each file is recorded as a (directory, name) pair, which eraseAll joins with
					// the separator.
					files.add(new StringPair(d, name));

					break;
				}

				collectCacheFiles(f.getAbsolutePath(), files, info);
			}
			while	(false);
		}
	}
	/**
	 * Deletes children depth first, then the directory itself.
	 */
	private void	deleteRecursive(String d)
	{
		File	dir	= new File(d);

		if	(!dir.exists())	return;

		File[]	list	= dir.listFiles();

		if	(list == null || list.length == 0)
		{
			dir.delete();
		}
		else
		{
			for	(File f : list)
			{
				deleteRecursive(f.getAbsolutePath());
			}

			dir.delete();
		}
	}


	/**
	 * Build cache base path
	 */
	private static String	buildCachePath(String path)
	{
		// Ensures a trailing and a leading separator before appending the fixed folder name and a
		// separator: 'a/b' becomes '/a/b/' plus that folder, and an empty string becomes '/'.
		if	(path.length() <= 0 || path.charAt(path.length() - 1) != File.separatorChar)
		{
			path += File.separatorChar;
		}

		if	(path.length() <= 0 || path.charAt(0) != File.separatorChar)
		{
			path = File.separatorChar + path;
		}

		return path + "yandexmaps" + File.separatorChar;
	}


	private synchronized void dispatchQueued()
	{
		Object[]	queued;

		// Taken off the queue under its lock, so a later worker does not answer them again.
		synchronized (tileLock)
		{
			if	(this.readQueue == null || this.readQueue.isEmpty())	return;
			queued	= this.readQueue.toArray();
			this.readQueue.clear();
		}

		// Listener callbacks run after tileLock is released.
		for	(int i = 0; i < queued.length; ++i)
		{
			notifyListeners((Tile) queued[i]);
		}
	}

	private void notifyListeners(Tile tile)
	{
		ArrayList listenersCopy = null;
		
		synchronized (listeners)
		{
			// Callbacks run on a copy, so listeners added or removed meanwhile do not affect this
			// pass.
			listenersCopy = new ArrayList(listeners);
		}
		for (Object listener : listenersCopy)
		{
			TileManager listenerMgr = (TileManager) listener;
			if (listenerMgr != null)
			{
				// filePath is cleared before each callback, so a path set by loadTiles is not
				// carried back.
				tile.filePath = null;
				try
				{
					// Exceptions from one listener are swallowed, so the remaining listeners are
					// still called.
					listenerMgr.requestTile(tile, true);
				}
				catch (Throwable th)
				{
				}
			}
		}
	}


	/**
	 * Read tiles from cache to memory
	 * @param tiles specifications of tiles to load
	 */
	public native	void	readTilesAll(Tile[] tiles);


	/**
	 * Write tile in memory to cache
	 * @param x tile x coordinate
	 * @param y tile y coordinate
	 * @param zoom zoom level
	 * @param mapType map type
	 * @param tileData tile data to write
	 */
	public native	void	writeTile(int x, int y, int zoom, int mapType, byte[] tileData);


	/**
	 * Delete all of cache file
	 */
	public native	void	deleteCache();


	/**
	 * Create cache for passed directory
	 * @param folderName directory name of cache
	 */
	public native	void	createCache(String folderName);
	

	/**
	 * Select cache location based on storage location.
	 * @param location 0 - internal storage, 1 - external storage
	 */
	public void selectCacheLocation(int location)
	{
		String	folderName	= null;

		switch	(location)
		{
			// Locations 0 and 1 name different folders per locale, ending in '200' with debug
			// enabled and '100' otherwise; location 1 also creates the external data directory
			// first, and other values create no cache.
			case	0:

				folderName	= "/tmp/cache/" + this.locale + "/" +
					(Tile.isDebugEnabled() ? "200" : "100");		

				break;

			case	1:
			{
				File    dir 	= new File("/sdcard/external_sd/yandexmaps/data/");

				if (!dir.exists())
				{
					dir.mkdirs();
				}

				folderName	= "/removable/cache/" + this.locale + "/" +
                    (Tile.isDebugEnabled() ? "200" : "100");
				break;
			}

			default:
			{
				String	message	= "invalid parameter: " + location;
				break;
			}
		}

		if	(folderName != null) createCache(folderName);
	}

	private String getRelativeCachePath()
	{
		// The path is relative to basePath: locale ru-RU with debug off gives
		// 'data/cache/ru-RU/100'.
		return "data/cache/" + locale + "/" + (Tile.isDebugEnabled() ? "200" : "100");
	}

	public void setEnabled(boolean enabled)
	{
		// Only a real change acts: the worker is detached as idle so run() exits, the storage
		// location is selected again, queued reads are answered, and reset() makes the cache
		// usable again.
		if (this.enabled != enabled)
		{		
			this.enabled = enabled;
			detachWorker(true);
			selectCacheLocation(FileCache.storageMode);
			// Reads still queued are answered before reset() clears the queues.
			dispatchQueued();
			reset();
			
		}
	}
}
