/*
 * Each test builds an item as offsets from the anchor, passes it through copy() to prove its bytes
 * round-trip, then checks it on the shared bitmap. The constructor sets one transformation that
 * both places the drawing and converts screen clicks. Control points and hit tests are in screen
 * pixels, while getEnvelope() and move() use offsets from the anchor, which here match pixels one
 * to one. So local (-20, 0) shows at (30, 50).
 */
package cn.braverex.cosmetic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.util.SVGControlPoint;
import cn.braverex.gridgis.util.SVGLine;
import cn.braverex.gridgis.util.SVGPath;
import cn.braverex.gridgis.util.SVGRect;
import cn.braverex.gridgis.util.SVGText;

/**
 * Items anchored at map point (50, 50) of a 100 x 100 pixel display of the map square 0..100, so
 * the anchor is on screen at (50, 50). Each item is built, written to bytes and read back into a
 * fresh item, which is drawn, hit, dragged and moved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CosmeticItemTest {
	private static final int RED = 0xffff0000;

	/**
	 * One bitmap for every draw; it starts fully transparent, so a pixel of 0 means nothing was
	 * drawn there.
	 */
	private Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	private DisplayTransformation trans;
	private Display display;
	private CosmeticElement anchor = new CosmeticElement(new Point(50, 50), null);

	public CosmeticItemTest() {
		trans = new DisplayTransformation(new Envelope(0, 100, 0, 100), new Envelope(0, 100, 0, 100), null, 0, false);
		trans.setVisibleBounds(new Envelope(0, 100, 0, 100));
		display = new Display(new Canvas(screen), trans);
	}

	/** The item read back from the bytes of item, which must come out the same. */
	private <T extends CosmeticItem> T copy(CosmeticItem item, T copy) {
		// fromBinary must report exactly the bytes it read, and re-encoding the copy must give the
		// same bytes, so a field lost in either direction fails here.
		byte[] bytes = item.toBinary();
		assertEquals(bytes.length, copy.fromBinary(bytes, 0));
		assertArrayEquals(bytes, copy.toBinary());
		// Later control-point and hit-test calls convert through this parent, so an item without
		// one cannot be checked.
		copy.setParent(anchor);
		return copy;
	}

	/** Draws the item with the canvas moved to the anchor, as its parent does. */
	private void draw(CosmeticItem item) {
		// save and restore keep the translate from piling up over the several draws on one bitmap.
		display.getCanvas().save();
		display.getCanvas().translate(50, 50);
		item.draw(display);
		display.getCanvas().restore();
	}

	@Test
	public void line() {
		SVGLine svg = new SVGLine();
		svg.x1 = -20;
		svg.x2 = 20;
		svg.color = RED;
		svg.strokeWidth = 3;
		svg.strokeCap = Paint.Cap.ROUND;
		svg.strokeJoin = Paint.Join.MITER;
		svg.dash = new float[] { 10, 2 };
		CosmeticItemLine line = copy(new CosmeticItemLine(svg), new CosmeticItemLine());
		draw(line);
		// The dash starts at x 30 with a period of 12, so x 50 is 20 along, 8 into the period and
		// inside the 10 drawn; y 46 is outside a 3 px stroke on y 50.
		assertEquals(RED, screen.getPixel(50, 50));
		assertEquals(0, screen.getPixel(50, 46));
		// (55, 58) lies 8 below the horizontal line at y 50.
		assertEquals(8, line.hitTest(trans, 55, 58), 1e-9);
		assertArrayEquals(new double[] { 30, 50, 70, 50 }, line.getControlPoint(trans), 1e-9);
		// Dragging end 1 to (70, 80) makes it (20, 30) from the anchor; the move by (5, -5) then
		// gives x from -15 and a bottom end at 25.
		line.setControlPoint(trans, 1, 70, 80);
		line.move(5, -5);
		assertArrayEquals(new double[] { 35, 45, 75, 75 }, line.getControlPoint(trans), 1e-9);
		assertEquals(-15, line.getEnvelope().getXMin(), 0);
		assertEquals(25, line.getEnvelope().getYMax(), 0);
	}

	@Test
	public void lineUnderATurnedParent() {
		Matrix turn = new Matrix();
		turn.setRotate(90, 50, 50);
		CosmeticItemLine line = new CosmeticItemLine(-20, 0, 20, 0, RED, 1, Paint.Cap.BUTT, Paint.Join.BEVEL, null);
		line.setParent(new CosmeticElement(new Point(50, 50), turn));
		// The quarter turn about (50, 50) stands the line upright on x 50, so (55, 50) is 5 from
		// it.
		assertArrayEquals(new double[] { 50, 30, 50, 70 }, line.getControlPoint(trans), 1e-4);
		assertEquals(5, line.hitTest(trans, 55, 50), 1e-4);
		// the second end dragged to the left of the anchor lies 20 below it before the turn
		line.setControlPoint(trans, 1, 30, 50);
		assertEquals(0, line.getEnvelope().getXMax(), 1e-4);
		assertEquals(20, line.getEnvelope().getYMax(), 1e-4);
	}

	@Test
	public void rect() {
		SVGRect svg = new SVGRect();
		svg.x = svg.y = -10;
		svg.width = svg.height = 20;
		svg.paintType = 1;
		svg.color = RED;
		svg.strokeWidth = 4;
		svg.strokeCap = Paint.Cap.BUTT;
		svg.strokeJoin = Paint.Join.ROUND;
		svg.dash = new float[] { 6, 2 };
		CosmeticItemRect rect = copy(new CosmeticItemRect(svg), new CosmeticItemRect());
		draw(rect);
		// the top edge from (40, 40) is dashed: 5 on (the phase takes 1), 2 off, 6 on
		assertEquals(RED, screen.getPixel(42, 40));
		assertEquals(0, screen.getPixel(45, 40));
		// With this paintType only the outline is drawn, so the centre stays empty.
		assertEquals(0, screen.getPixel(50, 50));
		// (75, 50) is 15 right of the right edge at x 60.
		assertEquals(15, rect.hitTest(trans, 75, 50), 1e-9);
		// Corners run top left, top right, bottom right, bottom left.
		assertArrayEquals(new double[] { 40, 40, 60, 40, 60, 60, 40, 60 }, rect.getControlPoint(trans), 1e-9);
		// Corner 2 goes to (70, 80) with (40, 40) kept; moving 10 right gives x 50..80.
		rect.setControlPoint(trans, 2, 70, 80);
		rect.move(10, 0);
		assertArrayEquals(new double[] { 50, 40, 80, 40, 80, 80, 50, 80 }, rect.getControlPoint(trans), 1e-9);
		// each corner dragged leaves the opposite corner where it is
		rect.setControlPoint(trans, 0, 55, 45);
		assertArrayEquals(new double[] { 55, 45, 80, 45, 80, 80, 55, 80 }, rect.getControlPoint(trans), 1e-9);
		rect.setControlPoint(trans, 1, 90, 35);
		assertArrayEquals(new double[] { 55, 35, 90, 35, 90, 80, 55, 80 }, rect.getControlPoint(trans), 1e-9);
		rect.setControlPoint(trans, 3, 45, 85);
		assertArrayEquals(new double[] { 45, 35, 90, 35, 90, 85, 45, 85 }, rect.getControlPoint(trans), 1e-9);
	}

	@Test
	public void text() {
		SVGText svg = new SVGText();
		svg.x = -10;
		svg.y = 5;
		svg.text = "Hi";
		svg.color = RED;
		svg.fontSize = 20;
		CosmeticItemText text = copy(new CosmeticItemText(svg), new CosmeticItemText());
		draw(text);
		int drawn = 0;
		// The box holds the glyphs of a 20 px "Hi" above the baseline at y 55; counting lit pixels
		// avoids depending on exact font shapes.
		for (int x = 40; x < 60; x++)
			for (int y = 30; y < 55; y++)
				if (screen.getPixel(x, y) != 0)
					drawn++;
		assertTrue(drawn > 20);
		assertEquals(0, text.hitTest(trans, 50, 50), 0);
		// 10 px below the text the result is 10000, not a distance.
		assertEquals(10000, text.hitTest(trans, 50, 60), 0);
		assertArrayEquals(new double[] { 40, 55 }, text.getControlPoint(trans), 1e-9);
		// The drag puts the anchor point at (-20, 15); moving (5, 5) gives (-15, 20), shown at
		// (35, 75).
		text.setControlPoint(trans, 0, 30, 70);
		text.move(5, 5);
		assertArrayEquals(new double[] { 35, 75 }, text.getControlPoint(trans), 1e-9);
		assertEquals(25, text.getEnvelope().getYMax(), 0);
	}

	/**
	 * Values fill x, y, x1, y1, x2, y2, i2 in order; any not given stay 0, and the seventh is cast
	 * to int.
	 */
	private static SVGControlPoint point(char type, float... v) {
		SVGControlPoint p = new SVGControlPoint();
		p.type = type;
		float[] f = new float[7];
		System.arraycopy(v, 0, f, 0, v.length);
		p.x = f[0];
		p.y = f[1];
		p.x1 = f[2];
		p.y1 = f[3];
		p.x2 = f[4];
		p.y2 = f[5];
		p.i2 = (int) f[6];
		return p;
	}

	@Test
	public void path() {
		SVGPath svg = new SVGPath();
		svg.color = RED;
		svg.points.add(point('M', -10, -10));
		svg.points.add(point('L', 10, -10));
		svg.points.add(point('V', 0, 0));
		svg.points.add(point('C', 10, 5, 15, 0, 15, 5));
		svg.points.add(point('S', 10, 10, 0, 0, 15, 10));
		// half an ellipse below the chord from (10, 10) to (-10, 10), the sweep flag set
		svg.points.add(point('A', -10, 10, 10, 5, 0, 0, 1));
		svg.points.add(point('Z'));
		CosmeticItemPath path = copy(new CosmeticItemPath(svg), new CosmeticItemPath());
		draw(path);
		// The shape is filled by default; the arc's lowest point is 10 + 5 = 15 below the anchor,
		// screen y 65, so y 63 is inside and 66 outside.
		assertEquals(RED, screen.getPixel(50, 50));
		assertEquals(RED, screen.getPixel(50, 63));
		assertEquals(0, screen.getPixel(50, 66));
		assertEquals(15, path.getEnvelope().getYMax(), 1e-4);
		// (50, 38) is 2 above the top edge at y 40.
		assertEquals(2, path.hitTest(trans, 50, 38), 1e-9);
		// Only the ends of M, L, C, S and A give handles; V and Z add none.
		assertArrayEquals(new double[] { 40, 40, 60, 40, 60, 55, 60, 60, 40, 60 }, path.getControlPoint(trans), 1e-9);
		path.setControlPoint(trans, 1, 70, 40);
		path.move(0, 5);
		// Every handle moved 5 down, and the arc's bottom with them, from 15 to 20.
		assertArrayEquals(new double[] { 40, 45, 70, 45, 60, 60, 60, 65, 40, 65 }, path.getControlPoint(trans), 1e-9);
		assertEquals(20, path.getEnvelope().getYMax(), 1e-4);
		// the handle after V is the cubic's end
		path.setControlPoint(trans, 2, 65, 60);
		assertArrayEquals(new double[] { 40, 45, 70, 45, 65, 60, 60, 65, 40, 65 }, path.getControlPoint(trans), 1e-9);
	}

	@Test
	public void dashesStayWithTheirItem() {
		// Each item draws with 2 on and 8 off.
		float[] dash = { 2, 8 };
		SVGPath svg = new SVGPath();
		svg.paintType = 1;
		svg.color = RED;
		svg.strokeWidth = 2;
		svg.dash = dash;
		svg.points.add(point('M', -20, -20));
		svg.points.add(point('H', 20));
		CosmeticItem[] dashed = { new CosmeticItemLine(-20, -20, 20, -20, RED, 2, Paint.Cap.BUTT, Paint.Join.BEVEL, dash),
				new CosmeticItemRect(-20, -20, 40, 10, 0, 0, 1, RED, 2, Paint.Cap.BUTT, Paint.Join.BEVEL, dash),
				copy(new CosmeticItemPath(svg), new CosmeticItemPath()) };
		for (CosmeticItem item : dashed) {
			// Cleared per item so each check sees one item's dashes only.
			screen.eraseColor(0);
			draw(item);
			// a gap of the dashes along y 30 from x 30
			assertEquals(0, screen.getPixel(35, 30));
			// A plain line drawn right after must be solid from x 30 to 69, so the dash must not
			// carry over to it.
			draw(new CosmeticItemLine(-20, 20, 20, 20, RED, 2, Paint.Cap.BUTT, Paint.Join.BEVEL, null));
			for (int x = 30; x < 70; x++)
				assertEquals(RED, screen.getPixel(x, 70));
		}
	}
}
