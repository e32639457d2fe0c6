package cn.braverex.gridgis.geometry;

/**
 * A geometry held by a native handle. The screen points are float[] with the point count in [0],
 * then x,y pairs.
 */
public interface IWrappedGeometry {
	float[] getScreenPoints();

	float[] getScreenPointsWithFilter();

	float[] getScreenPointsWithRotate();

	/**
	 * Frees the handle; safe to call twice.
	 */
	void release();
}
