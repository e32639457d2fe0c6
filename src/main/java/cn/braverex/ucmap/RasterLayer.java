/*
 * Draws a raster map layer from pre-cut image tiles supplied by a GdalTileCache, choosing the
 * pyramid level whose scale best matches the current zoom. init must run first: it opens the tile
 * source, derives the extent and base scale from its metadata, passes a license check through
 * DataProvider and MapLoader, and builds one TileLevel per level through initLevels. draw then
 * asks that level for the grid covering the visible bounds, fetches missing tiles inside a source
 * batch, and scales and optionally rotates them onto the canvas. Decoded tiles are counted in
 * static fields and a static queue shared by every instance, so eviction in one layer can free
 * tiles of another.
 */
package cn.braverex.ucmap;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.telephony.TelephonyManager;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.mapLayer.Layer;
import cn.braverex.gridgis.util.FileReader;
import cn.braverex.gridgis.util.FileWriter;
import cn.braverex.gridgis.util.Image;
import cn.braverex.gridgis.util.Queue;

import java.io.File;

public class RasterLayer extends Layer {

	private TileLevel[] levels;
	private GdalTileCache tileSource;
	private double[] zoomScales;
	private IEnvelope fullExtent;
	private Paint paint;
	private MapControl mapControl;
	private int tileSize;
	private String sourcePath;

	/**
	 * Eviction thresholds and the decoded-tile count are static and shared by all raster layers;
	 * once cachedCount passes cacheLimit, draw frees tiles until the count is back at cacheTarget.
	 */
	private static int cacheTarget;
	private static int cacheLimit;
	private static int cachedCount;
	private static Queue tileQueue = new Queue(400);

	public String fileName;
	private String cacheDir;
	private double currentScale;

	/**
	 * When name contains a dot, fileName becomes the raster source and the cache goes in a
	 * directory named after the part before the first dot, beside the DataProvider dictionary
	 * file; e.g. name "city.tif" with dictionary "/maps/dic.db" gives cache "/maps/city".
	 * Otherwise fileName itself is the cache directory and init opens it without a source.
	 */
	public RasterLayer(String fileName, String name, float minScale,
			float maxScale, boolean enabled, boolean visible) {
		super(name, minScale, maxScale, enabled, visible);
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		this.cacheDir = fileName;

		int index = name.indexOf(".");
		if (index != -1) {
			String dirName = name.substring(0, index);
			this.sourcePath = fileName;
			String path = DataProvider.getDataProvider().getDicPath();
			this.cacheDir = path.substring(0,
					path.lastIndexOf(File.separatorChar) + 1)
					+ dirName;
		}

		// These assignments reset the shared counters and thresholds, so constructing any layer
		// discards values set earlier through setCacheSize.
		cacheTarget = 15;
		cacheLimit = 24;
		cachedCount = 0;
	}

