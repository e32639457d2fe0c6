/*
 * Finds the vertex of a visible, selectable feature layer that lies under a screen pixel, and
 * draws the vertices of the feature it belongs to. getSnap walks the map's layers in index order
 * and each feature's parts and rings, converting every vertex to screen space and returning the
 * first one that touches the pixel. It leaves that feature's shape in currentGeometry and the
 * feature in snappedFeature. draw then marks each vertex of currentGeometry with a small green
 * dot. init must run first, since both methods use the mapControl and display transformation it
 * stores.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.gridMap.IMap;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;

public class SnapManager {
	/**
	 * Map-to-screen transformation cached by init; getSnap and draw both use it to compare and
	 * plot vertices in pixels.
	 */
	private IDisplayTransformation	displayTransformation;
	/**
	 * Feature whose vertex the last getSnap matched; null after a miss.
	 */
	private IFeature				snappedFeature;
	private ILayer					snappedLayer;
	/**
	 * Shape drawn by draw; getSnap sets it to the matched feature's shape, or to null when nothing
	 * matched.
	 */
	private IGeometry				currentGeometry	= null;
	private MapControl				mapControl;

	/**
	 * Draws nothing until a getSnap has matched. The paint's style is restored on exit, but its
	 * color is left green.
	 */
	public void draw(Canvas canvas, Paint paint) {
		if (currentGeometry == null) {
			return;
		}
		paint.setColor(Color.GREEN);
		Paint.Style save = paint.getStyle();
		paint.setStyle(Paint.Style.FILL);
		Point p1 = new Point();
		Point point = null;
		// Only the type codes handled below are drawn; any other geometry type draws no dots.
		switch (currentGeometry.getGeometryType()) {
		case 1: // point
			point = (Point) currentGeometry;
			// p1 is reused as the output for every vertex, so fromMapPoint writes fresh screen x
			// and y into it before each 4-pixel circle.
			displayTransformation.fromMapPoint(point, p1);
			canvas.drawCircle((float) p1.getX(), (float) p1.getY(), 4, paint);
			break;
		case 8: // multi point
			MultiPoint multiPoint = (MultiPoint) currentGeometry;
			int n = multiPoint.getNumGeometries();
			for (int i = 0; i < n; i++) {
				point = (Point) multiPoint.getGeometry(i);
				displayTransformation.fromMapPoint(point, p1);
				canvas.drawCircle((float) p1.getX(), (float) p1.getY(), 4,
						paint);
			}
			break;
		case 3: // line string
			LineString lineString = (LineString) currentGeometry;
			n = lineString.getNumPoints();
			for (int i = 0; i < n; i++) {
				point = (Point) lineString.getPoint(i);
				displayTransformation.fromMapPoint(point, p1);
				canvas.drawCircle((float) p1.getX(), (float) p1.getY(), 4,
						paint);
			}
			break;
		case 12: // multi line string
			MultiLineString multiLineString = (MultiLineString) currentGeometry;
			int m = multiLineString.getNumGeometries();
			for (int i = 0; i < m; i++) {
				lineString = (LineString) multiLineString.getGeometry(i);
				n = lineString.getNumPoints();
				for (int j = 0; j < n; j++) {
					point = (Point) lineString.getPoint(j);
					displayTransformation.fromMapPoint(point, p1);
					canvas.drawCircle((float) p1.getX(), (float) p1.getY(), 4,
							paint);
				}
			}
			break;
		case 5: // polygon
			Polygon polygon = (Polygon) currentGeometry;
			// The exterior ring is marked first, then each interior ring, so holes get dots too.
			LinearRing linearRing = (LinearRing) polygon.getExteriorRing();
			n = linearRing.getNumPoints();
			for (int i = 0; i < n; i++) {
				point = (Point) linearRing.getPoint(i);
				displayTransformation.fromMapPoint(point, p1);
				canvas.drawCircle((float) p1.getX(), (float) p1.getY(), 4,
						paint);
			}
			m = polygon.getNumInteriorRing();
			for (int i = 0; i < m; i++) {
				linearRing = (LinearRing) polygon.getInteriorRing(i);
				n = linearRing.getNumPoints();
				for (int j = 0; j < n; j++) {
					point = (Point) linearRing.getPoint(j);
					displayTransformation.fromMapPoint(point, p1);
					canvas.drawCircle((float) p1.getX(), (float) p1.getY(), 4,
							paint);
				}
			}
			break;
		case 10: // multi polygon
			// Each polygon of the multi polygon is handled like the single polygon case above.
			MultiPolygon multiPolygon = (MultiPolygon) currentGeometry;
			int s = multiPolygon.getNumGeometries();
			for (int i = 0; i < s; i++) {
				polygon = (Polygon) multiPolygon.getGeometry(i);
				linearRing = (LinearRing) polygon.getExteriorRing();
				n = linearRing.getNumPoints();
				for (int j = 0; j < n; j++) {
					point = (Point) linearRing.getPoint(j);
					displayTransformation.fromMapPoint(point, p1);
					canvas.drawCircle((float) p1.getX(), (float) p1.getY(), 4,
							paint);
				}
				m = polygon.getNumInteriorRing();
				for (int j = 0; j < m; j++) {
					linearRing = (LinearRing) polygon.getInteriorRing(j);
					n = linearRing.getNumPoints();
					for (int k = 0; k < n; k++) {
						point = (Point) linearRing.getPoint(k);
						displayTransformation.fromMapPoint(point, p1);
						canvas.drawCircle((float) p1.getX(), (float) p1.getY(),
								4, paint);
					}
				}
			}
			break;
		}
		paint.setStyle(save);
	}

	/**
	 * Takes screen pixel coordinates and returns the matched vertex in map coordinates, or null.
	 * Features are tested by layer index, then feature index, then part and vertex order. When
	 * vertices of several features sit on the pixel, the one reached first wins.
	 */
	public Point getSnap(int x, int y) {
		// The previous match is cleared first, so a miss leaves nothing stale.
		snappedLayer = null;
		snappedFeature = null;
		Point p1 = new Point(x, y);
		Point point = null;
		IMap map = mapControl.getMap();
		int n = map.getLayerCount(), u, t;
		// p2 receives each vertex's screen position and is reused across the whole scan.
		Point p2 = new Point();
		currentGeometry = null;
		for (int i = 0; i < n; i++) {
			ILayer layer = map.getLayer(i);
			// Layers that are hidden or are not feature layers are skipped, as are unselectable
			// ones below.
			if (layer instanceof IFeatureLayer && layer.getVisible()) {
				IFeatureLayer featureLayer = (IFeatureLayer) layer;
				if (featureLayer.getSelectable()) {
					IFeatureClass featureClass = featureLayer.getFeatureClass();
					int m = featureClass.getFeatureCount(), shapeType = featureClass
							.getShapeType();
					// Dispatch is on the feature class's shape type; a class whose type is not 1,
					// 3 or 5 yields no snap.
					switch (shapeType) {
					case 1: // point layer
						for (int k = 0; k < m; k++) {
							// currentGeometry holds each scanned shape, so on a hit it already is
							// the matched feature's geometry for draw.
							currentGeometry = featureClass.getFeature(k)
									.getShape();
							// A point layer may hold multi points; any other shape here is cast to
							// Point.
							if (currentGeometry instanceof MultiPoint) {
								MultiPoint multiPoint = (MultiPoint) currentGeometry;
								int s = multiPoint.getNumGeometries();
								for (int j = 0; j < s; j++) {
									point = (Point) multiPoint.getGeometry(j);
									displayTransformation.fromMapPoint(point,
											p2);
									// The test is made in screen space: p2 is the vertex on screen
									// and p1 the given pixel.
									if (p2.touches(p1)) {
										snappedFeature = featureClass
												.getFeature(k);
										// The map-space vertex is returned, not its screen copy
										// p2.
										return point;
									}
								}
							} else { 
					        	point = (Point)currentGeometry;
								displayTransformation.fromMapPoint(point, p2);
								if (p2.touches(p1)) {									
									snappedFeature = featureClass.getFeature(k);
									return point;
								}
							}							
						}
						break;
					case 3: // polyline layer
						for (int k = 0; k < m; k++) {
							currentGeometry = featureClass.getFeature(k)
									.getShape();
							// Multi line strings are scanned part by part; any other shape here is
							// cast to LineString.
							if (currentGeometry instanceof MultiLineString) {
					        	MultiLineString multiLineString = (MultiLineString)currentGeometry;
					        	int s = multiLineString.getNumGeometries();					    		
					        	for (int j = 0; j < s; j++) {
					        		LineString lineString = (LineString)multiLineString.getGeometry(j);
					        		u = lineString.getNumPoints();
					        		for (int l = 0; l < u; l++) {
					        			point = (Point) lineString.getPoint(l);
					                	displayTransformation.fromMapPoint(point, p2);
							        	if (p2.touches(p1)){
							        		snappedFeature = featureClass.getFeature(k);
							        		return point;
							        	}
					                }
					            }
					        } else {
				            	LineString lineString = (LineString)currentGeometry; 
				            	u = lineString.getNumPoints();
				                for (int j = 0; j < u; j++) {
				                	point = (Point) lineString.getPoint(j);			                  
				                	displayTransformation.fromMapPoint(point, p2);
						        	if (p2.touches(p1)) {
						        		snappedFeature = featureClass.getFeature(k);
						        		return point;
						        	}
				                }
					        }
						}
						break;
					case 5: // polygon layer
						for (int k = 0; k < m; k++) {
							currentGeometry = featureClass.getFeature(k)
									.getShape();
							// For polygons every ring's vertices are candidates, the exterior ring
							// before the interior rings of each part.
							if (currentGeometry instanceof MultiPolygon) {
								MultiPolygon multiPolygon = (MultiPolygon) currentGeometry;
								int s = multiPolygon.getNumGeometries();
								for (int j = 0; j < s; j++) {
									Polygon polygon = (Polygon) multiPolygon
											.getGeometry(j);
									LinearRing ring = (LinearRing) polygon.getExteriorRing();
				                    t = ring.getNumPoints();
			                    	for (int r = 0; r < t; r++) {
			                    		point = (Point) ring.getPoint(r);
		                                displayTransformation.fromMapPoint(point, p2);
								        if (p2.touches(p1)) {
								        	snappedFeature = featureClass.getFeature(k);
								        	return point;
								        }
			                        }
									int v = polygon.getNumInteriorRing();
			                    	for (int p = 0; p < v; p++) {
			                    		ring = (LinearRing) polygon.getInteriorRing(p);
			                    		u = ring.getNumPoints();
			                    		for (int q = 0; q < u; q++) {
			                    			point = (Point) ring.getPoint(q);
		                                    displayTransformation.fromMapPoint(point, p2);
								            if (p2.touches(p1)) {
								            	snappedFeature = featureClass.getFeature(k);
								            	return point;
								            }
		                                }
			                    	}
								}
							} else {
								Polygon polygon = (Polygon)currentGeometry;
								LinearRing ring = (LinearRing) polygon.getExteriorRing();
			                	t = ring.getNumPoints();
			                 	for (int j = 0; j < t; j++) {
			                 		point = (Point) ring.getPoint(j);
		                            displayTransformation.fromMapPoint(point, p2);
								    if (p2.touches(p1)){
								    	snappedFeature = featureClass.getFeature(k);
								    	return point;
								    }
			                    }
			                 	int v = polygon.getNumInteriorRing();
								for (int s = 0; s < v; s++) {
			                          ring = (LinearRing) polygon.getInteriorRing(s);
			                          u = ring.getNumPoints();
			                          for (int r = 0; r < u; r++) {
		            	            	point = (Point) ring.getPoint(r);
		            	               	displayTransformation.fromMapPoint(point, p2);
		            	               	if (p2.touches(p1)) {
		            	               		snappedFeature = featureClass.getFeature(k);
		            	               		return point;
		            	               	}
			                          }
				                }
			                }
						}
						break;
					}
				}
			}
		}
		// No vertex matched; clearing currentGeometry stops draw from marking the last scanned
		// feature.
		currentGeometry = null;
		return null;
	}

	/**
	 * Meaningful only after a getSnap that returned a point; null otherwise.
	 */
	public IFeature getSnappedFeature() {
		return snappedFeature;
	}

	public ILayer getSnappedLayer() {
		return null;
	}

	/**
	 * Must be called before draw or getSnap. The transformation is fetched once here, and later
	 * snaps use that same object.
	 */
	public void init(MapControl mapControl) {
		displayTransformation = mapControl.getDisplay()
				.getDisplayTransformation();
		this.mapControl = mapControl;
	}
}
