package cn.braverex.gridgis.geometry;

/**
 * A polyline. The coordinates are kept interleaved: x0, y0, x1, y1, ...
 */
public class LineString extends Geometry implements ILineString {
	protected double[] points;

	/**
	 * Allocates count points at (0,0) that setPoint fills. env is the envelope, if known.
	 */
	public LineString(int count, IEnvelope env) {
		points = new double[count * 2];
		envelope = env;
	}

	/**
	 * Takes the interleaved coordinates x0, y0, x1, y1, ... (no count in front).
	 */
	public LineString(double[] xy) {
		points = xy;
	}

	public LineString(IPoint[] pts) {
		this(pts, pts.length, null);
	}

	/**
	 * The first count points of pts.
	 */
	public LineString(IPoint[] pts, int count, IEnvelope env) {
		this(count, env);
		for (int i = 0; i < count; i++) {
			setPoint(i, pts[i]);
		}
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
	 * The interleaved coordinates, not a copy.
	 */
	public double[] getPoints() {
		return points;
	}

	/**
	 * A ring with the same coordinates.
	 */
	public LinearRing toLinearRing() {
		LinearRing ring = new LinearRing(getNumPoints());
		System.arraycopy(points, 0, ring.points, 0, points.length);
		return ring;
	}

	public int getGeometryType() {
		return 3;
	}

	public void recalcEnvelope() {
		double xMin = Double.POSITIVE_INFINITY, yMin = xMin, xMax = -xMin, yMax = -xMin;
		for (int i = 0; i < points.length; i += 2) {
			xMin = Math.min(xMin, points[i]);
			xMax = Math.max(xMax, points[i]);
			yMin = Math.min(yMin, points[i + 1]);
			yMax = Math.max(yMax, points[i + 1]);
		}
		envelope = points.length == 0 ? null : new Envelope(xMin, xMax, yMin, yMax);
	}

	public void offset(double dx, double dy) {
		for (int i = 0; i < points.length; i += 2) {
			points[i] += dx;
			points[i + 1] += dy;
		}
		if (envelope != null)
			envelope.offset(dx, dy);
	}

	@Override
	public Object Clone() {
		LineString copy = (LineString) super.Clone();
		copy.points = points.clone();
		return copy;
	}
}
