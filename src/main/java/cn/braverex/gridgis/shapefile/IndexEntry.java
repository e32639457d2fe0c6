package cn.braverex.gridgis.shapefile;

import java.util.Vector;

/**
 * A cell of a quad table's index: the rows firstIndex..lastIndex (rowids, 1-based; 0 for an empty
 * cell) lie in its bounds {xmin, ymin, xmax, ymax}. Cells split into four like QuadNode.
 */
class IndexEntry {
	double[] bounds;
	IndexEntry[] children;
	int firstIndex, lastIndex;
	/** the cell's features, filled by ShapefileManager.fillQuadEntries */
	Vector features;

	/**
	 * Adds node and every cell below it whose bounds meet box (edges included) to result.
	 */
	void collectIntersecting(IndexEntry node, double[] box, Vector result) {
		if (box[2] < node.bounds[0] || box[0] > node.bounds[2] || box[3] < node.bounds[1] || box[1] > node.bounds[3])
			return;
		result.addElement(node);
		if (node.children != null)
			for (IndexEntry child : node.children)
				collectIntersecting(child, box, result);
	}
}
