package cn.braverex.gridgis.shapefile;

/**
 * A layer in the native quad layout: its rows are clustered by index cell, the table's shape column
 * holds only each row's box (or point), and the geometries are in a native data file. The store
 * here makes none (see ShapeDatabase).
 */
class QuadShapefileTable extends ShapefileTable {
	/** the native data file and quad index */
	long handle, quadIndex;
	/** the cells of the index, as rowid ranges */
	IndexEntry entryTree;
}
