package cn.braverex.so;

import java.util.Vector;

import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.GeometryCollection;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILineString;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.LineString;

/**
 * Plane tests between points, lines and polygons (and their multi forms). Points on a polygon's
 * boundary fall either way.
 */
public class SpatialOperator {
	/**
	 * Whether a contains b: every part of b lies inside one polygon of a (every vertex inside, no
	 * edge crossing a ring). Only polygons contain.
	 */
	public boolean contains(IGeometry a, IGeometry b) {
		Vector<IGeometry> parts = parts(b);
		for (IGeometry part : parts) {
			boolean inside = false;
			for (IGeometry area : parts(a)) {
				if (area instanceof IPolygon && contains((IPolygon) area, part)) {
					inside = true;
					break;
				}
			}
			if (!inside)
				return false;
		}
		return !parts.isEmpty();
	}

	/**
	 * Whether a and b share a point: edges meet, or one lies in a polygon of the other.
	 */
	public boolean intersects(IGeometry a, IGeometry b) {
		for (IGeometry s : parts(a)) {
			for (IGeometry t : parts(b)) {
				if (edgesMeet(s, t) || firstVertexInside(s, t) || firstVertexInside(t, s))
					return true;
			}
		}
		return false;
	}

	/**
	 * The single geometries in g: a multi-geometry gives its parts.
	 */
	private static Vector<IGeometry> parts(IGeometry g) {
		Vector<IGeometry> parts = new Vector<IGeometry>();
		if (g instanceof GeometryCollection) {
			GeometryCollection multi = (GeometryCollection) g;
			for (int i = 0; i < multi.getNumGeometries(); i++) {
				parts.addAll(parts(multi.getGeometry(i)));
			}
		} else if (g != null) {
			parts.addElement(g);
		}
		return parts;
	}

	/**
	 * The lines of a single geometry: a polygon's rings, a line itself, a point as a line of
	 * length 0.
	 */
	private static ILineString[] lines(IGeometry g) {
		if (g instanceof IPolygon) {
			IPolygon polygon = (IPolygon) g;
			ILineString[] rings = new ILineString[1 + polygon.getNumInteriorRing()];
			rings[0] = polygon.getExteriorRing();
			for (int i = 1; i < rings.length; i++) {
				rings[i] = polygon.getInteriorRing(i - 1);
			}
			return rings;
		}
		if (g instanceof ILineString)
			return new ILineString[] { (ILineString) g };
		IPoint p = (IPoint) g;
		return new ILineString[] { new LineString(new IPoint[] { p, p }) };
	}

	private static boolean contains(IPolygon area, IGeometry g) {
		for (ILineString line : lines(g)) {
			for (int i = 0; i < line.getNumPoints(); i++) {
				IPoint p = line.getPoint(i);
				if (!contains(area, p.getX(), p.getY()))
					return false;
			}
			for (ILineString ring : lines(area)) {
				if (crosses(line, ring))
					return false;
			}
		}
		return true;
	}

	/**
	 * Point in polygon: inside the exterior ring and in no hole.
	 */
	private static boolean contains(IPolygon polygon, double x, double y) {
		ILineString[] rings = lines(polygon);
		if (!contains(rings[0], x, y))
			return false;
		for (int i = 1; i < rings.length; i++) {
			if (contains(rings[i], x, y))
				return false;
		}
		return true;
	}

	/**
	 * Even-odd ray crossing.
	 */
	private static boolean contains(ILineString ring, double x, double y) {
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

	/**
	 * Whether a segment of line passes through a segment of ring at a point inside both.
	 */
	private static boolean crosses(ILineString line, ILineString ring) {
		for (int i = 0; i + 1 < line.getNumPoints(); i++) {
			IPoint a1 = line.getPoint(i);
			IPoint a2 = line.getPoint(i + 1);
			for (int j = 0; j + 1 < ring.getNumPoints(); j++) {
				IPoint b1 = ring.getPoint(j);
				IPoint b2 = ring.getPoint(j + 1);
				if (side(b1, b2, a1) * side(b1, b2, a2) < 0 && side(a1, a2, b1) * side(a1, a2, b2) < 0)
					return true;
			}
		}
		return false;
	}

	private static double side(IPoint a, IPoint b, IPoint p) {
		return (b.getX() - a.getX()) * (p.getY() - a.getY()) - (b.getY() - a.getY()) * (p.getX() - a.getX());
	}

	private static boolean edgesMeet(IGeometry s, IGeometry t) {
		for (ILineString a : lines(s)) {
			for (ILineString b : lines(t)) {
				for (int i = 0; i + 1 < a.getNumPoints(); i++) {
					for (int j = 0; j + 1 < b.getNumPoints(); j++) {
						if (Arithmetic.Intersect(a.getPoint(i), a.getPoint(i + 1), b.getPoint(j), b.getPoint(j + 1)))
							return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean firstVertexInside(IGeometry s, IGeometry area) {
		if (!(area instanceof IPolygon))
			return false;
		IPoint p = lines(s)[0].getPoint(0);
		return contains((IPolygon) area, p.getX(), p.getY());
	}
}
