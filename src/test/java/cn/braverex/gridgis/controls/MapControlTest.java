/*
 * Drives MapControl inside a Robolectric activity with native graphics, and checks its rendering,
 * touch gestures, flashing and snapping by reading pixels. Before each test, show() registers grid
 * nodes through DataProvider.open, adds three layers to a map fitted to the envelope 0..100, and
 * waits for the first render. Most checks read the static MapControl.image. Checks that need the
 * view's own drawing draw the view into a new bitmap instead. sx and sy turn map coordinates into
 * pixels using the view size and zoom captured after that first render, so panned results are
 * compared with those pixels plus the drag offset.
 */
package cn.braverex.gridgis.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.Arrays;

import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.PictureMarkerSymbol;
import cn.braverex.gridgis.display.PictureUniqueValueRenderer;
import cn.braverex.gridgis.display.UniqueValueRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.indexing.GridNode;
import cn.braverex.gridgis.indexing.IGridNode;
import cn.braverex.gridgis.mapLayer.FeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.gridgis.util.Image;

/**
 * A map of 100 x 100 map units in an activity: a blue square (10..30), a green road at y 20 and a
 * red well at (70, 70), each labelled with its name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapControlTest {
	private static final int BLUE = 0xff0000ff, GREEN = 0xff00ff00, RED = 0xffff0000, YELLOW = 0xffffff00, WHITE = 0xffffffff, CYAN = 0xff00ffff;

	/**
	 * Set by show() before each test; w and h are the view size after the first render, and zoom
	 * is map units per pixel.
	 */
	private MapControl mc;
	private FeatureLayer squares, wells;
	private Feature square, well;
	private int w, h;
	private double zoom;

	/**
	 * Builds a visible layer over a one-field NAME class, drawing every feature with the one
	 * symbol given. Ids 1 to 3 match the layer ids in the grid nodes passed to DataProvider.open
	 * in show(). The type codes used here are 1 for the point layers, 3 for the road and 5 for the
	 * square.
	 */
	private static FeatureLayer layer(int id, int type, ISymbol symbol) {
		return new FeatureLayer((short) id, "layer" + id, 0, 1e9f, true, false, null, true, false,
				new FeatureClass(new String[] { "NAME" }, type), new UniqueValueRenderer(symbol, null));
	}

	/**
	 * Stores the name both as the feature's name and as its only value, matching the single NAME
	 * field that layer() declares.
	 */
	private static Feature feature(IGeometry shape, String name, int oid) {
		Feature f = new Feature(shape, name, oid);
		f.setValues(new String[] { name });
		return f;
	}

	@Before
	public void show() {
		square = feature(new Polygon(new LinearRing(new double[] { 10, 10, 30, 10, 30, 30, 10, 30, 10, 10 })), "Square", 1);
		Feature road = feature(new LineString(new double[] { 50, 20, 90, 20 }), "Road", 2);
		well = feature(new Point(70, 70), "Well", 3);
		Feature farWell = feature(new Point(700, 700), "Far", 4);
		// The first node holds layers 1 and 2 with one feature each; the node built with true
		// holds both wells of layer 3, of which only the one at (70, 70) is expected to be kept.
		DataProvider.open("map.dic", new IGridNode[] { new GridNode(false, new short[] { 1, 2 }, new Object[][] { { square }, { road } }),
				new GridNode(true, new short[] { 3 }, new Object[][] { { well, farWell } }) });
		squares = layer(1, 5, new FillSymbol(BLUE, new LineSymbol(1, BLUE)));
		wells = layer(3, 1, new MarkerSymbol(10, 0, RED, 0, 0));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mc = new MapControl(activity, new Envelope(0, 100, 0, 100));
		mc.getMap().addLayers(new ILayer[] { squares, layer(2, 3, new LineSymbol(4, GREEN)), wells });
		// Attaching the view gives it a size, which the render and the w and h below depend on.
		activity.setContentView(mc.view);
		waitForRender();
		w = mc.view.getWidth();
		h = mc.view.getHeight();
		// The larger ratio fits all 100 units into the view; for example a 320 x 470 view gives
		// max(0.3125, 0.2128) = 0.3125 units per pixel.
		zoom = Math.max(100.0 / w, 100.0 / h);
	}

	/**
	 * Runs queued main-thread work, spins until the refresh manager's thread has finished, then
	 * idles the main looper again so work posted from that thread is handled as well.
	 */
	private void waitForRender() {
		shadowOf(Looper.getMainLooper()).idle();
		while (mc.getRefreshManager().isThreadRunning())
			Thread.yield();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the screen pixel of a map point, the map centred and fitted to the view */
	private int sx(double x) {
		// Map x 50 sits at the view's centre; with w 320 and zoom 0.3125, x 12 gives 160 + (12 -
		// 50) / 0.3125 = 38.4, cast to 38.
		return (int) (w / 2 + (x - 50) / zoom);
	}

	private int sy(double y) {
		// The sign is flipped because pixel rows grow downward while map y grows upward.
		return (int) (h / 2 - (y - 50) / zoom);
	}

	/**
	 * Counts pixels in the box [x0, x1) x [y0, y1), clipped to the bitmap, whose red, green and
	 * blue channels are all below 0x40. The background and the symbol colours each have a channel
	 * at 0xff, so a nonzero count shows that something else, taken here to be label text, was
	 * drawn there.
	 */
	private static int dark(Bitmap b, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int x = Math.max(0, x0); x < Math.min(b.getWidth(), x1); x++)
			for (int y = Math.max(0, y0); y < Math.min(b.getHeight(), y1); y++)
				if (Math.max(Math.max(b.getPixel(x, y) >> 16 & 0xff, b.getPixel(x, y) >> 8 & 0xff), b.getPixel(x, y) & 0xff) < 0x40)
					n++;
		return n;
	}

	/**
	 * Builds a finger event from x, y pairs, with one pointer per pair and ids 0, 1 and so on; the
	 * action may carry a pointer index, as SECOND_DOWN and SECOND_UP do.
	 */
	private static MotionEvent touch(int action, int... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void send(int action, int... xy) {
		mc.view.dispatchTouchEvent(touch(action, xy));
	}

	/**
	 * Pointer down and pointer up for the pointer at index 1, with the index shifted into the
	 * action's index bits.
	 */
	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

	/**
	 * Draws the whole view into a w x h bitmap, for checks made on the view's own output rather
	 * than on MapControl.image.
	 */
	private Bitmap viewPixels() {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mc.view.draw(new Canvas(b));
		return b;
	}

	@Test
	public void showsTheFeaturesAndTheirLabelsInPlace() {
		Bitmap image = MapControl.image;
		assertEquals(BLUE, image.getPixel(sx(12), sy(12)));
		assertEquals(BLUE, image.getPixel(sx(28), sy(28)));
		// Map point (33, 20) lies 3 units right of the square's edge, so it stays background.
		assertEquals(WHITE, image.getPixel(sx(33), sy(20)));
		// One pixel above the road's centre row is inside the 4-pixel green line; 4 pixels below
		// it is outside.
		assertEquals(GREEN, image.getPixel(sx(85), sy(20) - 1));
		assertEquals(WHITE, image.getPixel(sx(85), sy(20) + 4));
		assertEquals(RED, image.getPixel(sx(70), sy(70)));
		// the edge cell's well far outside the view is left out
		assertEquals(1, wells.getFeatureClass().getFeatureCount());
		// "Well" right of the well, "Square" in the square's middle, "Road" along the road
		assertTrue(dark(image, sx(70) + 5, sy(70) - 12, sx(70) + 60, sy(70) + 12) > 10);
		// An empty box left of the well shows that its label is placed on the right only.
		assertEquals(0, dark(image, sx(70) - 60, sy(70) - 12, sx(70) - 5, sy(70) + 12));
		assertTrue(dark(image, sx(20) - 30, sy(20) - 8, sx(20) + 30, sy(20) + 8) > 10);
		assertTrue(dark(image, sx(60), sy(20) - 8, sx(80), sy(20) + 8) > 10);
	}

	@Test
	public void dragPansTheMap() {
		send(MotionEvent.ACTION_DOWN, 100, 100);
		send(MotionEvent.ACTION_MOVE, 150, 120);
		send(MotionEvent.ACTION_UP, 150, 120);
		waitForRender();
		// A drag of 50 x 20 pixels shifts every feature by that same pixel offset, and the
		// square's old place turns white.
		assertEquals(BLUE, MapControl.image.getPixel(sx(12) + 50, sy(12) + 20));
		assertEquals(WHITE, MapControl.image.getPixel(sx(12), sy(12)));
		assertEquals(RED, MapControl.image.getPixel(sx(70) + 50, sy(70) + 20));
	}

	@Test
	public void smoothDragRendersOnEveryMove() {
		((PanTool) mc.currentTool).openSmooth();
		send(MotionEvent.ACTION_DOWN, 100, 100);
		send(MotionEvent.ACTION_MOVE, 130, 100);
		// With smooth panning the image is redrawn on each move without waitForRender. Offsets are
		// counted from the down point, so the second move shows 30, 40.
		assertEquals(BLUE, MapControl.image.getPixel(sx(12) + 30, sy(12)));
		send(MotionEvent.ACTION_MOVE, 130, 140);
		assertEquals(BLUE, MapControl.image.getPixel(sx(12) + 30, sy(12) + 40));
	}

	@Test
	public void pinchZoomsToTheNextLevelAboutThePinch() {
		DisplayTransformation trans = (DisplayTransformation) mc.getDisplay().getDisplayTransformation();
		// Zoom levels 2, 1, 0.5 and 0.25 are set with index 1 selected; the pinch below should
		// step to 0.5 at index 2.
		trans.setZooms(new float[] { 2, 1, 0.5f, 0.25f }, (byte) 1);
		mc.refresh();
		waitForRender();
		IPoint pivot = new Point();
		// Pixel (150, 100) lies midway between the two fingers at their first touch; its map point
		// is kept to check that it stays under the pinch.
		trans.toMapPoint(150, 100, pivot);
		send(MotionEvent.ACTION_DOWN, 100, 100);
		send(SECOND_DOWN, 100, 100, 200, 100);
		// The fingers spread from 100 to 200 pixels apart.
		send(MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
		send(SECOND_UP, 100, 100, 300, 100);
		send(MotionEvent.ACTION_UP, 100, 100);
		waitForRender();
		assertEquals(0.5f, trans.getZoom(), 0);
		assertEquals(2, trans.getZoomIndex());
		IPoint after = new Point();
		trans.toMapPoint(150, 100, after);
		// After the zoom, the pinch centre still shows the same map point, within half a map unit.
		assertEquals(pivot.getX(), after.getX(), 0.5);
		assertEquals(pivot.getY(), after.getY(), 0.5);
	}

	@Test
	public void aPinchReleasedDuringARenderEndsThere() {
		DisplayTransformation trans = (DisplayTransformation) mc.getDisplay().getDisplayTransformation();
		send(MotionEvent.ACTION_DOWN, 100, 100);
		send(SECOND_DOWN, 100, 100, 150, 100);
		send(MotionEvent.ACTION_MOVE, 100, 100, 200, 100);
		// The second finger lifts inside a block synchronized on the MapControl, right after
		// refresh(), so the release arrives while that refresh is pending.
		synchronized (mc) {
			mc.refresh();
			send(SECOND_UP, 100, 100, 200, 100);
		}
		waitForRender();
		// After the interrupted pinch, the square is drawn at its fitted place on the view.
		assertEquals(BLUE, viewPixels().getPixel(sx(12), sy(12)));
		float before = trans.getZoom();
		// fingers 100 px apart spread to 200 px: half the zoom
		send(MotionEvent.ACTION_DOWN, 100, 100);
		send(SECOND_DOWN, 100, 100, 200, 100);
		send(MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
		send(SECOND_UP, 100, 100, 300, 100);
		waitForRender();
		// A later pinch still works: doubling the finger distance halves whatever zoom was left.
		assertEquals(before / 2, trans.getZoom(), 1e-6);
	}

	@Test
	public void twoFingersTurnTheMapInRotateMode() {
		((PanTool) mc.currentTool).setTwoFingerMode(1);
		send(MotionEvent.ACTION_DOWN, 100, 200);
		send(SECOND_DOWN, 100, 200, 200, 200);
		// The second finger moves from (200, 200) to (150, 250), turning the line between the
		// fingers from 0 to 45 degrees.
		send(MotionEvent.ACTION_MOVE, 100, 200, 150, 250);
		send(SECOND_UP, 100, 200, 150, 250);
		waitForRender();
		assertEquals(Math.PI / 4, mc.getDisplay().getDisplayTransformation().getAngle(), 1e-6);
		// the well turned clockwise by 45 degrees about the view's centre
		double dx = sx(70) - w / 2.0, dy = sy(70) - h / 2.0, c = Math.cos(Math.PI / 4);
		// Turning (dx, dy) by 45 degrees in pixel coordinates, where y grows downward, gives (c dx
		// - c dy, c dx + c dy), which is clockwise on screen.
		assertEquals(RED, MapControl.image.getPixel((int) (w / 2.0 + c * dx - c * dy), (int) (h / 2.0 + c * dx + c * dy)));
		assertEquals(WHITE, MapControl.image.getPixel(sx(70), sy(70)));
	}

	@Test
	public void flashingBlinksTheFeatureUntilStopped() throws Exception {
		// After 100 ms and a looper run, the square shows red or yellow, depending on which blink
		// phase is current.
		mc.flashFeature(squares, square);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		int pixel = viewPixels().getPixel(sx(20), sy(15));
		assertTrue(pixel == RED || pixel == YELLOW);
		// Passing nulls stops the flash, and the square is drawn blue again without any further
		// wait.
		mc.flashFeature(null, null);
		assertEquals(BLUE, viewPixels().getPixel(sx(20), sy(15)));
	}

	@Test
	public void aTurnedPictureFlashesTurnedOnce() throws Exception {
		int[] bar = new int[4 * 16];
		Arrays.fill(bar, RED);
		// A 4 x 16 red bar drawn as a picture marker with 90 passed as its second argument; the
		// test name calls this the turn.
		mc.flashFeature(layer(4, 1, new PictureMarkerSymbol(16, 90, 0, 0, 0, Image.createRGBImage(bar, 4, 16, true))), well);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap b = viewPixels();
		// the bar, reversed or not, lies across the well as the marker does
		assertTrue(Arrays.asList(RED, CYAN).contains(b.getPixel(sx(70) + 7, sy(70))));
		assertFalse(Arrays.asList(RED, CYAN).contains(b.getPixel(sx(70), sy(70) + 7)));
		// a picture renderer's mode that gives no symbol: nothing flashes
		FeatureLayer separate = layer(5, 1, null);
		separate.setRenderer(new PictureUniqueValueRenderer(1, 0, new PictureMarkerSymbol(16, 0, 0, 0, 0, Image.createRGBImage(bar, 4, 16, true)), null));
		// This call has no assertion; it passes as long as flashing a layer whose renderer gives
		// no symbol does not throw.
		mc.flashFeature(separate, well);
	}

	@Test
	public void snapsToAVertexNearTheFinger() {
		SnapManager snap = new SnapManager();
		snap.init(mc);
		// A finger 3 pixels right of and 2 pixels above the square's corner (30, 10) snaps to that
		// exact vertex.
		IPoint vertex = snap.getSnap(sx(30) + 3, sy(10) - 2);
		assertEquals(30, vertex.getX(), 0);
		assertEquals(10, vertex.getY(), 0);
		assertSame(square, snap.getSnappedFeature());
		// The square's middle is 10 map units from every vertex, so nothing snaps there.
		assertEquals(null, snap.getSnap(sx(20), sy(20)));
		// A touch 4 pixels left of and below the well's pixel still snaps to the well.
		assertNotEquals(null, snap.getSnap(sx(70) - 4, sy(70) + 4));
		assertSame(well, snap.getSnappedFeature());
	}
}
