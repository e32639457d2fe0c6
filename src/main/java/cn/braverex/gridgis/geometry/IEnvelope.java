package cn.braverex.gridgis.geometry;

public interface IEnvelope {
	double getXMin();

	double getXMax();

	double getYMin();

	double getYMax();

	void setXMin(double xMin);

	void setXMax(double xMax);

	void setYMin(double yMin);

	void setYMax(double yMax);

	double getWidth();

	double getHeight();

	/**
	 * Note the order x, y, x, y (the constructor takes xMin, xMax, yMin, yMax). The two corners
	 * may come in any order.
	 */
	void putCoords(double xMin, double yMin, double xMax, double yMax);

	void putCoords(IEnvelope src);

	/**
	 * With absolute false, width and height grow by the fractions dx and dy about the centre
	 * (0.5 makes the box 1.5 times as wide); with true, each side moves out by dx and dy units.
	 */
	void expand(double dx, double dy, boolean absolute);

	void centerAt(IPoint p);

	void offset(double dx, double dy);

	/**
	 * Grows this box to cover other too.
	 */
	void union(IEnvelope other);
}
