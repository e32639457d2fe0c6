/*
 * Mutable axis-aligned box kept as four doubles. The constructor and setters store values as
 * given, while putCoords(double...) sorts each pair so that min never exceeds max. expand, offset,
 * centerAt and union change the box in place, and Clone returns a separate copy.
 */
package cn.braverex.gridgis.geometry;

public class Envelope implements IEnvelope, IClone {
	private double xMin;
	private double xMax;
	private double yMin;
	private double yMax;

	/**
	 * Leaves all four bounds at 0, a zero-size box at the origin; GeometryCollection fills such a
	 * box with putCoords before using it.
	 */
	public Envelope() {
	}

	/**
	 * Note the order xMin, xMax, yMin, yMax (putCoords takes x, y, x, y).
	 */
	public Envelope(double xMin, double xMax, double yMin, double yMax) {
		this.xMin = xMin;
		this.xMax = xMax;
		this.yMin = yMin;
		this.yMax = yMax;
	}

	public static IEnvelope createEnvelope(double xMin, double xMax, double yMin, double yMax) {
		return new Envelope(xMin, xMax, yMin, yMax);
	}

	public double getXMin() {
		return xMin;
	}

	public double getXMax() {
		return xMax;
	}

	public double getYMin() {
		return yMin;
	}

	public double getYMax() {
		return yMax;
	}

	public void setXMin(double xMin) {
		this.xMin = xMin;
	}

	public void setXMax(double xMax) {
		this.xMax = xMax;
	}

	public void setYMin(double yMin) {
		this.yMin = yMin;
	}

	public void setYMax(double yMax) {
		this.yMax = yMax;
	}

	public double getWidth() {
		return xMax - xMin;
	}

	public double getHeight() {
		return yMax - yMin;
	}

	public void putCoords(double xMin, double yMin, double xMax, double yMax) {
		this.xMin = Math.min(xMin, xMax);
		this.xMax = Math.max(xMin, xMax);
		this.yMin = Math.min(yMin, yMax);
		this.yMax = Math.max(yMin, yMax);
	}

	public void putCoords(IEnvelope src) {
		xMin = src.getXMin();
		xMax = src.getXMax();
		yMin = src.getYMin();
		yMax = src.getYMax();
	}

	public void expand(double dx, double dy, boolean absolute) {
		if (!absolute) {
			// In relative mode each side moves out by dx times half the width: for example, width
			// 10 and dx 0.5 move each side by 2.5, giving width 15.
			dx *= getWidth() / 2;
			dy *= getHeight() / 2;
		}
		xMin -= dx;
		xMax += dx;
		yMin -= dy;
		yMax += dy;
	}

	public void centerAt(IPoint p) {
		// Shifts by the distance from the current centre to p, keeping the width and height.
		offset(p.getX() - (xMin + xMax) / 2, p.getY() - (yMin + yMax) / 2);
	}

	public void offset(double dx, double dy) {
		xMin += dx;
		xMax += dx;
		yMin += dy;
		yMax += dy;
	}

	public void union(IEnvelope other) {
		xMin = Math.min(xMin, other.getXMin());
		xMax = Math.max(xMax, other.getXMax());
		yMin = Math.min(yMin, other.getYMin());
		yMax = Math.max(yMax, other.getYMax());
	}

	public Object Clone() {
		return new Envelope(xMin, xMax, yMin, yMax);
	}
}
