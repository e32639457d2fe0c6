package cn.braverex.gridgis.util;

public final class Azimuth {
	private Azimuth() {
	}

	/**
	 * Initial great-circle bearing in degrees from (x1, y1) toward (x2, y2), lon/lat, clockwise
	 * from north, in [0, 360).
	 */
	public static double calc(double x1, double y1, double x2, double y2) {
		double lat1 = Math.toRadians(y1);
		double lat2 = Math.toRadians(y2);
		double dLon = Math.toRadians(x2 - x1);
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}
}
