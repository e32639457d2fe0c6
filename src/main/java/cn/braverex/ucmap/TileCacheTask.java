package cn.braverex.ucmap;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.util.FileReader;

/**
 * Downloads every tile of an area at every level into the SQLite cache a TileLayer of the same
 * name draws from (/sdcard/cache/<name>), for use without the network.
 */
final class TileCacheTask {
	private ITileCacheListener listener;
	private String root;
	private int levels, tileColumns, tileRows, tileWidth, tileHeight;
	private float xMin, yMin, xMax, yMax;
	private String name;
	private TileUrlBuilder urls;

	TileCacheTask(TileLayer layer, ITileCacheListener listener, String root, int tianzhan, int levels,
			int tileColumns, int tileRows, int tileWidth, int tileHeight, float xMin, float yMin, float xMax,
			float yMax, String name) {
		this.listener = listener;
		this.root = root;
		this.levels = levels;
		this.tileColumns = tileColumns;
		this.tileRows = tileRows;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.xMin = xMin;
		this.yMin = yMin;
		this.xMax = xMax;
		this.yMax = yMax;
		this.name = name;
		urls = new TileUrlBuilder(layer, root, tianzhan);
	}

	/**
	 * The licence as TileLayer.init checks it (paramsBuffer, or the licence file), then the
	 * download. The tiles stored, or -1 when the licence is refused or the cache cannot be opened.
	 */
	int run(byte[] paramsBuffer) {
		byte[] licence = paramsBuffer;
		if (licence == null)
			licence = FileReader.readAll(App.getInstance().getLicensePath());
		TelephonyManager tm = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		double[] scales = MapLoader.initLayer(null, xMin, yMin, xMax, yMax, null, levels, tileWidth, tileHeight,
				tileColumns, (byte) tileRows, licence, root, tm, App.getInstance().getPackageName());
		if (scales == null)
			return -1;
		TileLayer.ensureDirectory("/sdcard/cache/" + name);
		return download(scales, "/sdcard/cache/" + name);
	}

	/**
	 * Fetches the tiles the cache in dir lacks, on the lattice TileLayer.init lays over the same
	 * extent, so that the ids match.
	 */
	int download(double[] scales, String dir) {
		SqliteTileCache cache = new SqliteTileCache();
		if (!cache.open(dir))
			return -1;
		TileGrid[] grids = new TileGrid[levels];
		int total = 0, done = 0, stored = 0;
		for (int i = 0; i < levels; i++) {
			TileLevel level = new TileLevel(xMin, yMin, xMax, yMax, scales[i] * tileWidth, scales[i] * tileHeight);
			grids[i] = level.getTileGrid(new Envelope(xMin, xMax, yMin, yMax));
			total += grids[i].rows * grids[i].cols;
		}
		for (int i = 0; i < levels; i++) {
			for (int r = 0; r < grids[i].rows; r++) {
				for (int c = 0; c < grids[i].cols; c++) {
					Tile tile = grids[i].tiles[r][c];
					if (cache.get(tile, i) == null) {
						tile.url = urls.build(i, tile.row, tile.col);
						byte[] data = TileLoader.fetch(tile);
						if (data != null && cache.put(i, tile, data, data.length))
							stored++;
					}
					listener.onProgress(++done, total);
				}
			}
		}
		cache.close();
		return stored;
	}
}
