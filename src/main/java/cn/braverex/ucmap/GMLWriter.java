/*
 * Turns gridgis geometries into GML 3 fragments held in strings, and turns features into a
 * feature-type element followed by one element per attribute. Each geometry converter first checks
 * that the geometry's own type code equals the requested one. It then switches on that code to
 * pick the cast and builds the XML by concatenation, writing each coordinate with %f under
 * Locale.US. toGML3 writes X then Y and toGML3Reverse writes Y then X. The four-argument toGML3
 * picks between them with swapAxes, and the feature overload calls that one. All methods are
 * static and share no state.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

import java.util.Locale;
import java.util.Vector;

public final class GMLWriter {
	/**
	 * The geometry's type code must equal geometryType, or null comes back. That code alone picks
	 * the cast, so codes 1, 3, 5, 12 and 10 must belong to Point, LineString, Polygon,
	 * MultiLineString and MultiPolygon. A code with no case also gives null.
	 */
	public final static String toGML3(IGeometry geo, String srsName, int geometryType) {
		String gmlKey = null;
		if(geo.getGeometryType()!=geometryType) return null;
		switch (geo.getGeometryType()) {
			case 1:
				Point pt = (Point) geo;
				// Locale.US keeps the decimal separator a dot whatever the device locale, and %f
				// gives six decimals. For example, the point (1.5, 2) is written as "1.500000
				// 2.000000".
				gmlKey = String.format(Locale.US, "<gml:Point srsName=\"%s\"><gml:pos>%f %f</gml:pos></gml:Point>", srsName,
						pt.getX(), pt.getY());
				break;
			case 3:
				LineString ls = (LineString) geo;
				// No locale is needed here because only srsName is formatted.
				gmlKey = String.format("<gml:LineString srsName=\"%s\"><gml:posList>",
						srsName);
				int size = ls.getNumPoints();
				
				// Each pair is followed by a space, and the substring after the loop drops the
				// last one. For example, points (0,0) and (1,1) give "0.000000 0.000000 1.000000
				// 1.000000".
				for(int i=0;i<size;i++){
					IPoint pt1 = ls.getPoint(i);
					String str = String.format(Locale.US, "%f %f ", pt1.getX(), pt1.getY());
					
					gmlKey = gmlKey+str;
				}
				gmlKey= gmlKey.substring(0, gmlKey.length()-1);
				gmlKey = gmlKey+"</gml:posList></gml:LineString>";
				break;
			case 5:
				Polygon polygon = (Polygon) geo;
				gmlKey = String.format("<gml:Polygon srsName=\"%s\"><gml:exterior><gml:LinearRing><gml:posList>",
						srsName);
				// The exterior ring is written before any interior rings, which is the element
				// order of a GML Polygon.
				LinearRing outerRing = (LinearRing)polygon.getExteriorRing();
				int numPointsO = outerRing.getNumPoints();
				for(int i=0;i<numPointsO;i++){
					IPoint pt1 = outerRing.getPoint(i);
					String str = String.format(Locale.US, "%f %f ", pt1.getX(), pt1.getY());
					
					gmlKey = gmlKey+str;
				}
				gmlKey= gmlKey.substring(0, gmlKey.length()-1);
				gmlKey = gmlKey+"</gml:posList></gml:LinearRing></gml:exterior>";
				// Each interior ring gets its own gml:interior element, with the same step that
				// trims the trailing space.
				int numInteriorRings = polygon.getNumInteriorRing();
				for(int i=0;i<numInteriorRings;i++){
					gmlKey +="<gml:interior><gml:LinearRing><gml:posList>";
					LinearRing interiorRing = (LinearRing)polygon.getInteriorRing(i);
					int numPointsI = interiorRing.getNumPoints();
					for(int j=0;j<numPointsI;j++){
						IPoint pt2 = interiorRing.getPoint(j);
						String str = String.format(Locale.US, "%f %f ", pt2.getX(), pt2.getY());
						
						gmlKey=gmlKey+str;
					}
					gmlKey= gmlKey.substring(0, gmlKey.length()-1);
					gmlKey = gmlKey+"</gml:posList></gml:LinearRing></gml:interior>";
				}
				gmlKey+="</gml:Polygon>";
				break;
			case 12:				
				// Only the outer MultiLineString element carries srsName. Each member line is
				// wrapped in a gml:lineStringMember with no srsName of its own.
				MultiLineString mls = (MultiLineString) geo;
				gmlKey = String.format("<gml:MultiLineString srsName=\"%s\">",
						srsName);
				int numMLS = mls.getNumGeometries();
				
				for(int i=0;i<numMLS;i++){
					gmlKey = gmlKey+"<gml:lineStringMember><gml:LineString><gml:posList>";
					LineString line = (LineString) mls.getGeometry(i);
					int mSize = line.getNumPoints();
					
					for(int j=0;j<mSize;j++){
						IPoint pt1 = line.getPoint(j);
						String str = String.format(Locale.US, "%f %f ", pt1.getX(), pt1.getY());
						
						gmlKey = gmlKey+str;
					}
					gmlKey= gmlKey.substring(0, gmlKey.length()-1);
					gmlKey = gmlKey+"</gml:posList></gml:LineString></gml:lineStringMember>";
				}
				gmlKey = gmlKey+"</gml:MultiLineString>";
				break;
			case 10:
				// A MultiPolygon is written as a gml:MultiSurface with one gml:surfaceMember per
				// polygon. Each member polygon is built the same way as in case 5, but without its
				// own srsName.
				MultiPolygon mpolygon = (MultiPolygon) geo;
				gmlKey = String.format("<gml:MultiSurface srsName=\"%s\">",
						srsName);
				int mPolygon = mpolygon.getNumGeometries();
				for(int i=0;i<mPolygon;i++){					
					gmlKey = gmlKey+"<gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList>";
					Polygon mpolygon1 = (Polygon) mpolygon.getGeometry(i);
					LinearRing outerRing1 = (LinearRing)mpolygon1.getExteriorRing();
					int numPointsO1 = outerRing1.getNumPoints();
					for(int j=0;j<numPointsO1;j++){
						IPoint pt1 = outerRing1.getPoint(j);
						String str = String.format(Locale.US, "%f %f ", pt1.getX(), pt1.getY());
						gmlKey = gmlKey+str;
					}
					gmlKey= gmlKey.substring(0, gmlKey.length()-1);
					gmlKey = gmlKey+"</gml:posList></gml:LinearRing></gml:exterior>";
					int numInteriorRings1 = mpolygon1.getNumInteriorRing();
					for(int ii=0;ii<numInteriorRings1;ii++){
						gmlKey +="<gml:interior><gml:LinearRing><gml:posList>";
						LinearRing interiorRing = (LinearRing)mpolygon1.getInteriorRing(ii);
						int numPointsI = interiorRing.getNumPoints();
						for(int j=0;j<numPointsI;j++){
							IPoint pt2 = interiorRing.getPoint(j);
							String str = String.format(Locale.US, "%f %f ", pt2.getX(), pt2.getY());
							
							gmlKey=gmlKey+str;
						}
						gmlKey= gmlKey.substring(0, gmlKey.length()-1);
						gmlKey = gmlKey+"</gml:posList></gml:LinearRing></gml:interior>";
					}
					gmlKey+="</gml:Polygon></gml:surfaceMember>";
				}
				gmlKey = gmlKey+"</gml:MultiSurface>";
				break;
			case 8:
				// this type produces no GML
				break;
			default:
				return null;
			}
		// For type 8 the value is still null here, because no case assigned it.
		return gmlKey;
	}
	/**
	 * With swapAxes true, coordinates are written Y before X. On rejection the plain path returns
	 * null and the reversed path returns "".
	 */
	public final static String toGML3(IGeometry geo, String srsName, int geometryType, boolean swapAxes) {
		String gmlKey = "";
		// Both branches get the same arguments. Only the axis order and the value returned on
		// rejection differ.
		if (swapAxes) {
			gmlKey = toGML3Reverse(geo, srsName, geometryType);
		} else {
			gmlKey = toGML3(geo, srsName, geometryType);
		}
		return gmlKey;
	}
	/**
	 * vField holds field names at the same indexes as fea.getValues(), so field i names value i.
	 * The feature's shape type must equal geometryType, or "" is returned before anything is
	 * built.
	 */
	public final static String toGML3(Vector vField, IFeature fea, String featureType, String srsName, int geometryType, boolean swapAxes) {
		String gmlStr = "";
		IGeometry geo = fea.getShape();
		if (geo.getGeometryType()!=geometryType) return "";
		// featureType is used as the element name as it stands, with no escaping.
		String tablenamestart = String.format("<%s>", featureType);
		gmlStr = gmlStr + tablenamestart;
		String geoGml = toGML3(geo,  srsName, geometryType, swapAxes);//几何图形
		// Type 8 gives null on the plain path and "" on the reversed one; both add nothing.
		gmlStr = gmlStr + (geoGml == null ? "" : geoGml);

		String tablenameend = String.format("</%s>", featureType);
		// The attribute elements are appended after this closing tag, so in the string they follow
		// the feature element rather than sit inside it. For example, featureType "road" with
		// field NAME = "A&B" gives "<road>...</road><NAME>A&amp;B</NAME>".
		gmlStr = gmlStr + tablenameend;
		if (fea.getValues()!=null) {
			// The loop runs over vField's size and reads each value at the same index.
			int valCount = vField.size();	
			for (int i=0; i<valCount; i++) {					
				// A value that is empty or starts with a NUL character writes no element at all.
				if (!fea.getValues()[i].isEmpty() && fea.getValues()[i].charAt(0)!='\0') {
					// A field whose name equals featureType is skipped, so no attribute element
					// reuses the feature's element name.
					if (!((String)vField.get(i)).equals(featureType)) {
						// The value is text content, so its markup characters are escaped.
						String fieldValue = String.format("<%s>%s</%s>", vField.get(i), fea.getValues()[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"), vField.get(i));
						gmlStr = gmlStr + fieldValue;	
					}
				}
			}
		}
		return gmlStr;
	}
	/**
	 * Mirrors the plain converter but writes each pair as Y then X. For example, the point (1.5,
	 * 2) gives "2.000000 1.500000". A type mismatch or an unknown code returns "" instead of null.
	 */
	public final static String toGML3Reverse(IGeometry geo, String srsName, int geometryType) {
		if(geo.getGeometryType()!=geometryType) return "";
		String gmlKey = "";
		switch (geo.getGeometryType()) {
		case 1:
			Point pt = (Point) geo;
			gmlKey = String.format(Locale.US, "<gml:Point srsName=\"%s\"><gml:pos>%f %f</gml:pos></gml:Point>", srsName,
					pt.getY(), pt.getX());
			break;
		case 3:
			LineString ls = (LineString) geo;
			gmlKey = String.format("<gml:LineString srsName=\"%s\"><gml:posList>",
					srsName);
			int size = ls.getNumPoints();
				
			for(int i=0;i<size;i++){
				IPoint pt1 = ls.getPoint(i);
				String str = String.format(Locale.US, "%f %f ", 
											pt1.getY(), pt1.getX());
				
				gmlKey = gmlKey+str;
			}
			// This drops the trailing space after the last pair, as in the plain converter.
			gmlKey= gmlKey.substring(0, gmlKey.length()-1);
			gmlKey = gmlKey+"</gml:posList></gml:LineString>";
			break;
		case 5:
			Polygon polygon = (Polygon) geo;
			gmlKey = String.format("<gml:Polygon srsName=\"%s\"><gml:exterior><gml:LinearRing><gml:posList>",
					srsName);
			LinearRing outerRing = (LinearRing)polygon.getExteriorRing();
			int numPointsO = outerRing.getNumPoints();
			for(int i=0;i<numPointsO;i++){
				IPoint pt1 = outerRing.getPoint(i);
				String str = String.format(Locale.US, "%f %f ", 
											 pt1.getY(), pt1.getX());
				
				gmlKey = gmlKey+str;
			}
			gmlKey= gmlKey.substring(0, gmlKey.length()-1);
			gmlKey = gmlKey+"</gml:posList></gml:LinearRing></gml:exterior>";
			int numInteriorRings = polygon.getNumInteriorRing();
			for(int i=0;i<numInteriorRings;i++){
				gmlKey +="<gml:interior><gml:LinearRing><gml:posList>";
				LinearRing interiorRing = (LinearRing)polygon.getInteriorRing(i);
				int numPointsI = interiorRing.getNumPoints();
				for(int j=0;j<numPointsI;j++){
					IPoint pt2 = interiorRing.getPoint(j);
					String str = String.format(Locale.US, "%f %f ",
												 pt2.getY(), pt2.getX());
					
					gmlKey=gmlKey+str;
				}
				gmlKey= gmlKey.substring(0, gmlKey.length()-1);
				gmlKey = gmlKey+"</gml:posList></gml:LinearRing></gml:interior>";
			}
			gmlKey+="</gml:Polygon>";
			break;
		case 12:				
			MultiLineString mls = (MultiLineString) geo;
			gmlKey = String.format("<gml:MultiLineString srsName=\"%s\">",
					srsName);
			int numMLS = mls.getNumGeometries();
				
			for(int i=0;i<numMLS;i++){
				gmlKey = gmlKey+"<gml:lineStringMember><gml:LineString><gml:posList>";
				LineString line = (LineString) mls.getGeometry(i);
				int mSize = line.getNumPoints();
					
				for(int j=0;j<mSize;j++){
					IPoint pt1 = line.getPoint(j);
					String str = String.format(Locale.US, "%f %f ",
												 pt1.getY(), pt1.getX());
					
					gmlKey = gmlKey+str;
				}
				gmlKey= gmlKey.substring(0, gmlKey.length()-1);
				gmlKey = gmlKey+"</gml:posList></gml:LineString></gml:lineStringMember>";
			}
			gmlKey = gmlKey+"</gml:MultiLineString>";
			break;
		case 10:
			MultiPolygon mpolygon = (MultiPolygon) geo;
			gmlKey = String.format("<gml:MultiSurface srsName=\"%s\">",
					srsName);
			int mPolygon = mpolygon.getNumGeometries();
			for(int i=0;i<mPolygon;i++){					
				gmlKey = gmlKey+"<gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList>";
				Polygon mpolygon1 = (Polygon) mpolygon.getGeometry(i);
				LinearRing outerRing1 = (LinearRing)mpolygon1.getExteriorRing();
				int numPointsO1 = outerRing1.getNumPoints();
				for(int j=0;j<numPointsO1;j++){
					IPoint pt1 = outerRing1.getPoint(j);
					String str = String.format(Locale.US, "%f %f ", 
												 pt1.getY(), pt1.getX());
					gmlKey = gmlKey+str;
				}
				gmlKey= gmlKey.substring(0, gmlKey.length()-1);
				gmlKey = gmlKey+"</gml:posList></gml:LinearRing></gml:exterior>";
				int numInteriorRings1 = mpolygon1.getNumInteriorRing();
				for(int ii=0;ii<numInteriorRings1;ii++){
					gmlKey +="<gml:interior><gml:LinearRing><gml:posList>";
					LinearRing interiorRing = (LinearRing)mpolygon1.getInteriorRing(ii);
					int numPointsI = interiorRing.getNumPoints();
					for(int j=0;j<numPointsI;j++){
						IPoint pt2 = interiorRing.getPoint(j);
						String str = String.format(Locale.US, "%f %f ",
													 pt2.getY(), pt2.getX());
						
						gmlKey=gmlKey+str;
					}
					gmlKey= gmlKey.substring(0, gmlKey.length()-1);
					gmlKey = gmlKey+"</gml:posList></gml:LinearRing></gml:interior>";
				}
				gmlKey+="</gml:Polygon></gml:surfaceMember>";
			}
			gmlKey = gmlKey+"</gml:MultiSurface>";
			break;
		case 8:
			// this type produces no GML
			break;
		default:
			return "";
		}
		// For type 8 this returns "", because gmlKey starts out empty.
		return gmlKey;
	}
}
