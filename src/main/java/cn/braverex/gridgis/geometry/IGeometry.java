package cn.braverex.gridgis.geometry;

/**
 * Type codes: 1 Point, 3 LineString, 4 LinearRing, 5 Polygon, 8 MultiPoint, 10 MultiPolygon,
 * 12 MultiLineString.
 */
public interface IGeometry {
	int getGeometryType();

	/**
	 * The bounding box; null for a point, which has none.
	 */
	IEnvelope getEnvelope();

	void recalcEnvelope();

	void offset(double dx, double dy);
}
