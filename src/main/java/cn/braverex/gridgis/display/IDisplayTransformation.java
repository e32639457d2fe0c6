package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;

/**
 * Maps between map coordinates and device pixels.
 */
public interface IDisplayTransformation {
	void fromMapPoint(IPoint src, IPoint dest);

	void toMapPoint(int x, int y, IPoint dest);

	void toMapPoint(IPoint src, IPoint dest);

	IEnvelope getDeviceFrame();

	IEnvelope getVisibleBounds();

	/**
	 * Map units per pixel.
	 */
	float getZoom();

	void setZoom(float zoom);

	byte getZoomIndex();

	void setZoomIndex(byte zoomIndex);

	/**
	 * The zoom levels, largest first, or null.
	 */
	float[] getZooms();

	void setZooms(float[] zooms, byte defaultZoomIndex);

	/**
	 * Radians.
	 */
	float getAngle();

	void setAngle(float angle);
}
