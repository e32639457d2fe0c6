package cn.braverex.gridgis.geometry;

/**
 * A mutable point. x is the longitude and y the latitude in lon/lat data.
 */
public interface IPoint {
	double getX();

	double getY();

	void setX(double x);

	void setY(double y);
}
