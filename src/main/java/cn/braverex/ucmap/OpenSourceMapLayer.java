package cn.braverex.ucmap;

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
}
