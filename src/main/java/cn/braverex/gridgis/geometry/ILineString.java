/*
 * Indexed read access to a polyline's points, 0 to getNumPoints() - 1.
 */
package cn.braverex.gridgis.geometry;

public interface ILineString extends IGeometry {
	int getNumPoints();

	IPoint getPoint(int i);
}
