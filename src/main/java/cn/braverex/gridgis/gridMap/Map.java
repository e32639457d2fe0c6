/*
 * Keeps the layers in a Vector in the order added, the first at the bottom, with a full extent
 * that is set at construction or through setFullExtent.
 */
package cn.braverex.gridgis.gridMap;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.mapLayer.ILayer;

import java.util.Vector;

public class Map implements IMap {
	private Vector layers = new Vector();
	private IEnvelope fullExtent;

	public Map(IEnvelope fullExtent) {
		this.fullExtent = fullExtent;
	}

	public int getLayerCount() {
		return layers.size();
	}

	public ILayer getLayer(int i) {
		return (ILayer) layers.elementAt(i);
	}

	public IEnvelope getFullExtent() {
		return fullExtent;
	}

	public void setFullExtent(IEnvelope fullExtent) {
		this.fullExtent = fullExtent;
	}

	/**
	 * Appends the layers in array order after those already held.
	 */
	public void addLayers(ILayer[] layers) {
		for (ILayer layer : layers)
			this.layers.addElement(layer);
	}
}
