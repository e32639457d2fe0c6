/*
 * Exercises a WMSLayer's WFS side against a local WmsServer that answers from
 * stubs/wms/features.txt. The tests cover describing a feature type's fields, querying by
 * rectangle, point, line, polygon and circle, selecting at a point, and inserting, updating and
 * deleting through transactions. Each test gets a fresh server on a free port and a layer pointed
 * at it in connect, and stop shuts the server down afterwards. The helpers build a one-layer
 * query, turn a result into one comparable string, and wrap a single line as a multi-line shape.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import wms.WmsServer;

/**
 * WFS through a WMSLayer against the stand-in server over stubs/wms/features.txt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WFSTest {
	/** 400 px over 4000 km: a point query looks 6 px = 60 km about the point */
	private final DisplayTransformation trans = new DisplayTransformation(new Envelope(0, 400, 0, 400),
			new Envelope(-2e6, 2e6, -2e6, 2e6), new Envelope(-2e6, 2e6, -2e6, 2e6), 0, false);
	private WmsServer server;
	private WMSLayer layer;

	@Before
	public void connect() throws Exception {
		server = new WmsServer("stubs/wms/features.txt");
		// Port 0 lets the server take any free port, which start returns and the URL below uses,
		// so runs never clash on a fixed port.
		int port = server.start(0);
		layer = new WMSLayer("gis:roads", 0, 1e9f, true, true);
		layer.projection = "EPSG:3857";
		layer.setServerUrl("http://127.0.0.1:" + port + "/geoserver/wfs");
		layer.setNamespace("gis", "http://localhost/gis");
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private static QueryParam query(String layerName) {
		QueryParam query = new QueryParam();
		query.createAndAddQueryLayerParam(layerName);
		return query;
	}

	/** "type: name, name" */
	private static String names(GetFeatureResult result) {
		// A null result passes through, so a query with no hits can be checked with assertNull.
		if (result == null)
			return null;
		List<String> names = new ArrayList<>();
		// Only the first feature class is read, and value 1 is NAME because field 0 is the_geom,
		// as the first test checks; for example "roads: Main Rd".
		for (IFeature f : result.getFeatureClass(0).getFeatures())
			names.add(f.getValue(1));
		return result.getName(0) + ": " + String.join(", ", names);
	}

	private static MultiLineString lines(double... xy) {
		// A one-part MultiLineString is the shape the roads tests insert and update.
		MultiLineString lines = new MultiLineString(1, null);
		lines.setGeometry(0, new LineString(xy));
		return lines;
	}

	@Test
	public void readsTheFieldsAndQueriesByEachShape() {
		// setEditLayer fetches the type's description from the server and returns false for a type
		// it does not know, as rivers shows below.
		assertTrue(layer.setEditLayer("roads"));
		assertEquals("roads", layer.getEditLayer());
		assertEquals("the_geom", layer.getShapeFieldName());
		// The geometry type is compared as the layer's numeric code; lamps reports a different
		// code at the end of this test.
		assertEquals(12, layer.getGeometryType());
		assertEquals(Arrays.asList("the_geom", "NAME", "KIND"), Arrays.asList(layer.getFieldName(0), layer.getFieldName(1), layer.getFieldName(2)));
		assertFalse(layer.setEditLayer("rivers"));

		// Envelope takes minx, maxx, miny, maxy, as in trans, so this box is x -3.5e6..0 and y
		// 2.8e6..3.2e6.
		assertEquals("roads: Main Rd", names(layer.getFeatureByRect(new Envelope(-3.5e6, 0, 2.8e6, 3.2e6), query("roads"))));
		// A query that matches nothing yields null rather than an empty result.
		assertNull(layer.getFeatureByRect(new Envelope(-3.5e6, 0, 0, 1e6), query("roads")));
		// a point: a square of 12 px holding a point, crossing a line, or inside a polygon
		assertEquals("pois: Gate", names(layer.getFeatureByPoint(new Point(530000, 470000), query("pois"), trans)));
		// trans maps 10 km to a pixel, so the 12 px square around (0, -1040000) spans x
		// -60000..60000 and y -1100000..-980000.
		assertEquals("tracks: Rail", names(layer.getFeatureByPoint(new Point(0, -1040000), query("tracks"), trans)));
		assertEquals("blocks: A01", names(layer.getFeatureByPoint(new Point(1500000, 1500000), query("blocks"), trans)));
		assertNull(layer.getFeatureByPoint(new Point(1000000, 1000000), query("blocks"), trans));
		assertEquals("tracks: Rail, Path", names(layer.getFeatureByLine(new LineString(new double[] { -1.8e6, -1.5e6, 0, 0 }), query("tracks"))));
		Polygon square = new Polygon(new LinearRing(new double[] { 0, 0, 3e6, 0, 3e6, 3e6, 0, 3e6, 0, 0 }));
		assertEquals("pois: Gate, Tower", names(layer.getFeatureByPolygon(square, query("pois"))));
		assertEquals("pois: Gate", names(layer.getFeatureByCircle(new Point(600000, 600000), 300000, query("pois"))));
		QueryParam two = query("pois");
		two.createAndAddQueryLayerParam("blocks");
		// Two layer parameters in one query give one feature class each, hence a count of 2.
		assertEquals(2, layer.getFeatureByRect(new Envelope(0, 3e6, 0, 3e6), two).getCount());
		assertTrue(layer.setEditLayer("lamps"));
		assertEquals(8, layer.getGeometryType());
	}

	@Test
	public void selectsTheFeatureAtAPoint() {
		layer.setEditLayer("blocks");
		// select looks only in the edit layer set just above, using the same pixel-based square as
		// getFeatureByPoint.
		IFeature a01 = layer.select(new Point(1500000, 1500000), trans);
		assertEquals("A01", a01.getValue(1));
		assertEquals(1, a01.getOid());
		// with its hole
		assertEquals(1, ((Polygon) a01.getShape()).getNumInteriorRing());
		// The third vertex of the hole must read x 1200000, which shows that the interior ring is
		// parsed and not only the outer one.
		assertEquals(1200000, ((Polygon) a01.getShape()).getInteriorRing(0).getPoint(2).getX(), 0);

		// the geometry field of tracks is geom
		layer.setEditLayer("tracks");
		// selectWithLock answers from tracks after the edit layer changes, and the layer's feature
		// class becomes tracks too.
		IFeature path = layer.selectWithLock(new Point(-1500000, 0), trans);
		assertEquals("Path", path.getValue(1));
		assertEquals(2, path.getOid());
		assertEquals("tracks", layer.getFeatureClass().getName());
		assertNull(layer.selectWithLock(new Point(-1000000, 0), trans));
		// a decimal comma in the default locale
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("Rail", layer.selectWithLock(new Point(0, -1000000), trans).getValue(1));
		} finally {
			// The default locale is restored in finally, so a failed assertion cannot leave later
			// tests running under a decimal comma.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void theServerAppliesInsertsUpdatesAndDeletes() {
		// Both boxes span x -2e6..2e6. south spans y -3.2e6..-2.8e6 and holds a line at y -3e6,
		// and further spans y -3.7e6..-3.3e6 and holds a line at y -3.5e6.
		IEnvelope south = new Envelope(-2e6, 2e6, -3.2e6, -2.8e6), further = new Envelope(-2e6, 2e6, -3.7e6, -3.3e6);
		layer.setEditLayer("roads");
		// Value 0 is left empty because field 0 is the geometry field, which the shape supplies.
		assertTrue(layer.insertFeature(new Feature(lines(-1e6, -3e6, 1e6, -3e6), new String[] { "", "Lane", "lane" })));
		Feature lane = (Feature) layer.getFeatureByRect(south, query("roads")).getFeatureClass(0).getFeature(0);
		assertEquals("Lane", lane.getValue(1));
		// The server gives the inserted road the id 2, read back from the query rather than taken
		// from the local object.
		assertEquals(2, lane.getOid());

		// the queries keep the edit layer, also those on another layer
		assertEquals("pois: Gate", names(layer.getFeatureByCircle(new Point(600000, 600000), 300000, query("pois"))));
		assertNull(layer.getFeatureByRect(south, query("rivers")));
		// The envelope is recalculated and read before setShape, so before holds the old extent at
		// y -3e6 while the new shape moves to y -3.5e6.
		lane.getShape().recalcEnvelope();
		IEnvelope before = lane.getExtent();
		lane.setShape(lines(-1e6, -3.5e6, 1e6, -3.5e6));
		assertTrue(layer.updateFeature(lane, before));
		// The moved road is no longer in south, which shows that the server stored the new
		// geometry.
		assertNull(layer.getFeatureByRect(south, query("roads")));
		// The road is re-read from the server, so the value update starts from what the server
		// holds.
		lane = (Feature) layer.getFeatureByRect(further, query("roads")).getFeatureClass(0).getFeature(0);

		// a value with markup in it
		lane.setValue(1, "Back & <Lane>");
		// an empty value leaves its field as it is
		lane.setValue(2, "");
		// The name holds & and <, which must survive the XML request and come back unchanged in
		// the query below.
		assertTrue(layer.updateFeatureValues(lane));
		assertEquals("roads: Back & <Lane>", names(layer.getFeatureByRect(further, query("roads"))));

		assertTrue(layer.deleteFeature(lane));
		assertNull(layer.getFeatureByRect(further, query("roads")));
		// the server had nothing left to delete
		assertFalse(layer.deleteFeature(lane));
		// a server that indents its answer
		byte[] indented = ("<wfs:TransactionResponse xmlns:wfs=\"http://www.opengis.net/wfs\" version=\"1.1.0\">\n <wfs:TransactionSummary>\n"
				+ "  <wfs:totalInserted>0</wfs:totalInserted>\n  <wfs:totalUpdated>0</wfs:totalUpdated>\n  <wfs:totalDeleted>1</wfs:totalDeleted>\n"
				+ " </wfs:TransactionSummary>\n</wfs:TransactionResponse>\n").getBytes();
		// parseWFSTResult returns the total for the given transaction type, here 1 deleted, even
		// with whitespace between the elements.
		assertEquals(1, layer.parseWFSTResult(indented, WFSTransactionType.Delete));
	}

	@Test
	public void answersNothingWithoutItsServer() throws Exception {
		// a port nothing listens on
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The socket is bound on loopback and then closed, which leaves a port number that refuses
		// connections.
		socket.close();
		layer.setServerUrl("http://127.0.0.1:" + socket.getLocalPort() + "/geoserver/wfs");
		// url and drawnGrid are set directly, so getFeatureInfo has a map URL and drawn tiles
		// covering -4e6..4e6 to build its request from.
		layer.url = layer.WMSServerUrl;
		layer.drawnGrid = new TileLevel(-4e6, -4e6, 4e6, 4e6, 8e6, 8e6).queryTiles(new Envelope(-4e6, 4e6, -4e6, 4e6));
		// With no server, setEditLayer answers false and getFeatureInfo answers null, and neither
		// throws.
		assertFalse(layer.setEditLayer("roads"));
		assertNull(layer.getFeatureInfo(trans, 200, 200));
	}

	@Test
	public void readsAnAnswerOfUnknownLengthToItsEnd() throws Exception {
		// a server that streams 1.5 MB without a length, as GeoServer streams its features
		HttpServer streaming = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		streaming.createContext("/", exchange -> {
			// The request body is drained before answering, so the client finishes sending before
			// the response starts.
			exchange.getRequestBody().readAllBytes();
			// A length of 0 makes HttpServer send the body chunked, without Content-Length, so the
			// client must read until the stream ends.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[1500000]);
			exchange.close();
		});
		streaming.start();
		int port = streaming.getAddress().getPort();
		// fetchUrl and SendRequest must both return every one of the 1,500,000 bytes, not just a
		// first buffer.
		assertEquals(1500000, layer.fetchUrl("http://127.0.0.1:" + port + "/wfs", null).length);
		assertEquals(1500000, layer.SendRequest("127.0.0.1", port, null, null, "wfs", "<wfs:GetFeature/>", null, null).length);
		streaming.stop(0);
	}
}
