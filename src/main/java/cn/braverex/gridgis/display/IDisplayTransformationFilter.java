package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;

/**
 * Bends the linear mapping of a display transformation.
 */
public interface IDisplayTransformationFilter {
	/**
	 * A source rectangle to map instead of src, or null.
	 */
	IEnvelope TransformRect(IEnvelope src, IEnvelope dest, boolean flag);

	/**
	 * A map point to map instead of src, or null.
	 */
	IPoint fromMapPoint(IPoint src, IPoint dest);

	/**
	 * Adjusts dest, the map point of the pixel (x, y).
	 */
	void toMapPoint(int x, int y, IPoint dest);

	void toMapPoint(IPoint src, IPoint dest);

	/**
	 * Visible bounds to report instead, or null.
	 */
	IEnvelope getVisibleBounds();

	float getZoom(float zoom);

	void beginZoomRate();

	void endZoomRate();
}
