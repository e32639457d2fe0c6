package cn.braverex.gridgis.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArithmeticTest {
	private static LineString segment(double x1, double y1, double x2, double y2) {
		LineString ls = new LineString(2, null);
		ls.setPoint(0, new Point(x1, y1));
		ls.setPoint(1, new Point(x2, y2));
		return ls;
	}

	@Test
	public void getDistanceIsGreatCircleMetresInLonLatOrder() {
		// One degree of latitude is 111.195 km on the mean sphere; a degree of longitude at 60°N
		// is half of that.
		assertEquals(111195, Arithmetic.getDistance(120, 30, 120, 31), 1);
		assertEquals(55597, Arithmetic.getDistance(10, 60, 11, 60), 60);
		assertEquals(0, Arithmetic.getDistance(121.5, 31.2, 121.5, 31.2), 0);
	}

	@Test
	public void nearestPointIsTheClampedFootOfThePerpendicular() {
		LineString ls = segment(0, 0, 10, 0);
		IPoint foot = Arithmetic.GetNearestPoint(4, 3, ls);
		assertEquals(4, foot.getX(), 1e-12);
		assertEquals(0, foot.getY(), 1e-12);
		IPoint end = Arithmetic.GetNearestPoint(13, 4, ls);
		assertEquals(10, end.getX(), 1e-12);
		assertEquals(0, end.getY(), 1e-12);
		assertNull(Arithmetic.GetNearestPoint(1, 1, segment(2, 2, 2, 2)));
	}

	@Test
	public void getNearestIsTheDistanceToTheClosestSegment() {
		// A closed 10 x 10 square: (3, 4) is 3 from the left edge, the last segment.
		LineString square = new LineString(new double[] { 0, 0, 10, 0, 10, 10, 0, 10, 0, 0 });
		assertEquals(3, Arithmetic.GetNearest(new Point(3, 4), square), 1e-12);
		// Beyond a corner the distance is to the corner: 3-4-5.
		assertEquals(5, Arithmetic.GetNearest(new Point(13, 14), square), 1e-12);
		assertEquals(5, Arithmetic.Distance(new Point(1, 1), 4, 5), 1e-12);
	}

	@Test
	public void intersectCountsCrossingsAndTouchesButNotNearMisses() {
		Point a1 = new Point(-1, 2), a2 = new Point(11, 2);
		assertTrue(Arithmetic.Intersect(a1, a2, new Point(3, 0), new Point(5, 6)));
		// a vertex on the line counts
		assertTrue(Arithmetic.Intersect(a1, a2, new Point(3, 2), new Point(5, 6)));
		assertFalse(Arithmetic.Intersect(a1, a2, new Point(3, 2.5), new Point(5, 6)));
		// collinear: overlapping meets, apart does not
		assertTrue(Arithmetic.Intersect(a1, a2, new Point(10, 2), new Point(20, 2)));
		assertFalse(Arithmetic.Intersect(a1, a2, new Point(12, 2), new Point(20, 2)));
		// the lines cross, the segments do not
		assertFalse(Arithmetic.Intersect(a1, a2, new Point(12, 0), new Point(12, 1)));
	}

	@Test
	public void makeCircleIsAClosedRingThroughTheSecondPoint() {
		Point center = new Point(2, 3);
		LineString circle = Arithmetic.makeCircle(center, new Point(5, 7), 180);
		assertEquals(181, circle.getNumPoints());
		assertEquals(5, circle.getPoint(0).getX(), 1e-9);
		assertEquals(7, circle.getPoint(0).getY(), 1e-9);
		assertEquals(5, circle.getPoint(180).getX(), 0);
		assertEquals(7, circle.getPoint(180).getY(), 0);
		for (int i = 0; i < 180; i++) {
			IPoint p = circle.getPoint(i);
			assertEquals(5, Arithmetic.Distance(center, p.getX(), p.getY()), 1e-9);
		}
		// the opposite side is reached half way round
		assertEquals(-1, circle.getPoint(90).getX(), 1e-9);
		assertEquals(-1, circle.getPoint(90).getY(), 1e-9);
	}

	@Test
	public void makeRectGoesRoundTheCornersAndCloses() {
		LineString rect = Arithmetic.makeRect(new Point(2, 8), new Point(6, 3));
		double[] expected = { 2, 8, 2, 3, 6, 3, 6, 8, 2, 8 };
		for (int i = 0; i < 5; i++) {
			assertEquals(expected[i * 2], rect.getPoint(i).getX(), 0);
			assertEquals(expected[i * 2 + 1], rect.getPoint(i).getY(), 0);
		}
	}
}
