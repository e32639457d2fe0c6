package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.mapLayer.Layer;

/**
 * A tile map layer from an open map source, which PanTool and AddFeatureTool look for as map layer
 * 0. Its projected coordinates carry a local offset, which a TileIndex of the source's control
 * points gives.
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
	 * The longitude and latitude of a projected map point.
	 */
	public abstract IPoint toLonLat(int x, int y);

	/**
	 * The local offset, in projected units, of the map's coordinates at a longitude and latitude.
	 */
	public abstract IPoint getOffset(double lon, double lat);
}
