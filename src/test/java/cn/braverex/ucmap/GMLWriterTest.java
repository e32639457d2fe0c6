/*
 * Checks the GML 3 text that GMLWriter.toGML3 produces. It covers one geometry per type, each
 * called with its matching type code, and then a feature: the shape field's element holding the
 * geometry, followed by one element per non-empty value. The expected strings show coordinates
 * with six decimals, and a srsName attribute only on the outermost element, never on nested
 * members. The last test switches the default locale to German and restores it in a finally block,
 * so later tests run under the locale they started with.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import org.junit.Test;

import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

public class GMLWriterTest {
	/**
	 * The srsName attribute written for "EPSG:3857", spelled with its leading space so it can be
	 * spliced straight after an element name.
	 */
	private static final String S = " srsName=\"EPSG:3857\"";

	@Test
	public void writesEachGeometryTypeAsGml3() {
		Point point = new Point(1.5, 2);
		LineString line = new LineString(new double[] { 0, 0, 3, 4 });
		Polygon square = new Polygon(new LinearRing(new double[] { 0, 0, 1, 0, 1, 1, 0, 0 }));
		MultiLineString lines = new MultiLineString(2, null);
		lines.setGeometry(0, line);
		lines.setGeometry(1, new LineString(new double[] { 5, 5, 6, 6 }));
		MultiPolygon squares = new MultiPolygon(1, null);
		squares.setGeometry(0, square);
		String ring = "<gml:exterior><gml:LinearRing><gml:posList>0.000000 0.000000 1.000000 0.000000 1.000000 1.000000 0.000000 0.000000</gml:posList></gml:LinearRing></gml:exterior>";
		String posList = "<gml:posList>0.000000 0.000000 3.000000 4.000000</gml:posList>";

		// The third argument is the type code matching the geometry, as used here: 1 for a point,
		// 3 for a line, 5 for a polygon, 12 for a multi line and 10 for a multi polygon.
		assertEquals("<gml:Point" + S + "><gml:pos>1.500000 2.000000</gml:pos></gml:Point>", GMLWriter.toGML3(point, "EPSG:3857", 1));
		assertEquals("<gml:LineString" + S + ">" + posList + "</gml:LineString>", GMLWriter.toGML3(line, "EPSG:3857", 3));
		assertEquals("<gml:Polygon" + S + ">" + ring + "</gml:Polygon>", GMLWriter.toGML3(square, "EPSG:3857", 5));
		assertEquals("<gml:MultiLineString" + S + "><gml:lineStringMember><gml:LineString>" + posList
				+ "</gml:LineString></gml:lineStringMember><gml:lineStringMember><gml:LineString><gml:posList>5.000000 5.000000 6.000000 6.000000</gml:posList></gml:LineString></gml:lineStringMember></gml:MultiLineString>",
				GMLWriter.toGML3(lines, "EPSG:3857", 12));
		assertEquals("<gml:MultiSurface" + S + "><gml:surfaceMember><gml:Polygon>" + ring + "</gml:Polygon></gml:surfaceMember></gml:MultiSurface>",
				GMLWriter.toGML3(squares, "EPSG:3857", 10));
		// y before x for a latitude-first reference system
		assertEquals("<gml:Point" + S + "><gml:pos>2.000000 1.500000</gml:pos></gml:Point>", GMLWriter.toGML3(point, "EPSG:3857", 1, true));
		// a geometry of another type than asked gives nothing
		assertNull(GMLWriter.toGML3(point, "EPSG:3857", 3, false));
		// With the same mismatched code but the axis-swap flag set, the four-argument form returns
		// an empty string rather than null.
		assertEquals("", GMLWriter.toGML3(point, "EPSG:3857", 3, true));
	}

	@Test
	public void aFeatureIsItsShapeFieldThenItsNonEmptyValues() {
		// Values pair with the field names by position, including the shape field's own slot; the
		// empty slots of the_geom and KIND write no element, so only NAME follows the geometry.
		Feature gate = new Feature(new Point(1.5, 2), new String[] { "", "Gate", "" });
		assertEquals("<the_geom><gml:Point" + S + "><gml:pos>1.500000 2.000000</gml:pos></gml:Point></the_geom><NAME>Gate</NAME>",
				GMLWriter.toGML3(new Vector(Arrays.asList("the_geom", "NAME", "KIND")), gate, "the_geom", "EPSG:3857", 1, false));
	}

	@Test
	public void aFeatureKeepsMarkupInItsValuesAsTextAndADecimalPointInAnyLocale() {
		Locale locale = Locale.getDefault();
		// Under the German locale a default-formatted double would show a decimal comma, so the
		// expected "1.500000" shows coordinates are formatted independently of the default locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			Feature gate = new Feature(new Point(1.5, 2), new String[] { "", "Gate <A&B>" });
			assertEquals("<the_geom><gml:Point" + S + "><gml:pos>1.500000 2.000000</gml:pos></gml:Point></the_geom><NAME>Gate &lt;A&amp;B&gt;</NAME>",
					GMLWriter.toGML3(new Vector(Arrays.asList("the_geom", "NAME")), gate, "the_geom", "EPSG:3857", 1, false));
		} finally {
			// Restores the locale even when the assertion fails, so the German setting cannot leak
			// into other tests.
			Locale.setDefault(locale);
		}
	}
}
