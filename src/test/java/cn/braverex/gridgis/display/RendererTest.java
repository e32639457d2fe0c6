/*
 * Exercises renderers, symbols and the display transformation on a Display that draws straight
 * into a 100 x 100 bitmap, so every check reads one pixel. Before each test, setup maps the map
 * square 0..100 onto that bitmap and begins drawing. points() places features at x 20, 50 and 80
 * on row 50, each with a TYPE and an ANGLE value, and the renderer tests choose and turn their
 * symbols by those values.
 */
package cn.braverex.gridgis.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.indexing.IGridNode;
import cn.braverex.gridgis.util.Image;

/**
 * Points drawn on a 100 x 100 pixel display of the map square 0..100.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RendererTest {
	private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Recreated for each test, because JUnit builds a new instance for every test method.
	 */
	private Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	private Display display;

	@Before
	public void display() {
		// Both envelopes are 0..100, so a map point lands on the pixel with the same x and with y
		// flipped, as the rectangle test shows; row 50 stays 50 either way.
		DisplayTransformation trans = new DisplayTransformation(new Envelope(0, 100, 0, 100), new Envelope(0, 100, 0, 100), null, 0, false);
		trans.setVisibleBounds(new Envelope(0, 100, 0, 100));
		display = new Display(new Canvas(screen), trans);
		display.setDisplayTransformation(trans);
		display.beginDraw();
	}

	/**
	 * Feature i sits at map (20 + 30 i, 50), so a fourth feature would land at x 110, off the
	 * display; each values array gives TYPE and then ANGLE.
	 */
	private static FeatureClass points(String[]... values) {
		Vector features = new Vector();
		for (int i = 0; i < values.length; i++)
			features.add(new Feature(new Point(20 + 30 * i, 50), values[i]));
		FeatureClass fc = new FeatureClass(new String[] { "TYPE", "ANGLE" }, 1);
		fc.setFeatures(features);
		return fc;
	}

	@Test
	public void uniqueValueRendererDrawsEachTypeWithItsSymbol() {
		// The constructor's symbol draws any value with no symbol of its own, as type "c" shows.
		UniqueValueRenderer renderer = new UniqueValueRenderer(new MarkerSymbol(8, 0, BLUE, 0, 0), null);
		renderer.setFieldIndex(0);
		renderer.setSymbol("a", new MarkerSymbol(8, 0, RED, 0, 0));
		renderer.setSymbol("b", new MarkerSymbol(8, 0, GREEN, 0, 0));
		renderer.draw(points(new String[] { "a", "0" }, new String[] { "b", "0" }, new String[] { "c", "0" }), display);
		assertEquals(RED, screen.getPixel(20, 50));
		assertEquals(GREEN, screen.getPixel(50, 50));
		assertEquals(BLUE, screen.getPixel(80, 50));
	}

	@Test
	public void pictureRendererPicksThePictureByTypeAndTurnsItByTheValue() {
		int[] red = new int[40], green = new int[40];
		java.util.Arrays.fill(red, RED);
		java.util.Arrays.fill(green, GREEN);
		PictureUniqueValueRenderer renderer = new PictureUniqueValueRenderer(0, 1,
				new PictureMarkerSymbol(0, 0, 0, 0, 0, Image.createRGBImage(green, 10, 4, true)), null);
		renderer.setFieldIndex(0);
		renderer.setSymbol("7", new PictureMarkerSymbol(0, 0, 0, 0, 0, Image.createRGBImage(red, 10, 4, true)));
		renderer.draw(points(new String[] { "7", "90" }, new String[] { "8", "0" }), display);
		// the red 10 x 4 picture stands upright, the green one lies
		assertEquals(RED, screen.getPixel(20, 46));
		assertNotEquals(RED, screen.getPixel(16, 50));
		assertEquals(GREEN, screen.getPixel(46, 50));
		assertNotEquals(GREEN, screen.getPixel(50, 46));
	}

	@Test
	public void renderersDrawAnEmptyAngleAsZeroAndLeaveOutWhatAModeCannotDraw() {
		UniqueValueRenderer turned = new UniqueValueRenderer(new MarkerSymbol(8, 0, RED, 0, 0), null);
		turned.setAngleFieldIndex(1);
		// An empty ANGLE value is drawn as angle 0 instead of failing to parse.
		turned.draw(points(new String[] { "a", "" }), display);
		assertEquals(RED, screen.getPixel(20, 50));
		int[] green = new int[40];
		java.util.Arrays.fill(green, GREEN);
		// With these constructor arguments the point at (50, 50) must not show the renderer's
		// green default picture: it is left out.
		new PictureUniqueValueRenderer(1, 1, new PictureMarkerSymbol(0, 0, 0, 0, 0, Image.createRGBImage(green, 10, 4, true)), null)
				.draw(points(new String[] { "a", "0" }, new String[] { "b", "0" }), display);
		assertNotEquals(GREEN, screen.getPixel(50, 50));
	}

	@Test
	public void rectangleCoversItsEnvelope() {
		// The envelope spans x 40..70 and y 20..60. With y flipped, pixel (65, 75) is map (65,
		// 25), which is inside, and pixel (45, 35) is map y 65, which is above the box.
		display.DrawRectangle(new Envelope(40, 70, 20, 60), new FillSymbol(RED, new LineSymbol(1, RED)));
		assertEquals(RED, screen.getPixel(45, 45));
		assertEquals(RED, screen.getPixel(65, 75));
		assertNotEquals(RED, screen.getPixel(35, 45));
		assertNotEquals(RED, screen.getPixel(45, 35));
	}

	@Test
	public void transformationMapsFromTheViewCornerAlsoAfterAZoom() {
		// The 100-pixel device spans the 200-unit map 100..300, two units per pixel: (120, 280)
		// lands at ((120 - 100) / 2, (300 - 280) / 2) = (10, 10).
		DisplayTransformation trans = new DisplayTransformation(new Envelope(0, 100, 0, 100), new Envelope(100, 300, 100, 300), null, 0, false);
		Point pixel = new Point(), back = new Point();
		trans.fromMapPoint(new Point(120, 280), pixel);
		assertEquals(10, pixel.getX(), 1e-9);
		assertEquals(10, pixel.getY(), 1e-9);
		// the view grows about its centre to 0..400
		trans.setZoom(4);
		trans.fromMapPoint(new Point(120, 280), pixel);
		// At 4 units per pixel over 0..400, (120 - 0) / 4 = 30 and (400 - 280) / 4 = 30;
		// toMapPoint then leads back to (120, 280).
		assertEquals(30, pixel.getX(), 1e-9);
		assertEquals(30, pixel.getY(), 1e-9);
		trans.toMapPoint(pixel, back);
		assertEquals(120, back.getX(), 1e-6);
		assertEquals(280, back.getY(), 1e-6);
	}

	@Test
	public void svgMarkerComesFromTheLibFolderBesideTheDictionary() throws Exception {
		File lib = folder.newFolder("lib");
		Files.write(new File(lib, "box.svg").toPath(),
				"<svg xmlns='http://www.w3.org/2000/svg' width='10' height='4'><rect width='10' height='4' fill='#000000'/></svg>".getBytes("UTF-8"));
		// createFromLib finds box.svg in the lib folder beside the dictionary path given here,
		// which is the temporary folder.
		DataProvider.open(folder.getRoot() + "/map.dic", new IGridNode[0]);
		SVGMarkerSymbol symbol = SVGMarkerSymbol.createFromLib("box.svg", 2, 1, 0, RED, 0xff000000);
		// With these arguments the 10-unit-wide SVG comes out 20 pixels wide. Drawn at (50, 50) in
		// RED despite its black fill, it covers (41, 50) but not (50, 47), three rows above the
		// centre.
		assertEquals(20, symbol.getPicture().getWidth());
		symbol.draw(display, new Point(50, 50));
		assertEquals(RED, screen.getPixel(41, 50));
		assertNotEquals(RED, screen.getPixel(50, 47));
	}
}
