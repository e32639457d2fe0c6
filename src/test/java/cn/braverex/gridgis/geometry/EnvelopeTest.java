/*
 * Checks how envelopes are built, grown, moved, joined and cloned, and how geometries compute
 * their boxes. The constructor and createEnvelope take xMin, xMax, yMin, yMax, while putCoords
 * takes two corners x1, y1, x2, y2 and sorts them into bounds.
 */
package cn.braverex.gridgis.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EnvelopeTest {
	/**
	 * Each bound is compared with its own message, so a failure names the bound that differs.
	 */
	private static void assertBox(double xMin, double xMax, double yMin, double yMax, IEnvelope e) {
		assertEquals("xMin", xMin, e.getXMin(), 1e-9);
		assertEquals("xMax", xMax, e.getXMax(), 1e-9);
		assertEquals("yMin", yMin, e.getYMin(), 1e-9);
		assertEquals("yMax", yMax, e.getYMax(), 1e-9);
	}

	@Test
	public void constructorTakesXXYYAndPutCoordsXYXY() {
		assertBox(1, 2, 3, 4, new Envelope(1, 2, 3, 4));
		assertBox(1, 2, 3, 4, Envelope.createEnvelope(1, 2, 3, 4));
		Envelope e = new Envelope();
		// The corners (1, 3) and (2, 4) give x 1..2 and y 3..4.
		e.putCoords(1, 3, 2, 4);
		assertBox(1, 2, 3, 4, e);
		// the line ends of a cosmetic line come in either order
		e.putCoords(6, 1, 2, 5);
		assertBox(2, 6, 1, 5, e);
	}

	@Test
	public void expandGrowsRelativelyAboutTheCentre() {
		// zoom 2 to 3: rate 0.5 makes the view 1.5 times as large
		Envelope e = new Envelope(0, 100, 0, 40);
		// Rate 0.5 adds half of each size, a quarter on each side: the 100 width becomes -25..125
		// and the 40 height becomes -10..50.
		e.expand(0.5, 0.5, false);
		assertBox(-25, 125, -10, 50, e);
		assertEquals(150, e.getWidth(), 1e-9);
		assertEquals(60, e.getHeight(), 1e-9);
	}

	@Test
	public void centerAtOffsetAndUnionMoveOrGrowTheBox() {
		Envelope e = new Envelope(0, 10, 0, 4);
		// centerAt keeps the 10 x 4 size: the centre (100, 50) gives x 95..105 and y 48..52.
		e.centerAt(new Point(100, 50));
		assertBox(95, 105, 48, 52, e);
		e.offset(-5, 2);
		assertBox(90, 100, 50, 54, e);
		// a point box joined with another box
		IEnvelope p = Envelope.createEnvelope(120, 120, 40, 40);
		// The point box at (120, 40) grows to take in 90..100 by 50..54.
		p.union(e);
		assertBox(90, 120, 40, 54, p);
	}

	@Test
	public void cloneIsIndependent() {
		Envelope e = new Envelope(0, 10, 0, 4);
		IEnvelope copy = (IEnvelope) e.Clone();
		// Rate 0.05 on the 10 x 4 copy adds 0.25 to each x side and 0.1 to each y side, and the
		// original must stay as it was.
		copy.expand(0.05, 0.05, false);
		assertBox(0, 10, 0, 4, e);
		assertBox(-0.25, 10.25, -0.1, 4.1, copy);
	}

	@Test
	public void geometriesComputeTheirBoxesAndAPointHasNone() {
		LineString line = new LineString(new IPoint[] { new Point(3, -1), new Point(-2, 4), new Point(1, 7) }, 2, null);
		line.recalcEnvelope();
		// The box covers only (3, -1) and (-2, 4); the point (1, 7) lies outside it, so only the
		// first two points count.
		assertBox(-2, 3, -1, 4, line.getEnvelope());
		assertNull(new Point(1, 2).getEnvelope());

		MultiPoint points = new MultiPoint(2, null);
		points.setGeometry(0, new Point(5, 6));
		points.setGeometry(1, new Point(-1, 9));
		// The multipoint's box comes from its two parts, with no recalcEnvelope call before it.
		assertBox(-1, 5, 6, 9, points.getEnvelope());

		// a polygon that keeps no box of its own answers with its ring's
		Polygon wrapped = new Polygon() {
			{
				exteriorRing = new LinearRing(new double[] { 0, 0, 4, 0, 4, 3, 0, 0 });
			}

			@Override
			public void recalcEnvelope() {
			}
		};
		// With recalcEnvelope overridden to do nothing, getEnvelope falls back to the exterior
		// ring's 0..4 by 0..3.
		assertBox(0, 4, 0, 3, wrapped.getEnvelope());
	}

	@Test
	public void cloneCopiesTheCoordinates() {
		Polygon polygon = new Polygon(new LinearRing(new double[] { 0, 0, 4, 0, 4, 3, 0, 0 }));
		Polygon copy = (Polygon) polygon.Clone();
		// Offsetting the clone by (10, 20) must leave the original's first point and its box where
		// they were.
		copy.offset(10, 20);
		assertBox(0, 4, 0, 3, polygon.getEnvelope());
		assertBox(10, 14, 20, 23, copy.getEnvelope());
		assertEquals(10, copy.getExteriorRing().getPoint(0).getX(), 0);
		assertEquals(0, polygon.getExteriorRing().getPoint(0).getX(), 0);
	}
}
