package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.mapLayer.Layer;

/**
 * A tile map layer from an open map source. (The plainest form that PanTool needs; the tile-layer
 * issue completes it.)
 */
public abstract class OpenSourceMapLayer extends Layer {
	protected OpenSourceMapLayer(String name, float minScale, float maxScale, boolean visible, boolean editable) {
		super(name, minScale, maxScale, visible, editable);
	}

	/**
	 * Whether the tiles come from the local cache only.
	 */
	public abstract boolean isOfflineMode();

	/**
	 * The longitude and latitude of a point in the layer's projected map units.
	 */
	public abstract IPoint toLonLat(int x, int y);

	/**
	 * The shift, in map units, of the layer's tiles against the true position at lon, lat.
	 */
	public abstract IPoint getOffset(double lon, double lat);
}
