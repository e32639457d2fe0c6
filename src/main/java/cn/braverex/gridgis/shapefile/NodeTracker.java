package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.IFeature;

import java.util.LinkedHashSet;
import java.util.Vector;

/**
 * Follows the edits of the store: the quad nodes whose features changed, with their rowid lists
 * brought up to date so the store can save them, and the journal of changed features.
 */
final class NodeTracker {
	private static NodeTracker instance;
	private LinkedHashSet<QuadNode> changed = new LinkedHashSet<QuadNode>();
	/** the journal: FeatureRecords in the order of the edits */
	Vector records = new Vector();

	static synchronized NodeTracker getInstance() {
		if (instance == null)
			instance = new NodeTracker();
		return instance;
	}

	void recordInsert(QuadNode node) {
		changed.add(node);
		node.setIntValues(oids(node));
	}

	/**
	 * The node kept the features crossing its midlines and gave the rest to its new children.
	 */
	void recordSplit(QuadNode node) {
		recordInsert(node);
		recordInsert(node.lowerLeft);
		recordInsert(node.upperLeft);
		recordInsert(node.upperRight);
		recordInsert(node.lowerRight);
	}

	/**
	 * A feature was taken out of the node.
	 */
	void recordRemove(QuadNode node) {
		recordInsert(node);
	}

	void recordEdit(String layerName, IFeature oldFeature, IFeature newFeature) {
		records.addElement(new FeatureRecord(this, records.size(), layerName, oldFeature, newFeature));
	}

	/**
	 * The nodes changed since the last call.
	 */
	QuadNode[] takeChangedNodes() {
		QuadNode[] nodes = changed.toArray(new QuadNode[changed.size()]);
		changed.clear();
		return nodes;
	}

	private static int[] oids(QuadNode node) {
		int[] oids = new int[node.features.size()];
		for (int i = 0; i < oids.length; i++)
			oids[i] = ((IFeature) node.features.get(i)).getOid();
		return oids;
	}
}
