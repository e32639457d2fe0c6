/*
 * Polygon as one exterior ring plus indexed interior rings (holes).
 */
package cn.braverex.gridgis.geometry;

public interface IPolygon extends IGeometry {
	ILinearRing getExteriorRing();

	int getNumInteriorRing();

	ILinearRing getInteriorRing(int i);
}
