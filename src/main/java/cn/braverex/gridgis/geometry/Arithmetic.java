package cn.braverex.gridgis.geometry;

public final class Arithmetic {
	/** Mean earth radius in metres. */
	private static final double EARTH_RADIUS = 6371008.8;

	private Arithmetic() {
	}

	/**
	 * Great-circle distance in metres between two WGS84 points (haversine); 0 for the same point.
	 */
	public static double getDistance(double lon1, double lat1, double lon2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/**
	 * The point of the polyline nearest to (x, y) in plane coordinates: the foot of the
	 * perpendicular on the nearest segment, clamped to its ends. null when the line has no
	 * segment of non-zero length.
	 */
	public static IPoint GetNearestPoint(double x, double y, LineString ls) {
		IPoint nearest = null;
		double best = Double.MAX_VALUE;
		for (int i = 0; i + 1 < ls.getNumPoints(); i++) {
			IPoint a = ls.getPoint(i);
			IPoint b = ls.getPoint(i + 1);
			double dx = b.getX() - a.getX();
			double dy = b.getY() - a.getY();
			double len2 = dx * dx + dy * dy;
			if (len2 == 0) {
				continue;
			}
			double t = Math.max(0, Math.min(1, ((x - a.getX()) * dx + (y - a.getY()) * dy) / len2));
			double px = a.getX() + t * dx;
			double py = a.getY() + t * dy;
			double d = (x - px) * (x - px) + (y - py) * (y - py);
			if (d < best) {
				best = d;
				nearest = new Point(px, py);
			}
		}
		return nearest;
	}

	/**
	 * The shortest plane distance from p to the polyline.
	 */
	public static double GetNearest(IPoint p, LineString ls) {
		IPoint nearest = GetNearestPoint(p.getX(), p.getY(), ls);
		if (nearest == null) {
			nearest = ls.getPoint(0);
		}
		return Distance(p, nearest.getX(), nearest.getY());
	}

	public static double Distance(double x1, double y1, double x2, double y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}

	public static double Distance(IPoint p, double x, double y) {
		return Distance(p.getX(), p.getY(), x, y);
	}

	/**
	 * Whether segment a1-a2 meets segment b1-b2; touching, an end on the other segment and
	 * overlapping count.
	 */
	public static boolean Intersect(IPoint a1, IPoint a2, IPoint b1, IPoint b2) {
		double d1 = cross(b1, b2, a1);
		double d2 = cross(b1, b2, a2);
		double d3 = cross(a1, a2, b1);
		double d4 = cross(a1, a2, b2);
		if (d1 * d2 < 0 && d3 * d4 < 0) {
			return true;
		}
		return d1 == 0 && within(b1, b2, a1) || d2 == 0 && within(b1, b2, a2)
				|| d3 == 0 && within(a1, a2, b1) || d4 == 0 && within(a1, a2, b2);
	}

	/**
	 * Which side of the line a-b p lies on: positive left, negative right, 0 on it.
	 */
	private static double cross(IPoint a, IPoint b, IPoint p) {
		return (b.getX() - a.getX()) * (p.getY() - a.getY()) - (b.getY() - a.getY()) * (p.getX() - a.getX());
	}

	/**
	 * Whether p lies in the box spanned by a and b.
	 */
	private static boolean within(IPoint a, IPoint b, IPoint p) {
		return Math.min(a.getX(), b.getX()) <= p.getX() && p.getX() <= Math.max(a.getX(), b.getX())
				&& Math.min(a.getY(), b.getY()) <= p.getY() && p.getY() <= Math.max(a.getY(), b.getY());
	}

	/**
	 * A closed ring of n segments on the circle about center through onCircle, starting at
	 * onCircle.
	 */
	public static LineString makeCircle(IPoint center, IPoint onCircle, int n) {
		double radius = Distance(center, onCircle.getX(), onCircle.getY());
		double start = Math.atan2(onCircle.getY() - center.getY(), onCircle.getX() - center.getX());
		double[] xy = new double[(n + 1) * 2];
		for (int i = 0; i < n; i++) {
			double a = start + 2 * Math.PI * i / n;
			xy[i * 2] = center.getX() + radius * Math.cos(a);
			xy[i * 2 + 1] = center.getY() + radius * Math.sin(a);
		}
		xy[n * 2] = xy[0];
		xy[n * 2 + 1] = xy[1];
		return new LineString(xy);
	}

	/**
	 * The closed axis-parallel rectangle with opposite corners p1 and p2:
	 * (x1,y1), (x1,y2), (x2,y2), (x2,y1), (x1,y1).
	 */
	public static LineString makeRect(IPoint p1, IPoint p2) {
		double x1 = p1.getX(), y1 = p1.getY(), x2 = p2.getX(), y2 = p2.getY();
		return new LineString(new double[] { x1, y1, x1, y2, x2, y2, x2, y1, x1, y1 });
	}
}