	/**
	 * Children are deleted depth-first so a directory is empty before its own delete runs; a
	 * missing path only prints a message.
	 */
	private void deleteRecursively(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteRecursively(files[i]);
				}
			}
			file.delete();
		} else {
			System.out.println("所删除的文件不存在！" + '\n');
		}
	}

	/**
	 * Every level covers the same fullExtent and differs only in its scale, so fullExtent must be
	 * set before this runs; tileHeight alone is kept as tileSize for the row spacing in draw.
	 */
	private boolean initLevels(GdalTileCache tileSource, int tileWidth,
			int tileHeight, double[] zoomScales, int levelCount, MapControl control) {
		mapControl = control;
		this.tileSize = tileHeight;
		levels = new TileLevel[levelCount];

		IEnvelope mbr = fullExtent;
		for (int i = 0; i < levelCount; i++) {
			levels[i] = new TileLevel(mbr.getXMin(), mbr.getYMin(),
					mbr.getXMax(), mbr.getYMax(), zoomScales[i], tileWidth,
					tileHeight);
		}
		this.tileSource = tileSource;

		return true;
	}

	public static void close() {
		tileQueue.clear();
	}

	/**
	 * Takes effect at the next draw; eviction starts above limit and stops at target, so target is
	 * expected to be the smaller value.
	 */
	public static void setCacheSize(int target, int limit) {
		cacheTarget = target;
		cacheLimit = limit;
	}

	@Override
	public boolean delete() {
		tileSource.close();
		deleteRecursively(new File(this.cacheDir));
		return true;
	}

	@Override
	public void draw(IDisplay display) {
		// Outside the layer's scale range, or when hidden, nothing is drawn and the zoom index is
		// left unchanged.
		float zoom = display.getDisplayTransformation().getZoom();
		if (minimumScale > zoom || zoom > maximumScale || !getVisible()) {
			return;
		}

		DisplayTransformation trans = (DisplayTransformation) display
				.getDisplayTransformation();
		trans.fixZoomLevel = false;

		// Picks the first level whose ratio of level scale to zoom lies strictly between 0.5 and
		// 1.5; e.g. scales {4, 2, 1} at zoom 1.8 give 2.22 then 1.11, so level 1 is drawn at 1.11
		// times its size. A ratio below 0.5 at level 0 keeps the coarsest level shrunk, and no
		// match falls back to the last level with its own ratio.
		int i, end = zoomScales.length;

		for (i = 0, currentScale = 0; i < end; ++i) {
			currentScale = zoomScales[i]
					/ trans.getZoom();
			if (i == 0 && currentScale < 0.5) {
				break;
			}

			if (0.5 < currentScale && currentScale < 1.5) {
				break;
			}

		}

		// Row spacing on screen: with 256-pixel tiles and a ratio of 1.11 each row starts 284
		// pixels below the previous one.
		int tileDeviceSize = (int) (tileSize * currentScale);

		if (i == end) {
			--i;
		}

		byte zoomIndex = (byte) i;
		// Records the chosen level on the transformation without changing the zoom itself.
		trans.setZoomIndexWithoutZoom(zoomIndex);

		// release some tiles out of memory
		if (cachedCount > cacheLimit) {
			Tile tile;
			// Tiles leave in the order tileQueue.remove gives them; entries whose image is already
			// gone are dropped uncounted, and an empty queue ends the loop early.
			while (cachedCount > cacheTarget) {
				if ((tile = (Tile) tileQueue.remove()) == null)
					break;

				if (tile.image != null) {
					tile.image.clear();
					tile.image = null;
					--cachedCount;
				}
			}
		}

		TileLevel level = levels[zoomIndex];
		TileGrid grid = level.getGrid(trans.getVisibleBounds());

		// No tile array, or no rows or columns, means there is nothing visible to draw.
		if (grid.tiles == null)
			return;

		if (grid.rows == 0 || grid.cols == 0)
			return;

		// calculate the top-left corner of the first tile
		IPoint corner = new Point(grid.tiles[0][0].mbr.getXMin(),
				grid.tiles[0][0].mbr.getYMax());
		IPoint screenCorner = new Point();
		// The grid corner is mapped with the angle set to zero because the canvas itself is
		// rotated below around the centre of the device frame; mapping it rotated would apply the
		// rotation twice. The angle is restored right after.
		float teta = trans.getAngle();

		// map the corner without rotation
		if (teta != 0.0) {
			trans.setAngle(0.0f);
			trans.fromMapPoint(corner, screenCorner);
			trans.setAngle(teta);
		} else {
			trans.fromMapPoint(corner, screenCorner);
		}

		// The short casts keep only values within ±32767; larger screen offsets wrap.
		grid.offsetX = (short) screenCorner.getX();
		grid.offsetY = (short) screenCorner.getY();

		// set rotation angle
		if (teta != 0.0) {
			display.getCanvas().save();
			// The transformation holds the angle in radians, while canvas rotation takes degrees.
			display.getCanvas().rotate(
					(float) (180 * trans.getAngle() / Math.PI),
					(float) trans.getDeviceFrame().getWidth() / 2,
					(float) trans.getDeviceFrame().getHeight() / 2);
		}

		mapControl.noCustomDraw = true;
		int y, x = 0;
		Tile tile;

		// All tile reads of this pass happen within one beginBatch/endBatch pair on the source.
		tileSource.beginBatch();
		for (i = 0; i < grid.rows; ++i) {
			y = (int) (screenCorner.getY() + i * tileDeviceSize);
			x = (int) screenCorner.getX();
			for (int j = 0; j < grid.cols; ++j) {
				if ((tile = grid.tiles[i][j]) == null) {
					continue;
				}

				if (tile.image == null) {
					// A tile the source cannot supply is skipped without advancing x.
					byte[] bt = tileSource.get(tile, zoomIndex);
					if (bt == null) {
						continue;
					}

					// Each newly decoded tile is counted and queued so the eviction above can
					// later free it.
					tile.image = new Image();
					tile.image.parse(bt, 0, bt.length);

					++cachedCount;
					tileQueue.insert(tile);
				}

				int tileScreenWidth = (int) (tile.image.getWidth() * currentScale);
				int tileScreenHeight = (int) (tile.image.getHeight() * currentScale);

				// At a ratio of exactly 1 the image is drawn at its own size without resampling.
				if (currentScale != 1.0) {
					tile.image.draw(display.getCanvas(), x, y, tileScreenWidth,
							tileScreenHeight, paint);
				} else {
					tile.image.draw(display.getCanvas(), x, y, paint);
				}

				// Columns advance by the scaled width of the tile actually drawn, while rows
				// advance by the fixed tileDeviceSize.
				x += tileScreenWidth;
			}
		}
		tileSource.endBatch();

		// reset rotation angle
		if (teta != 0.0) {
			display.getCanvas().restore();
		}

		mapControl.noCustomDraw = false;
	}

	public IEnvelope getFullExtent() {
		return fullExtent;
	}

	/**
	 * Returns false when the source cannot be opened, a license step fails, MapLoader returns no
	 * scales, or anything throws. Without a sourcePath only the cache directory is opened; with
	 * one the source is opened together with its cache.
	 */
	public boolean init(MapControl mapControl, double scale) {

		GdalTileCache source = new GdalTileCache();
		if (sourcePath == null) {
			if (!source.open(cacheDir)) {
				return false;
			}
		} else {
			if (!source.openSource(cacheDir, sourcePath)) {
				return false;
			}
		}

		// Extent: left and top are geotransform entries 0 and 3, right adds entry 1 times meta[3],
		// and bottom adds entry 5 times meta[4], so a negative entry 5 puts bottom below top.
		// meta[0] is the level count and meta[1], meta[2] the tile width and height.
		double[] transform = source.getGeoTransform();
		int[] meta = source.getMetaInts();

		int tileSize = meta[1];
		int tileHeight = meta[2];

		int levelCount = meta[0], i;
		double left = transform[0];
		double bottom = transform[3] + transform[5] * meta[4];
		double right = transform[0] + transform[1] * (meta[3]);
		double top = transform[3];

		double scales;

		// Base scale is meta[3] over the tile width, halved once per level after the first; e.g.
		// 4096 over 256 with 4 levels gives 16, then 8, 4 and finally 2.
		scales = meta[3]
				/ (double) meta[1];
		for (i = 0; i < levelCount - 1; ++i) {
			scales /= 2;
		}

		byte[] bytes = null;
		try {
			TelephonyManager tm = (TelephonyManager) App.getInstance()
					.getSystemService(Context.TELEPHONY_SERVICE);
			bytes = FileReader.readAll(App.getInstance().getLicensePath());

			// A code of "-1" stops init and posts message 0x102 with the permission text to the
			// application handler.
			String deviceCode = DataProvider.cxzvasf(tm, App.getInstance()
					.getPackageName());
			if (deviceCode.equalsIgnoreCase("-1")) {
				Message msg = new Message();
				msg.what = 0x102;
				Bundle bundle = new Bundle();
				bundle.putString("string",
						"请在AndroidManifest.xml文件中增加一行声明<uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\" />"); // 消息内容
				msg.setData(bundle); // 设置消息内容
				msg.arg1 = 1; // 消息附加参数1
				App.getInstance().getMessageHandler().sendMessage(msg); // 发送消息
				return false;
			}

			String licensePath = App.getInstance().getLicensePath();
			String sPath = licensePath.substring(0, licensePath.lastIndexOf('/'));
			// Tries "<license directory>/<deviceCode>.sn" first; if that is missing, the first .sn
			// file in the directory whose path contains the oyjhnd result is read, and if none
			// matches the license path is read again. An unlistable directory makes listFiles
			// return null, and the resulting exception ends init with false.
			bytes = FileReader.readAll(sPath + "/" + deviceCode + ".sn");

			if (bytes == null) {
				String deviceCodePart = DataProvider.oyjhnd(tm, App.getInstance()
						.getPackageName());
				File dir = new File(sPath);
				File[] files = dir.listFiles();
				for (int kk = 0; kk < files.length; kk++) {
					if (files[kk].isDirectory()) {
						continue;
					}
					String sFileName = files[kk].getAbsolutePath();
					if (sFileName.indexOf(deviceCodePart) != -1
							&& sFileName.endsWith(".sn")) {
						licensePath = files[kk].getAbsolutePath();
						break;
					}
				}
				bytes = FileReader.readAll(licensePath);

			}

			// A result of -1 posts the same 0x102 message and fails init.
			int iRes = DataProvider.rewhnsgg(bytes, tm, App.getInstance()
					.getPackageName(), 8);
			if (iRes == -1) {
				Message msg = new Message();
				msg.what = 0x102;
				Bundle bundle = new Bundle();
				bundle.putString("string",
						"请在AndroidManifest.xml文件中增加一行声明<uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\" />"); // 消息内容
				msg.setData(bundle); // 设置消息内容
				msg.arg1 = 1; // 消息附加参数1
				App.getInstance().getMessageHandler().sendMessage(msg); // 发送消息
				return false;
			}

			// A null scale array posts message 0x101 carrying the cxzvasf code and writes that
			// code, followed by "_" and the aggewar result when non-null, to a file named by the
			// code at the external storage root.
			zoomScales = MapLoader.initLayer(null, left, bottom, right, top,
					null, levelCount, tileSize, tileHeight, scales, (byte) 0,
					bytes, null, tm, App.getInstance().getPackageName());
			if (zoomScales == null) {
				String code = DataProvider.cxzvasf(tm, App.getInstance()
						.getPackageName());
				Message msg = new Message();
				msg.what = 0x101;
				Bundle bundle = new Bundle();
				bundle.putString("key", code); // 消息内容
				msg.setData(bundle); // 设置消息内容
				msg.arg1 = 1; // 消息附加参数1
				App.getInstance().getMessageHandler().sendMessage(msg); // 发送消息

				FileWriter fw = new FileWriter();
				String sdCard = Environment.getExternalStorageDirectory()
						.getPath();
				fw.open(sdCard + "/" + code, true);
				fw.write(code);
				String s = DataProvider.aggewar();
				if (s != null) {
					fw.write("_");
					fw.write(s);
				}
				fw.close();
				return false;
			}

			byte levels = (byte) zoomScales.length;
			for (i = 0; i < levels; ++i) {
				if (zoomScales[i] < scale) {
					break;
				}
			}

			paint.setColor(mapControl.getBackColor());

			// The Envelope arguments go x range first, then y range.
			fullExtent = new Envelope(left, right, bottom, top);
			return initLevels(source, tileSize, tileHeight, zoomScales,
					levelCount, mapControl);
		} catch (Exception e) {
			return false;
		}

	}

	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}
}
