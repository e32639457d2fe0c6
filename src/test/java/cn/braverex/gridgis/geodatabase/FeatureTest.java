/*
 * Checks Feature's binary round trip, filtering in DynamicFeatureClass, removal and name-field
 * lookup in feature classes, and cloning a feature that has no shape. Each test builds its own
 * features in memory, with no Android runtime or data provider.
 */
package cn.braverex.gridgis.geodatabase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.ILinearRing;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

public class FeatureTest {
	@Test
	public void binaryFormReadsBackTheSameFeature() {
		// A two-part multipolygon whose first part has a hole, so the round trip must keep the
		// ring count of each part.
		MultiPolygon shape = new MultiPolygon(2, null);
		// The anonymous subclass sets interiorRings in its initializer, since the constructor used
		// takes only the exterior ring.
		shape.setGeometry(0, new Polygon(new LinearRing(new double[] { 0, 0, 10, 0, 10, 10, 0, 0 })) {
			{
				interiorRings = new ILinearRing[] { new LinearRing(new double[] { 4, 2, 6, 2, 6, 4, 4, 2 }) };
			}
		});
		shape.setGeometry(1, new Polygon(new LinearRing(new double[] { 20, 0, 30, 0, 30, 5, 20, 0 })));
		// The values include a non-ASCII string and a null, and both must read back unchanged.
		Feature feature = new Feature(shape, new String[] { "堆场", null, "7" });
		feature.setOid(42);
		byte[] bytes = feature.toBinary();

		Feature read = new Feature(null, null, 0);
		// fromBinary's result, reading from offset 0, must equal the written length, showing that
		// it consumed every byte.
		assertEquals(bytes.length, read.fromBinary(bytes, 0));
		assertEquals(42, read.getOid());
		assertArrayEquals(new String[] { "堆场", null, "7" }, read.getValues());
		MultiPolygon parts = (MultiPolygon) read.getShape();
		assertEquals(2, parts.getNumGeometries());
		Polygon first = (Polygon) parts.getGeometry(0);
		assertArrayEquals(new double[] { 0, 0, 10, 0, 10, 10, 0, 0 }, ((LineString) first.getExteriorRing()).getPoints(), 0);
		assertEquals(1, first.getNumInteriorRing());
		assertArrayEquals(new double[] { 4, 2, 6, 2, 6, 4, 4, 2 }, ((LineString) first.getInteriorRing(0)).getPoints(), 0);
		assertEquals(0, ((Polygon) parts.getGeometry(1)).getNumInteriorRing());
		// The extent is rebuilt from both parts; 30 is the second part's right edge.
		assertEquals(30, read.getExtent().getXMax(), 0);
	}

	@Test
	public void filterKeepsTheFeaturesInsideTheArea() {
		DynamicFeatureClass fc = new DynamicFeatureClass("wells", new String[] { "NAME" }, 1);
		Feature inside = new Feature(new Point(5, 5), "in", 1);
		Feature crossing = new Feature(new LineString(new double[] { -5, 5, 5, 5 }), "cross", 2);
		fc.addFeature(inside);
		fc.addFeature(crossing);
		fc.addFeature(new Feature(new Point(10, 5), "on the edge", 3));
		fc.addFeature(new Feature(new LineString(new double[] { 11, 0, 20, 20 }), "out", 4));
		// The 0..10 box keeps the inner point and the line crossing its left edge. It drops the
		// point at x 10 on the edge and the line that starts at x 11, and the kept features stay
		// in insertion order.
		fc.filterFeature(new Envelope(0, 10, 0, 10));
		assertEquals(2, fc.getFeatureCount());
		assertSame(inside, fc.getFeature(0));
		assertSame(crossing, fc.getFeature(1));
		fc.clearFilter();
		assertEquals(4, fc.getFeatureCount());
	}

	@Test
	public void classesCountWhatTheyHoldAndNameOnlyANameField() {
		FeatureClass fc = new FeatureClass(new String[] { "NAME" }, 1);
		Vector features = new Vector();
		features.add(new Feature(new Point(1, 1), "a", 1));
		features.add(new Feature(new Point(2, 2), "b", 2));
		fc.setFeatures(features);
		// The stored feature with oid 1 is removed, even though the argument is a different object
		// with no shape and no values.
		assertTrue(fc.remove(new Feature(null, null, 1)));
		assertEquals(1, fc.getFeatureCount());
		assertEquals("b", fc.getFeatures()[0].getName());
		assertEquals(1, fc.getFeatures().length);
		// Neither ID nor TEXT counts as a name field, so both classes report index -1.
		assertEquals(-1, new DynamicFeatureClass(new String[] { "ID" }, 1).getNameIndex());
		assertEquals(-1, new DynamicFeatureClass(new String[] { "TEXT" }).getNameIndex());
	}

	@Test
	public void cloneOfAFeatureWithoutGeometryKeepsItsValues() {
		// clone(true, true) gives a null shape back for a null shape instead of failing, and still
		// copies the values.
		IFeature copy = new Feature(null, new String[] { "a" }).clone(true, true);
		assertNull(copy.getShape());
		assertArrayEquals(new String[] { "a" }, copy.getValues());
	}
}
