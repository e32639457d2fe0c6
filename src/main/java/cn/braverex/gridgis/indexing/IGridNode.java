package cn.braverex.gridgis.indexing;

/**
 * A cell of the data's spatial grid, holding features layer by layer.
 */
public interface IGridNode {
	/**
	 * Whether the cell lies on the edge of the data, where its features may reach outside it.
	 */
	boolean isEdge();

	/**
	 * The slot of the layer's features, or -1 when the cell holds none of that layer.
	 */
	byte getInnerIndexByLayerId(short layerId);
}
