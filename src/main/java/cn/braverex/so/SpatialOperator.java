package cn.braverex.so;

import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

public class SpatialOperator {
	/**
	 * Whether the polygon contains the point (even-odd ray crossing on the exterior ring).
	 */
	public boolean contains(Polygon polygon, Point point) {
		LineString ring = polygon.getExteriorRing();
		double x = point.getX();
		double y = point.getY();
		boolean inside = false;
		int n = ring.getNumPoints();
		for (int i = 0, j = n - 1; i < n; j = i++) {
			IPoint a = ring.getPoint(i);
			IPoint b = ring.getPoint(j);
			if ((a.getY() > y) != (b.getY() > y)
					&& x < (b.getX() - a.getX()) * (y - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
				inside = !inside;
			}
		}
		return inside;
	}
}
