package cn.braverex.example;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.PictureMarkerSymbol;
import cn.braverex.gridgis.display.SimpleLineSymbol;
import cn.braverex.gridgis.display.UniqueValueRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.GeometryCollection;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.indexing.GridNode;
import cn.braverex.gridgis.indexing.IGridNode;
import cn.braverex.gridgis.mapLayer.FeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.gridgis.shapefile.AddFeatureTool;
import cn.braverex.gridgis.shapefile.FixedShapefileLayer;
import cn.braverex.gridgis.shapefile.IEditListener;
import cn.braverex.gridgis.shapefile.ShapefileLayer;
import cn.braverex.gridgis.util.Image;
import cn.braverex.ucmap.UcmapExample;
import cn.braverex.ucmap.WMSLayer;

/**
 * The library's example: a map control in an activity showing a yard of 400 x 400 m: blocks,
 * roads, gates and lamps, single and multi-part, drawn by unique-value renderers and labelled by name.
 * A finger drags the map 60 px right and 40 px down; a sign, a picture marker turned 90 degrees, is
 * flashed. Sheds are a stored layer of the shapefile store
 * (its tables written here); a second shed is added by touch: three taps at its corners and a long
 * press. Under the yard lies a WMS layer of the WMS/WFS stand-in's roads: its licence refuses it, as
 * it does the tile and raster layers; WFS inserts a road across the yard, and behind the licence
 * check the layer draws it (cn.braverex.ucmap.UcmapExample). Annotations are drawn over the map
 * (CosmeticExample). The map is written to target/map-example.png.
 * Run: mvn -q test -Dtest=MapExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapExample {
	private static Polygon box(double x0, double y0, double x1, double y1) {
		return new Polygon(new LinearRing(new double[] { x0, y0, x1, y0, x1, y1, x0, y1, x0, y0 }));
	}

	private static GeometryCollection parts(GeometryCollection c, IGeometry... parts) {
		for (int i = 0; i < parts.length; i++)
			c.setGeometry(i, parts[i]);
		return c;
	}

	private static Feature feature(IGeometry shape, String name, String kind, int oid) {
		Feature f = new Feature(shape, name, oid);
		f.setValues(new String[] { name, kind });
		return f;
	}

	private static FeatureLayer layer(int id, int type, ISymbol symbol, String[] kinds, ISymbol[] symbols) {
		UniqueValueRenderer renderer = new UniqueValueRenderer(symbol, null);
		renderer.setFieldIndex(1);
		for (int i = 0; i < kinds.length; i++)
			renderer.setSymbol(kinds[i], symbols[i]);
		return new FeatureLayer((short) id, "layer" + id, 0, 1e9f, true, false, "NAME", true, false,
				new FeatureClass(new String[] { "NAME", "KIND" }, type), renderer);
	}

	private static void touch(MapControl mc, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		mc.view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** a touch at a map point */
	private static void touchAt(MapControl mc, int action, double x, double y) {
		Point p = new Point();
		mc.getDisplay().getDisplayTransformation().fromMapPoint(new Point(x, y), p);
		touch(mc, action, (int) p.getX(), (int) p.getY());
	}

	private static void waitForRender(MapControl mc) {
		shadowOf(Looper.getMainLooper()).idle();
		while (mc.getRefreshManager().isThreadRunning())
			Thread.yield();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String show(IEnvelope e) {
		return String.format("x %.0f..%.0f, y %.0f..%.0f", e.getXMin(), e.getXMax(), e.getYMin(), e.getYMax());
	}

	@Test
	public void run() throws Exception {
		Object[] blocks = { feature(box(40, 220, 160, 340), "A01", "yard", 1),
				feature(parts(new MultiPolygon(2, null), box(220, 220, 290, 340), box(300, 220, 360, 340)), "B01", "yard", 2),
				feature(box(40, 40, 160, 120), "Pool", "water", 3) };
		Object[] roads = { feature(new LineString(new double[] { 20, 190, 380, 190 }), "Main Rd", "main", 4),
				feature(parts(new MultiLineString(2, null), new LineString(new double[] { 190, 20, 190, 180 }),
						new LineString(new double[] { 190, 200, 190, 380 })), "Cross Rd", "lane", 5) };
		Feature sign = feature(new Point(120, 15), "Sign", "sign", 9);
		Object[] gates = { feature(new Point(250, 80), "Gate", "gate", 6), feature(new Point(20, 380), "Gate 2", "gate", 7), sign };
		Object[] lamps = { feature(parts(new MultiPoint(3, null), new Point(60, 200), new Point(120, 200), new Point(160, 200)), "Lamps", "lamp", 8) };
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DataProvider.open(new File(activity.getFilesDir(), "yard.dic").getPath(),
				new IGridNode[] { new GridNode(false, new short[] { 1, 2, 3, 4 }, new Object[][] { blocks, roads, gates, lamps }) });
		MapControl mc = new MapControl(activity, new Envelope(0, 400, 0, 400));
		int[] bar = new int[4 * 16];
		Arrays.fill(bar, 0xffcc0000);
		FeatureLayer gateLayer = layer(3, 1, new MarkerSymbol(8, 0, 0xffff9900, 0, 0), new String[] { "gate", "sign" }, new ISymbol[] {
				new MarkerSymbol(12, 0, 0xffcc0000, 0, 0), new PictureMarkerSymbol(16, 90, 0, 0, 0, Image.createRGBImage(bar, 4, 16, true)) });
		WMSLayer wms = UcmapExample.roads();
		mc.getMap().addLayers(new ILayer[] { wms,
				layer(1, 5, new FillSymbol(0xffdddddd, new LineSymbol(1, 0xff888888)), new String[] { "water" },
						new ISymbol[] { new FillSymbol(0xff99ccff, new LineSymbol(1, 0xff3366cc)) }),
				layer(2, 3, new LineSymbol(3, 0xff999999), new String[] { "main" }, new ISymbol[] { new SimpleLineSymbol(6, 0xffffcc00, 0, 0xff996600) }),
				gateLayer,
				layer(4, 8, new MarkerSymbol(8, 0, 0xffff9900, 0, 0), new String[0], new ISymbol[0]) });
		activity.setContentView(mc.view);
		waitForRender(mc);
		System.out.println("view " + mc.view.getWidth() + " x " + mc.view.getHeight() + " px shows " + show(mc.getExtent()));

		touch(mc, MotionEvent.ACTION_DOWN, 100, 100);
		touch(mc, MotionEvent.ACTION_MOVE, 130, 120);
		touch(mc, MotionEvent.ACTION_MOVE, 160, 140);
		touch(mc, MotionEvent.ACTION_UP, 160, 140);
		waitForRender(mc);
		System.out.println("dragged 60 px right, 40 px down: shows " + show(mc.getExtent()));

		mc.flashFeature(gateLayer, sign);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap view = Bitmap.createBitmap(mc.view.getWidth(), mc.view.getHeight(), Bitmap.Config.ARGB_8888);
		mc.view.draw(new Canvas(view));
		mc.flashFeature(null, null);
		Point at = new Point();
		mc.getDisplay().getDisplayTransformation().fromMapPoint((Point) sign.getShape(), at);
		int wide = 0, high = 0;
		for (int d = -12; d <= 12; d++) {
			wide += view.getPixel((int) at.getX() + d, (int) at.getY()) == 0xff33ffff ? 1 : 0;
			high += view.getPixel((int) at.getX(), (int) at.getY() + d) == 0xff33ffff ? 1 : 0;
		}
		System.out.println("Sign, a 4 x 16 px picture turned 90 degrees, flashes with its reversed picture " + wide + " px wide, " + high + " px high");

		SQLiteDatabase db = FixedShapefileLayer.getDB();
		db.execSQL("create table sheds (NAME text, KIND text, xmin real, ymin real, xmax real, ymax real, shape blob)");
		db.execSQL("insert into layers (name, shapeType, nameField, xmin, ymin, xmax, ymax) values ('sheds', 5, 'NAME', 0, 0, 400, 400)");
		db.execSQL("insert into sheds values ('Shed 1', 'shed', 40, 135, 160, 175, ?)", new Object[] { ShapefileLayer.geometryToByteArray(box(40, 135, 160, 175)) });
		UniqueValueRenderer shedSymbol = new UniqueValueRenderer(new FillSymbol(0xffcc9966, new LineSymbol(1, 0xff663300)), null);
		final ShapefileLayer sheds = new ShapefileLayer((short) 5, "sheds", 0, 1e9f, true, true, shedSymbol);
		mc.getMap().addLayers(new ILayer[] { sheds });
		final AddFeatureTool tool = new AddFeatureTool(mc, sheds);
		tool.setListener(new IEditListener() {
			public void onAddFeature(IFeature feature, ShapefileLayer layer) {
				feature.setValues(new String[] { "Shed 2", "shed" });
				tool.confirm();
			}

			public void onDeleteFeature(IFeature feature, ShapefileLayer layer) {
			}

			public void onUpdateFeature(IFeature feature, ShapefileLayer layer) {
			}
		});
		mc.setCurrentTool(tool);
		double[] corners = { 210, 110, 280, 110, 280, 160, 210, 160 };
		for (int i = 0; i < corners.length; i += 2) {
			touchAt(mc, MotionEvent.ACTION_DOWN, corners[i], corners[i + 1]);
			touchAt(mc, MotionEvent.ACTION_UP, corners[i], corners[i + 1]);
		}
		touchAt(mc, MotionEvent.ACTION_DOWN, 245, 135);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		touchAt(mc, MotionEvent.ACTION_UP, 245, 135);
		// the lifted finger began the next sketch: dropped
		tool.cancel();
		waitForRender(mc);
		System.out.println("stored layer sheds: " + sheds.getFeatureCount() + " polygons (one added by touch), extent " + show(sheds.getFullExtent()));

		UcmapExample.run(mc, wms);
		CosmeticExample.run(mc);

		Bitmap png = Bitmap.createBitmap(mc.view.getWidth(), mc.view.getHeight(), Bitmap.Config.ARGB_8888);
		mc.view.draw(new Canvas(png));
		try (FileOutputStream out = new FileOutputStream("target/map-example.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/map-example.png");
		FixedShapefileLayer.close();
	}
}
