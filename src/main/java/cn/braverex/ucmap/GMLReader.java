/*
 * Parses a byte buffer as XML and groups each WFS feature element into a DynamicFeatureClass keyed
 * by its element name. readAllGML3 walks featureMember and featureMembers wrappers and hands each
 * feature element to readFeature. readFeature turns the element's children into a value row and
 * any GML child into a geometry through geometry and coordinates. The first feature of a type
 * fixes that class's field list for all later ones.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geodatabase.DynamicFeatureClass;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geometry.GeometryCollection;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILinearRing;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a WFS feature collection in GML 3 into a feature class for each feature type. A class's
 * fields are the children of its first feature, the geometry's too, in their order; a feature's
 * values are the children's texts (the geometry's is its coordinates), its oid the number after the
 * last '.' of its gml:id. Polygons keep their exterior and interior rings.
 */
public final class GMLReader {
	/**
	 * Keyed by the feature element's local name, such as "roads" for an element app:roads.
	 */
	public Hashtable<String, DynamicFeatureClass> fClasses = new Hashtable<String, DynamicFeatureClass>();
	private byte[] data;
	private int length;

	/**
	 * Only data[0, length) is parsed; the array is kept without copying, so it must not change
	 * before readAllGML3.
	 */
	public GMLReader(byte[] data, int length) {
		this.data = data;
		this.length = length;
	}

	/**
	 * false when the data is no XML.
	 */
	public boolean readAllGML3() {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness getLocalName and getNamespaceURI return null, which
			// would break every lookup below.
			factory.setNamespaceAware(true);
			root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data, 0, length)).getDocumentElement();
		} catch (Exception e) {
			return false;
		}
		// Each featureMember wraps one feature, its first element child; each featureMembers wraps
		// many, all its element children.
		NodeList members = root.getElementsByTagNameNS("*", "featureMember");
		for (int i = 0; i < members.getLength(); i++)
			readFeature((Element) DomNodes.firstChild(members.item(i)));
		members = root.getElementsByTagNameNS("*", "featureMembers");
		for (int i = 0; i < members.getLength(); i++)
			for (Node n = DomNodes.firstChild(members.item(i)); n != null; n = DomNodes.nextSibling(n))
				readFeature((Element) n);
		return true;
	}

	private void readFeature(Element element) {
		if (element == null)
			return;
		String type = element.getLocalName();
		DynamicFeatureClass fClass = fClasses.get(type);
		IGeometry shape = null;
		int count = 0;
		// The first pass only counts element children so that the arrays can be sized before the
		// second pass fills them.
		for (Node n = DomNodes.firstChild(element); n != null; n = DomNodes.nextSibling(n))
			count++;
		String[] names = new String[count], values = new String[count];
		count = 0;
		for (Node n = DomNodes.firstChild(element); n != null; n = DomNodes.nextSibling(n), count++) {
			names[count] = n.getLocalName();
			values[count] = n.getTextContent().trim();
			Node child = DomNodes.firstChild(n);
			// A child whose own first element lies in a GML namespace holds the geometry; if
			// several do, the last one wins.
			if (child != null && child.getNamespaceURI() != null && child.getNamespaceURI().startsWith("http://www.opengis.net/gml"))
				shape = geometry((Element) child);
		}
		// A later feature with other children keeps this first feature's field list.
		if (fClass == null) {
			fClass = new DynamicFeatureClass(type, names, shape == null ? 0 : shape.getGeometryType());
			fClasses.put(type, fClass);
		}
		String[] fields = fClass.getFields();
		String[] row = new String[fields.length];
		// A field the feature lacks gets ""; for duplicate names the last value wins; names
		// outside the class are dropped.
		for (int i = 0; i < fields.length; i++) {
			row[i] = "";
			for (int j = 0; j < names.length; j++)
				if (names[j].equals(fields[i]))
					row[i] = values[j];
		}
		Feature feature = new Feature(shape, row);
		// For gml:id "roads.17" the oid is 17; the text after the last '.' must parse as an int.
		String id = element.getAttributeNS("http://www.opengis.net/gml", "id");
		if (id.length() == 0)
			id = element.getAttribute("fid");
		if (id.length() > 0)
			feature.setOid(Integer.parseInt(id.substring(id.lastIndexOf('.') + 1)));
		fClass.addFeature(feature);
	}

	private static IGeometry geometry(Element element) {
		String name = element.getLocalName();
		if (name.startsWith("Multi")) {
			// MultiCurve is read as lines; MultiSurface and any other Multi name fall to polygons.
			String part = name.equals("MultiPoint") ? "Point" : name.equals("MultiLineString") || name.equals("MultiCurve") ? "LineString" : "Polygon";
			NodeList parts = element.getElementsByTagNameNS("*", part);
			GeometryCollection multi = part.equals("Point") ? new MultiPoint(parts.getLength(), null)
					: part.equals("LineString") ? new MultiLineString(parts.getLength(), null) : new MultiPolygon(parts.getLength(), null);
			for (int i = 0; i < parts.getLength(); i++)
				multi.setGeometry(i, geometry((Element) parts.item(i)));
			return multi;
		}
		// Elements are searched among all descendants, so a polygon collects the posList of every
		// ring in document order.
		final NodeList list = element.getElementsByTagNameNS("*", name.equals("Point") ? "pos" : "posList");
		if (list.getLength() == 0)
			return null;
		double[] xy = coordinates(list.item(0));
		if (name.equals("Point"))
			return new Point(xy[0], xy[1]);
		if (name.equals("LineString"))
			return new LineString(xy);
		// the exterior ring comes first, then the interior rings
		return new Polygon(new LinearRing(xy)) {
			{
				if (list.getLength() > 1) {
					interiorRings = new ILinearRing[list.getLength() - 1];
					for (int i = 1; i < list.getLength(); i++)
						interiorRings[i - 1] = new LinearRing(coordinates(list.item(i)));
				}
			}
		};
	}

	private static double[] coordinates(Node node) {
		// Text "1 2  3 4" gives {1, 2, 3, 4}, flat x, y pairs.
		String[] numbers = node.getTextContent().trim().split("\\s+");
		double[] xy = new double[numbers.length];
		for (int i = 0; i < xy.length; i++)
			xy[i] = Double.parseDouble(numbers[i]);
		return xy;
	}
}
