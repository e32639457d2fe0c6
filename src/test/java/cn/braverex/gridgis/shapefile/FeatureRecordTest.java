/*
 * Round-trips a FeatureRecord through toBytes and readFrom. The written record holds an index, a
 * non-ASCII layer name, and an old line feature with a null attribute. Reading it into a blank
 * record must use up every byte and restore each part.
 */
package cn.braverex.gridgis.shapefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geometry.LineString;

public class FeatureRecordTest {
	@Test
	public void recordReadsBackFromItsBytes() {
		Feature old = new Feature(new LineString(new double[] { 1, 2, 3, 4 }), new String[] { "主路", null });
		old.setOid(9);
		byte[] bytes = new FeatureRecord(NodeTracker.getInstance(), 3, "道路", old, null).toBytes();
		FeatureRecord read = new FeatureRecord(null, 0, null, null, null);
		// readFrom's result from offset 0 must equal the whole array's length, so nothing is left
		// unread.
		assertEquals(bytes.length, read.readFrom(bytes, 0));
		assertEquals(3, read.index);
		assertEquals("道路", read.layerName);
		assertEquals(9, read.oldFeature.getOid());
		assertArrayEquals(new String[] { "主路", null }, read.oldFeature.getValues());
		assertArrayEquals(new double[] { 1, 2, 3, 4 }, ((LineString) read.oldFeature.getShape()).getPoints(), 0);
		assertNull(read.newFeature);
	}
}
