package cn.braverex.gridgis.geometry;

/**
 * A polyline. The coordinates are kept interleaved: x0, y0, x1, y1, ...
 */
public class LineString {
	protected double[] points;

	/**
	 * Allocates count points at (0,0) that setPoint fills. env is the envelope, if known.
	 */
	public LineString(int count, Object env) {
		points = new double[count * 2];
	}

	public int getNumPoints() {
		return points.length / 2;
	}

	public IPoint getPoint(int i) {
		return new Point(points[i * 2], points[i * 2 + 1]);
	}

	public void setPoint(int i, IPoint p) {
		points[i * 2] = p.getX();
		points[i * 2 + 1] = p.getY();
	}

	/**
	 * A ring with the same coordinates.
	 */
	public LinearRing toLinearRing() {
		LinearRing ring = new LinearRing(getNumPoints());
		System.arraycopy(points, 0, ring.points, 0, points.length);
		return ring;
	}
}
