/*
 * Drives the shapefile layers end to end under Robolectric. Before each test, four layers are
 * written into FixedShapefileLayer's SQLite database and drawn by a MapControl. The tests then
 * check the rendered bitmap, tap and area selection, the target tool, and adding, deleting and
 * editing through tools that report to a listener. They also cover feature iteration and shapefile
 * export. sx and sy turn map units into view pixels, and waitForRender must run after any change
 * before MapControl.image is read.
 */
package cn.braverex.gridgis.shapefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.UniqueValueRenderer;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.mapLayer.ILayer;

/**
 * A map of 100 x 100 map units over four stored layers, bottom to top: the grey yard (0..60), the
 * blue square (10..30), the green road at y 80 and the red wells at (70, 70) and (40, 40).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapefileStoreTest {
	/**
	 * Opaque ARGB values, so they compare directly with what getPixel returns for fully drawn
	 * pixels.
	 */
	private static final int GREY = 0xffdddddd, BLUE = 0xff0000ff, GREEN = 0xff00ff00, RED = 0xffff0000, WHITE = 0xffffffff;

	private MapControl mc;
	private ShapefileLayer yard, blocks, roads, wells;
	private int w, h;
	private double zoom;
	/**
	 * Set by the Listener callbacks, each holding the last feature reported for that kind of edit.
	 */
	private IFeature added, deleted, updated;

	/**
	 * The ring lists its first corner again at the end to close it.
	 */
	private static Polygon box(double x0, double y0, double x1, double y1) {
		return new Polygon(new LinearRing(new double[] { x0, y0, x1, y0, x1, y1, x0, y1, x0, y0 }));
	}

	/** writes a layer's tables: its row in layers, and its table of NAME, KIND and the shapes */
	static void create(SQLiteDatabase db, String name, int type, Object... nameKindShape) {
		db.execSQL("create table [" + name + "] (NAME text, KIND text, xmin real, ymin real, xmax real, ymax real, shape blob)");
		// Every layer is registered with the same 0..100 extent and NAME as its label field.
		db.execSQL("insert into layers (name, shapeType, nameField, xmin, ymin, xmax, ymax) values (?, ?, 'NAME', 0, 0, 100, 100)", new Object[] { name, type });
		// The varargs come in triples of name, kind and geometry, and an empty list makes an empty
		// layer, as the multi-part test uses.
		for (int i = 0; i < nameKindShape.length; i += 3) {
			IGeometry g = (IGeometry) nameKindShape[i + 2];
			// A point gets a zero-size box at its own coordinates instead of going through
			// getEnvelope.
			IEnvelope e = g instanceof Point ? new Envelope(((Point) g).getX(), ((Point) g).getX(), ((Point) g).getY(), ((Point) g).getY()) : g.getEnvelope();
			db.execSQL("insert into [" + name + "] values (?, ?, ?, ?, ?, ?, ?)", new Object[] { nameKindShape[i], nameKindShape[i + 1],
					e.getXMin(), e.getYMin(), e.getXMax(), e.getYMax(), ShapefileLayer.geometryToByteArray(g) });
		}
	}

	private static ShapefileLayer layer(int id, String name, ISymbol symbol) {
		// The scale range 0 to 1e9 map units per pixel covers every zoom the tests reach, and one
		// symbol draws every feature.
		return new ShapefileLayer((short) id, name, 0, 1e9f, true, true, new UniqueValueRenderer(symbol, null));
	}

	@Before
	public void show() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Envelope arguments run xmin, xmax, ymin, ymax, so the map shows 0..100 on both axes.
		mc = new MapControl(activity, new Envelope(0, 100, 0, 100));
		SQLiteDatabase db = FixedShapefileLayer.getDB();
		// Shape types are shapefile codes: 1 is point, 3 is line and 5 is polygon.
		create(db, "yard", 5, "Yard", "ground", box(0, 0, 60, 60));
		create(db, "blocks", 5, "Square", "block", box(10, 10, 30, 30));
		create(db, "roads", 3, "Road", "main", new LineString(new double[] { 10, 80, 90, 80 }));
		create(db, "wells", 1, "Well", "deep", new Point(70, 70), "Well B", "flat", new Point(40, 40));
		yard = layer(1, "yard", new FillSymbol(GREY, new LineSymbol(1, GREY)));
		blocks = layer(2, "blocks", new FillSymbol(BLUE, new LineSymbol(1, BLUE)));
		roads = layer(3, "roads", new LineSymbol(4, GREEN));
		wells = layer(4, "wells", new MarkerSymbol(10, 0, RED, 0, 0));
		// Array order is drawing order, so the wells end up on top.
		mc.getMap().addLayers(new ILayer[] { yard, blocks, roads, wells });
		// Attaching the view lays it out, and only after that are getWidth and getHeight non-zero.
		activity.setContentView(mc.view);
		waitForRender();
		w = mc.view.getWidth();
		h = mc.view.getHeight();
		// Map units per pixel, taking the larger ratio so all 100 units fit both ways. A
		// 480-pixel-wide view would give 100 / 480, about 0.208.
		zoom = Math.max(100.0 / w, 100.0 / h);
	}

	@After
	public void close() {
		// The render thread must finish before the database closes under it.
		waitForRender();
		FixedShapefileLayer.close();
	}

	private void waitForRender() {
		// Runs the queued main-thread work first, then waits out the refresh thread, then runs
		// whatever that thread posted back.
		shadowOf(Looper.getMainLooper()).idle();
		while (mc.getRefreshManager().isThreadRunning())
			Thread.yield();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int sx(double x) {
		// The view centre shows map x 50. With w = 480 and zoom = 100 / 480, x 70 maps to 240 + 20
		// × 4.8 = 336.
		return (int) (w / 2 + (x - 50) / zoom);
	}

	private int sy(double y) {
		// Screen rows grow downward, hence the minus: y 70 lands above the centre row.
		return (int) (h / 2 - (y - 50) / zoom);
	}

	/**
	 * Counts pixels in the half-open box whose low 24 bits fall below 0x404040.
	 */
	private static int dark(Bitmap b, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if ((b.getPixel(x, y) & 0xffffff) < 0x404040)
					n++;
		return n;
	}

	private void touch(int action, double x, double y) {
		long now = SystemClock.uptimeMillis();
		// Builds a single-pointer event with both its down time and event time set to now, at the
		// pixel for the map point.
		mc.view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, sx(x), sy(y), 0));
	}

	private void tap(double x, double y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** a finger resting past the tool's long-press time, then lifted */
	private void longPress(double x, double y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Moves the looper clock 1.1 seconds ahead so any delayed long-press callback runs before
		// the lift.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void select(Selector selector, double x, double y) {
		// Calls the selector's pointer methods directly, without going through the view's touch
		// handling.
		selector.pointerPressed(sx(x), sy(y), 0, 0);
		selector.pointerReleased(sx(x), sy(y), 0, 0);
	}

	private static int lastOid(String layer) {
		// The highest rowid, which here is the oid of the feature inserted last.
		Cursor c = FixedShapefileLayer.getDB().rawQuery("select max(rowid) from [" + layer + "]", null);
		c.moveToFirst();
		int oid = c.getInt(0);
		c.close();
		return oid;
	}

	/** the feature's oid is in the layer's tree and in the tree's saved rowid lists */
	private boolean indexed(String layer, int oid) {
		ShapefileTable t = (ShapefileTable) ShapefileManager.getInstance().tables.get(layer);
		boolean saved = false;
		// Reads every saved node's ids blob as 4-byte little-endian ints. It then asserts that the
		// in-memory tree agrees before returning.
		Cursor c = FixedShapefileLayer.getDB().rawQuery("select ids from quadnodes where layer = ?", new String[] { layer });
		while (c.moveToNext()) {
			byte[] ids = c.getBlob(0);
			for (int i = 0; i < ids.length; i += 4)
				saved |= cn.braverex.gridgis.util.Converter.bytesToIntLittleEndian(ids, i) == oid;
		}
		c.close();
		assertEquals(saved, t.tree.findNodeByOid(oid) != null);
		return saved;
	}

	private class Listener implements IEditListener {
		/**
		 * The tool to confirm from inside each callback.
		 */
		IEditTool tool;

		public void onAddFeature(IFeature feature, ShapefileLayer layer) {
			added = feature;
			// Confirming at once completes the edit within the callback.
			tool.confirm();
		}

		public void onDeleteFeature(IFeature feature, ShapefileLayer layer) {
			deleted = feature;
			tool.confirm();
		}

		public void onUpdateFeature(IFeature feature, ShapefileLayer layer) {
			updated = feature;
			// The first value is changed before confirming, so the stored row receives "Big".
			feature.getValues()[0] = "Big";
			tool.confirm();
		}
	}

	@Test
	public void drawsStoredLayersInTheirScaleRangeWithLabelsAndTellsTheirInfo() {
		Bitmap image = MapControl.image;
		// Each sample lies inside one shape: the yard at (50, 5), the square near its corner, and
		// the well's centre. (90, 30) is in no shape.
		assertEquals(GREY, image.getPixel(sx(50), sy(5)));
		assertEquals(BLUE, image.getPixel(sx(12), sy(12)));
		// One pixel above the road's centre row, still within the 4-pixel line.
		assertEquals(GREEN, image.getPixel(sx(85), sy(80) - 1));
		assertEquals(RED, image.getPixel(sx(70), sy(70)));
		assertEquals(WHITE, image.getPixel(sx(90), sy(30)));
		// "Square" in the square, "Well" beside the well
		assertTrue(dark(image, sx(20) - 25, sy(20) - 8, sx(20) + 25, sy(20) + 8) > 10);
		assertTrue(dark(image, sx(70) + 5, sy(70) - 12, sx(70) + 50, sy(70) + 12) > 10);

		// a read-only layer over the roads, drawn only closer than 0.1 map units a pixel
		FixedShapefileLayer near = new FixedShapefileLayer((short) 5, "roads", 0, 0.1f, true, false, new UniqueValueRenderer(new LineSymbol(4, 0xffff00ff), null));
		mc.getMap().addLayers(new ILayer[] { near });
		mc.refresh();
		waitForRender();
		// At the full view's zoom the near layer stays hidden, so the road pixel is still green.
		assertEquals(GREEN, MapControl.image.getPixel(sx(85), sy(80) - 1));
		// Ten map units across makes map units per pixel fall below 0.1 for any view wider than
		// 100 pixels.
		mc.refresh(new Envelope(80, 90, 75, 85));
		waitForRender();
		// 10 map units across the view: y 80 is half of it down from the top, the road crossing it
		int magenta = 0;
		for (int x = 0; x < w; x++)
			if (MapControl.image.getPixel(x, w / 2 - 1) == 0xffff00ff)
				magenta++;
		assertTrue(magenta > w / 2);

		assertEquals(2, wells.getFeatureCount());
		assertEquals(5, blocks.getShapeType());
		assertEquals("NAME", blocks.getNameField());
		assertArrayEquals(new String[] { "NAME", "KIND" }, blocks.getFeatureClass().getFields());
		IEnvelope full = wells.getFullExtent();
		// The two wells span 40..70, and the full extent reaches 0.75 beyond that on these two
		// sides.
		assertEquals(40 - 0.75, full.getXMin(), 1e-6);
		assertEquals(70 + 0.75, full.getYMax(), 1e-6);
	}

	@Test
	public void tapPicksPointsFirstThenLinesThenPolygonsTopLayerFirstWithAMagnifier() {
		Selector selector = new Selector(mc);
		// While the finger is down, the selector shows a magnifier with its own bitmap, and
		// release recycles that bitmap.
		selector.pointerPressed(sx(40), sy(40), 0, 0);
		Bitmap loupe = selector.magnifierView.getBitmap();
		assertNotSame(MapControl.image, loupe);
		selector.pointerReleased(sx(40), sy(40), 0, 0);
		assertTrue(loupe.isRecycled());
		// (40, 40) lies on both Well B and the yard, and the well is picked.
		assertEquals("Well B", selector.getSelectedFeature().getValue(0));
		assertSame(wells, selector.getSelectedLayer());
		// One unit off the road's line still picks the road.
		select(selector, 50, 81);
		assertSame(roads, selector.getSelectedLayer());
		// The square lies over the yard here, and the square wins.
		select(selector, 20, 20);
		assertSame(blocks, selector.getSelectedLayer());
		select(selector, 50, 10);
		assertSame(yard, selector.getSelectedLayer());
		select(selector, 90, 30);
		assertNull(selector.getSelectedFeature());
	}

	@Test
	public void rectangleAndCircleSelectWhatLiesInOrCrossesThem() {
		Selector selector = new Selector(mc);
		// Mode 0 draws a rectangle from press to release, and mode 1 a circle.
		selector.openMultipleSelection(0);
		selector.pointerPressed(sx(35), sy(90), 0, 0);
		selector.pointerReleased(sx(75), sy(65), 0, 0);
		// the road crosses the box and the well lies in it; the yard and the other well are outside
		assertEquals(2, selector.getSelectedFeatures().size());
		assertTrue(selector.getSelectedLayers().contains(roads) && selector.getSelectedLayers().contains(wells));
		selector.openMultipleSelection(1);
		// Pressed at (20, 20) and released 6 units above; the circle lies inside the square's
		// 10..30 range, as the comment below says.
		selector.pointerPressed(sx(20), sy(20), 0, 0);
		selector.pointerReleased(sx(20), sy(26), 0, 0);
		// a circle inside the square: the square and the yard enclose it
		assertEquals(2, selector.getSelectedFeatures().size());
		assertTrue(selector.getSelectedLayers().contains(blocks) && selector.getSelectedLayers().contains(yard));
	}

	@Test
	public void twoTargetsAreLinesOrPolygonsOfAnyStoredLayer() {
		SelectTargetTool tool = new SelectTargetTool(mc);
		// A read-only copy of the roads, added above all the editable layers.
		FixedShapefileLayer fixed = new FixedShapefileLayer((short) 5, "roads", 0, 1e9f, true, false, new UniqueValueRenderer(new LineSymbol(4, GREEN), null));
		mc.getMap().addLayers(new ILayer[] { fixed });
		tool.pointerPressed(sx(50), sy(80), 0, 0);
		tool.pointerReleased(sx(50), sy(80), 0, 0);
		// Makes the next pick fill the second target.
		tool.selectTarget2();
		tool.pointerPressed(sx(20), sy(20), 0, 0);
		tool.pointerReleased(sx(20), sy(20), 0, 0);
		// Tapping the well leaves the second target on the square, so points do not count as
		// targets.
		tool.pointerPressed(sx(70), sy(70), 0, 0);
		tool.pointerReleased(sx(70), sy(70), 0, 0);
		assertSame(fixed, tool.layer1);
		assertEquals("Road", tool.ft1.getValue(0));
		assertSame(blocks, tool.layer2);
		assertEquals("Square", tool.ft2.getValue(0));
	}

	@Test
	public void addsPointLineAndPolygonByTouch() {
		Listener listener = new Listener();
		AddFeatureTool tool = new AddFeatureTool(mc, wells);
		listener.tool = tool;
		tool.setListener(listener);
		mc.setCurrentTool(tool);
		// On a point layer a single tap adds the feature at once, taking the count from 2 to 3.
		tap(80, 40);
		assertEquals(3, wells.getFeatureCount());
		assertTrue(indexed("wells", lastOid("wells")));
		waitForRender();
		assertEquals(RED, MapControl.image.getPixel(sx(80), sy(40)));
		tap(20, 95);
		// The tolerance is one pixel expressed in map units.
		assertEquals(20, ((Point) added.getShape()).getX(), zoom);
		assertEquals(95, ((Point) added.getShape()).getY(), zoom);
		// a long press adds one point, and its release none
		longPress(40, 95);
		assertEquals(5, wells.getFeatureCount());

		tool = new AddFeatureTool(mc, roads);
		listener.tool = tool;
		tool.setListener(listener);
		// With snapping on, a vertex near an existing vertex is moved onto it.
		tool.openSnap();
		mc.setCurrentTool(tool);
		tap(70, 20);
		tap(85, 10);
		// undo removes the (85, 10) vertex and reports that something was undone.
		assertTrue(tool.undo());
		tap(30.5, 10.5);
		// The long press finishes the line.
		longPress(50, 50);
		// the second vertex snapped to the square's corner
		assertArrayEquals(new double[] { 70, 20, 30, 10 }, ((LineString) added.getShape()).getPoints(), zoom);
		// Exactly 30, not the tapped 30.5, which shows the vertex snapped.
		assertEquals(30, ((LineString) added.getShape()).getPoints()[2], 0);
		assertEquals(2, roads.getFeatureCount());
		assertTrue(indexed("roads", lastOid("roads")));

		tool = new AddFeatureTool(mc, blocks);
		listener.tool = tool;
		tool.setListener(listener);
		mc.setCurrentTool(tool);
		tap(70, 30);
		tap(85, 30);
		tap(85, 50);
		// Three taps and a long press close a triangle.
		longPress(50, 50);
		assertEquals(5, added.getShape().getGeometryType());
		assertTrue(indexed("blocks", lastOid("blocks")));
		waitForRender();
		// At y 33 the triangle spans x 72.25 to 85, so (82, 33) is inside it and drawn blue.
		assertEquals(BLUE, MapControl.image.getPixel(sx(82), sy(33)));
	}

	@Test
	public void sketchesARectangleAndACircleOnMultiPartLayersAndSelectsThem() {
		SQLiteDatabase db = FixedShapefileLayer.getDB();
		// Empty multi-part layers created with type codes 12 and 10.
		create(db, "lanes", 12);
		create(db, "lots", 10);
		ShapefileLayer lanes = layer(5, "lanes", new LineSymbol(2, GREEN)), lots = layer(6, "lots", new FillSymbol(BLUE, new LineSymbol(1, BLUE)));
		mc.getMap().addLayers(new ILayer[] { lanes, lots });
		Listener listener = new Listener();
		AddFeatureTool tool = new AddFeatureTool(mc, lanes);
		listener.tool = tool;
		tool.setListener(listener);
		// On the lanes layer, two taps give opposite corners of a rectangle, returned as a closed
		// 5-point line inside a MultiLineString.
		tool.setType(2);
		mc.setCurrentTool(tool);
		tap(65, 20);
		tap(85, 40);
		assertEquals(5, ((LineString) ((MultiLineString) added.getShape()).getGeometry(0)).getNumPoints());
		tool = new AddFeatureTool(mc, lots);
		listener.tool = tool;
		tool.setListener(listener);
		tool.setType(1);
		mc.setCurrentTool(tool);
		tap(75, 88);
		tap(80, 88);
		// On the lots layer, two taps give a circle, returned as one polygon of a MultiPolygon
		// with a 181-point ring.
		assertEquals(181, ((Polygon) ((MultiPolygon) added.getShape()).getGeometry(0)).getExteriorRing().getNumPoints());

		Selector selector = new Selector(mc);
		selector.openMultipleSelection(0);
		selector.pointerPressed(sx(62), sy(95), 0, 0);
		// The drag covers x 62..88 and y 17..95, which takes in both new shapes.
		selector.pointerReleased(sx(88), sy(17), 0, 0);
		assertTrue(selector.getSelectedLayers().contains(lanes) && selector.getSelectedLayers().contains(lots));
	}

	@Test
	public void deletesATappedFeature() {
		Listener listener = new Listener();
		DeleteFeatureTool tool = new DeleteFeatureTool(mc);
		listener.tool = tool;
		tool.setListener(listener);
		mc.setCurrentTool(tool);
		tap(70, 70);
		// submit hands the tapped well to the listener, which confirms the deletion.
		tool.submit();
		assertEquals("Well", deleted.getValue(0));
		assertEquals(1, wells.getFeatureCount());
		assertTrue(!indexed("wells", deleted.getOid()));
		waitForRender();
		// After redrawing, the deleted well's pixel is background while the other well remains.
		assertEquals(WHITE, MapControl.image.getPixel(sx(70), sy(70)));
		assertEquals(RED, MapControl.image.getPixel(sx(40), sy(40)));
	}

	@Test
	public void editsATappedFeaturesAttributes() {
		Listener listener = new Listener();
		EditFeatureAttTool tool = new EditFeatureAttTool(mc);
		listener.tool = tool;
		tool.setListener(listener);
		mc.setCurrentTool(tool);
		tap(20, 20);
		tool.submit();
		assertArrayEquals(new String[] { "Big", "block" }, updated.getValues());
		// Reads the square back from the store at the tapped pixel with zero tolerance.
		IFeature stored = blocks.selectFeature(mc.getDisplay().getDisplayTransformation(), sx(20), sy(20), 0);
		blocks.loadFeatureAttribute(stored);
		assertEquals("Big", stored.getName());
		// the name changed, so the map was drawn again with the stored values
		waitForRender();
		// The feature class also holds the new value after the redraw.
		assertEquals("Big", blocks.getFeatureClass().getFeature(0).getValue(0));
	}

	@Test
	public void iteratesALayersFeaturesInABoxWithAWhereClause() {
		// read again, its tree from the saved rowid lists
		assertEquals(2, wells.update());
		FeatureIterator it = new FeatureIterator();
		// open returns the number of features in the box.
		assertEquals(2, it.open("wells", new Envelope(0, 100, 0, 100), null));
		assertEquals("Well", it.next().getValue(0));
		assertEquals("Well B", it.next().getValue(0));
		assertNull(it.next());
		it = new FeatureIterator();
		// The where clause filters on the layer table's own columns.
		it.open("wells", new Envelope(0, 100, 0, 100), "KIND = 'flat'");
		assertEquals(40, ((Point) it.next().getShape()).getX(), 0);
		assertNull(it.next());
		it = new FeatureIterator();
		// Neither well is in the box: (70, 70) is out in x and (40, 40) is out in y.
		it.open("wells", new Envelope(0, 50, 50, 100), null);
		assertNull(it.next());
		Locale locale = Locale.getDefault();
		// A locale whose decimal separator is a comma must not change what the query finds.
		Locale.setDefault(Locale.GERMANY);
		try {
			it = new FeatureIterator();
			it.open("wells", new Envelope(0, 100, 0, 100), null);
			assertEquals("Well", it.next().getValue(0));
			it.close();
		} finally {
			Locale.setDefault(locale);
		}
		// interrupted while waiting for the store, it reads nothing and keeps the permits as they were
		Thread.currentThread().interrupt();
		it = new FeatureIterator();
		assertEquals(0, it.open("wells", new Envelope(0, 100, 0, 100), null));
		it.close();
		// One free permit on the store's semaphore, the count it had before the interrupted open.
		assertEquals(1, App.getInstance().semp.availablePermits());
	}

	@Test
	public void exportsAnEsriShapefile() throws Exception {
		File file = new File(mc.view.getContext().getFilesDir(), "blocks.shp");
		blocks.outputToShapefile(file.getPath());
		RandomAccessFile shp = new RandomAccessFile(file, "r");
		// 9994 is the shapefile file code, big-endian, which is the byte order readInt uses.
		assertEquals(9994, shp.readInt());
		shp.seek(24);
		// The header stores the file length at byte 24, counted in 16-bit words.
		assertEquals(shp.length(), shp.readInt() * 2L);
		shp.seek(32);
		// The shape type at byte 32 is little-endian, hence reverseBytes; 5 is polygon.
		assertEquals(5, Integer.reverseBytes(shp.readInt()));
		shp.close();
		// The index file is a 100-byte header plus one 8-byte record for the single square.
		assertEquals(100 + 8, new File(file.getParent(), "blocks.shx").length());
		RandomAccessFile dbf = new RandomAccessFile(new File(file.getParent(), "blocks.dbf"), "r");
		dbf.seek(4);
		// The dBASE record count sits at byte 4, little-endian: one row.
		assertEquals(1, Integer.reverseBytes(dbf.readInt()));
		dbf.close();
	}
}
