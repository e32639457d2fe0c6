package cn.braverex.gridgis.indexing;

public class GridNode implements IGridNode {
	/** The features of each slot; entries may be null. */
	public Object[][] features;
	private final boolean edge;
	/** The layer of each slot. */
	private final short[] layerIds;

	public GridNode(boolean edge, short[] layerIds, Object[][] features) {
		this.edge = edge;
		this.layerIds = layerIds;
		this.features = features;
	}

	public boolean isEdge() {
		return edge;
	}

	public byte getInnerIndexByLayerId(short layerId) {
		for (int i = 0; i < layerIds.length; i++) {
			if (layerIds[i] == layerId)
				return (byte) i;
		}
		return -1;
	}
}
