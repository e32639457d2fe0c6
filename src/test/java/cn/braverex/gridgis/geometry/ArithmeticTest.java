package cn.braverex.gridgis.geometry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArithmeticTest {

	@Test
	public void distanceIsInMetresOnTheEarth() {
		// One degree of a great circle is 6371008.8 m * pi / 180 = 111195.08 m.
		assertEquals(0, Arithmetic.getDistance(120.233567, 36.005376, 120.233567, 36.005376), 0);
		assertEquals(111.195, Arithmetic.getDistance(120.233567, 36.005376, 120.233567, 36.006376), 0.001);
		// Along latitude 36°, a degree of longitude is cos 36° = 0.80902 of that.
		assertEquals(89.959, Arithmetic.getDistance(120.233567, 36.0, 120.234567, 36.0), 0.001);
	}

	@Test
	public void nearestPointIsTheFootOfThePerpendicularClampedToTheLine() {
		LineString ls = new LineString(3, null);
		ls.setPoint(0, new Point(0, 0));
		ls.setPoint(1, new Point(10, 0));
		ls.setPoint(2, new Point(10, 10));

		assertPoint(4, 0, Arithmetic.GetNearestPoint(4, 3, ls));
		assertPoint(10, 7, Arithmetic.GetNearestPoint(12, 7, ls));
		assertPoint(0, 0, Arithmetic.GetNearestPoint(-3, -1, ls));
	}

	private static void assertPoint(double x, double y, IPoint p) {
		assertEquals(x, p.getX(), 1e-9);
		assertEquals(y, p.getY(), 1e-9);
	}
}
