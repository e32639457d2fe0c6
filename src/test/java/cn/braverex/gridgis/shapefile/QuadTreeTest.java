/*
 * Builds a QuadTree over 0..100 and checks how it splits, searches and collects. Each node keeps
 * its own features list. The oid, feature and envelope lookups each return the node holding the
 * match.
 */
package cn.braverex.gridgis.shapefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.Point;

public class QuadTreeTest {
	@Test
	public void splitsAFullLeafAndFindsAndCollectsItsFeatures() {
		QuadTree tree = new QuadTree(new float[] { 0, 0, 100, 100 }, null);
		// The road runs from x 40 to 60, so it straddles the midline at 50 and fits no single
		// quadrant.
		Feature road = new Feature(new LineString(new double[] { 40, 10, 60, 10 }), "road", 100);
		tree.insert(tree, road);
		for (int i = 1; i <= 20; i++)
			tree.insert(tree, new Feature(new Point(i, i), "well", i));
		// the 21st feature split the root: the road crosses the midline and stays, the wells go down
		assertEquals(1, tree.features.size());
		assertArrayEquals(new int[] { 100 }, tree.getIntValues());
		assertEquals(20, tree.lowerLeft.features.size());
		assertEquals(20, tree.lowerLeft.getIntValues().length);
		assertSame(tree.lowerLeft, tree.findNodeByOid(7));
		// The oid search also records where it found the feature: well 7 was the seventh to reach
		// the lower-left list, at index 6.
		assertEquals(6, tree.getFoundIndex());
		assertSame(tree, tree.findNodeOfFeature(road));
		Feature far = new Feature(new Point(80, 80), "far", 21);
		tree.insert(tree, far);
		// The point at (80, 80) settles in the upper-right child, and a search with its envelope
		// and oid finds that node.
		assertSame(tree.upperRight, tree.findNodeByEnvelope(new cn.braverex.gridgis.geometry.Envelope(79, 81, 79, 81), 21));

		Vector nodes = new Vector();
		tree.collectIntersecting(tree, new double[] { 60, 60, 70, 70 }, nodes);
		// The box 60..70 gives two nodes, with the upper-right child second. The lower-left child
		// spans only 0..50, so it cannot be one of them.
		assertEquals(2, nodes.size());
		assertSame(tree.upperRight, nodes.get(1));
		// x 120 lies outside the root's 0..100 extent, so insert refuses the feature and no node
		// holds oid 22.
		assertFalse(tree.insert(tree, new Feature(new Point(120, 5), "outside", 22)));
		assertNull(tree.findNodeByOid(22));
	}
}
