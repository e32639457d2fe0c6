package cn.braverex.so;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

/**
 * The selection cases: the map rectangle (2,8)-(6,3) as Selector builds it, and a circle of radius
 * 5 about (20,20) as makeCircle builds it.
 */
public class SpatialOperatorTest {
	private final SpatialOperator so = new SpatialOperator();
	private final Polygon rect = new Polygon(new LinearRing(new double[] { 2, 8, 2, 3, 6, 3, 6, 8, 2, 8 }));
	private final Polygon circle = new Polygon(Arithmetic.makeCircle(new Point(20, 20), new Point(25, 20), 180).toLinearRing());

	private static LineString line(double... xy) {
		return new LineString(xy);
	}

	private static Polygon polygon(double... xy) {
		return new Polygon(new LinearRing(xy));
	}

	@Test
	public void pointsInsideTheAreaAreSelected() {
		assertTrue(so.contains(rect, new Point(3, 4)));
		assertFalse(so.contains(rect, new Point(7, 4)));
		assertTrue(so.contains(circle, new Point(23.5, 23.5)));
		// inside the circle's box but outside the circle
		assertFalse(so.contains(circle, new Point(24, 24)));
		MultiPoint points = new MultiPoint(2, null);
		points.setGeometry(0, new Point(3, 4));
		points.setGeometry(1, new Point(5, 7));
		assertTrue(so.contains(rect, points));
		points.setGeometry(1, new Point(9, 7));
		assertFalse(so.contains(rect, points));
	}

	@Test
	public void linesInsideOrCrossingAreSelected() {
		LineString inside = line(3, 4, 5, 7);
		assertTrue(so.contains(rect, inside));
		// both ends outside, the middle passes through the rectangle
		LineString through = line(0, 5, 10, 5);
		assertFalse(so.contains(rect, through));
		assertTrue(so.intersects(rect, through));
		// ends inside, the bend goes out and back
		assertFalse(so.contains(rect, line(3, 4, 9, 5, 5, 7)));
		assertFalse(so.intersects(rect, line(7, 0, 12, 9)));
		assertTrue(so.intersects(circle, line(10, 20, 30, 20)));
		// a line cutting the circle's box corner misses the circle
		assertFalse(so.intersects(circle, line(24, 26, 26, 24)));
	}

	@Test
	public void polygonsInsideOverlappingOrEnclosingAreSelected() {
		Polygon small = polygon(3, 4, 5, 4, 5, 6, 3, 4);
		assertTrue(so.contains(rect, small));
		Polygon overlapping = polygon(4, 5, 10, 5, 10, 10, 4, 5);
		assertFalse(so.contains(rect, overlapping));
		assertTrue(so.intersects(rect, overlapping));
		// a feature enclosing the whole selection
		Polygon large = polygon(0, 0, 30, 0, 30, 30, 0, 30, 0, 0);
		assertFalse(so.contains(rect, large));
		assertTrue(so.contains(large, rect));
		assertTrue(so.contains(large, circle));
		// a U-shaped feature holds the four corners, but the top edge crosses its notch
		assertFalse(so.contains(polygon(0, 0, 10, 0, 10, 10, 5, 10, 5, 6, 3, 6, 3, 10, 0, 10, 0, 0), rect));
		assertTrue(so.intersects(rect, large));
		assertFalse(so.intersects(rect, circle));
		MultiPolygon parts = new MultiPolygon(2, null);
		parts.setGeometry(0, polygon(40, 40, 50, 40, 50, 50, 40, 40));
		parts.setGeometry(1, overlapping);
		assertTrue(so.intersects(rect, parts));
		assertFalse(so.contains(rect, parts));
	}

	@Test
	public void aHoleIsOutside() {
		Polygon withHole = new Polygon(new LinearRing(new double[] { 0, 0, 10, 0, 10, 10, 0, 10, 0, 0 })) {
			{
				interiorRings = new LinearRing[] { new LinearRing(new double[] { 4, 4, 6, 4, 6, 6, 4, 6, 4, 4 }) };
			}
		};
		assertTrue(so.contains(withHole, new Point(2, 2)));
		assertFalse(so.contains(withHole, new Point(5, 5)));
	}
}
