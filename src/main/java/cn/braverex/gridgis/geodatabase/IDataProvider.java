package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.indexing.IGridNode;

/**
 * The vector data of the map, held in the cells of a grid.
 */
public interface IDataProvider {
	int getNodeCount();

	IGridNode getNode(int index);

	/**
	 * The path of the dictionary file; symbol files are in the folder lib next to it.
	 */
	String getDicPath();
}
