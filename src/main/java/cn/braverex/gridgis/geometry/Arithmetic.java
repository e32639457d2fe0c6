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
}
