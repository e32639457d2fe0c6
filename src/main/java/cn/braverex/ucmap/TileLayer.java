/*
 * Shows a web map layer whose tiles are read from a local store or fetched remotely and painted
 * straight onto the display canvas. The static init checks the license through MapLoader,
 * configures the map's zoom levels, builds one TileLevel per level, starts a TileLoader with this
 * layer as listener, opens an SQLite tile store under /sdcard/cache and adds the layer to the map.
 * draw paints stored tiles at once and hands the rest to the loader; tileLoaded, called from draw
 * and from loader threads, decodes, caches, stores and paints each tile and closes the batch when
 * the pending count runs out. clear tears everything down under the monitor tileLoaded also uses.
 */
package cn.braverex.ucmap;

import android.content.Context;
import android.graphics.Paint;
import android.telephony.TelephonyManager;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.gridgis.mapLayer.Layer;
import cn.braverex.gridgis.util.FileReader;
import cn.braverex.gridgis.util.FileWriter;
import cn.braverex.gridgis.util.Image;
import cn.braverex.gridgis.util.Queue;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TileLayer extends Layer implements TileLoadListener {
	static {
		// The native "UCMAP" library is loaded when the class is first initialised.
		System.loadLibrary("UCMAP");
	}

	private MapControl mapControl;
	private int tileWidth;
	private int tileHeight;
	private TileLevel[] levels;
	private TileLoader tileLoader;
	/**
	 * Tiles still to go through tileLoaded in the current draw pass; reaching zero ends the store
	 * batch and re-enables custom drawing.
	 */
	private int pendingTileCount;
	/**
	 * Canvas target kept from the last draw so tileLoaded can paint tiles that arrive later.
	 */
	private IDisplay display;

	private Queue tileQueue;
	/**
	 * Once cachedTileCount exceeds the high mark, draw frees decoded tiles until the count is back
	 * at the low mark.
	 */
	private int cacheLowWater, cacheHighWater;
	private int cachedTileCount;

	String cacheRoot;
	private String cacheDir;
	/**
	 * Serialises tile store and file cache access between draw and the loader callbacks.
	 */
	private Lock cacheLock = new ReentrantLock();

	private IPoint pointBuffer = new Point();
	private TileUrlBuilder tileUrlBuilder;
	private TileCache tileStore;

	/**
	 * The scale range, enabled and visible arguments are not used: the layer always spans 0 to
	 * 1000 and starts enabled and visible. A null cacheRoot leaves tileUrlBuilder unset.
	 */
	private TileLayer(String cacheRoot, int tianzhan,
			String name, float minScale, float maxScale, boolean enabled,
			boolean visible) {
		super(name, 0, 1000, true, true);
		if (cacheRoot != null) {
			this.cacheRoot = cacheRoot;
			tileUrlBuilder = new TileUrlBuilder(this, cacheRoot, tianzhan);
		}
		cacheDir = null;
		tileStore = null;
	}

	static void ensureDirectory(String path) {
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	/**
	 * The layer is built only to be handed to the TileCacheTask; the method returns whatever the
	 * task's run returns.
	 */
	public static int cacheTiles(ITileCacheListener listener, String root,
			int tianzhan, int levels, int tileColumns, int tileRows,
			int tileWidth, int tileHeight, float xMin, float yMin, float xMax,
			float yMax, String name, byte[] paramsBuffer) {
		TileLayer layer = new TileLayer(root, tianzhan, name, 0, 1000,
				true, true);
		TileCacheTask worker = new TileCacheTask(layer, listener, root,
				tianzhan, levels, tileColumns, tileRows, tileWidth,
				tileHeight, xMin, yMin, xMax, yMax, name);
		return worker.run(paramsBuffer);
	}

	/**
	 * Returns false only when MapLoader yields no scales; a null paramsBuffer means the license
	 * file is read instead. Level i is built with tile extents of scales[i] times the pixel width
	 * and height, e.g. scale 0.5 with 256-pixel tiles gives 128.
	 */
	public static boolean init(String xxxx, int tianzhan, int levels,
			int initTileRows, int initWidthRows, int tileWidth, int tileHeight,
			float xMin, float yMin, float xMax, float yMax, float lat,
			float lon, String name, MapControl mapControl, byte[] paramsBuffer) {
		TileLayer layer;
		ILayer[] layers = new ILayer[1];

		TelephonyManager tm = (TelephonyManager) App.getInstance()
				.getSystemService(Context.TELEPHONY_SERVICE);
		byte[] bytes = paramsBuffer;
		if (paramsBuffer == null)
			bytes = FileReader.readAll(App.getInstance().getLicensePath());
		double[] scales;

		scales = MapLoader.initLayer(null, xMin, yMin, xMax, yMax, null, levels,
				tileWidth, tileHeight, initWidthRows, (byte) initTileRows,
				bytes, xxxx, tm, App.getInstance().getPackageName());
		if (scales == null) {
			return false;
		}

		mapControl.initMap(new Envelope(xMin, xMax, yMin, yMax));

		float[] scales_float = new float[scales.length];
		for (int j = 0; j < scales_float.length; j++) {
			scales_float[j] = (float) scales[j];
		}
		// Zooms are handed over as floats with index 0 as the starting level.
		mapControl.getDisplay().getDisplayTransformation()
				.setZooms(scales_float, (byte) 0);

		layer = new TileLayer(xxxx, tianzhan, name, 0, 1000, true, true);

		layers[0] = layer;
		layer.mapControl = mapControl;
		layer.tileWidth = tileWidth;
		layer.tileHeight = tileHeight;
		layer.levels = new TileLevel[levels];
		Envelope rect = (Envelope) mapControl.getMap().getFullExtent();
		for (int i = 0; i < levels; ++i) {
			layer.levels[i] = new TileLevel(rect.getXMin(), rect.getYMin(),
					rect.getXMax(), rect.getYMax(), scales[i]
							* tileWidth, scales[i] * tileHeight);
		}

		// init cache
		layer.cacheLowWater = 10;
		layer.cacheHighWater = 20;
		// Queue capacity is twice the high mark, 40 entries.
		layer.tileQueue = new Queue(layer.cacheHighWater << 1);
		layer.cachedTileCount = 0;
		layer.tileLoader = new TileLoader();
		// The layer is the loader's listener, so finished loads come back through tileLoaded.
		layer.tileLoader.start(5, layer);

		// initialize display cache
		String PATH;

		// clean pre-cache path
		if (layer.cacheDir != null) {
			layer.cacheDir = null;
		}

		// Cache directory is /sdcard/cache/<layer name>, each level created when absent.
		PATH = "/sdcard/";
		PATH = new StringBuilder(PATH).append("cache").toString();
		ensureDirectory(PATH);
		PATH = String.format("%s/%s", PATH, layer.name);

		layer.cacheDir = null;
		layer.cacheDir = PATH;

		ensureDirectory(layer.cacheDir);

		// With a tile store set, draw and tileLoaded use it instead of per-tile .dat files.
		layer.tileStore = new SqliteTileCache();
		layer.tileStore.open(layer.cacheDir);

		mapControl.getMap().addLayers(layers);
		IEnvelope extent = mapControl.getExtent();
		// The point is built as (lon, lat): longitude is x.
		extent.centerAt(new Point(lon, lat));
		mapControl.refresh(extent);

		return true;
	}

	/**
	 * Runs under the layer monitor, so it cannot interleave with tileLoaded; afterwards tileLoaded
	 * returns at once because tileLoader is null, and draw must not be called again.
	 */
	public synchronized void clear() {
		mapControl = null;
		tileQueue.clear();
		tileQueue = null;
		tileLoader.stop();
		tileLoader = null;
		display = null;
		pointBuffer = null;
		cacheDir = null;

		tileStore.close();
		tileStore = null;

		for (int i = 0; i < levels.length; ++i) {
			levels[i].release();
		}

		levels = null;
		tileUrlBuilder = null;
		cacheRoot = null;
	}

	@Override
	public boolean delete() {
		// Reports that nothing was deleted; the cache directory is kept.
		return false;
	}

	@Override
	public void draw(IDisplay display) {
		// When the loader still has work queued, the calling thread waits once for half a second
		// before drawing.
		if (tileLoader.pending() != 0) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		this.display = display;

		IDisplayTransformation trans = display.getDisplayTransformation();
		byte zoomIndex = trans.getZoomIndex();
		// Uses the zoom index already set on the transformation; no level selection happens here.
		TileLevel level = levels[zoomIndex];
		TileGrid grid = level.getTileGrid(trans.getVisibleBounds());

		if (grid.tiles == null)
			return;

		if (grid.rows == 0 || grid.cols == 0)
			return;

		trans.fromMapPoint(new Point(grid.tiles[0][0].mbr.getXMin(),
				grid.tiles[0][0].mbr.getYMax()), pointBuffer);
		grid.offsetX = (short) pointBuffer.getX();
		grid.offsetY = (short) pointBuffer.getY();
		// The count, the queue and the batch are shared with tileLoaded, which loader threads call,
		// so they change under its lock.
		synchronized (this) {
			pendingTileCount = grid.rows * grid.cols;
		}

		/*  fill the area outside of the tile layer  */
		Paint paint = new Paint();
		paint.setColor(mapControl.getBackColor());
		int width = (int) trans.getDeviceFrame().getXMax();
		int height = (int) trans.getDeviceFrame().getYMax();
		// Background strips cover what the grid does not: left of offsetX, above offsetY, and
		// right of and below the grid's far edges. E.g. offsetX -30 with 4 columns of 256 pixels
		// ends at 994, so on a 1080-pixel frame the strip from 994 to 1080 is filled.
		if (grid.offsetX > 0) {
			display.getCanvas().drawRect(0, 0, grid.offsetX, height, paint);
		}
		if (grid.offsetY > 0) {
			display.getCanvas().drawRect(0, 0, width, grid.offsetY, paint);
		}
		int offset = grid.offsetX + grid.cols * tileWidth;
		if (offset < width) {
			display.getCanvas().drawRect(offset, 0, width, height, paint);
		}
		offset = grid.offsetY + grid.rows * tileHeight;
		if (offset < height) {
			display.getCanvas().drawRect(0, offset, width, height, paint);
		}

		synchronized (this) {
			// Freed tiles also get lastModified -1; entries already without an image are dropped
			// uncounted.
			if (cachedTileCount > cacheHighWater) {
				Tile tile;
				while (cachedTileCount > cacheLowWater) {
					if ((tile = (Tile) tileQueue.remove()) == null) {
						break;
					}

					if (tile.image != null) {
						tile.image = null;
						tile.lastModified = -1;
						--cachedTileCount;
					}
				}
			}

			mapControl.noCustomDraw = true;
			// start a batch on the tile store
			if (tileStore != null)
				tileStore.beginBatch();
		}
		for (int i = 0; i < grid.rows; ++i) {
			for (int j = 0; j < grid.cols; ++j) {
				Tile tile = grid.tiles[i][j];
				if (tile == null) {
					continue;
				}

				byte[] bytes = null;
				// A tile already holding an image skips the store and goes straight to tileLoaded
				// with no bytes, which only repaints it.
				if (tile.image == null) {
					cacheLock.lock();
					try {
						if (tileStore != null) {
							bytes = tileStore.get(tile, zoomIndex);
						} else {
							// read from file cache: length-prefixed lastModified, then image data
							String path = String.format("%s/%d/%d.dat", cacheDir,
									zoomIndex, tile.num);
							bytes = FileReader.readAll(path);
							if (bytes != null) {
								// Byte 0 holds the length n of the decimal lastModified text and
								// the next n bytes the text; "1234" is stored as 4, "1234", image
								// bytes. Since bytes are signed, lengths above 127 read as
								// negative.
								int len = bytes[0];
								tile.lastModified = Long.parseLong(new String(
										bytes, 1, len));
								bytes = Arrays.copyOfRange(bytes, len + 1,
										bytes.length);
							}
						}
					} finally {
						// a corrupt cache file throws, and the lock is still released
						cacheLock.unlock();
					}

					// A miss records the level and URL on the tile and queues a load with its
					// screen position; the pending count then waits for the loader's callback.
					if (bytes == null) {
						tile.zoomIndex = zoomIndex;
						tile.url = tileUrlBuilder.build(zoomIndex, tile.row,
								tile.col);
						tileLoader.request(tile, 0, (int) pointBuffer.getX()
								+ j * tileWidth, (int) pointBuffer.getY()
								+ i * tileHeight);
						continue;
					}
				}

				int len = bytes == null ? 0 : bytes.length;
				// Screen positions step by the fixed tile size from the mapped grid corner in
				// pointBuffer.
				tileLoaded(tile, bytes, len, null, 0, (int) pointBuffer.getX()
						+ j * tileWidth, (int) pointBuffer.getY() + i
						* tileHeight, false);
			}
		}
	}

	/**
	 * A given image replaces and uncounts any previous one; a failed parse leaves the tile without
	 * an image. Successful loads are counted and queued for eviction, and remote ones are also
	 * written to the store or file cache. The tile is then drawn at x, y with no paint, and remote
	 * arrivals also request a repaint since they land outside draw.
	 */
	@Override
	public synchronized void tileLoaded(Tile tile, byte[] image, int imageSize,
			byte[] headers, int headerSize, int x, int y, boolean remote) {
		// a load that finished as clear stopped the loader finds the layer cleared
		if (tileLoader == null)
			return;
		if (image != null) {
			if (tile.image != null) {
				tile.image = null;
				--this.cachedTileCount;
			}

			tile.image = new Image();
			if (!tile.image.parse(image, 0, imageSize)) {
				if (tile.image != null) {
					tile.image = null;
				}
			} else {
				++this.cachedTileCount;

				tileQueue.insert(tile);

				// store remotely loaded tiles in the cache
				if (remote) {
					this.cacheLock.lock();
					// The tile is stored under the level it was requested for, even if the zoom
					// has changed since.
					byte zoomIndex = tile.zoomIndex;

					if (tileStore != null) {
						tileStore.put(zoomIndex, tile, image, imageSize);
					} else {
						String path = String.format("%s/%d", cacheDir,
								zoomIndex);
						ensureDirectory(path);

						path = String.format("%s/%d/%d.dat", cacheDir,
								zoomIndex, tile.num);
						FileWriter fileWriter = new FileWriter();
						fileWriter.open(path, true);
						String lastModifiedStr = String.format("%d",
								tile.lastModified);
						// Writes the length prefix that draw reads back from byte 0, then the text
						// and the image.
						fileWriter.write(lastModifiedStr.length());
						fileWriter.write(lastModifiedStr);
						fileWriter.write(image);
						fileWriter.close();
					}

					this.cacheLock.unlock();
				}
			}
		}

		if (tile.image != null) {
			tile.image.draw(display.getCanvas(), x, y, null);
			if (remote) {
				mapControl.repaint();
			}
		}

		// Each call, from draw or the loader, counts down once; at zero custom drawing is
		// restored, the map repainted and the store batch closed.
		--pendingTileCount;
		if (pendingTileCount <= 0) {
			mapControl.noCustomDraw = false;
			mapControl.repaint();
			// end the tile store batch
			if (tileStore != null)
				tileStore.endBatch();
		}
	}
}
