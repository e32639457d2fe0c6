package cn.braverex.gridgis.geometry;

public class Point extends Geometry implements IPoint {
	/** Pick tolerance of touches, in screen pixels either way. */
	private static final double TOUCH_TOLERANCE = 6;

	private double x;
	private double y;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}

	@Override
	public void setX(double x) {
		this.x = x;
	}

	@Override
	public void setY(double y) {
		this.y = y;
	}

	/**
	 * Whether the two screen points lie within the pick tolerance of each other.
	 */
	public boolean touches(IPoint other) {
		return Math.abs(other.getX() - x) <= TOUCH_TOLERANCE && Math.abs(other.getY() - y) <= TOUCH_TOLERANCE;
	}

	public int getGeometryType() {
		return 1;
	}

	/**
	 * A point has no envelope: callers treat a shape without one as a point.
	 */
	@Override
	public IEnvelope getEnvelope() {
		return null;
	}

	public void recalcEnvelope() {
	}

	public void offset(double dx, double dy) {
		x += dx;
		y += dy;
	}
}
