package cn.braverex.gridgis.gridMap;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.mapLayer.ILayer;

/**
 * The layers of a map control, bottom first.
 */
public interface IMap {
	int getLayerCount();

	ILayer getLayer(int i);

	IEnvelope getFullExtent();

	void addLayers(ILayer[] layers);
}
