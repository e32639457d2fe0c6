/*
 * Exercises the WMS, tile and raster layers drawing into a MapControl, against a local WmsServer
 * started before each test and stopped after it. The helpers set a layer up as its init would,
 * writing private fields by reflection, then add it to the map and pick the zoom level to draw.
 * render waits for the refresh thread and for noCustomDraw to clear, and pixel reads
 * MapControl.image at a map point through the display transformation. The tests check drawn
 * colours, what the SQLite or GDAL caches hold per level, that late tiles go to the level they
 * were asked for, and that loader threads end after clear.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.indexing.IGridNode;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.gridgis.util.Queue;
import wms.WmsServer;

/**
 * The tiled layers drawing in a map. Their init refuses without a licence (LicenceGateTest), so
 * each test sets a layer up as init does once the licence passes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiledLayersTest {
	/**
	 * Half the side of the EPSG:3857 world square in metres, so -WORLD..WORLD spans the whole map.
	 */
	private static final double WORLD = 20037508.342789244;
	/**
	 * WmsServer.FILL with an opaque alpha, for comparison with pixels read from the map image;
	 * WHITE is what the map shows where no feature is drawn, as in the hole of block A01.
	 */
	private static final int FILL = 0xff000000 | WmsServer.FILL, WHITE = 0xffffffff;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private WmsServer server;
	private String root;
	private MapControl mc;
	private DisplayTransformation trans;

	@Before
	public void start() throws Exception {
		server = new WmsServer("stubs/wms/features.txt");
		// The tile and WMS URLs are built from the port that start returns when called with 0.
		root = "http://127.0.0.1:" + server.start(0);
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private void showMap(Envelope extent) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mc = new MapControl(activity, extent);
		activity.setContentView(mc.view);
		shadowOf(Looper.getMainLooper()).idle();
		// Kept for turning map points into pixels and for choosing the zoom level the layers draw
		// at.
		trans = (DisplayTransformation) mc.getDisplay().getDisplayTransformation();
	}

	/** renders, and waits until the layer has heard of every tile it asked for */
	private void render(Object layer) throws InterruptedException {
		// The yield loop waits for the refresh thread, then noCustomDraw is polled for up to ten
		// seconds. The empty synchronized block cannot be entered until any thread holding the
		// layer's monitor has released it, so that thread's writes are visible to the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		while (mc.getRefreshManager().isThreadRunning())
			Thread.yield();
		long end = System.currentTimeMillis() + 10000;
		while (mc.noCustomDraw) {
			assertTrue("tiles still pending", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		synchronized (layer) {
		}
	}

	private int pixel(double x, double y) {
		Point p = new Point();
		trans.fromMapPoint(x, y, p);
		// Screen coordinates are truncated to whole pixels before reading the image.
		return MapControl.image.getPixel((int) p.getX(), (int) p.getY());
	}

	private static void set(Object o, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared in the object's own class, not inherited
		// ones.
		Field field = o.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(o, value);
	}

	/** the levels' resolutions as MapLoader.initLayer gives them for an extent 2 tiles across */
	private static double[] worldResolutions(int levels) {
		double[] resolutions = new double[levels];
		for (int i = 0; i < levels; i++)
			resolutions[i] = 2 * WORLD / (2 * 256) / Math.pow(2, i);
		return resolutions;
	}

	@Test
	public void wmsLayerDrawsAndCachesGetMapTilesAndTellsTheFeatureAtAPoint() throws Exception {
		// With the levels from wmsLayer, level 2 is drawn at 10000 units a pixel over x and y
		// -4e6..4e6.
		showMap(new Envelope(-4e6, 4e6, -4e6, 4e6));
		SqliteTileCache cache = new SqliteTileCache();
		cache.open(dir.getRoot().getPath());
		WMSLayer layer = wmsLayer(cache);
		mc.refresh();
		render(layer);

		// block A01 in two rows of tiles, and the hole in its middle
		assertEquals(FILL, pixel(1500000, 1500000));
		assertEquals(FILL, pixel(400000, 400000));
		assertEquals(WHITE, pixel(1000000, 1000000));
		// Every tile of the drawn grid must be cached under level 2, the level just drawn.
		for (Tile[] row : layer.drawnGrid.tiles)
			for (Tile tile : row)
				assertNotNull(layer.pStorage.get(tile, 2));

		Point at = new Point();
		trans.fromMapPoint(1500000, 1500000, at);
		FeatureInfo info = layer.getFeatureInfo(trans, (int) at.getX(), (int) at.getY());
		// The first field names the layer and the feature's own fields follow. The names carry a
		// trailing space and the values a leading one, exactly as the layer returns them.
		assertEquals(Arrays.asList("所属图层", "NAME ", "KIND "), info.fields);
		assertEquals(Arrays.asList("gis:blocks", " A01", " yard"), info.values);
		trans.fromMapPoint(1000000, 1000000, at);
		// The hole in A01 holds no feature, so the lookup gives null.
		assertNull(layer.getFeatureInfo(trans, (int) at.getX(), (int) at.getY()));
	}

	/**
	 * a tile layer of the world in the given 3 levels (level 0 the service's zoom 1: tianzhan 1), set
	 * up as init does, at level 2; with its own loader started, or with the given one, not started
	 */
	private TileLayer tileLayer(TileLoader loader, TileLevel[] levels, TileCache cache) throws Exception {
		double[] resolutions = worldResolutions(3);
		// The private constructor is reached by reflection so the layer can be built without init,
		// whose licence check would refuse it.
		Constructor<TileLayer> constructor = TileLayer.class.getDeclaredConstructor(String.class, int.class, String.class,
				float.class, float.class, boolean.class, boolean.class);
		constructor.setAccessible(true);
		TileLayer layer = constructor.newInstance(root + "/tiles", 1, "world", 0f, 1000f, true, true);
		float[] zooms = new float[3];
		for (int i = 0; i < 3; i++) {
			// Each level covers the world square with tiles 256 pixels wide at its resolution, so
			// level 0 has 2 tiles a side and level 2 has 8.
			levels[i] = new TileLevel(-WORLD, -WORLD, WORLD, WORLD, resolutions[i] * 256, resolutions[i] * 256);
			zooms[i] = (float) resolutions[i];
		}
		set(layer, "mapControl", mc);
		set(layer, "tileWidth", 256);
		set(layer, "tileHeight", 256);
		set(layer, "levels", levels);
		set(layer, "cacheLowWater", 10);
		set(layer, "cacheHighWater", 20);
		set(layer, "tileQueue", new Queue(40));
		// A null loader means the layer gets its own loader, started here; a loader passed in is
		// stored unstarted, so the test can start it later.
		if (loader == null) {
			loader = new TileLoader();
			loader.start(5, layer);
		}
		set(layer, "tileLoader", loader);
		set(layer, "tileStore", cache);
		mc.getMap().addLayers(new ILayer[] { layer });
		// Index 2 makes the first refresh draw the finest of the three levels.
		trans.setZooms(zooms, (byte) 2);
		return layer;
	}

	@Test
	public void tileLayerDrawsTilesFromTheLoaderAndThenFromTheCache() throws Exception {
		showMap(new Envelope(-WORLD, WORLD, -WORLD, WORLD));
		TileLevel[] levels = new TileLevel[3];
		SqliteTileCache cache = new SqliteTileCache();
		cache.open(dir.getRoot().getPath());
		TileLayer layer = tileLayer(null, levels, cache);
		mc.refresh();
		render(layer);
		assertTiles();

		// the server gone and the images dropped, the tiles come from the cache
		server.stop();
		// Releasing the levels' images makes the next render fetch every tile again, and with the
		// server stopped only the cache can supply them.
		for (TileLevel level : levels)
			level.release();
		mc.refresh();
		render(layer);
		assertTiles();
		// zoom 2 was never cached: its requests fail, and the layer still hears of each
		trans.setZoomIndex((byte) 1);
		mc.refresh();
		render(layer);
		// The failed tile leaves the background white, yet render still returns because
		// noCustomDraw clears.
		assertEquals(WHITE, pixel(1500000, 1500000));
	}

	/** blocks A01 (with its hole) and C01 and zone North, in three tiles of zoom 3 */
	private void assertTiles() {
		assertEquals(FILL, pixel(1500000, 1500000));
		assertEquals(WHITE, pixel(1000000, 1000000));
		assertEquals(FILL, pixel(-2200000, -2500000));
		assertEquals(FILL, pixel(-2500000, 2250000));
	}

	@Test
	public void cacheTilesDownloadsAnAreaOnlyBehindTheLicence() throws Exception {
		showMap(new Envelope(-WORLD, WORLD, -WORLD, WORLD));
		int[] progress = new int[2];
		// Records the last done and total counts the download reports.
		ITileCacheListener listener = (done, total) -> {
			progress[0] = done;
			progress[1] = total;
		};
		float w = (float) WORLD;
		// Without a licence cacheTiles returns -1 before reporting any total.
		assertEquals(-1, TileLayer.cacheTiles(listener, root + "/tiles", 1, 2, 2, 2, 256, 256, -w, -w, w, w, "world", null));
		assertEquals(0, progress[1]);

		// behind the check: zoom 1 and 2 of the world, 4 + 16 tiles
		TileCacheTask task = new TileCacheTask(null, listener, root + "/tiles", 1, 2, 2, 2, 256, 256, -w, -w, w, w, "world");
		// Zoom 1 has 2 x 2 tiles and zoom 2 has 4 x 4, hence 20; a second run over the same folder
		// fetches none.
		assertEquals(20, task.download(worldResolutions(2), dir.getRoot().getPath()));
		assertEquals(20, progress[0]);
		assertEquals(20, progress[1]);
		assertEquals(0, task.download(worldResolutions(2), dir.getRoot().getPath()));
		// zoom 2's tile x 2, y 1 (map 0..WORLD/2 both ways) shows block A01
		SqliteTileCache cache = new SqliteTileCache();
		cache.open(dir.getRoot().getPath());
		// The third argument numbers tiles row by row: row 1 * 4 columns + column 2 = 6. The tile
		// is read at level 1, the second of the two levels downloaded.
		BufferedImage tile = ImageIO.read(new ByteArrayInputStream(cache.get(new Tile(1, 2, 1 * 4 + 2, null), 1)));
		// 1500000 units into a tile spanning WORLD/2 ≈ 10018754 units is about 38.3 px from its
		// left edge; because image y grows downward, the pixel row is 256 - 38.3.
		double at = 1500000 / (WORLD / 2) * 256;
		assertEquals(FILL, tile.getRGB((int) at, (int) (256 - at)));
		cache.close();
	}

	@Test
	public void rasterLayerDrawsTilesCutFromItsSourceAtTheLevelThatFitsTheZoom() throws Exception {
		// 700 x 600 px in four colours, 2 map units a pixel, its top-left corner at (1000, 5000)
		int[] colours = { 0xffcc0000, 0xff0000cc, 0xff00aa00, 0xffdddd00 };
		BufferedImage image = new BufferedImage(700, 600, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 600; y++)
			for (int x = 0; x < 700; x++)
				image.setRGB(x, y, colours[(y < 300 ? 0 : 2) + (x < 350 ? 0 : 1)]);
		File source = dir.newFile("site.png");
		ImageIO.write(image, "png", source);
		// The world file puts the centre of the top-left pixel at (1001, 4999); the geotransform
		// asserted below places the pixel's corner at (1000, 5000).
		Files.write(new File(dir.getRoot(), "site.pgw").toPath(), "2\n0\n0\n-2\n1001\n4999\n".getBytes());
		DataProvider.open(new File(dir.getRoot(), "map.dic").getPath(), new IGridNode[0]);
		showMap(new Envelope(1000, 2400, 3800, 5000));
		RasterLayer layer = new RasterLayer(source.getPath(), "site.png", 0, 1e9f, true, true);

		String cacheDir = new File(dir.getRoot(), "site").getPath();
		GdalTileCache tiles = new GdalTileCache();
		tiles.openSource(cacheDir, source.getPath());
		assertEquals(Arrays.toString(new double[] { 1000, 2, 0, 5000, 0, -2 }), Arrays.toString(tiles.getGeoTransform()));
		// The values read 7, a tile size of 256 x 256 and the source size of 700 x 600; the 7
		// matches the level count used below.
		assertEquals(Arrays.toString(new int[] { 7, 256, 256, 700, 600 }), Arrays.toString(tiles.getMetaInts()));
		// as init does once the licence passes: the 7 levels' scales as MapLoader.initLayer gives them
		double[] scales = new double[7];
		for (int i = 0; i < 7; i++)
			scales[i] = 2 * Math.pow(2, 6 - i);
		set(layer, "zoomScales", scales);
		set(layer, "fullExtent", new Envelope(1000, 2400, 3800, 5000));
		Method initLevels = RasterLayer.class.getDeclaredMethod("initLevels", GdalTileCache.class, int.class, int.class, double[].class, int.class,
				MapControl.class);
		initLevels.setAccessible(true);
		initLevels.invoke(layer, tiles, 256, 256, scales, 7, mc);
		mc.getMap().addLayers(new ILayer[] { layer });

		// 4 units a pixel: level 5 (4 units a pixel, 512 source px a tile) drawn as it is
		int w = mc.view.getWidth(), h = mc.view.getHeight();
		// An extent of 4w by 4h units over a w by h pixel view asks for 4 units a pixel, centred
		// on (1700, 4400), the middle of the source.
		mc.refresh(new Envelope(1700 - 2 * w, 1700 + 2 * w, 4400 - 2 * h, 4400 + 2 * h));
		render(layer);
		assertEquals(5, trans.getZoomIndex());
		assertQuarters(colours);
		assertEquals(Arrays.asList(1), rows(cacheDir + "/cache1.dat", 5));
		assertEquals(Arrays.asList(0), rows(cacheDir + "/cache2.dat", 5));
		// 6 units a pixel: level 4 (8 units a pixel) stretched by 4/3
		mc.refresh(new Envelope(1700 - 3 * w, 1700 + 3 * w, 4400 - 3 * h, 4400 + 3 * h));
		render(layer);
		assertEquals(4, trans.getZoomIndex());
		assertQuarters(colours);
		assertEquals(Arrays.asList(0), rows(cacheDir + "/cache2.dat", 4));
	}

	private void assertQuarters(int[] colours) {
		assertEquals(colours[0], pixel(1200, 4800));
		assertEquals(colours[1], pixel(2200, 4800));
		assertEquals(colours[2], pixel(1200, 4000));
		assertEquals(colours[3], pixel(2200, 4000));
	}

	/** the rows of the tiles of a level in a cache file */
	private static List<Integer> rows(String file, int zoom) {
		// The cache files are SQLite databases with a tiles table keyed by zoom and row; opening
		// them read-only leaves the layer's data untouched.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("SELECT DISTINCT row FROM tiles WHERE zoom = ? ORDER BY row", new String[] { String.valueOf(zoom) });
		List<Integer> rows = new ArrayList<>();
		while (cursor.moveToNext())
			rows.add(cursor.getInt(0));
		cursor.close();
		db.close();
		return rows;
	}

	private static long loaderThreads() {
		// Counts live threads named TileLoader; the test compares this count before the loader
		// starts and after clear.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("TileLoader")).count();
	}

	@Test
	public void tileLayerStoresATileUnderTheLevelItWasAskedForAndClearEndsItsLoader() throws Exception {
		showMap(new Envelope(-WORLD, WORLD, -WORLD, WORLD));
		TileLoader loader = new TileLoader();
		SqliteTileCache cache = new SqliteTileCache();
		cache.open(dir.getRoot().getPath());
		TileLayer layer = tileLayer(loader, new TileLevel[3], cache);
		mc.refresh();
		shadowOf(Looper.getMainLooper()).idle();
		// Waits only for the refresh thread and not for tiles, so the requests are still pending
		// when the zoom index changes.
		while (mc.getRefreshManager().isThreadRunning())
			Thread.yield();
		// the zoom changes while the requested tiles are still on their way
		trans.setZoomIndex((byte) 1);
		// Taken before the loader starts, so any thread above this count belongs to it.
		long threads = loaderThreads();
		loader.start(5, layer);
		render(layer);
		// the tile of (1500000, 1500000) at zoom index 2: row 3, column 4 of 8
		assertNotNull(cache.get(new Tile(3, 4, 28, null), 2));
		assertNull(cache.get(new Tile(3, 4, 28, null), 1));

		layer.clear();
		long end = System.currentTimeMillis() + 5000;
		// Polls for up to five seconds until the loader's threads have ended.
		while (loaderThreads() > threads) {
			assertTrue("loader threads still running", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** a WMS layer of blocks over x, y -4e6..4e6 in 3 levels, set up as init does, drawn at level 2 */
	private WMSLayer wmsLayer(TileCache storage) throws Exception {
		float[] resolutions = { 40000, 20000, 10000 };
		WMSLayer layer = new WMSLayer("gis:blocks", 0, 1e9f, true, true);
		layer.mapControl = mc;
		layer.url = root + "/geoserver/wms";
		layer.maxExtent = new Envelope(-4e6, 4e6, -4e6, 4e6);
		layer.resolutions = resolutions;
		layer.resolutionCount = 3;
		layer.projection = "EPSG:3857";
		layer.format = "image/png";
		for (String size : new String[] { "tileWidth", "tileHeight", "baseTileWidth", "baseTileHeight" })
			set(layer, size, 256);
		layer.grids = new TileLevel[3];
		for (int i = 0; i < 3; i++)
			layer.grids[i] = new TileLevel(-4e6f, -4e6f, 4e6f, 4e6f, 256 * resolutions[i], 256 * resolutions[i]);
		layer.pStorage = storage;
		TileLoader loader = new TileLoader();
		// The loader is started before it is stored in the layer, so it is running when the first
		// refresh requests tiles.
		loader.start(5, layer);
		set(layer, "tileLoader", loader);
		mc.getMap().addLayers(new ILayer[] { layer });
		trans.setZooms(resolutions, (byte) 2);
		return layer;
	}

	private void awaitRefresh() throws InterruptedException {
		// Unlike render, this waits only for the refresh thread, not for tiles, and fails if that
		// thread is still running after ten seconds.
		shadowOf(Looper.getMainLooper()).idle();
		long end = System.currentTimeMillis() + 10000;
		while (mc.getRefreshManager().isThreadRunning()) {
			assertTrue("drawing blocked", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@Test
	public void rasterLayerCutsTilesOfAFourBandSourceAndRefusesAMissingSourceOrCache() throws Exception {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 256; y++)
			for (int x = 0; x < 256; x++)
				image.setRGB(x, y, 0xff336699);
		File source = dir.newFile("rgba.png");
		ImageIO.write(image, "png", source);
		GdalTileCache tiles = new GdalTileCache();
		// openSource accepts the ARGB PNG, and the tile cut at level 6 keeps the source's colour.
		assertTrue(tiles.openSource(new File(dir.getRoot(), "rgba").getPath(), source.getPath()));
		BufferedImage tile = ImageIO.read(new ByteArrayInputStream(tiles.get(new Tile(0, 0, 0, null), 6)));
		assertEquals(0xff336699, tile.getRGB(100, 100));

		showMap(new Envelope(0, 100, 0, 100));
		// no cache files at this folder, and no source file behind this name
		assertFalse(new RasterLayer(new File(dir.getRoot(), "none").getPath(), "none", 0, 1e9f, true, true).init(mc, 1));
		// With DataProvider now opened, the second layer's refusal comes from its missing source
		// file.
		DataProvider.open(new File(dir.getRoot(), "map.dic").getPath(), new IGridNode[0]);
		assertFalse(new RasterLayer(new File(dir.getRoot(), "gone.png").getPath(), "gone.png", 0, 1e9f, true, true).init(mc, 1));
	}

	@Test
	public void sqliteTileCacheKeepsTheNewerTimeOfATileStoredAgainInAnyLocale() throws Exception {
		SqliteTileCache cache = new SqliteTileCache();
		cache.open(dir.getRoot().getPath());
		Tile tile = new Tile(1, 2, 6, null);
		// Storing the tile again with a later time replaces its bytes, and get writes the stored
		// time back into the Tile it is given.
		tile.lastModified = 1000;
		cache.put(3, tile, new byte[] { 1 }, 1);
		tile.lastModified = 2000;
		cache.put(3, tile, new byte[] { 2 }, 1);
		Tile read = new Tile(1, 2, 6, null);
		assertArrayEquals(new byte[] { 2 }, cache.get(read, 3));
		assertEquals(2000, read.lastModified);

		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));
		try {
			assertArrayEquals(new byte[] { 2 }, cache.get(new Tile(1, 2, 6, null), 3));
		} finally {
			Locale.setDefault(locale);
		}
		// a batch with a late tile of level 3 and a tile of level 4: each is written under its level
		cache.beginBatch();
		cache.put(3, tile, new byte[] { 3 }, 1);
		cache.put(4, new Tile(0, 0, 0, null), new byte[] { 4 }, 1);
		cache.endBatch();
		// The level-3 write inside the batch replaced the bytes stored earlier at the same
		// position.
		assertArrayEquals(new byte[] { 3 }, cache.get(read, 3));
		cache.close();
	}

	@Test
	public void wmsLayerDrawsAgainAfterACorruptCacheFile() throws Exception {
		showMap(new Envelope(-4e6, 4e6, -4e6, 4e6));
		WMSLayer layer = wmsLayer(null);
		// Level 2's files live in blocks/2, and cacheDir is set to the parent folder, blocks.
		File level = dir.newFolder("blocks", "2");
		set(layer, "cacheDir", level.getParent());
		// the files of level 2's 16 tiles cut short
		for (int num = 0; num < 16; num++)
			Files.write(new File(level, num + ".dat").toPath(), new byte[] { 13, '1' });
		mc.refresh();
		// The first refresh runs into the cut-short files; awaitRefresh fails if they leave the
		// refresh thread running.
		awaitRefresh();

		// With the bad files gone, the next refresh fetches the tiles from the server, and block
		// A01 is drawn again.
		for (File file : level.listFiles())
			file.delete();
		mc.refresh();
		awaitRefresh();
		render(layer);
		assertEquals(FILL, pixel(1500000, 1500000));
	}

	@Test
	public void wmsLayerCachesALateTileAtItsOwnLevel() throws Exception {
		showMap(new Envelope(-4e6, 4e6, -4e6, 4e6));
		SqliteTileCache cache = new SqliteTileCache();
		cache.open(dir.getRoot().getPath());
		WMSLayer layer = wmsLayer(cache);
		// With the server stopped every request fails, so the grid is laid out but no tile comes
		// in on its own.
		server.stop();
		mc.refresh();
		render(layer);

		// the user zooms out before a tile of level 2 comes in
		Tile tile = layer.drawnGrid.tiles[0][0];
		trans.setZoomIndex((byte) 1);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", png);
		// A blank PNG is delivered by hand for a level-2 tile after the zoom index has moved to 1;
		// the cache must store it under level 2, not the current level.
		layer.tileLoaded(tile, png.toByteArray(), png.size(), null, 0, 0, 0, true);
		assertNotNull(cache.get(tile, 2));
		assertNull(cache.get(tile, 1));
	}
}
