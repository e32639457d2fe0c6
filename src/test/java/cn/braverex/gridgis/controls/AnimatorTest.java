package cn.braverex.gridgis.controls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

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

import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.UniqueValueRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.indexing.GridNode;
import cn.braverex.gridgis.indexing.IGridNode;
import cn.braverex.gridgis.mapLayer.FeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;

/**
 * The animated pans and the linked refresh, on a map of 100 x 100 map units with a blue square
 * (10..30) in an activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatorTest {
	private static final int BLUE = 0xff0000ff;

	private MapControl mc;
	private MapControl.MapView shown;
	/** the square's top left corner in the view at each repaint */
	private final List<int[]> seen = Collections.synchronizedList(new ArrayList<int[]>());
	/** the ms from the end of each repaint to the start of the next */
	private final List<Long> gaps = Collections.synchronizedList(new ArrayList<Long>());
	private long lastRepaint;

	@Before
	public void show() {
		Feature square = new Feature(new Polygon(new LinearRing(new double[] { 10, 10, 30, 10, 30, 30, 10, 30, 10, 10 })), "Square", 1);
		square.setValues(new String[] { "Square" });
		DataProvider.open("map.dic", new IGridNode[] { new GridNode(false, new short[] { 1 }, new Object[][] { { square } }) });
		FeatureLayer squares = new FeatureLayer((short) 1, "layer1", 0, 1e9f, true, false, null, true, false,
				new FeatureClass(new String[] { "NAME" }, 5), new UniqueValueRenderer(new FillSymbol(BLUE, new LineSymbol(1, BLUE)), null));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mc = new MapControl(activity, new Envelope(0, 100, 0, 100));
		mc.getMap().addLayers(new ILayer[] { squares });
		activity.setContentView(mc.view);
		waitForRender(mc);
		shown = mc.view;
	}

	private static void waitForRender(MapControl control) {
		shadowOf(Looper.getMainLooper()).idle();
		await(() -> !control.getRefreshManager().isThreadRunning());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean())
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			else
				Thread.yield();
	}

	private int[] corner() {
		Bitmap b = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
		shown.draw(new Canvas(b));
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (b.getPixel(x, y) == BLUE)
					return new int[] { x, y };
		return null;
	}

	/** each repaint, from any thread, records where the view shows the square then */
	private void watchRepaints() {
		mc.view = mc.new MapView(shown.getContext()) {
			@Override
			public void repaint() {
				long start = System.nanoTime();
				if (lastRepaint != 0)
					gaps.add((start - lastRepaint) / 1000000);
				seen.add(corner());
				lastRepaint = System.nanoTime();
			}
		};
	}

	/** how far a decelerating move of d has gone after step i of 20 */
	private static double moved(double d, int i) {
		return d * (1 - Math.pow(1 - i / 20.0, 2));
	}

	@Test
	public void panSlidesTheSnapshotAndEndsReleasedWithARepaint() {
		int[] start = corner();
		watchRepaints();
		mc.animatePan(40, 10);
		await(() -> seen.size() == 21);
		// the snapshot slides to the right from x = 10 to x = 50, slowing down
		for (int i = 1; i <= 20; i++) {
			assertEquals(start[0] + 10 + moved(40, i), seen.get(i - 1)[0], 1);
			assertEquals(start[1], seen.get(i - 1)[1]);
		}
		// then the view shows the map's image again
		assertArrayEquals(start, seen.get(20));
		// the steps take the half second of the slowing down
		long waited = 0;
		for (int i = 0; i < 19; i++)
			waited += gaps.get(i);
		assertTrue(waited >= 19 * 24);
		assertTrue(mc.animationBitmap.isRecycled());
	}

	@Test
	public void pixelPanEndsWithTheMapMovedAndTheSnapshotReleased() {
		int[] start = corner();
		watchRepaints();
		mc.animatePixelPan(50, 20);
		// 20 steps, the render's repaint, and the last repaint
		await(() -> seen.size() == 22);
		boolean firstStep = false;
		for (int[] c : seen)
			firstStep |= Math.abs(c[0] - start[0] - moved(50, 1)) <= 1 && Math.abs(c[1] - start[1] - moved(20, 1)) <= 1;
		assertTrue("the snapshot shown one step on", firstStep);
		assertArrayEquals(new int[] { start[0] + 50, start[1] + 20 }, seen.get(21));
		assertArrayEquals(seen.get(21), corner());
		assertTrue(mc.panBitmap.isRecycled());
		assertFalse(mc.panBitmapUsed);
	}

	@Test
	public void refreshLinkedRendersTheTargetAtItsExtentAndRestoresTheTool() {
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		MapControl target = new MapControl(other, new Envelope(0, 50, 0, 50));
		other.setContentView(target.view);
		waitForRender(target);
		IEnvelope extent = target.getExtent();
		int count = target.refreshCount;
		IMapTool tool = mc.currentTool;
		synchronized (target) {
			// the target's render waits for the lock, so the linked refresh waits for it
			target.refresh();
			mc.refreshLinked(target);
			await(() -> mc.currentTool == null);
		}
		await(() -> mc.currentTool == tool);
		waitForRender(target);
		assertEquals(count + 2, target.refreshCount);
		assertEquals(extent.getXMin(), target.getExtent().getXMin(), 1e-9);
		assertEquals(extent.getYMax(), target.getExtent().getYMax(), 1e-9);
	}
}
