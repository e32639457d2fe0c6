/*
 * Renders geometries and labels onto an Android Canvas with one shared Paint, turning map
 * coordinates into screen pixels through two transformations. The DisplayTransformation handles
 * single points and envelopes. The NewDisplayTransformation, refreshed from it by beginDraw, turns
 * line strings into count-prefixed float arrays that every path-building method reads. Label
 * placement avoids overlap by asking the ScreenGrid whether a box is taken and marking each box it
 * uses; the grid and the label bounds exist only after setDisplayTransformation has run. Labels
 * placed by the table-keyed label method are kept in labelTables, so clearGrid with an offset can
 * shift, redraw or drop them after the view moves.
 */
package cn.braverex.gridgis.display;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.indexing.GridID;
import cn.braverex.gridgis.indexing.ScreenGrid;
import cn.braverex.gridgis.util.Image;
import cn.braverex.gridgis.util.LineStyle;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public final class Display implements IDisplay {
	/**
	 * Read only by the constructor, so a change affects Displays created afterwards, not existing
	 * ones.
	 */
	public static int DEFAULT_FONT_SIZE = 16;
	/**
	 * Static, so shared by every Display; the only reader is the SVG polygon fill, which
	 * translates its repeating bitmap pattern by (OffsetX, OffsetY) pixels.
	 */
	public static int OffsetY = 0;
	public static int OffsetX = 0;
	
	/**
	 * Target of all drawing except DrawPolyline(IPoint[], Canvas, ...), which draws into the
	 * canvas it is given; labelFeatureClass swaps this field temporarily.
	 */
	private Canvas canvas;
	/**
	 * Single Paint used by every draw call; each method sets the attributes it needs and leaves
	 * the rest as it found them, so for example the STROKE style left by DrawPolyline is still set
	 * for the next caller that does not reset it.
	 */
	private Paint paint;
	
	/**
	 * Device frame size in pixels, copied from the maximum of the transformation's device frame in
	 * setDisplayTransformation; clipPolyline and the label bounds use it.
	 */
	private int deviceWidth;
	private int deviceHeight;
	/**
	 * Inner label bounds, inset by half a label size from each screen edge; clearGrid with an
	 * offset uses them to tell whether a stored label lay wholly on screen before the shift.
	 * Example: labelSize 16 on a 480 by 800 device gives minX = minY = 8, maxX = 472 and maxY =
	 * 792.
	 */
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	/**
	 * Outer bounds, grown by half a label size beyond the screen; a shifted label is redrawn only
	 * if its box still reaches into this area. With labelSize 16 on 480 by 800 they span -8 to 488
	 * horizontally and -8 to 808 vertically.
	 */
	private int gridLeft;
	private int gridRight;
	private int gridTop;
	private int gridBottom;
	
	private DisplayTransformation displayTransformation;
	/**
	 * Occupancy grid for label placement; it is created only in setDisplayTransformation, so that
	 * call must come before any labelling, fillGrid or clearGrid call.
	 */
	private ScreenGrid screenGrid;
	
	/**
	 * Per-draw copy of the transformation, reloaded by beginDraw; toScreenPoints, toScreenPlain
	 * and toScreenRotated use the state from the last beginDraw, not later changes to
	 * displayTransformation.
	 */
	private NewDisplayTransformation newDisplayTransformation;
	
	/**
	 * Holds up to 100 pending paths for the batch methods; pathCount is the next free slot and
	 * returns to 0 whenever the buffer is drawn.
	 */
	private Path[] pathBuffer = new Path[100];
	private int pathCount = 0;
	/**
	 * Pending x,y pairs for batched lines that reduce to a single screen point; pointCount counts
	 * floats, not points, so 2000 floats hold 1000 points.
	 */
	private float[] pointBuffer = new float[2000];
	private int pointCount = 0;
	
	/**
	 * Scratch output point reused by fillGrid to avoid an allocation per feature; its contents are
	 * overwritten on every use.
	 */
	private IPoint tmpPoint = new Point();
	
	/**
	 * Maps a table number (autoboxed) to a Hashtable from feature oid to the LabelEntry placed for
	 * it. Entries are added only by label with a table argument, and clearGrid with an offset
	 * shifts, redraws or removes them.
	 */
	private Hashtable labelTables = new Hashtable();
	
	/**
	 * Side of one label character cell in pixels; placement boxes, character spacing and both sets
	 * of bounds derive from it.
	 */
	private int labelSize;
	/**
	 * Number of grid index steps between successive characters of a line label; it equals
	 * labelSize wherever it is set.
	 */
	private int labelSpacing;
	/**
	 * A quarter of labelSize; it separates the two lines of a stacked label and shifts single-line
	 * baselines.
	 */
	private int labelPadding;
	private int labelColor;
	private int labelShadowColor = Color.WHITE;
	/**
	 * A value of 2 places point labels centred below the point; any other value tries the right
	 * side first, then the left.
	 */
	private int labelLocation = 0;
	
	/**
	 * The transformation is cast to DisplayTransformation, so any other IDisplayTransformation
	 * implementation throws ClassCastException here. The label metrics and screenGrid stay unset
	 * until setDisplayTransformation is called.
	 */
	public Display(Canvas canvas, IDisplayTransformation displayTransformation) {
		this.canvas = canvas;
		this.displayTransformation = (DisplayTransformation)displayTransformation;
		
		paint = new Paint(0);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL);
		// setFlags replaces the whole flag set, leaving anti-aliasing as the only flag.
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(DEFAULT_FONT_SIZE);
		
		newDisplayTransformation = new NewDisplayTransformation();
	}

	/**
	 * Copies color, width and STROKE style from a line symbol into the shared paint; null and
	 * non-line symbols leave the paint as it was. The batch methods draw with the paint as it
	 * stands and never read their symbol argument, so this is what gives a batch its color and
	 * width.
	 */
	void applyLinePaint(ISymbol symbol) {
		if (symbol == null) return;
		if (symbol instanceof ILineSymbol) {
			ILineSymbol lineSymbol = (ILineSymbol)symbol;
			paint.setColor(lineSymbol.getColor());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(lineSymbol.getWidth());
		}
	}

	/**
	 * Queues one line string, or each member of a multi line string by recursion, for a combined
	 * draw, using toScreenPlain for the screen coordinates. Lines of two or more screen points
	 * become a Path in pathBuffer; shorter ones add their single point to pointBuffer. Nothing
	 * appears until a buffer fills or flushBatch runs. Example: 250 line strings draw as merged
	 * paths after the 100th and the 200th, and the last 50 wait for flushBatch.
	 */
	final void batchPolyline(IGeometry geometry, ILineSymbol lineSymbol) {
		// 12: multi line string
		if (geometry.getGeometryType() == 12) {
			MultiLineString mpl = (MultiLineString)geometry;
			for (int i=0; i<mpl.getNumGeometries(); i++) {
				batchPolyline(mpl.getGeometry(i), lineSymbol);
			}
			return;
		}
		LineString ls = (LineString)geometry;
		float[] coords = newDisplayTransformation.toScreenPlain(ls);
		// The first array element is the point count stored as a float, so it is cast before
		// comparing.
		if ((int)coords[0] > 1) {
			android.graphics.Path path = new android.graphics.Path();
			path.moveTo(coords[1], coords[2]);
			for (int i=1; i<(int)coords[0]; i++) {
				path.lineTo(coords[i*2+1], coords[i*2+2]);
			}

			pathBuffer[pathCount++] = path;
			
			// pathCount reaches 100 exactly when this test passes, so the 100-slot array is never
			// written past its end; the 100 paths are merged into one Path and drawn with a single
			// drawPath call.
			if (pathCount > 99) {
				android.graphics.Path npath = new android.graphics.Path();
				for (int i=0; i<pathCount; i++) {
					npath.addPath(pathBuffer[i]);
					// Clearing the slot drops the reference to the path once it has been drawn.
					pathBuffer[i] = null;
				}
				canvas.drawPath(npath, paint);
				pathCount = 0;
			}
			
		}
		else {
			// Adds one x,y pair, so pointCount grows by two and the flush test below fires at
			// 2000, exactly when the buffer is full.
			pointBuffer[pointCount++] = coords[1];
			pointBuffer[pointCount++] = coords[2];
			if (pointCount > 1999) {
				canvas.drawPoints(pointBuffer, 0, pointCount, paint);
				pointCount = 0;
			}
		}
		
	}

	/**
	 * Same queuing as batchPolyline but with coordinates from toScreenRotated. Both methods share
	 * the same buffers, so mixing them before flushBatch draws all their paths in one call with
	 * one paint.
	 */
	final void batchAlternatePolyline(IGeometry geometry, ILineSymbol lineSymbol) {
		if (geometry.getGeometryType() == 12) {
			MultiLineString mpl = (MultiLineString)geometry;
			for (int i=0; i<mpl.getNumGeometries(); i++) {
				batchAlternatePolyline(mpl.getGeometry(i), lineSymbol);
			}
			return;
		}
		LineString ls = (LineString)geometry;
		float[] coords = newDisplayTransformation.toScreenRotated(ls);
		if ((int)coords[0] > 1) {
			android.graphics.Path path = new android.graphics.Path();
			path.moveTo(coords[1], coords[2]);
			for (int i=1; i<(int)coords[0]; i++) {
				path.lineTo(coords[i*2+1], coords[i*2+2]);
			}

			pathBuffer[pathCount++] = path;
			
			if (pathCount > 99) {
				android.graphics.Path npath = new android.graphics.Path();
				for (int i=0; i<pathCount; i++) {
					npath.addPath(pathBuffer[i]);
					pathBuffer[i] = null;
				}
				canvas.drawPath(npath, paint);
				pathCount = 0;
			}
			
		}
		else {
			pointBuffer[pointCount++] = coords[1];
			pointBuffer[pointCount++] = coords[2];
			if (pointCount > 1999) {
				canvas.drawPoints(pointBuffer, 0, pointCount, paint);
				pointCount = 0;
			}
		}
		
	}
	
	/**
	 * Draws whatever the batch methods still hold, with the current paint, and resets both
	 * counters. It must follow the last batch call; otherwise up to 99 paths and 999 points stay
	 * undrawn until a later flush, which uses whatever paint is current then.
	 */
	void flushBatch() {
		if (pathCount > 0) {
			android.graphics.Path npath = new android.graphics.Path();
			for (int i=0; i<pathCount; i++) {
				npath.addPath(pathBuffer[i]);
				pathBuffer[i] = null;
			}
			canvas.drawPath(npath, paint);
			pathCount = 0;
		}
		
		if (pointCount > 0) {
			canvas.drawPoints(pointBuffer, 0, pointCount, paint);
			pointCount = 0;
		}
		
	}
	
	/**
	 * Must run before any method that reads newDisplayTransformation, and again after the map
	 * extent changes, because those methods use only the copied state.
	 */
	public void beginDraw() {
		newDisplayTransformation.loadFrom(displayTransformation);
	}
	
	/**
	 * Draws a red cross with 5-pixel arms; the point is used directly as screen coordinates with
	 * no map transformation, and the paint is left red.
	 */
	@Override
	public final void DrawCross(IPoint point) {
		paint.setColor(Color.RED);
		canvas.drawLine((int)point.getX()-5, (int)point.getY(), (int)point.getX()+5, (int)point.getY(), paint);
		canvas.drawLine((int)point.getX(), (int)point.getY()-5, (int)point.getX(), (int)point.getY()+5, paint);
	}
	
	/**
	 * Converts the map point to screen pixels and draws the image with its bottom-left corner
	 * there, because the top is moved up by the image height.
	 */
	@Override
	public final void DrawImage(IPoint point, Image image) {
		IPoint pt = new Point();
		displayTransformation.fromMapPoint(point, pt);
		image.draw(this.canvas, (int)pt.getX(), (int)pt.getY()-image.getHeight(), paint);		
	}
	
	/**
	 * Same anchoring as DrawImage, but x and y are already screen pixels.
	 */
	@Override
	public final void DrawImageNoTrans(int x, int y, Image image) {
		image.draw(this.canvas, x, y-image.getHeight(), paint);		
	}
	
	/**
	 * Draws a picture marker centred on each point of a point or multi point; other geometry types
	 * are ignored. Offsets apply only when the symbol is also a MarkerSymbol, and a zero offset is
	 * skipped. Example: a 32 by 24 picture at screen (100, 50) is drawn with its top-left corner
	 * at (84, 38).
	 */
	@Override
	public final void DrawImagePoint(IGeometry geometry, IPictureMarkerSymbol markerSymbol) {
		// 8: multi point, 1: point
		if (geometry.getGeometryType() == 8) {
			for (int i=0; i<((MultiPoint)geometry).getNumGeometries(); i++) {
				DrawImagePoint(((MultiPoint)geometry).getGeometry(i), markerSymbol);
			}
			return;
		}
		if (geometry.getGeometryType() != 1) return;
		
		IPoint mapPoint = new Point();
		displayTransformation.fromMapPoint((IPoint)geometry, mapPoint);
		
		
		if (markerSymbol instanceof MarkerSymbol) {
			if (((MarkerSymbol)markerSymbol).getXOffset() != 0) {
				mapPoint.setX(mapPoint.getX() +  ((MarkerSymbol)markerSymbol).getXOffset());
			}
			if (((MarkerSymbol)markerSymbol).getYOffset() != 0) {
				mapPoint.setY(mapPoint.getY() +  ((MarkerSymbol)markerSymbol).getYOffset());
			}
		}
		
		markerSymbol.getPicture().draw(this.canvas, 
				(int)mapPoint.getX()-markerSymbol.getPicture().getWidth()/2, 
				(int)mapPoint.getY()-markerSymbol.getPicture().getHeight()/2, 
				paint);		
	}
	
	/**
	 * Centres the image on each point the same way as the marker version, with no offsets.
	 */
	@Override
	public final void DrawImagePoint(IGeometry geometry, Image image) {
		if (geometry.getGeometryType() == 8) {
			for (int i=0; i<((MultiPoint)geometry).getNumGeometries(); i++) {
				DrawImagePoint(((MultiPoint)geometry).getGeometry(i), image);
			}
			return;
		}
		if (geometry.getGeometryType() != 1) return;

		IPoint mapPoint = new Point();
		displayTransformation.fromMapPoint((IPoint)geometry, mapPoint);

		image.draw(this.canvas, 
				(int)mapPoint.getX()-image.getWidth()/2, 
				(int)mapPoint.getY()-image.getHeight()/2, 
				paint);		
	}
	
	/**
	 * Draws a filled circle of diameter getSize in the symbol color, then a one-pixel ring in a
	 * fixed color over it. There is no point-type check, so any geometry that is not a multi point
	 * must be an IPoint. The paint ends in FILL style with stroke width 1.
	 */
	@Override
	public final void DrawPoint(IGeometry geometry, IMarkerSymbol markerSymbol) {
		if (geometry.getGeometryType() == 8) {
			for (int i=0; i<((MultiPoint)geometry).getNumGeometries(); i++) {
				DrawPoint(((MultiPoint)geometry).getGeometry(i), markerSymbol);
			}
			return;
		}

		IPoint mapPoint = new Point();
		displayTransformation.fromMapPoint((IPoint)geometry, mapPoint);
		
		
		if (markerSymbol.getXOffset() != 0) {
			mapPoint.setX(mapPoint.getX() +  markerSymbol.getXOffset());
		}
		if (markerSymbol.getYOffset() != 0) {
			mapPoint.setY(mapPoint.getY() +  markerSymbol.getYOffset());
		}
		
		paint.setColor(markerSymbol.getColor());
		// Size is treated as a diameter: size 10 gives a radius of 5.
		float pointSize = markerSymbol.getSize();
		pointSize = pointSize / 2;

		paint.setStyle(Paint.Style.FILL);
		this.canvas.drawCircle((float)mapPoint.getX(), (float)mapPoint.getY(), pointSize, paint);
		paint.setColor(0xff800080);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		this.canvas.drawCircle((float)mapPoint.getX(), (float)mapPoint.getY(), pointSize, paint);
		
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Fills the exterior ring with the interior rings cut out. It then strokes every ring with the
	 * outline symbol if that symbol has a positive width, so outlines sit on top of the fill. A
	 * multi polygon recurses into its members.
	 */
	@Override
	public final void DrawPolygon(IGeometry geometry, IFillSymbol fillSymbol) {
		// 10: multi polygon
		if (geometry.getGeometryType() == 10) {
			for (int i=0; i<((MultiPolygon)geometry).getNumGeometries(); i++) {
				DrawPolygon(((MultiPolygon)geometry).getGeometry(i), fillSymbol);
			}
			return;
		}
		
		IPolygon polygon = (IPolygon)geometry;
		LineString lr = 
			(LineString) polygon.getExteriorRing();
		
		paint.setColor(fillSymbol.getColor());
		paint.setStyle(Paint.Style.FILL);
		
		float[] coords = newDisplayTransformation.toScreenPoints(lr);
		// An area needs at least three screen points; fewer are drawn as a single point at the
		// first coordinate.
		if ((int)coords[0] > 2) {
			android.graphics.Path path = new android.graphics.Path();
			path.moveTo(coords[1], coords[2]);
			for (int i=1; i<(int)coords[0]; i++) {
				path.lineTo(coords[i*2+1], coords[i*2+2]);
			}
			path.close();
			
			
			if (polygon.getNumInteriorRing() > 0) {
				// EVEN_ODD makes each interior ring a hole inside the exterior; it is set only
				// when holes exist, so plain polygons keep the default fill type of Path.
				path.setFillType(Path.FillType.EVEN_ODD);
				
				for (int i=0; i<polygon.getNumInteriorRing(); i++) {
					LineString lri = 
						(LineString) polygon.getInteriorRing(i);
					float[] coords2 = newDisplayTransformation.toScreenPoints(lri);
					// Holes with two points are still added as closed subpaths; a hole that
					// reduces to one point is skipped.
					if ((int)coords2[0] > 1) {
						path.moveTo(coords2[1], coords2[2]);
						for (int i2=1; i2<(int)coords2[0]; i2++) {
							path.lineTo(coords2[i2*2+1], coords2[i2*2+2]);
						}
						path.close();
					}
				}
			}
			
			this.canvas.drawPath(path, paint);
			
		}
		else {
			this.canvas.drawPoint(coords[1], coords[2], paint);
		}
		
		if (fillSymbol.getOutline() != null && fillSymbol.getOutline().getWidth() > 0) {
			DrawPolyline((LineString)polygon.getExteriorRing(), fillSymbol.getOutline());
			for (int i=0; i<polygon.getNumInteriorRing(); i++) {
				DrawPolyline((LineString)polygon.getInteriorRing(i), fillSymbol.getOutline());
			}
		}
	}
	
	/**
	 * Same ring handling as the IFillSymbol version, but the area is filled with the symbol's
	 * bitmap tiled in both directions. The shader is removed before the outlines are drawn, so the
	 * pattern does not reach the outline strokes; the outline follows the same positive-width
	 * rule.
	 */
	@Override
	public final void DrawPolygon(IGeometry geometry, SVGFillSymbol fillSymbol) {
		if (geometry.getGeometryType() == 10) {
			for (int i=0; i<((MultiPolygon)geometry).getNumGeometries(); i++) {
				DrawPolygon(((MultiPolygon)geometry).getGeometry(i), fillSymbol);
			}
			return;
		}
		
		IPolygon polygon = (IPolygon)geometry;
		LineString lr = 
			(LineString) polygon.getExteriorRing();
		
		BitmapShader shader = new BitmapShader(fillSymbol.getSVGImage().getBitmap(), 
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		// The tile origin is moved by the static offsets, so every Display shares the same pattern
		// shift.
		Matrix matrix = new Matrix();
		matrix.postTranslate(OffsetX, OffsetY);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		paint.setStyle(Paint.Style.FILL);
		
		float[] coords = newDisplayTransformation.toScreenPoints(lr);
		if ((int)coords[0] > 2) {
			android.graphics.Path path = new android.graphics.Path();
			path.moveTo(coords[1], coords[2]);
			for (int i=1; i<(int)coords[0]; i++) {
				path.lineTo(coords[i*2+1], coords[i*2+2]);
			}
			path.close();
			
			
			if (polygon.getNumInteriorRing() > 0) {
				path.setFillType(Path.FillType.EVEN_ODD);
				
				for (int i=0; i<polygon.getNumInteriorRing(); i++) {
					LineString lri = 
						(LineString) polygon.getInteriorRing(i);
					float[] coords2 = newDisplayTransformation.toScreenPoints(lri);
					if ((int)coords2[0] > 1) {
						path.moveTo(coords2[1], coords2[2]);
						for (int i2=1; i2<(int)coords2[0]; i2++) {
							path.lineTo(coords2[i2*2+1], coords2[i2*2+2]);
						}
						path.close();
					}
				}
			}
			
			this.canvas.drawPath(path, paint);
			
		}
		else {
			this.canvas.drawPoint(coords[1], coords[2], paint);
		}
		
		paint.setShader(null);
		
		if (fillSymbol.getOutline() != null && fillSymbol.getOutline().getWidth() > 0) {
			DrawPolyline((LineString)polygon.getExteriorRing(), fillSymbol.getOutline());
			for (int i=0; i<polygon.getNumInteriorRing(); i++) {
				DrawPolyline((LineString)polygon.getInteriorRing(i), fillSymbol.getOutline());
			}
		}
	}
	
	/**
	 * Strokes each line string in the color and width from the symbol, recursing into multi line
	 * strings. The paint is left in STROKE style with that width. A line that reduces to one
	 * screen point is drawn as a point.
	 */
	@Override
	public final void DrawPolyline(IGeometry geometry, ILineSymbol lineSymbol) {
		if (geometry.getGeometryType() == 12) {
			for (int i=0; i<((MultiLineString)geometry).getNumGeometries(); i++) {
				DrawPolyline(((MultiLineString)geometry).getGeometry(i), lineSymbol);
			}
			return;
		}
		
		LineString ls = (LineString)geometry;
		
		paint.setColor(lineSymbol.getColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineSymbol.getWidth());
		float[] coords = newDisplayTransformation.toScreenPoints(ls);
		if ((int)coords[0] > 1) {
			android.graphics.Path path = new android.graphics.Path();
			path.moveTo(coords[1], coords[2]);
			for (int i=1; i<(int)coords[0]; i++) {
				path.lineTo(coords[i*2+1], coords[i*2+2]);
			}
			
			this.canvas.drawPath(path, paint);
		}
		else {
			this.canvas.drawPoint(coords[1], coords[2], paint);
		}
	}
	
	// coords[0] holds the point count, the coordinates follow
	private void drawPolylinePath(float[] coords) {
		// Starts at the first pair and connects the rest in order with the current paint; at least
		// one point must be present.
		android.graphics.Path path = new android.graphics.Path();
		path.moveTo(coords[1], coords[2]);
		for (int i=1; i<(int)coords[0]; i++) {
			path.lineTo(coords[i*2+1], coords[i*2+2]);
		}
		
		this.canvas.drawPath(path, paint);
	}
	
	// plain x/y pairs without a count prefix
	private void drawPolylineArray(float[] coords) {
		// Uses every pair in the array, so the array must be sized to exactly the points it holds.
		// The offset arrays from computeOffsetCurves meet this, since they receive one point per
		// input point.
		android.graphics.Path path = new android.graphics.Path();
		path.moveTo(coords[0], coords[1]);
		for (int i=1; i<coords.length/2; i++) {
			path.lineTo(coords[i*2], coords[i*2+1]);
		}
		
		this.canvas.drawPath(path, paint);
	}
	
	// builds the two lines running parallel to the polyline at the given distance
	private static void computeOffsetCurves(float[] ptsVec, int pointCount, 
			float[] offsetVec1, float[] offsetVec2, int offset) {
		// Reads count-prefixed points and writes pointCount points into each output array without
		// a prefix: one per segment start, plus one for the end of the last segment. offsetVec1
		// gets the candidate for which the cross product of offset and segment direction is
		// positive, and offsetVec2 gets the other. Fewer than two points write nothing. Example:
		// for (0,0) to (10,0) with offset 2 the candidates are (0,2) and (0,-2); the test gives
		// 0*0 - 2*10 = -20, so offsetVec1 gets (0,-2).
		int segCount = pointCount - 1;
		int pCount = 0;
		int nCount = 0;
		double prevAngle = 0;
		
		for (int i=0; i<segCount; i++) {
			double angle;
			if (i == 0) {
				float x1 = ptsVec[i*2+1];
				float y1 = ptsVec[i*2+2];
				float x2 = ptsVec[(i+1)*2+1];
				float y2 = ptsVec[(i+1)*2+2];
				
				// Nudging x keeps a vertical segment from giving a zero denominator in the angle
				// computed from dy over dx.
				if (x1 == x2)
					x1 = x1 + 0.0001f;

				float dx = x1 - x2;
				float dy = y1 - y2;

				double distToPt1 = Math.sqrt(dx * dx + dy * dy);

				float dx1 = x2 - x1;

				//Two possible offset points are found
				double offsetX = dy / distToPt1 * offset;
				// The offset vector (dy, x2 - x1), scaled by offset over the segment length, is
				// perpendicular to the segment and has length offset.
				double offsetY = offset * (dx1 / distToPt1);
				float pt3x1 = (float)(x1 + offsetX);
				float pt3y1 = (float)(y1 + offsetY);
				float pt3x2 = (float)(x1 - offsetX);
				float pt3y2 = (float)(y1 - offsetY);

				//Select the upper and lower points
				if ((pt3x1 - x1) * (y2 - y1) - (pt3y1 - y1) * dx1 > 0)
				{
					offsetVec1[pCount*2] = pt3x1;
					offsetVec1[pCount*2+1] = pt3y1;
					pCount++;

					offsetVec2[nCount*2] = pt3x2;
					offsetVec2[nCount*2+1] = pt3y2;
				}
				else
				{	
					offsetVec1[pCount*2] = pt3x2;
					offsetVec1[pCount*2+1] = pt3y2;
					pCount++;

					offsetVec2[nCount*2] = pt3x1;					
					offsetVec2[nCount*2+1] = pt3y1;
				}

				nCount++;

				//Angle is in radians
				angle = Math.atan((double)dy / dx);
			}
			else {
				float xPrev = ptsVec[(i-1)*2+1];
				float x1 = ptsVec[i*2+1];
				float y1 = ptsVec[i*2+2];
				float x2 = ptsVec[(i+1)*2+1];
				float y2 = ptsVec[(i+1)*2+2];
				
				// Both neighbours are nudged so that neither the previous nor the current segment
				// has an x difference of zero.
				if (xPrev == x1)
					x1 = x1 + 0.0001f;

				if (x2 == x1)
					x2 = x2 + 0.0001f;

				float dy = y2 - y1;
				float dx = x2 - x1;

				//Current angle in radians
				angle = Math.atan((double)dy / dx);

				//Average of current angle and previous angle, add PI if the direction changes
				float direction = (xPrev - x1) * dx;
				// direction is positive when the previous and next vertices lie on the same side
				// of x1 in x, and the PI term is added otherwise. Example: on a straight
				// horizontal line angle and prevAngle are 0 and direction is negative, so newAngle
				// is PI/2 and hyp is offset / cos(0) = offset, giving (x1, y1 + offset) and (x1,
				// y1 - offset).
				double newAngle = (direction > 0 ? angle + prevAngle : angle + prevAngle + Math.PI) / 2;

				double hyp;
				// hyp scales the offset by half the angle difference between the two segments; in
				// the cosine branch it equals offset when the segments are collinear.
				if (direction > 0)
				{
					hyp = Math.abs(offset / Math.sin((angle - prevAngle) / 2));                                        
				}
				else
				{
					hyp = offset / Math.cos((angle - prevAngle) / 2);
				}

				float pt3x1 = (float)(x1 + Math.cos(newAngle) * hyp);
				float pt3y1 = (float)(y1 + Math.sin(newAngle) * hyp);
				float pt3x2 = (float)(x1 - Math.cos(newAngle) * hyp);
				float pt3y2 = (float)(y1 - hyp * Math.sin(newAngle));

				if ((pt3x1 - x1) * dy - (pt3y1 - y1) * dx > 0)
				{
					offsetVec1[pCount*2] = pt3x1;
					offsetVec1[pCount*2+1] = pt3y1;
					pCount++;

					offsetVec2[nCount*2] = pt3x2;
					offsetVec2[nCount*2+1] = pt3y2;
					nCount++;
				}
				else
				{
					offsetVec1[pCount*2] = pt3x2;
					offsetVec1[pCount*2+1] = pt3y2;
					pCount++;

					offsetVec2[nCount*2] = pt3x1;					
					offsetVec2[nCount*2+1] = pt3y1;
					nCount++;
				}          
			}

			//End point of the last segment
			if (i == segCount - 1)
			{
				float x1 = ptsVec[i*2+1];
				float y1 = ptsVec[i*2+2];
				float x2 = ptsVec[(i+1)*2+1];
				float y2 = ptsVec[(i+1)*2+2];
				if (x1 == x2)
					x1 = x1 + 0.0001f;

				float dx = x1 - x2;
				float dy = y1 - y2;

				double distToPt1 = Math.sqrt(dx * dx + dy * dy);

				float dx1 = x2 - x1;

				//Two possible offset points are found
				double offsetX = dy / distToPt1 * offset;
				double offsetY = offset * (dx1 / distToPt1);
				float pt3x1 = (float)(x2 + offsetX);
				float pt3y1 = (float)(y2 + offsetY);
				float pt3x2 = (float)(x2 - offsetX);
				float pt3y2 = (float)(y2 - offsetY);

				//Select the upper and lower points
				if ((pt3x1 - x2) * (y2 - y1) - (pt3y1 - y2) * dx1 > 0)
				{
					offsetVec1[pCount*2] = pt3x1;
					offsetVec1[pCount*2+1] = pt3y1;
					pCount++;
					
					offsetVec2[nCount*2] = pt3x2;
					offsetVec2[nCount*2+1] = pt3y2;
					nCount++;
				}               
				else
				{
					offsetVec1[pCount*2] = pt3x2;
					offsetVec1[pCount*2+1] = pt3y2;
					offsetVec2[nCount*2] = pt3x1;
					offsetVec2[nCount*2+1] = pt3y1;
					nCount++;                     
					pCount++;
				}
			}
			// prevAngle carries the current segment angle into the bisector of the next vertex.
			prevAngle = angle;
		}
	}
	
	/**
	 * Places copies of the marker along each line string at fixed intervals, starting getOffset
	 * pixels from the first vertex, and draws them after all positions are known. Only line
	 * strings and linear rings are handled; multi line strings recurse. With rotation enabled, the
	 * symbol's own angle is set for each marker and put back afterwards, so the shared symbol ends
	 * unchanged.
	 */
	@Override
	public final void DrawPolyline(IGeometry geometry, MarkerLineSymbol markerLineSymbol) {
		if (geometry.getGeometryType() == 12) {
			for (int i=0; i<((MultiLineString)geometry).getNumGeometries(); i++) {
				DrawPolyline(((MultiLineString)geometry).getGeometry(i), markerLineSymbol);
			}
			return;
		}
		
		// 3: line string, 4: linear ring
		if (geometry.getGeometryType() != 3 
				&& geometry.getGeometryType() != 4) return;
		
		LineString ls = (LineString)geometry;
		float[] coords = newDisplayTransformation.toScreenPoints(ls);
		if ((int)coords[0] > 1) {

			// The total screen length only sizes the marker array; lineLen / interval + 2 leaves
			// room for the marker at the offset and for rounding. Example: one 100-pixel segment
			// with interval 30 gives an array of 5, and with offset 10 the markers fall at 10, 40
			// and 70, since 100 is not strictly less than the length.
			int segNum = (int)coords[0] - 1;
			double lineLen = 0;
			for (int i=0; i<segNum; i++) {
				lineLen += Arithmetic.Distance(coords[i*2+1], coords[i*2+2], coords[i*2+3], coords[i*2+4]);
			}
			double interval = markerLineSymbol.getInterval();
			PlacedMarker[] pMarkers = new PlacedMarker[(int)(lineLen / interval) + 2];

			double remainLen = markerLineSymbol.getOffset();
			int pCount = 0;
			for (int i=0; i<(int)coords[0] - 1; i++) {
				double currentLen = Arithmetic.Distance(coords[i*2+1], coords[i*2+2], coords[i*2+3], coords[i*2+4]);
				double yDelta = (coords[i*2+4] - coords[i*2+2]) / currentLen;
				double xDelta = (coords[i*2+3] - coords[i*2+1]) / currentLen;
				// Segment angle in degrees; atan spans only -90 to 90, so 180 is added when the
				// segment runs toward larger x, which tells the two directions apart. A vertical
				// segment divides by zero in float arithmetic and gets plus or minus 90.
				float angle = (float) (Math.atan((coords[i*2+4] - coords[i*2+2]) / (coords[i*2+3] - coords[i*2+1])) * 180 / Math.PI);
				if (coords[i*2+3] > coords[i*2+1]) {
					angle += 180;
				}
				
				// remainLen is the distance from the segment start to the next marker; after the
				// loop the segment length is subtracted, so the spacing carries across vertices.
				// Example: with offset 10 and interval 30, a 25-pixel segment gets a marker at 10,
				// and 40 - 25 = 15 carries into the next segment.
				while (remainLen < currentLen) {
					pMarkers[pCount]= new PlacedMarker(this,
						xDelta * remainLen + coords[i*2+1],
						yDelta * remainLen + coords[i*2+2],
						angle
						);
					
					remainLen += interval;
					pCount++;
				}
				remainLen -= currentLen;
				
			}

			ISymbol marker = markerLineSymbol.getMarker();
			if (marker instanceof IPictureMarkerSymbol) {
				IPictureMarkerSymbol mks = (IPictureMarkerSymbol)marker;
				if (markerLineSymbol.getRotateMarker()) {
					MarkerSymbol symbol = (MarkerSymbol)marker;
					float oldAngle = symbol.getAngle();
					for (int i=0; i<pCount; i++) {
						// The marker is turned by the negated segment angle; the old angle is
						// restored after the loop.
						symbol.setAngle(-pMarkers[i].angle);
						drawPictureMarker((float)pMarkers[i].x, (float)pMarkers[i].y, mks);
					}
					symbol.setAngle(oldAngle);
				}
				else {
					for (int i=0; i<pCount; i++) {
						drawPictureMarker((float)pMarkers[i].x, (float)pMarkers[i].y, mks);
					}
				}
			}
			else if (marker instanceof MarkerSymbol) {
				MarkerSymbol symbol = (MarkerSymbol)marker;
				if (markerLineSymbol.getRotateMarker()) {
					float oldAngle = symbol.getAngle();
					for (int i=0; i<pCount; i++) {						
						symbol.setAngle(-pMarkers[i].angle);
						drawCircleMarker((float)pMarkers[i].x, (float)pMarkers[i].y, symbol);
					}
					symbol.setAngle(oldAngle);
				}
				else {
					for (int i=0; i<pCount; i++) {
						drawCircleMarker((float)pMarkers[i].x, (float)pMarkers[i].y, symbol);
					}
				}
			}
			else { //layer symbol
				// A marker that is neither a picture symbol nor a MarkerSymbol is cast to
				// MultiLayerSymbol, so any other type throws ClassCastException. Each layer must
				// be a MarkerSymbol, and the layers are drawn in order at every position.
				MultiLayerSymbol mulSymbol = (MultiLayerSymbol)marker;
				for (int i=0; i<pCount; i++) {
					int symbolCount = mulSymbol.getSymbolCount();
					for (int j=0; j<symbolCount; j++) {
						MarkerSymbol symbol = (MarkerSymbol)mulSymbol.getSymbol(j);
						if (markerLineSymbol.getRotateMarker()) {
							float oldAngle = symbol.getAngle();
							symbol.setAngle(-pMarkers[i].angle);
							if (symbol instanceof IPictureMarkerSymbol) {
								drawPictureMarker((float)pMarkers[i].x, (float)pMarkers[i].y, (IPictureMarkerSymbol)symbol);
							}
							else {
								drawCircleMarker((float)pMarkers[i].x, (float)pMarkers[i].y, symbol);
							}
							symbol.setAngle(oldAngle);
						}
						else {
							if (symbol instanceof IPictureMarkerSymbol) {
								drawPictureMarker((float)pMarkers[i].x, (float)pMarkers[i].y, (IPictureMarkerSymbol)symbol);
							}
							else {
								drawCircleMarker((float)pMarkers[i].x, (float)pMarkers[i].y, symbol);
							}
						}
					}
				}
			}
		}
		else {
			// A line of one screen point gets a dot with the current paint instead of markers.
			this.canvas.drawPoint(coords[1], coords[2], paint);
		}
	}
	
	/**
	 * Draws each LineStyle of the symbol in array order, so later styles paint over earlier ones.
	 * A style with zero offset strokes the line itself, while a non-zero offset builds both
	 * parallel curves. With a friendStyle, the first curve is drawn with the style and the second
	 * with the friendStyle; without one, a positive offset draws only the first curve and a
	 * negative offset only the second.
	 */
	@Override
	public void DrawPolyline(IGeometry geometry, SVGLineSymbol lineSymbol) {
		if (geometry.getGeometryType() == 12) {
			for (int i=0; i<((MultiLineString)geometry).getNumGeometries(); i++) {
				DrawPolyline(((MultiLineString)geometry).getGeometry(i), lineSymbol);
			}
			return;
		}
		
		if (geometry.getGeometryType() != 3 
				&& geometry.getGeometryType() != 4) return;
		
		LineString ls = (LineString)geometry;
		float[] coords = newDisplayTransformation.toScreenPoints(ls);
		int count = (int)coords[0];
		if (count > 1) {
			// Two floats per point, matching what computeOffsetCurves writes for count points.
			int bufferLength = count << 1;
			LineStyle[] lineStyles = lineSymbol.getLineStyles();
			paint.setStyle(Paint.Style.STROKE);
			for (int i=0; i<lineStyles.length; i++) {
				LineStyle style = lineStyles[i];
				if (style.offset == 0) {
					// A style whose color equals the symbol's original color takes the symbol's
					// current color, so the symbol can be recolored while styles with other colors
					// keep theirs. Example: with original color A and current color B, a style in
					// A draws in B and a style in C stays C.
					paint.setColor(style.color != lineSymbol.getOriginalColor() ? style.color : lineSymbol.getColor());
					if (style.dash != null) {
						paint.setPathEffect(new DashPathEffect(style.dash, 1));
					}
					else {
						paint.setPathEffect(null);
					}
					paint.setStrokeWidth(style.width);
					this.drawPolylinePath(coords);
				}
				else {
					float[] coords2 = new float[bufferLength];
					float[] coords3 = new float[bufferLength];
					computeOffsetCurves(coords, count, coords2, coords3, style.offset);
					paint.setColor(style.color != lineSymbol.getOriginalColor() ? style.color : lineSymbol.getColor());
					if (style.dash != null) {
						paint.setPathEffect(new DashPathEffect(style.dash, 1));
					}
					else {
						paint.setPathEffect(null);
					}
					paint.setStrokeWidth(style.width);
					if (style.friendStyle != null) {
						this.drawPolylineArray(coords2);
						paint.setColor(style.friendStyle.color != lineSymbol.getOriginalColor() ? style.friendStyle.color : lineSymbol.getColor());
						if (style.friendStyle.dash != null) {
							paint.setPathEffect(new DashPathEffect(style.friendStyle.dash, 1));
						}
						else {
							paint.setPathEffect(null);
						}
						paint.setStrokeWidth(style.friendStyle.width);
					}
					else if (style.offset > 0) {
						this.drawPolylineArray(coords2);
						continue;
					}
					this.drawPolylineArray(coords3);
				}
			}
			return;
		}
		// A degenerate line is drawn as one point with whatever paint is current.
		this.canvas.drawPoint(coords[1], coords[2], paint);
	}
	
	/**
	 * Draws into the given canvas rather than the field, converting each map point with
	 * displayTransformation and truncating to whole pixels. Fewer than two points draw nothing;
	 * the stroke width is set back to 1 at the end, but the color stays.
	 */
	@Override
	public final void DrawPolyline(IPoint[] points, Canvas canvas, float width, int color) {
		int segNum = points.length - 1;
		if (segNum <= 0) return;
		paint.setColor(color);
		IPoint from = new Point();
		IPoint to = new Point();
		displayTransformation.fromMapPoint(points[0], from);
		paint.setStrokeWidth(width);
		for (int i=1; i<=segNum; i++) {
			displayTransformation.fromMapPoint(points[i], to);
			canvas.drawLine((int)from.getX(), (int)from.getY(), (int)to.getX(), (int)to.getY(), paint);
			// to is reused for every point, so its coordinates are copied into from instead of
			// sharing the object.
			from.setX(to.getX());
			from.setY(to.getY());
		}
		paint.setStrokeWidth(1);
	}

	/**
	 * x and y are already screen pixels; the symbol offsets are always added, and the circle and
	 * ring are drawn as in DrawPoint.
	 */
	private void drawCircleMarker(float x, float y, IMarkerSymbol markerSymbol) {
		float markX = x + markerSymbol.getXOffset();
		float markY = y + markerSymbol.getYOffset();
		paint.setColor(markerSymbol.getColor());
		float pointSize = markerSymbol.getSize();
		pointSize = pointSize / 2;

		paint.setStyle(Paint.Style.FILL);
		this.canvas.drawCircle(markX, markY, pointSize, paint);
		paint.setColor(0xff800080);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		this.canvas.drawCircle(markX, markY, pointSize, paint);
		
		paint.setStyle(Paint.Style.FILL);
		
	}
	
	/**
	 * Centres the picture on the screen position, adding offsets only for a MarkerSymbol, in the
	 * same way as the geometry-based DrawImagePoint.
	 */
	private void drawPictureMarker(float x, float y, IPictureMarkerSymbol markerSymbol) {
		float markX = x;
		float markY = y;
		if (markerSymbol instanceof MarkerSymbol) {
			if (((MarkerSymbol)markerSymbol).getXOffset() != 0) {
				markX = markX +  ((MarkerSymbol)markerSymbol).getXOffset();
			}
			if (((MarkerSymbol)markerSymbol).getYOffset() != 0) {
				markY = markY +  ((MarkerSymbol)markerSymbol).getYOffset();
			}
		}
		
		markerSymbol.getPicture().draw(this.canvas, 
				markX-markerSymbol.getPicture().getWidth()/2, 
				markY-markerSymbol.getPicture().getHeight()/2, 
				paint);		
	}

	/**
	 * Converts the envelope to screen pixels. A line symbol strokes it and then restores FILL; a
	 * fill symbol fills it with whatever style the paint already has. Only the symbol's color is
	 * used, and other symbol kinds draw nothing.
	 */
	@Override
	public final void DrawRectangle(IEnvelope env, ISymbol symbol) {
		if (symbol instanceof ILineSymbol) {
			ILineSymbol lineSymbol = (ILineSymbol)symbol;
			paint.setColor(lineSymbol.getColor());
			paint.setStyle(Paint.Style.STROKE);
			
			IEnvelope tmpEnv = new Envelope();
			displayTransformation.TransformRect(env, tmpEnv, false);
			
			canvas.drawRect((int)tmpEnv.getXMin(), (int)tmpEnv.getYMin(), 
					(int)tmpEnv.getXMax(), (int)tmpEnv.getYMax(), paint);		
			paint.setStyle(Paint.Style.FILL);
			
		}
		
		else if (symbol instanceof IFillSymbol) {
			IFillSymbol fillSymbol = (IFillSymbol)symbol;
			paint.setColor(fillSymbol.getColor());
			
			IEnvelope tmpEnv = new Envelope();
			displayTransformation.TransformRect(env, tmpEnv, false);
			
			canvas.drawRect((int)tmpEnv.getXMin(), (int)tmpEnv.getYMin(), 
					(int)tmpEnv.getXMax(), (int)tmpEnv.getYMax(), paint);		
		}
	}
	
	/**
	 * Draws a line string in one of seven styles chosen by getStyle; other values draw nothing,
	 * and only line strings and linear rings are accepted. Styles 0, 1 and 6 build their own
	 * paths, while styles 2 to 5 delegate to DrawPolyline with a path effect set on the paint
	 * first.
	 */
	@Override
	public final void DrawSimpleline(IGeometry geometry, ISimpleLineSymbol symbol1) {
		if (geometry.getGeometryType() == 12) {
			for (int i=0; i<((MultiLineString)geometry).getNumGeometries(); i++) {
				DrawSimpleline(((MultiLineString)geometry).getGeometry(i), symbol1);
			}
			return;
		}
		
		if (geometry.getGeometryType() != 3 && 
				geometry.getGeometryType() != 4) return;
		
		switch (symbol1.getStyle()) {
		case 0: {
			ILineSymbol symbol = symbol1;
			int lineWidth = (int)symbol.getWidth();
			LineString ls1 = (LineString)geometry;
			float[] coords = newDisplayTransformation.toScreenPoints(ls1);
			if ((int)coords[0] > 1) {
				android.graphics.Path path = new android.graphics.Path();
				path.moveTo(coords[1], coords[2]);
				for (int i=1; i<(int)coords[0]; i++) {
					path.lineTo(coords[i*2+1], coords[i*2+2]);
				}
				
				paint.setStyle(Paint.Style.STROKE);
				// A stroke two pixels wider in color2 is drawn first, so the main stroke on top
				// leaves a one-pixel edge on each side.
				paint.setStrokeWidth(lineWidth+2);
				paint.setColor(symbol1.getColor2());
				this.canvas.drawPath(path, paint);
				paint.setStrokeWidth(lineWidth);
				paint.setColor(symbol.getColor());
				this.canvas.drawPath(path, paint);
			}
			else {
				paint.setColor(symbol1.getColor2());
				this.canvas.drawPoint(coords[1], coords[2], paint);
			}
		}
		break;
		case 1: {
			ILineSymbol symbol = symbol1;
			int lineWidth = (int)symbol.getWidth();
			// The inner stroke is lineWidth - 2 wide, so base widths under 3 are skipped.
			if (lineWidth < 3) break;
			
			LineString ls = (LineString)geometry;
			
			int pointCount = ls.getNumPoints() -1;
			// A line with a single point has no segment to draw.
			if (pointCount <= 0) break;
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(symbol.getColor());
			paint.setStrokeWidth(lineWidth);
			this.drawLineString(ls);
			paint.setColor(0xffffffff);
			// The second pass is two pixels narrower and dashed 12 on, 12 off in a fixed color
			// over the full-width stroke.
			paint.setStrokeWidth(lineWidth - 2);
			DashPathEffect effects = new DashPathEffect(new float[]{12f,12f},1);
			paint.setPathEffect(effects);
			this.drawLineString(ls);
			paint.setPathEffect(null);
		}
		break;
		case 2: {
			DashPathEffect effects = new DashPathEffect(new float[]{10f,6f,2f,6f},1);
			paint.setPathEffect(effects);
			// The path effect is set before delegating and cleared afterwards, so the delegated
			// stroke is dashed and later drawing is not.
			this.DrawPolyline(geometry, (LineSymbol)symbol1);
			paint.setPathEffect(null);
		}
		break;
		case 3: {
			DashPathEffect effects = new DashPathEffect(new float[]{8f,6f,8f,6f},1);
			paint.setPathEffect(effects);
			this.DrawPolyline(geometry, (LineSymbol)symbol1);
			paint.setPathEffect(null);
		}
		break;
		case 4: {
			paint.setColor(((LineSymbol)symbol1).getColor());
			DashPathEffect effect = new DashPathEffect(new float[]{1f, 1.5f, 1f, 15f}, 1);
			paint.setPathEffect(effect);
			ILineSymbol lineSymbol = symbol1;
			float w = lineSymbol.getWidth();
			// The shared symbol's width is set to 5 for the dotted pass and restored before the
			// plain pass, so both passes use the same symbol object.
			lineSymbol.setWidth(5);
			this.DrawPolyline(geometry, lineSymbol);
			paint.setPathEffect(null);
			lineSymbol.setWidth(w);
			DrawPolyline(geometry, lineSymbol);
		}
		break;
		case 5: {
			paint.setColor(((LineSymbol)symbol1).getColor());
			DashPathEffect effect = new DashPathEffect(new float[]{1f, 9f}, 1);
			paint.setPathEffect(effect);
			ILineSymbol lineSymbol = symbol1;
			float w = lineSymbol.getWidth();
			lineSymbol.setWidth(5);
			this.DrawPolyline(geometry, lineSymbol);
			paint.setPathEffect(null);
			lineSymbol.setWidth(w);
			DrawPolyline(geometry, lineSymbol);
		}
		break;
		case 6: {
			LineString ls1 = (LineString)geometry;
			float[] coords = newDisplayTransformation.toScreenPoints(ls1);
			if ((int)coords[0] > 1) {
				float[] coords2 = new float[(int)coords[0] * 2];
				float[] coords3 = new float[(int)coords[0] * 2];

				// Offset curves 2 pixels to each side: the first is drawn with short dots and the
				// second with longer dashes, both at width 4, then the centre line is drawn at
				// width 1.
				computeOffsetCurves(coords, (int)coords[0], coords2, coords3, 2);

				paint.setColor(((LineSymbol)symbol1).getColor());
				paint.setStyle(Paint.Style.STROKE);
				DashPathEffect effect = new DashPathEffect(new float[]{1f, 5f}, 1);
				paint.setPathEffect(effect);
				paint.setStrokeWidth(4);
				this.drawPolylineArray(coords2);
				DashPathEffect effect2 = new DashPathEffect(new float[]{7f, 11f}, 1);
				paint.setPathEffect(effect2);
				this.drawPolylineArray(coords3);
				paint.setPathEffect(null);
				
				paint.setStrokeWidth(1);

				this.drawPolylinePath(coords);
			}
			else {
				this.canvas.drawPoint(coords[1], coords[2], paint);
			}
		}
		break;
		}
	}
	
	/**
	 * Draws text only for point geometries; the baseline is moved by -(bottom + top) of the font
	 * metrics. Example: top -15 and bottom 4 put the baseline 11 pixels below the point.
	 */
	@Override
	public final void DrawText(IGeometry geometry, TextSymbol textSymbol) {
		if (geometry instanceof IPoint) {
			IPoint mapPoint = (IPoint)geometry;
			IPoint mapPoint2 = new Point();
			displayTransformation.fromMapPoint(mapPoint, mapPoint2);
			
			paint.setColor(textSymbol.getColor());
			canvas.drawText(textSymbol.getText(), (int)mapPoint2.getX(), 
					(int)mapPoint2.getY() - paint.getFontMetrics().bottom - paint.getFontMetrics().top, 
					paint);
		}
	}

	/**
	 * Same path building as DrawPolyline, but with the paint exactly as the caller left it; style
	 * 1 of DrawSimpleline uses this for its two passes.
	 */
	private void drawLineString(LineString ls) {
		float[] coords = newDisplayTransformation.toScreenPoints(ls);
		if ((int)coords[0] > 1) {
			android.graphics.Path path = new android.graphics.Path();
			path.moveTo(coords[1], coords[2]);
			for (int i=1; i<(int)coords[0]; i++) {
				path.lineTo(coords[i*2+1], coords[i*2+2]);
			}
			
			this.canvas.drawPath(path, paint);
		}
		else {
			this.canvas.drawPoint(coords[1], coords[2], paint);
		}
	}
	
	// text with a one pixel halo in the shadow color
	private void drawOutlinedText(String text, int x, int y, int color) {
		// Four copies offset by one pixel in the shadow color form the halo before the text itself
		// is drawn; the paint is left in the text color.
		paint.setColor(labelShadowColor);
		canvas.drawText(text, x-1, y, paint);
		canvas.drawText(text, x, y-1, paint);
		canvas.drawText(text, x, y+1, paint);
		canvas.drawText(text, x+1, y, paint);
		paint.setColor(color);
		canvas.drawText(text, x, y, paint);
	}
	
	// two lines of text, centered on each other and separated by a rule
	private void drawStackedText(String text, String text2, int x, int y, int color, int width, int width2) {
		// y is where the dividing rule is drawn: the first line's baseline sits labelPadding above
		// it and the second's sits labelSize - labelPadding + 4 below it, with the narrower line
		// centred on the wider. Example: x 100 with widths 80 and 40 puts the first text at 100,
		// the rule from 100 to 180 and the second text at 120. The rule uses the color left by
		// drawOutlinedText.
		int y1 = y - labelPadding;
		if (width > width2) {
			drawOutlinedText(text, x, y1, color);
			int lineY = y1 + labelPadding;
			paint.setStrokeWidth(1);
			canvas.drawLine(x, lineY, x + width, lineY, paint);
			int y2 = lineY + (labelSize - labelPadding + 4);
			drawOutlinedText(text2, (width - width2) / 2 + x, y2, color);
			return;
		}
		drawOutlinedText(text, (width2 - width) / 2 + x, y1, color);
		int lineY = y1 + labelPadding;
		paint.setStrokeWidth(1);
		canvas.drawLine(x, lineY, x + width2, lineY, paint);
		int y2 = lineY + (labelSize - labelPadding + 4);
		drawOutlinedText(text2, x, y2, color);
	}
	
	@Override
	public final IDisplayTransformation getDisplayTransformation() {
		return displayTransformation;
	}
	
	/**
	 * Besides storing the transformation, derives every label metric from the paint's current text
	 * size and the device frame. It also replaces screenGrid with a new empty grid of the frame
	 * size, so earlier placements no longer block anything.
	 */
	@Override
	public final void setDisplayTransformation(IDisplayTransformation displayTransformation) {
		this.displayTransformation = (DisplayTransformation)displayTransformation;

		// The measured width of one sample character is used as the side of a square character
		// cell.
		this.labelSize = (int)paint.measureText("国");
		labelPadding = labelSize/4;

		this.deviceWidth = (int)displayTransformation.getDeviceFrame().getXMax();
		this.deviceHeight = (int)displayTransformation.getDeviceFrame().getYMax();
		minX = minY = labelSize/2;
		maxX = deviceWidth - labelSize/2;
		maxY = deviceHeight - labelSize/2;
		gridLeft = gridTop = -labelSize/2;
		gridRight = deviceWidth + labelSize/2;
		gridBottom = deviceHeight + labelSize/2;
		labelSpacing = labelSize;
		screenGrid = 
			new ScreenGrid((int)displayTransformation.getDeviceFrame().getWidth(), 
					(int)displayTransformation.getDeviceFrame().getHeight());		
	}
	
	/**
	 * Empties the grid and every stored label table; the tables stay registered in labelTables and
	 * are reused by the next label call with the same number.
	 */
	@Override
	public final void clearGrid() {
		screenGrid.clearGrid();
		Enumeration tables = labelTables.elements();
		while (tables.hasMoreElements()) {
			Hashtable table = (Hashtable)tables.nextElement();
			table.clear();
		}
	}
	
	/**
	 * Rebuilds the grid after the view has moved by (dx, dy), shifting stored labels by that
	 * amount. A label that lay wholly inside the inner bounds before the shift is only marked at
	 * its new place; one that did not is redrawn there if it still reaches the outer bounds, and
	 * any other is dropped from its table. Each table's text size comes from its first entry, so
	 * the entries of one table must share a size.
	 */
	@Override
	public final void clearGrid(int dx, int dy, int width, int height) {
		screenGrid.clearGrid();
		// Marks two bands starting at (dx, dy): one ends at x = dx + width and y = labelSize, the
		// other at x = labelSize and y = dy + height, so later placements treat them as taken.
		this.screenGrid.setGrid(true, dx, dy, dx + width, labelSize);
		this.screenGrid.setGrid(true, dx, dy, labelSize, dy + height);
		
		paint.setStyle(Paint.Style.FILL);
		Enumeration tables = labelTables.elements();
		while (tables.hasMoreElements()) {
			Hashtable table = (Hashtable)tables.nextElement();
			if (!table.isEmpty()) {
				paint.setTextSize(((LabelEntry)table.elements().nextElement()).textSize);
				Iterator iter = table.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					LabelEntry label = (LabelEntry)entry.getValue();
					
					if (!label.lineLabel) {
						int x0, y0;

						int textWidth = (int)paint.measureText(label.text);
						
						if (label.text2 == null) {
							// The test uses the position before the shift, that is, where the
							// label was when it was placed.
							if (label.x < minX || label.y - label.textSize < minY 
									|| label.x + textWidth > maxX || label.y > maxY) {
								label.x += dx;
								label.y += dy;
								x0 = label.x;
								y0 = label.y;
								if (x0 <= gridRight && y0 - label.textSize<= gridBottom
										&& x0 + textWidth >= gridLeft && y0 >=gridTop) {
									paint.setColor(labelShadowColor);
									canvas.drawText(label.text, x0-1, y0, paint);
									canvas.drawText(label.text, x0, y0-1, paint);
									canvas.drawText(label.text, x0, y0+1, paint);
									canvas.drawText(label.text, x0+1, y0, paint);
									paint.setColor(label.color);
									canvas.drawText(label.text, x0, y0, paint);

									screenGrid.setGrid(true, x0, y0 - label.textSize, 
											x0 + textWidth, y0);
									continue;
								}
							}
							else {
								label.x += dx;
								label.y += dy;
								x0 = label.x;
								y0 = label.y;

								screenGrid.setGrid(true, x0, y0 - label.textSize, 
										x0 + textWidth, y0);
								continue;
							}
						}
						else {
							int textWidth2 = (int) paint.measureText(label.text2);
							int maxWidth = textWidth > textWidth2 ? textWidth : textWidth2;

							// Stacked labels use the same test with the box grown by the stored
							// padding above and by a second line below.
							if (label.x < minX || label.y - label.textSize - label.padding < minY 
									|| label.x + maxWidth > maxX || label.y + label.textSize - label.padding > maxY) {
								label.x += dx;
								label.y += dy;
								x0 = label.x;
								y0 = label.y;
								if (x0 <= gridRight && y0 - label.textSize - label.padding<= gridBottom
										&& x0 + maxWidth >= gridLeft && y0 + label.textSize - label.padding >=gridTop) {
									
									drawStackedText(label.text, label.text2, x0, y0, label.color, textWidth, textWidth2);

									screenGrid.setGrid(true, x0, y0 - label.textSize - label.padding, 
											x0 + maxWidth, y0 + label.textSize - label.padding);
									continue;
								}
							}
							else {
								label.x += dx;
								label.y += dy;
								x0 = label.x;
								y0 = label.y;

								screenGrid.setGrid(true, x0, y0 - label.textSize  - label.padding, 
										x0 + maxWidth, y0 + label.textSize - label.padding);
								continue;
							}
						}
					}
					else {
						// A line label stores one x,y pair per character. outBound becomes true if
						// any character was outside the inner bounds before the shift, and visible
						// if any character reaches the outer bounds after it.
						int oxMin = 0;
						int oyMax = 0;
						boolean outBound = false;
						boolean visible = false;
						int pLength = label.points.size() / 2;
						for (int i1=0; i1<pLength; i1++) {
							int ox = ((Integer)label.points.elementAt(i1*2)).intValue();
							int oy = ((Integer)label.points.elementAt(i1*2 + 1)).intValue();

							if (ox < minX || oy - label.textSize < minY 
									|| label.textSize + ox > maxX || oy > maxY) {
								outBound = true;
							}
							
							ox += dx;
							oy += dy;
							label.points.set(i1*2, ox);
							label.points.set(i1*2 + 1, oy);
							
							if (ox <= gridRight && oy - label.textSize <= gridBottom
									&& ox + label.textSize >= gridLeft && oy >= gridTop) {
								visible = true;
							}
						}
						
						if (visible) {
							// Labels that stayed inside are only re-marked, one cell per
							// character.
							if (!outBound) {
								for (int i1=0; i1<pLength; i1++) {
									int ox = ((Integer)label.points.elementAt(i1*2)).intValue() - label.textSize / 2;
									int oy = ((Integer)label.points.elementAt(i1*2+1)).intValue() + label.textSize / 2;

									screenGrid.setGrid(true, ox, oy - label.textSize, 
											ox + label.textSize, oy);
								}
								
								continue;
							}
							
							for (int i1=0; i1<pLength; i1++) {
								oxMin = ((Integer)label.points.elementAt(i1*2)).intValue() - label.textSize / 2;
								oyMax = ((Integer)label.points.elementAt(i1*2 + 1)).intValue() + label.textSize / 2;

								// Per-character labels draw character i1 with its own rotation
								// about its stored centre; both kinds mark one cell per character.
								if (label.rotated) {
									canvas.save();
									canvas.rotate((float)label.angle, 
											((Integer)label.points.elementAt(i1*2)).intValue(), ((Integer)label.points.elementAt(i1*2+1)).intValue());
									paint.setColor(labelShadowColor);
									// This drawText overload draws only the characters from index
									// i1 up to, but not including, i1 + 1.
									canvas.drawText(label.text, i1, i1+1, oxMin-1, oyMax, paint);
									canvas.drawText(label.text, i1, i1+1, oxMin, oyMax-1, paint);
									canvas.drawText(label.text, i1, i1+1, oxMin, oyMax+1, paint);
									canvas.drawText(label.text, i1, i1+1, oxMin+1, oyMax, paint);
									paint.setColor(label.color);

									canvas.drawText(label.text, i1, i1+1, oxMin, oyMax, paint);
									canvas.restore();
								}
								
								screenGrid.setGrid(true, oxMin, oyMax - label.textSize, 
										oxMin + label.textSize, oyMax);
							}

							// Whole-string labels are drawn once at the first stored point,
							// rotated about it by the stored angle.
							if (!label.rotated) {
								oxMin = ((Integer)label.points.elementAt(0)).intValue() - label.textSize / 2;
								oyMax = ((Integer)label.points.elementAt(1)).intValue() + label.textSize / 2;

								canvas.save();
								canvas.rotate((float)label.angle, 
										((Integer)label.points.elementAt(0)).intValue(), ((Integer)label.points.elementAt(1)).intValue());
								paint.setColor(labelShadowColor);
								canvas.drawText(label.text, oxMin-1, oyMax, paint);
								canvas.drawText(label.text, oxMin, oyMax-1, paint);
								canvas.drawText(label.text, oxMin, oyMax+1, paint);
								canvas.drawText(label.text, oxMin+1, oyMax, paint);
								paint.setColor(label.color);

								canvas.drawText(label.text, oxMin, oyMax, paint);
								canvas.restore();
							}
							continue;
						}
					}

					// Reached only by labels that were neither drawn nor marked; removing through
					// the iterator keeps the iteration over the table valid.
					iter.remove();
					
				}
			}
		}
	}
	
	/**
	 * For point feature classes only (shape type 1), marks a box of side s centred on each
	 * feature's screen position, so labels keep clear of the symbols. Example: s 10 with the point
	 * in grid cell gridx 300, gridy 200 marks 195 to 205 horizontally and 295 to 305 vertically,
	 * because gridy serves as the screen x.
	 */
	@Override
	public final void fillGrid(IFeatureClass featureClass, int s) {
		if (featureClass.getShapeType() != 1) return;
		
		int size = featureClass.getFeatureCount();
		int half = s/2;
		
		for (int i=0; i<size; i++) {
			IFeature feature = featureClass.getFeature(i);
			IPoint feaPoint = (IPoint)feature.getShape();
			displayTransformation.fromMapPoint(feaPoint, tmpPoint);
			GridID xyIndex = screenGrid.ptIndex(tmpPoint);
			screenGrid.setGrid(true, xyIndex.gridy - half, xyIndex.gridx - half, 
					xyIndex.gridy + half, xyIndex.gridx + half);
		}
		
	}
	
	@Override
	public int getLabelShadowColor() {
		return labelShadowColor;
	}

	@Override
	public void setLabelShadowColor(int labelShadowColor) {
		this.labelShadowColor = labelShadowColor;
	}
	
	public void setLabelLocation(int labelLocation) {
		this.labelLocation = labelLocation;
	}

	/**
	 * Adds the boundary of a grid-indexed ring to per-column lists: each time the index moves into
	 * a new column (gridx), its gridy is appended to that column's Vector, and a vertex where the
	 * x direction reverses gets an extra entry. m_Columns must hold a Vector for every column from
	 * startCol to the largest gridx. The second-to-last entry serves as the predecessor of the
	 * first, which matches a ring whose last entry repeats the first. Fewer than two entries add
	 * nothing.
	 */
	public final void scanPolygon(Vector[] m_Columns, Vector m_GridIndex, int startCol) {
		if (m_GridIndex.size() < 2) return;
		
		GridID p0 = (GridID)m_GridIndex.elementAt(m_GridIndex.size() - 2);
		GridID p1 = (GridID)m_GridIndex.elementAt(0);
		GridID p2 = (GridID)m_GridIndex.elementAt(1);
		int preGrid = p1.gridx;
		if (p2.gridx != preGrid) {
			preGrid = p2.gridx;
			m_Columns[p2.gridx - startCol].addElement(new Integer(p2.gridy));
		}
		
		if ((p2.gridx != p1.gridx) && ( p1.gridx != p0.gridx)
				&& (p2.gridx > p1.gridx) == !(p1.gridx > p0.gridx ))
		{
			m_Columns[p1.gridx - startCol].addElement(new Integer(p1.gridy));
			m_Columns[p1.gridx - startCol].addElement(new Integer(p1.gridy));
		}

		boolean m_ForwardScan = p2.gridx > p1.gridx;

		int size = m_GridIndex.size();
		int size2 = size - 1;
		for (int i=2; i<size; i++)
		{
				GridID pGridCur = (GridID)m_GridIndex.elementAt(i);
				GridID pGridPre = (GridID)m_GridIndex.elementAt(i-1);

				// scan direction reversed at the previous grid
				if (pGridCur.gridx > pGridPre.gridx == !m_ForwardScan)
				{
					m_ForwardScan = pGridCur.gridx > pGridPre.gridx;

					m_Columns[pGridPre.gridx - startCol].addElement(new Integer(pGridPre.gridy));
				}

				if (pGridCur.gridx != preGrid
						&& (i != size2 || (pGridPre.gridx <= pGridCur.gridx && pGridPre.gridy == pGridCur.gridy)))
				{
					preGrid = pGridCur.gridx;
					m_Columns[pGridCur.gridx - startCol].addElement(new Integer(pGridCur.gridy));
				}
		}
	}

	/**
	 * Places labels for a feature class by shape type (1 point, 3 line, 5 polygon; other types get
	 * nothing). The text comes from the name when fieldIndex is -1, otherwise from that field, and
	 * empty text is skipped. Nothing is recorded in labelTables. An exception is printed and ends
	 * labelling of the remaining features.
	 */
	@Override
	public void label(IFeatureClass featureClass, int fieldIndex, int radius) {
		if (featureClass == null) return;
		// A field index past the end of the field list labels nothing; -1 is accepted because it
		// selects the name.
		if (fieldIndex != -1 && fieldIndex >= featureClass.getFields().length) return;
		
		try {
			paint.setColor(this.labelColor);
			paint.setStyle(Paint.Style.FILL);
			String label;
			int shapeType = featureClass.getShapeType();
			switch (shapeType) {
			case 1: {
				int featureCount = featureClass.getFeatureCount();
				IPoint screenPoint = new Point();
				for (int i=0; i<featureCount; i++) {
					IFeature feature = featureClass.getFeature(i);
					if (fieldIndex == -1) {
						label = feature.getName();
					}
					else {
						label = feature.getValue(fieldIndex);
					}
					
					if (label == null || label.length() == 0) continue;
					
					IPoint feaPoint = (IPoint)feature.getShape();
					displayTransformation.fromMapPoint(feaPoint, screenPoint);
					screenGrid.ptIndex(screenPoint);

					String label2 = feature.getName2();
					int width = (int)paint.measureText(label);
					// Below-centred placement: the box is width wide and ends labelSize + radius /
					// 2 under the point. Only the first text line is drawn, and the label is
					// dropped if the box is taken.
					if (labelLocation == 2) {
						int x = (int)screenPoint.getX()-width/2;
						int y = (int)screenPoint.getY()+labelSize+radius/2;
						if (!screenGrid.getGrid(x, y-labelSize, x+width, y)) {
							//draw halo
							paint.setColor(labelShadowColor);
							canvas.drawText(label, x-1, y, paint);
							canvas.drawText(label, x, y-1, paint);
							canvas.drawText(label, x, y+1, paint);
							canvas.drawText(label, x+1, y, paint);
							//draw label
							paint.setColor(labelColor);
							canvas.drawText(label, x, y, paint);
							
							screenGrid.setGrid(true, x, y-labelSize, x+width, y);
						}
						continue;
					}
					
					// Single-line placement tries the right side first, at x = point + radius / 2
					// with the baseline (labelSize - labelPadding) / 2 below the point, then the
					// left side, ending radius / 2 before the point. Example: point (200, 300),
					// radius 10, width 40, labelSize 16 and padding 4 give the right box (205,
					// 290)-(245, 306), and the left box starts at x 155.
					int x = (int)screenPoint.getX()+radius/2;
					int y = (int)screenPoint.getY();
					if (label2 == null) {
						y = y + (labelSize-labelPadding)/2;
						// When the right box is taken and the left is free, control falls through
						// to the else branch below, which recomputes the same left position,
						// checks it again and draws there.
						if (screenGrid.getGrid(x, y-labelSize, x+width, y)) {
							x = (int)screenPoint.getX()-radius/2-width;
							y = (int)screenPoint.getY()+(labelSize-labelPadding)/2;
							if (screenGrid.getGrid(x, y-labelSize, x+width, y)) {
								continue;
							}
						}
						else {
							drawOutlinedText(label, x, y, labelColor);
							screenGrid.setGrid(true, x, y-labelSize, x+width, y);
							continue;
						}
					}
					
					// Two-line labels centre vertically on the point and try the right side, then
					// the left at the wider text's width; a label that fits neither is dropped.
					if (label2 != null) {
						int width2 = (int)paint.measureText(label2);
						int maxWidth = width > width2 ? width : width2;
						
						if (!screenGrid.getGrid(x, y-labelSize-labelPadding, x+maxWidth, y+labelSize-labelPadding)) {
							drawStackedText(label, label2, x, y, labelColor, width, width2);
							
							screenGrid.setGrid(true, x, y-labelSize-labelPadding, x+maxWidth, y+labelSize-labelPadding);
							continue;
						}
						
						//try left side
						x = (int)screenPoint.getX()-radius/2-maxWidth;
						y = (int)screenPoint.getY();
						if (!screenGrid.getGrid(x, y-labelSize-labelPadding, x+maxWidth, y+labelSize-labelPadding)) {
							drawStackedText(label, label2, x, y, labelColor, width, width2);
							
							screenGrid.setGrid(true, x, y-labelSize-labelPadding, x+maxWidth, y+labelSize-labelPadding);
						}
						
						continue;
					}
					else {
						x = (int)screenPoint.getX()-radius/2-width;
						y = (int)screenPoint.getY()+(labelSize-labelPadding)/2;
						if (screenGrid.getGrid(x, y-labelSize, x+width, y)) {
							continue;
						}
					}
					
					drawOutlinedText(label, x, y, labelColor);

					screenGrid.setGrid(true, x, y-labelSize, x+width, y);
				}
			}
			break;
			case 3: {
				int featureCount = featureClass.getFeatureCount();
				for (int i=0; i<featureCount; i++) {
					IFeature feature = featureClass.getFeature(i);
					if (fieldIndex == -1) {
						label = feature.getName();
					}
					else {
						label = feature.getValue(fieldIndex);
					}
					
					if (label == null || label.length() == 0) continue;

					// Multi line strings go to labelFeature instead of the placement below.
					if (feature.getShape().getGeometryType()==12) {
						labelFeature(feature, fieldIndex);
						continue;
					}
					LineString ls = (LineString)feature.getShape();
					
					float[] coords = newDisplayTransformation.toScreenPoints(ls);
					if ((int)coords[0] < 2) continue;
					
					int labelLength = label.length();
					// Each on-screen part of the line is tried separately; a part needs more grid
					// index entries than labelSpacing times the character count.
					Vector lineParts = clipPolyline(coords);
					for (int i2=0; i2<lineParts.size(); i2++) {
						Vector segment = (Vector)lineParts.elementAt(i2);
						if (screenGrid.getPlIndexNodeCount(segment) <= labelSpacing * labelLength) continue;
						
						Vector m_GridIndex = screenGrid.plIndex(segment);
						if (m_GridIndex == null || m_GridIndex.size() <= label.length() * labelSpacing) continue;

						
						// Any ASCII letter or digit selects whole-string drawing at the first
						// chosen cell; otherwise each character is drawn in its own cell.
						char[] characters = label.toCharArray();
						boolean isEnglish = false;
						for (int i3=0; i3<labelLength; i3++) {
							char character = characters[i3];
							if (('a' <= character && character <= 'z') || ('A' <= character && character <= 'Z')
									|| ('0' <= character && character <= '9')) {
								isEnglish = true;
								break;
							}
						}

						Vector labelSegment = new Vector(label.length());
						int labelLength2 = labelLength;
						boolean outBound = false;
						GridID midP1 = (GridID)m_GridIndex.elementAt(0);
						GridID midP2 = (GridID)m_GridIndex.elementAt(m_GridIndex.size()-1);
						// The sampled cells are centred on the middle of the index list,
						// labelSpacing apart. They are taken backwards when the part runs toward
						// smaller x (mostly horizontal parts) or smaller y (mostly vertical ones),
						// so characters go left to right or top to bottom. Example: 100 entries, 3
						// characters and spacing 16 start at 50 - 16 = 34 and use 34, 50 and 66,
						// or 66, 50 and 34 when walking backwards.
						if (Math.abs(midP2.gridy - midP1.gridy) > Math.abs(midP2.gridx - midP1.gridx)) {
							if (midP1.gridy > midP2.gridy) {
								int start = m_GridIndex.size()/2 + (int)(((float)(labelLength2-1))/2*(float)labelSpacing);
								for (int idx=start; idx>=0; idx-=labelSpacing) {
									// labelLength2 counts down the characters still to place,
									// ending the walk after the last one even when more cells
									// remain.
									if (--labelLength2 < 0) break;
									
									GridID gridID = (GridID)m_GridIndex.elementAt(idx);
									
									int x1 = gridID.gridy-labelSize/2;
									int y1 = gridID.gridx+labelSize/2;
									// A single taken cell abandons this part of the line for the
									// whole label.
									if (screenGrid.getGrid(x1, y1-labelSize, x1+labelSize, y1)) {
										outBound = true;
										break;
									}
									labelSegment.addElement(gridID);
								}
							}
							else {
								int start = m_GridIndex.size()/2 - (int)(((float)(label.length()-1))/2*(float)labelSpacing);
								for (int idx=start; idx<m_GridIndex.size(); idx+=labelSpacing) {
									if (--labelLength2 < 0) break;
									GridID gridID = (GridID)m_GridIndex.elementAt(idx);
									
									int x1 = gridID.gridy-labelSize/2;
									int y1 = gridID.gridx+labelSize/2;
									if (screenGrid.getGrid(x1, y1-labelSize, x1+labelSize, y1)) {
										outBound = true;
										break;
									}

									labelSegment.addElement(gridID);
								}
							}
						}
						else {
							if (midP1.gridx > midP2.gridx) {
								int start = m_GridIndex.size()/2 + (int)(((float)(label.length()-1))/2*(float)labelSpacing);
								for (int idx=start; idx>=0; idx-=labelSpacing) {
									if (--labelLength2 < 0) break;
									GridID gridID = (GridID)m_GridIndex.elementAt(idx);
									
									int x1 = gridID.gridy-labelSize/2;
									int y1 = gridID.gridx+labelSize/2;
									if (screenGrid.getGrid(x1, y1-labelSize, x1+labelSize, y1)) {
										outBound = true;
										break;
									}
									labelSegment.addElement(gridID);
								}
							}
							else {
								int start = m_GridIndex.size()/2 - (int)(((float)(label.length()-1))/2*(float)labelSpacing);
								for (int idx=start; idx<m_GridIndex.size(); idx+=labelSpacing) {
									if (--labelLength2 < 0) break;
									GridID gridID = (GridID)m_GridIndex.elementAt(idx);
									
									int x1 = gridID.gridy-labelSize/2;
									int y1 = gridID.gridx+labelSize/2;
									if (screenGrid.getGrid(x1, y1-labelSize, x1+labelSize, y1)) {
										outBound = true;
										break;
									}
									labelSegment.addElement(gridID);
								}
							}
						}
						
						if (outBound) continue;
						
						int count = labelSegment.size();
						GridID gridID1 = (GridID)labelSegment.get(0);
						GridID gridID2 = (GridID)labelSegment.get(count - 1);
						// Angle in degrees of the chord from the first to the last chosen cell,
						// with gridy as x and gridx as y; atan keeps it between -90 and 90.
						// Example: cells at (10, 10) and (42, 42) give 45.
						double angle = Math.atan((gridID2.gridx-gridID1.gridx)/((double)(gridID2.gridy-gridID1.gridy)))/Math.PI*180;
						// The cell order is reversed when the first cell lies to the right of and
						// above the last one.
						if (gridID1.gridy > gridID2.gridy && gridID1.gridx < gridID2.gridx) {
							Collections.reverse(labelSegment);
						}
						for (int i3=0; i3<count; i3++) {
							GridID labelPo = (GridID)labelSegment.elementAt(i3);
							int x1 = labelPo.gridy-labelSize/2;
							int y1 = labelPo.gridx+labelSize/2;
							
							paint.setColor(labelShadowColor);
							String ch = label.substring(i3, i3+1);

							if (!isEnglish) {
								if (angle != 0) {
									canvas.save();
									// Each character is rotated about its cell centre and drawn
									// with its baseline at the bottom of the cell.
									canvas.rotate((float)angle, labelPo.gridy, labelPo.gridx);
								}
								canvas.drawText(ch, x1-1, y1, paint);
								canvas.drawText(ch, x1, y1-1, paint);
								canvas.drawText(ch, x1, y1+1, paint);
								canvas.drawText(ch, x1+1, y1, paint);

								paint.setColor(labelColor);
								canvas.drawText(ch, x1, y1, paint);
								if (angle != 0) {
									canvas.restore();
								}
							}
							// Every character's cell is marked, even in whole-string mode, where
							// only the first cell receives the drawing.
							screenGrid.setGrid(true, x1, y1-labelSize, x1+labelSize, y1);
						}
						if (isEnglish) {
							GridID labelPo = (GridID)labelSegment.elementAt(0);
							int x1 = labelPo.gridy-labelSize/2;
							int y1 = labelPo.gridx+labelSize/2;
							
							paint.setColor(labelShadowColor);
							if (angle != 0) {
								canvas.save();
								canvas.rotate((float)angle, labelPo.gridy, labelPo.gridx);
							}
							canvas.drawText(label, x1-1, y1, paint);
							canvas.drawText(label, x1, y1-1, paint);
							canvas.drawText(label, x1, y1+1, paint);
							canvas.drawText(label, x1+1, y1, paint);

							paint.setColor(labelColor);
							canvas.drawText(label, x1, y1, paint);
							if (angle != 0) {
								canvas.restore();
							}
						}
						
						labelSegment.removeAllElements();
					}
				}
			}
			break;
			case 5: {
				int featureCount = featureClass.getFeatureCount();
				for (int i=0; i<featureCount; i++) {
					IFeature feature = featureClass.getFeature(i);
					if (fieldIndex == -1) {
						label = feature.getName();
					}
					else {
						label = feature.getValue(fieldIndex);
					}
					
					if (label == null || label.length() == 0) continue;
					IEnvelope extent = feature.getExtent();
					GridID xyIndex;
					
					// Features whose shape is not a Polygon are labelled at the screen position of
					// their extent's centre.
					if (!(feature.getShape() instanceof Polygon)) {
						IPoint feaPoint = new Point();
						displayTransformation.fromMapPoint((extent.getXMin() + extent.getXMax()) / 2, (extent.getYMin() + extent.getYMax()) / 2, feaPoint);
						xyIndex = screenGrid.ptIndex(feaPoint);
					}
					else {
						Polygon polygon = (Polygon)feature.getShape();
						boolean positionFound = false;
						
						IPoint feaPoint = new Point();
						double yCenter = (polygon.getEnvelope().getYMin() + polygon.getEnvelope().getYMax()) / 2;
						Vector crossings = new Vector();
						// Four searches for an interior point, in order: the crossings of the
						// horizontal line through the envelope centre, then of the vertical line,
						// then the same two lines tested with Arithmetic.Intersect. The first
						// three need exactly two crossings and use their midpoint; the last takes
						// the first two of any two or more, and a polygon matching none gets no
						// label.
						collectTopEdgeCrossings(yCenter, polygon, crossings);
						if (crossings.size() == 2) {
							IPoint p1 = (IPoint)crossings.elementAt(0);
							IPoint p2 = (IPoint)crossings.elementAt(1);
							
							feaPoint.setX((p1.getX() + p2.getX()) /2);
							feaPoint.setY(p1.getY());
							positionFound = true;
						}
						
						if (!positionFound) {
							crossings.clear();
							double xCenter = (polygon.getEnvelope().getXMin() + polygon.getEnvelope().getXMax()) / 2;
							collectRightEdgeCrossings(xCenter, polygon, crossings);
							if (crossings.size() == 2) {
								IPoint p1 = (IPoint)crossings.elementAt(0);
								IPoint p2 = (IPoint)crossings.elementAt(1);
								
								feaPoint.setX(p1.getX());
								feaPoint.setY((p1.getY()+p2.getY()) /2);
								positionFound = true;
							}
						}
						
						if (!positionFound) {
							crossings.clear();
							collectHorizontalCrossings(yCenter, polygon, crossings);
							if (crossings.size() == 2) {
								IPoint p1 = (IPoint)crossings.elementAt(0);
								IPoint p2 = (IPoint)crossings.elementAt(1);
								
								feaPoint.setX((p1.getX() + p2.getX()) /2);
								feaPoint.setY(p1.getY());
								positionFound = true;
							}
						}
						
						if (!positionFound) {
							crossings.clear();
							double xCenter = (polygon.getEnvelope().getXMin() + polygon.getEnvelope().getXMax()) / 2;
							collectVerticalCrossings(xCenter, polygon, crossings);
							if (crossings.size() > 1) {
								IPoint p1 = (IPoint)crossings.elementAt(0);
								IPoint p2 = (IPoint)crossings.elementAt(1);
								
								feaPoint.setX(p1.getX());
								feaPoint.setY((p1.getY()+p2.getY()) /2);
							}
							else {
								continue;
							}
						}
						
						IPoint screenPoint = new Point();
						displayTransformation.fromMapPoint(feaPoint, screenPoint);
						
						xyIndex = screenGrid.ptIndex(screenPoint);
					}
					
					
					String label2 = feature.getName2();
					
					// The label is centred horizontally on the point, with gridy as the screen x
					// and gridx as the screen y; only this one placement is tried.
					int x1 = xyIndex.gridy-(int)paint.measureText(label)/2;
					int y1 = xyIndex.gridx;

					int width = (int)paint.measureText(label);

					if (label2 == null) {
						y1 = y1 + (labelSize-labelPadding)/2;
						if (!screenGrid.getGrid(x1, y1-labelSize, x1+width, y1)) {
							drawOutlinedText(label, x1, y1, labelColor);

							screenGrid.setGrid(true, x1, y1-labelSize, x1+width, y1);
						}
					}
					else {
						int width2 = (int)paint.measureText(label2);
						int maxWidth = width > width2 ? width : width2;
						if (!screenGrid.getGrid(x1, y1-labelSize-labelPadding, x1+maxWidth, y1+labelSize-labelPadding)) {
							drawStackedText(label, label2, x1, y1, labelColor, width, width2);
							
							screenGrid.setGrid(true, x1, y1-labelSize-labelPadding, x1+maxWidth, y1+labelSize-labelPadding);
						}
					}
				}
			}
			break;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	/**
	 * The body is empty, so the multi line string features that both label methods pass here get
	 * no label.
	 */
	@Override
	public void labelFeature(IFeature feature, int fieldIndex) {

	}
	
	/**
	 * Labels a feature class onto another canvas. It sets labelSize only, so text size, padding,
	 * spacing and bounds keep their values; it clears the grid and every label table, blocks the
	 * feature symbols with fillGrid and places labels, then restores the previous canvas.
	 */
	public void labelFeatureClass(Canvas canvas, IFeatureClass featureClass, int fieldIndex, int radius, int labelSize) {
		Canvas oldCanvas = getCanvas();
		setCanvas(canvas);
		
		this.labelSize = labelSize;
		clearGrid();
		fillGrid(featureClass, radius);
		label(featureClass, fieldIndex, radius);
		
		setCanvas(oldCanvas);
	}

	/**
	 * Same placement as label without a table, but features whose oid already has an entry in the
	 * numbered table are skipped, and each placed label is stored there so clearGrid with an
	 * offset can move it later. The table is created on first use.
	 */
	@Override
	public void label(IFeatureClass featureClass, int fieldIndex, int radius, int table) {
		if (featureClass == null) return;
		if (fieldIndex != -1 && fieldIndex >= featureClass.getFields().length) return;
		
		// The int is autoboxed, and Hashtable compares keys with equals, so the same number finds
		// the same table on every call.
		Hashtable labelTable = (Hashtable)labelTables.get(table);
		if (labelTable == null) {
			labelTable = new Hashtable();
			labelTables.put(table, labelTable);
		}
		
		try {
			paint.setColor(this.labelColor);
			paint.setStyle(Paint.Style.FILL);
			String label;
			int shapeType = featureClass.getShapeType();
			switch (shapeType) {
			case 1: {
				int featureCount = featureClass.getFeatureCount();
				IPoint screenPoint = new Point();
				for (int i=0; i<featureCount; i++) {
					IFeature feature = featureClass.getFeature(i);
					if (fieldIndex == -1) {
						label = feature.getName();
					}
					else {
						label = feature.getValue(fieldIndex);
					}
					
					if (label == null || label.length() == 0) continue;
					if (labelTable.get(feature.getOid()) != null) continue;
					
					IPoint feaPoint = (IPoint)feature.getShape();
					displayTransformation.fromMapPoint(feaPoint, screenPoint);
					
					String label2 = feature.getName2();
					int width = (int)paint.measureText(label);
					// Below-centred placement applies here only to single-line labels; two-line
					// labels use the side placement.
					if (labelLocation == 2 && label2 == null) {
						int x = (int)screenPoint.getX()-width/2;
						int y = (int)screenPoint.getY()+labelSize+radius/2;
						if (!screenGrid.getGrid(x, y-labelSize, x+width, y)) {
							//draw halo
							paint.setColor(labelShadowColor);
							canvas.drawText(label, x-1, y, paint);
							canvas.drawText(label, x, y-1, paint);
							canvas.drawText(label, x, y+1, paint);
							canvas.drawText(label, x+1, y, paint);
							//draw label
							paint.setColor(labelColor);
							canvas.drawText(label, x, y, paint);
							
							screenGrid.setGrid(true, x, y-labelSize, x+width, y);

							// The entry records the drawing position, text and size, so clearGrid
							// can shift and redraw the label without repeating placement.
							labelTable.put(feature.getOid(), new LabelEntry(this, x, y, label, labelSize, labelColor));
						}
						continue;
					}
					
					
					int x = (int)screenPoint.getX()+radius/2;
					int y = (int)screenPoint.getY();
					if (label2 == null) {
						y = y + (labelSize-labelPadding)/2;
						if (screenGrid.getGrid(x, y-labelSize, x+width, y)) {
							x = (int)screenPoint.getX()-radius/2-width;
							y = (int)screenPoint.getY()+(labelSize-labelPadding)/2;
							if (screenGrid.getGrid(x, y-labelSize, x+width, y)) {
								continue;
							}
						}
						else {
							drawOutlinedText(label, x, y, labelColor);

							screenGrid.setGrid(true, x, y-labelSize, x+width, y);

							labelTable.put(feature.getOid(), new LabelEntry(this, x, y, label, labelSize, labelColor));
							continue;
						}
					}
					
					if (label2 != null) {
						int width2 = (int)paint.measureText(label2);
						int maxWidth = width > width2 ? width : width2;
						
						if (!screenGrid.getGrid(x, y-labelSize-labelPadding, x+maxWidth, y+labelSize-labelPadding)) {
							drawStackedText(label, label2, x, y, labelColor, width, width2);
							
							screenGrid.setGrid(true, x, y-labelSize-labelPadding, x+maxWidth, y+labelSize-labelPadding);
							labelTable.put(feature.getOid(), new LabelEntry(this, x, y, label, label2, labelSize, labelPadding, labelColor));
							continue;
						}
						
						//try left side
						x = (int)screenPoint.getX()-radius/2-maxWidth;
						y = (int)screenPoint.getY();
						if (!screenGrid.getGrid(x, y-labelSize-labelPadding, x+maxWidth, y+labelSize-labelPadding)) {
							drawStackedText(label, label2, x, y, labelColor, width, width2);
							
							screenGrid.setGrid(true, x, y-labelSize-labelPadding, x+maxWidth, y+labelSize-labelPadding);
							labelTable.put(feature.getOid(), new LabelEntry(this, x, y, label, label2, labelSize, labelPadding, labelColor));
						}
						
						continue;
					}
					else {
						x = (int)screenPoint.getX()-radius/2-width;
						y = (int)screenPoint.getY()+(labelSize-labelPadding)/2;
						if (screenGrid.getGrid(x, y-labelSize, x+width, y)) {
							continue;
						}
					}
					
					drawOutlinedText(label, x, y, labelColor);

					
					screenGrid.setGrid(true, x, y-labelSize, x+width, y);

					labelTable.put(feature.getOid(), new LabelEntry(this, x, y, label, labelSize, labelColor));
				}
			}
			break;
			case 3: {
				int featureCount = featureClass.getFeatureCount();
				for (int i=0; i<featureCount; i++) {
					IFeature feature = featureClass.getFeature(i);
					if (fieldIndex == -1) {
						label = feature.getName();
					}
					else {
						label = feature.getValue(fieldIndex);
					}
					
					if (label == null || label.length() == 0) continue;

					if (feature.getShape().getGeometryType()==12) {
						labelFeature(feature, fieldIndex);
						continue;
					}

					// The table check comes after the multi line string test, so multi line
					// features are passed to labelFeature on every call.
					if (labelTable.get(feature.getOid()) != null) continue;
					
					LineString ls = (LineString)feature.getShape();
					
					float[] coords = newDisplayTransformation.toScreenPoints(ls);
					if ((int)coords[0] < 2) continue;
					
					int labelLength = label.length();
					Vector lineParts = clipPolyline(coords);
					for (int i2=0; i2<lineParts.size(); i2++) {
						Vector segment = (Vector)lineParts.elementAt(i2);
						if (screenGrid.getPlIndexNodeCount(segment) <= labelSpacing * labelLength) continue;
						
						Vector m_GridIndex = screenGrid.plIndex(segment);
						if (m_GridIndex == null || m_GridIndex.size() <= label.length() * labelSpacing) continue;

						
						char[] characters = label.toCharArray();
						boolean isEnglish = false;
						for (int i3=0; i3<labelLength; i3++) {
							char character = characters[i3];
							if (('a' <= character && character <= 'z') || ('A' <= character && character <= 'Z')
									|| ('0' <= character && character <= '9')) {
								isEnglish = true;
								break;
							}
						}

						Vector labelSegment = new Vector(label.length());
						int labelLength2 = labelLength;
						boolean outBound = false;
						GridID midP1 = (GridID)m_GridIndex.elementAt(0);
						GridID midP2 = (GridID)m_GridIndex.elementAt(m_GridIndex.size()-1);
						if (Math.abs(midP2.gridy - midP1.gridy) > Math.abs(midP2.gridx - midP1.gridx)) {
							if (midP1.gridy > midP2.gridy) {
								int start = m_GridIndex.size()/2 + (int)(((float)(labelLength2-1))/2*(float)labelSpacing);
								for (int idx=start; idx>=0; idx-=labelSpacing) {
									if (--labelLength2 < 0) break;
									
									GridID gridID = (GridID)m_GridIndex.elementAt(idx);
									
									int x1 = gridID.gridy-labelSize/2;
									int y1 = gridID.gridx+labelSize/2;
									if (screenGrid.getGrid(x1, y1-labelSize, x1+labelSize, y1)) {
										outBound = true;
										break;
									}
									labelSegment.addElement(gridID);
								}
							}
							else {
								int start = m_GridIndex.size()/2 - (int)(((float)(label.length()-1))/2*(float)labelSpacing);
								for (int idx=start; idx<m_GridIndex.size(); idx+=labelSpacing) {
									if (--labelLength2 < 0) break;
									GridID gridID = (GridID)m_GridIndex.elementAt(idx);
									
									int x1 = gridID.gridy-labelSize/2;
									int y1 = gridID.gridx+labelSize/2;
									if (screenGrid.getGrid(x1, y1-labelSize, x1+labelSize, y1)) {
										outBound = true;
										break;
									}

									labelSegment.addElement(gridID);
								}
							}
						}
						else {
							if (midP1.gridx > midP2.gridx) {
								int start = m_GridIndex.size()/2 + (int)(((float)(label.length()-1))/2*(float)labelSpacing);
								for (int idx=start; idx>=0; idx-=labelSpacing) {
									if (--labelLength2 < 0) break;
									GridID gridID = (GridID)m_GridIndex.elementAt(idx);
									
									int x1 = gridID.gridy-labelSize/2;
									int y1 = gridID.gridx+labelSize/2;
									if (screenGrid.getGrid(x1, y1-labelSize, x1+labelSize, y1)) {
										outBound = true;
										break;
									}
									labelSegment.addElement(gridID);
								}
							}
							else {
								int start = m_GridIndex.size()/2 - (int)(((float)(label.length()-1))/2*(float)labelSpacing);
								for (int idx=start; idx<m_GridIndex.size(); idx+=labelSpacing) {
									if (--labelLength2 < 0) break;
									GridID gridID = (GridID)m_GridIndex.elementAt(idx);
									
									int x1 = gridID.gridy-labelSize/2;
									int y1 = gridID.gridx+labelSize/2;
									if (screenGrid.getGrid(x1, y1-labelSize, x1+labelSize, y1)) {
										outBound = true;
										break;
									}
									labelSegment.addElement(gridID);
								}
							}
						}
						
						if (outBound) continue;
						
						int count = labelSegment.size();
						GridID gridID1 = (GridID)labelSegment.get(0);
						GridID gridID2 = (GridID)labelSegment.get(count - 1);
						double angle = 180 * (Math.atan((gridID2.gridx-gridID1.gridx)/((double)(gridID2.gridy-gridID1.gridy)))/Math.PI);
						
						if (gridID1.gridy > gridID2.gridy && gridID1.gridx < gridID2.gridx) {
							Collections.reverse(labelSegment);
						}

						// The cell centres are kept as gridy, gridx pairs in drawing order;
						// clearGrid reads them back as x, y.
						Vector points = new Vector();
						for (int i3=0; i3<count; i3++) {
							GridID labelPo = (GridID)labelSegment.elementAt(i3);
							int x1 = labelPo.gridy-labelSize/2;
							int y1 = labelPo.gridx+labelSize/2;
							
							paint.setColor(labelShadowColor);
							String ch = label.substring(i3, i3+1);

							if (!isEnglish) {
								if (angle != 0) {
									canvas.save();
									canvas.rotate((float)angle, labelPo.gridy, labelPo.gridx);
								}
								canvas.drawText(ch, x1-1, y1, paint);
								canvas.drawText(ch, x1, y1-1, paint);
								canvas.drawText(ch, x1, y1+1, paint);
								canvas.drawText(ch, x1+1, y1, paint);

								paint.setColor(labelColor);
								canvas.drawText(ch, x1, y1, paint);
								if (angle != 0) {
									canvas.restore();
								}
							}
							screenGrid.setGrid(true, x1, y1-labelSize, x1+labelSize, y1);
							
							points.addElement(labelPo.gridy);
							points.addElement(labelPo.gridx);
						}
						
						// The rotated flag is true for per-character labels, which clearGrid
						// redraws character by character; whole-string labels are redrawn from the
						// first point.
						labelTable.put(feature.getOid(), new LabelEntry(this, points, !isEnglish, angle, label, labelSize, labelColor));
							
						if (isEnglish) {
							GridID labelPo = (GridID)labelSegment.elementAt(0);
							int x1 = labelPo.gridy-labelSize/2;
							int y1 = labelPo.gridx+labelSize/2;
							
							paint.setColor(labelShadowColor);
							if (angle != 0) {
								canvas.save();
								canvas.rotate((float)angle, labelPo.gridy, labelPo.gridx);
							}
							canvas.drawText(label, x1-1, y1, paint);
							canvas.drawText(label, x1, y1-1, paint);
							canvas.drawText(label, x1, y1+1, paint);
							canvas.drawText(label, x1+1, y1, paint);

							paint.setColor(labelColor);
							canvas.drawText(label, x1, y1, paint);
							if (angle != 0) {
								canvas.restore();
							}
						}
						
						labelSegment.removeAllElements();
					}
				}
			}
			break;
			case 5: {
				int featureCount = featureClass.getFeatureCount();
				for (int i=0; i<featureCount; i++) {
					IFeature feature = featureClass.getFeature(i);
					if (fieldIndex == -1) {
						label = feature.getName();
					}
					else {
						label = feature.getValue(fieldIndex);
					}
					
					if (label == null || label.length() == 0) continue;
					
					if (labelTable.get(feature.getOid()) != null) continue;

					IEnvelope extent = feature.getExtent();
					GridID xyIndex;
					
					if (!(feature.getShape() instanceof Polygon)) {
						IPoint feaPoint = new Point();
						displayTransformation.fromMapPoint((extent.getXMin() + extent.getXMax()) / 2, (extent.getYMin() + extent.getYMax()) / 2, feaPoint);
						xyIndex = screenGrid.ptIndex(feaPoint);
					}
					else {
						Polygon polygon = (Polygon)feature.getShape();
						IPoint feaPoint;
						boolean positionFound = false;
						
						feaPoint = new Point();
						double yCenter = (polygon.getEnvelope().getYMin() + polygon.getEnvelope().getYMax()) / 2;
						Vector crossings = new Vector();
						collectTopEdgeCrossings(yCenter, polygon, crossings);
						if (crossings.size() == 2) {
							IPoint p1 = (IPoint)crossings.elementAt(0);
							IPoint p2 = (IPoint)crossings.elementAt(1);
							
							feaPoint.setX((p1.getX() + p2.getX()) /2);
							feaPoint.setY(p1.getY());
							positionFound = true;
						}
						
						if (!positionFound) {
							crossings.clear();
							double xCenter = (polygon.getEnvelope().getXMin() + polygon.getEnvelope().getXMax()) / 2;
							collectRightEdgeCrossings(xCenter, polygon, crossings);
							if (crossings.size() == 2) {
								IPoint p1 = (IPoint)crossings.elementAt(0);
								IPoint p2 = (IPoint)crossings.elementAt(1);
								
								feaPoint.setX(p1.getX());
								feaPoint.setY((p1.getY()+p2.getY()) /2);
								positionFound = true;
							}
						}
						
						if (!positionFound) {
							crossings.clear();
							collectHorizontalCrossings(yCenter, polygon, crossings);
							if (crossings.size() == 2) {
								IPoint p1 = (IPoint)crossings.elementAt(0);
								IPoint p2 = (IPoint)crossings.elementAt(1);
								
								feaPoint.setX((p1.getX() + p2.getX()) /2);
								feaPoint.setY(p1.getY());
								positionFound = true;
							}
						}
						
						if (!positionFound) {
							crossings.clear();
							double xCenter = (polygon.getEnvelope().getXMin() + polygon.getEnvelope().getXMax()) / 2;
							collectVerticalCrossings(xCenter, polygon, crossings);
							if (crossings.size() > 1) {
								IPoint p1 = (IPoint)crossings.elementAt(0);
								IPoint p2 = (IPoint)crossings.elementAt(1);
								
								feaPoint.setX(p1.getX());
								feaPoint.setY((p1.getY()+p2.getY()) /2);
							}
							else {
								continue;
							}
						}
						
						IPoint screenPoint = new Point();
						displayTransformation.fromMapPoint(feaPoint, screenPoint);
						
						xyIndex = screenGrid.ptIndex(screenPoint);
					}
					
					String label2 = feature.getName2();
					
					int x1 = xyIndex.gridy-(int)paint.measureText(label)/2;
					int y1 = xyIndex.gridx;

					int width = (int)paint.measureText(label);
					
					if (label2 == null) {
						y1 = y1 + (labelSize-labelPadding)/2;
						if (!screenGrid.getGrid(x1, y1-labelSize, x1+width, y1)) {
							drawOutlinedText(label, x1, y1, labelColor);
							
							screenGrid.setGrid(true, x1, y1-labelSize, x1+width, y1);

							labelTable.put(feature.getOid(), new LabelEntry(this, x1, y1, label, labelSize, labelColor));
						}
					}
					else {
						int width2 = (int)paint.measureText(label2);
						int maxWidth = width > width2 ? width : width2;
						if (!screenGrid.getGrid(x1, y1-labelSize-labelPadding, x1+maxWidth, y1+labelSize-labelPadding)) {
							drawStackedText(label, label2, x1, y1, labelColor, width, width2);
							
							screenGrid.setGrid(true, x1, y1-labelSize-labelPadding, x1+maxWidth, y1+labelSize-labelPadding);
							
							labelTable.put(feature.getOid(), new LabelEntry(this, x1, y1, label, label2, labelSize, labelPadding, labelColor));
						}
					}
				}
			}
			break;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	@Override
	public void setLabelColor(int color) {
		this.labelColor = color;
	}
	
	/**
	 * Returns the paint's text size, which can differ from labelSize: setDisplayTransformation
	 * derives labelSize from a measured character width, and setLabelSize truncates.
	 */
	public float getLabelSize(){
		return this.paint.getTextSize();
	}
	
	/**
	 * Scales the size by the application's display scale, then updates the text size and every
	 * metric that setDisplayTransformation derives, without recreating the grid. Example: size 12
	 * with scale 1.5 gives 18, padding 4, minX 9 and gridLeft -9.
	 */
	public void setLabelSize(float size){
		size = size * App.getInstance().scale;
		paint.setTextSize(size);
		labelSize = (int)size;
		labelSpacing = labelSize;
		labelPadding = labelSize/4;
		minX = minY = labelSize/2;
		maxX = deviceWidth - labelSize/2;
		maxY = deviceHeight - labelSize/2;
		gridLeft = gridTop = -labelSize/2;
		gridRight = deviceWidth + labelSize/2;
		gridBottom = deviceHeight + labelSize/2;
	}
	
	/**
	 * Returns the shared paint itself, so changes made through it affect all later drawing.
	 */
	public Paint getPaint(){
		return this.paint;
	}
	
	// splits the screen polyline into the parts visible on the device (outcode clipping)
	private Vector clipPolyline(float[] polyline)
	{
		// Splits a count-prefixed screen polyline into the runs that lie inside the device
		// rectangle, returned as a Vector of point Vectors. Each endpoint gets bits 1 for x < 0, 2
		// for x > deviceWidth, 4 for y < 0 and 8 for y > deviceHeight. Example: on a 480-wide
		// screen, (100,100) to (600,100) to (700,200) yields one run, from (100,100) to (480,100).
		int edges = (int)polyline[0]-1;
		Vector segments = new Vector();

		float x1 = polyline[1];
		float y1 = polyline[2];
		float x2 = 0;
		float y2 = 0;

		short outcode1 = 0x00, outcode2 = 0x00;

		Vector m_Segment = new Vector();
		if (x1 < 0) outcode1 |= 0x01;
		if (y1 < 0) outcode1 |= 0x04;
		if (x1 > deviceWidth) outcode1 |= 0x02;
		if (y1 > deviceHeight) outcode1 |= 0x08;

		for (int i1=0; i1<edges; i1++)
		{
			int ix = (i1+1)*2;

			x2 = polyline[ix+1];
			y2 = polyline[ix+2];
			outcode2 = 0x00;
			if (x2 < 0) outcode2 |= 0x01;
			if (y2 < 0) outcode2 |= 0x04;
			if (x2 > deviceWidth) outcode2 |= 0x02;
			if (y2 > deviceHeight) outcode2 |= 0x08;

			// Both endpoints lie beyond one edge, so the edge cannot be visible and any open run
			// is finished.
			if ((outcode1 & outcode2) != 0)
			{
				if (m_Segment.size() != 0)
				{
					segments.addElement(m_Segment);
					m_Segment = new Vector();
				}
			}
			else
			{
				// An inside start point is kept; an edge wholly inside has combined code 0 and
				// reaches the default case, so inner vertices collect one per edge.
				if (outcode1 == 0x00)
				{
					m_Segment.add(new Point(x1, y1));
				}
				switch ((short)(outcode1 | outcode2))
				{
				// One endpoint left of the screen: the crossing at x = 0 ends the run when the
				// edge leaves, or starts a new one when it enters.
				case 0x0001:
				{
					IPoint p1 = intersectX(x1, y1, x2, y2, 0);

					if (outcode1 == 0x00)
					{
						m_Segment.add(p1);
						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
					}
					else
					{
						m_Segment.add(p1);

					}
					break;
				}
				case 0x0002:
				{
					IPoint p1 = intersectX(x1, y1, x2, y2, deviceWidth);

					if (outcode1 == 0x00)
					{
						m_Segment.add(p1);

						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
					}
					else
					{
						m_Segment.add(p1);

					}
					break;
				}
				// The edge runs from beyond the left side to beyond the right side, so its two
				// crossings form a run of their own.
				case 0x0003:
				{
					IPoint p1 = intersectX(x1, y1, x2, y2, 0);
					IPoint p2 = intersectX(x1, y1, x2, y2, deviceWidth);

					m_Segment.add(p1);
					m_Segment.add(p2);

					segments.addElement(m_Segment);
					m_Segment = new Vector(2);
					break;
				}
				case 0x0004:
				{
					IPoint p1 = intersectY(x1, y1, x2, y2, 0);

					if (outcode1 == 0x00)
					{
						m_Segment.add(p1);

						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
					}
					else
					{
						m_Segment.add(p1);

					}
					break;
				}
				// Two bits from one corner: if one endpoint is inside, the x crossing is used
				// unless it lies beyond the y edge, in which case the y crossing replaces it. With
				// both ends outside, the two crossings form a run only when the x crossing falls
				// on the visible side.
				case 0x0005:
				{
					if (outcode1 == 0x00 || outcode2 == 0x00)
					{
						IPoint p1 = intersectX(x1, y1, x2, y2, 0);
						if (p1.getY() < 0)
							p1 = intersectY(x1, y1, x2, y2, 0);

						if (outcode1 == 0x00)
						{
							m_Segment.add(p1);
							segments.addElement(m_Segment);
							m_Segment = new Vector(2);
						}
						else
						{
							m_Segment.add(p1);

						}
						break;
					}

					IPoint p1 = intersectX(x1, y1, x2, y2, 0);
					if (p1.getY() > 0)
					{
						m_Segment.add(p1);

						IPoint p2 = intersectY(x1, y1, x2, y2, 0);
						m_Segment.add(p2);

						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
					}
					break;
				}
				case 0x0006:
				{
					if (outcode1 == 0x00 || outcode2 == 0x00)
					{
						IPoint p1 = intersectX(x1, y1, x2, y2, deviceWidth);
						if (p1.getY() < 0)
							p1 = intersectY(x1, y1, x2, y2, 0);

						if (outcode1 == 0x00)
						{
							m_Segment.add(p1);
							segments.addElement(m_Segment);
							m_Segment = new Vector(2);
						}
						else
						{
							m_Segment.add(p1);
						}
						break;
					}

					IPoint p1 = intersectX(x1, y1, x2, y2, deviceWidth);
					if (p1.getY() > 0)
					{
						m_Segment.add(p1);

						IPoint p2 = intersectY(x1, y1, x2, y2, 0);
						m_Segment.add(p2);

						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
					}
					break;
				}
				// Three bits come from endpoints in different outside regions; of the three
				// boundary crossings, the first pair lying within the screen's edge ranges forms
				// the run, and no such pair adds nothing.
				case 0x0007:
				{
					IPoint p1 = intersectY(x1, y1, x2, y2, 0);
					IPoint p2 = intersectX(x1, y1, x2, y2, 0);
					IPoint p3 = intersectX(x1, y1, x2, y2, deviceWidth);

					boolean v1 = p1.getX() > 0 && p1.getX() < deviceWidth;
					boolean v2 = p2.getY() > 0 && p2.getY() < deviceHeight;
					boolean v3 = p3.getY() > 0 && p3.getY() < deviceHeight;


					if (v1 && v2)
					{
						m_Segment.add(p1);
						m_Segment.add(p2);
						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
						break;
					}
					if (v1 && v3)
					{
						m_Segment.add(p1);
						m_Segment.add(p3);
						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
						break;
					}
					if (v3 && v2)
					{
						m_Segment.add(p2);
						m_Segment.add(p3);
						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
						break;
					}

					break;
				}
				case 0x0008:
				{
					IPoint p1 = intersectY(x1, y1, x2, y2, deviceHeight);

					if (outcode1 == 0x00)
					{
						m_Segment.add(p1);
						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
					}
					else
					{
						m_Segment.add(p1);
					}
					break;
				}
				case 0x0009:
				{
					if (outcode1 == 0x00 || outcode2 == 0x00)
					{
						IPoint p1 = intersectX(x1, y1, x2, y2, 0);
						if (p1.getY() >= deviceHeight)
						{
							p1 = intersectY(x1, y1, x2, y2, deviceHeight);
						}

						if (outcode1 == 0x00)
						{
							m_Segment.add(p1);
							segments.addElement(m_Segment);
							m_Segment = new Vector(2);
						}
						else
						{
							m_Segment.add(p1);
						}
						break;
					}

					IPoint p1 = intersectX(x1, y1, x2, y2, 0);
					if (p1.getY() < deviceHeight)
					{
						m_Segment.add(p1);

						IPoint p2 = intersectY(x1, y1, x2, y2, deviceHeight);
						m_Segment.add(p2);

						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
					}
					break;
				}
				case 0x000A:
				{
					if (outcode1 == 0x00 || outcode2 == 0x00)
					{
						IPoint p1 = intersectX(x1, y1, x2, y2, deviceWidth);
						if (p1.getY() >= deviceHeight)
						{
							p1 = intersectY(x1, y1, x2, y2, deviceHeight);
						}

						if (outcode1 == 0x00)
						{
							m_Segment.add(p1);
							segments.addElement(m_Segment);
							m_Segment = new Vector(2);
						}
						else
						{
							m_Segment.add(p1);

						}
						break;
					}

					IPoint p1 = intersectX(x1, y1, x2, y2, deviceWidth);
					if (p1.getY() < deviceHeight)
					{
						m_Segment.add(p1);

						IPoint p2 = intersectY(x1, y1, x2, y2, deviceHeight);
						m_Segment.add(p2);

						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
					}
					break;
				}
				case 0x000B:
				{
					IPoint p1 = intersectY(x1, y1, x2, y2, deviceHeight);
					IPoint p2 = intersectX(x1, y1, x2, y2, 0);
					IPoint p3 = intersectX(x1, y1, x2, y2, deviceWidth);

					boolean v1 = p1.getX() > 0 && p1.getX() < deviceWidth;
					boolean v2 = p2.getY() > 0 && p2.getY() < deviceHeight;
					boolean v3 = p3.getY() > 0 && p3.getY() < deviceHeight;

					if (v1 && v2)
					{
						m_Segment.add(p1);
						m_Segment.add(p2);
						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
						break;
					}
					if (v1 && v3)
					{
						m_Segment.add(p1);
						m_Segment.add(p3);
						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
						break;
					}
					if (v3 && v2)
					{
						m_Segment.add(p2);
						m_Segment.add(p3);
						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
						break;
					}

					break;
				}
				// One endpoint is above the screen and one below, so the two y crossings form a
				// run.
				case 0x000C:
				{
					IPoint p1 = intersectY(x1, y1, x2, y2, deviceHeight);
					IPoint p2 = intersectY(x1, y1, x2, y2, 0);

					m_Segment.add(p1);
					m_Segment.add(p2);

					segments.addElement(m_Segment);
					m_Segment = new Vector(2);
					break;
				}
				case 0x000D:
				{
					IPoint p1 = intersectX(x1, y1, x2, y2, 0);
					IPoint p2 = intersectY(x1, y1, x2, y2, deviceHeight);
					IPoint p3 = intersectY(x1, y1, x2, y2, 0);

					boolean v1 = p1.getY() > 0 && p1.getY() < deviceHeight;
					boolean v2 = p2.getX() > 0 && p2.getX() < deviceWidth;
					boolean v3 = p3.getX() > 0 && p3.getX() < deviceWidth;

					if (v1 && v2)
					{
						m_Segment.add(p1);
						m_Segment.add(p2);
						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
						break;
					}
					if (v1 && v3)
					{
						m_Segment.add(p1);
						m_Segment.add(p3);
						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
						break;
					}
					if (v3 && v2)
					{
						m_Segment.add(p2);
						m_Segment.add(p3);
						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
						break;
					}

					break;
				}
				case 0x000E:
				{
					IPoint p1 = intersectX(x1, y1, x2, y2, deviceWidth);
					IPoint p2 = intersectY(x1, y1, x2, y2, deviceHeight);
					IPoint p3 = intersectY(x1, y1, x2, y2, 0);

					boolean v1 = p1.getY() > 0 && p1.getY() < deviceHeight;
					boolean v2 = p2.getX() > 0 && p2.getX() < deviceWidth;
					boolean v3 = p3.getX() > 0 && p3.getX() < deviceWidth;

					if (v1 && v2)
					{
						m_Segment.add(p1);
						m_Segment.add(p2);
						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
						break;
					}
					if (v1 && v3)
					{
						m_Segment.add(p1);
						m_Segment.add(p3);
						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
						break;
					}
					if (v3 && v2)
					{
						m_Segment.add(p2);
						m_Segment.add(p3);
						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
						break;
					}

					break;

				}
				// Endpoints lie in opposite corners; which crossings are tried depends on the
				// corners, and a run is formed only from crossings that land on the screen edges.
				case 0x000F:
				{
					if (outcode1 == 0x09 || outcode2 == 0x09)
					{
						IPoint p1 = intersectX(x1, y1, x2, y2, 0);
						if (p1.getY() > 0 && p1.getY() < deviceHeight)
						{
							IPoint p2 = intersectY(x1, y1, x2, y2, 0);
							m_Segment.add(p1);
							m_Segment.add(p2);

							segments.addElement(m_Segment);
							m_Segment = new Vector(2);
							break;
						}

						p1 = intersectY(x1, y1, x2, y2, deviceHeight);
						if (p1.getX() < 0) break;
						if (p1.getX() > deviceWidth) break;
						IPoint p2 = intersectX(x1, y1, x2, y2, deviceWidth);
						m_Segment.add(p1);
						m_Segment.add(p2);

						segments.addElement(m_Segment);
						m_Segment = new Vector(2);
						break;
					}

					IPoint p1 = intersectX(x1, y1, x2, y2, 0);
					IPoint p2;
					if (p1.getY() > 0 && p1.getY() < deviceHeight)
					{
						p2 = intersectY(x1, y1, x2, y2, deviceHeight);
					}
					else
					{
						p1 = intersectY(x1, y1, x2, y2, 0);
						if (p1.getX() < 0) break;
						if (p1.getX() > deviceWidth) break;
						p2 = intersectX(x1, y1, x2, y2, deviceWidth);
					}

					m_Segment.add(p1);
					m_Segment.add(p2);

					segments.addElement(m_Segment);
					m_Segment = new Vector(2);
					break;
				}
				default:
				{
					break;
				}
				}
			}
			x1 = x2;
			y1 = y2;
			outcode1 = outcode2;
		}

		// The last point closes the final run if it is inside.
		if (outcode2 == 0x00)
		{
			m_Segment.add(new Point(x2, y2));

		}

		if (m_Segment.size() > 0)
			segments.addElement(m_Segment);

		return segments;
	}
	
	// point of the segment at the given x
    private static IPoint intersectX(float startX, float startY, float endX, float endY, float x)
    {
		// y at the given x by linear interpolation; a horizontal segment returns its y directly.
		// Example: (0,0) to (10,20) at x = 5 gives y = 10.
		IPoint p1 = new Point();
		p1.setX(x);
		p1.setY((startY == endY) ? (double)startY : ((x - startX) / (endX - startX) * (endY - startY) + startY));
		return p1;
    }

	// point of the segment at the given y
    private static IPoint intersectY(float startX, float startY, float endX, float endY, float y)
    {
		// x at the given y; a vertical segment returns its x directly. Example: (0,0) to (10,20)
		// at y = 5 gives x = 2.5.
		IPoint p1 = new Point();
		p1.setY(y);
		p1.setX((startX == endX) ? (double)startX : ((y - startY) / (endY - startY) * (endX - startX) + startX));
		return p1;
	}
    
	/**
	 * Collects, in ring order, the points where exterior ring edges cross the horizontal line y =
	 * yCenter. Outcodes are taken against the envelope with its top lowered to yCenter, so for
	 * points inside the envelope only bit 8 can be set. An edge counts when exactly one endpoint
	 * lies strictly above yCenter, and a vertex on the line counts as below. The crossing is
	 * computed by intersectY in float precision.
	 */
	private void collectTopEdgeCrossings(double yCenter, Polygon polygon, Vector crossings)
	{
		double xMin = polygon.getEnvelope().getXMin();
		double yMin = polygon.getEnvelope().getYMin();
		double xMax = polygon.getEnvelope().getXMax();
		double yMax = yCenter;

		LinearRing ring = (LinearRing) polygon.getExteriorRing();

		IPoint p1 = ring.getPoint(0);
		int count = ring.getNumPoints();
		
		short outcode1 = 0x00, outcode2 = 0x00;
		if (p1.getX() < xMin) outcode1 |= 0x01;
		if (p1.getY() < yMin) outcode1 |= 0x04;
		if (p1.getX() > xMax) outcode1 |= 0x02;
		if (p1.getY() > yMax) outcode1 |= 0x08;

		for (int i1=0; i1<count-1; i1++)
		{
			p1 = ring.getPoint(i1);
			IPoint p2 = ring.getPoint(i1+1);

			outcode2 = 0x00;
			if (p2.getX() < xMin) outcode2 |= 0x01;
			if (p2.getY() < yMin) outcode2 |= 0x04;
			if (p2.getX() > xMax) outcode2 |= 0x02;
			if (p2.getY() > yMax) outcode2 |= 0x08;

			if ((outcode1 & outcode2) != 0)
			{
				continue;
			}
			else
			{
				switch ((short)(outcode1 | outcode2))
				{
				case 0x0008:
				{
					IPoint p = intersectY((float)p1.getX(), (float)p1.getY(), (float)p2.getX(), (float)p2.getY(), (float)yCenter);
					crossings.addElement(p);
					break;
				}
				default:
				{
					break;
				}
				}
			}

			outcode1 = outcode2;

		}
	}
	
	/**
	 * Same search along the vertical line x = xCenter; for points inside the envelope only bit 2
	 * can be set, so an edge counts when exactly one endpoint lies strictly beyond xCenter.
	 */
	private void collectRightEdgeCrossings(double xCenter, Polygon polygon, Vector crossings)
	{
		double xMin = polygon.getEnvelope().getXMin();
		double yMin = polygon.getEnvelope().getYMin();
		double xMax = xCenter;
		double yMax = polygon.getEnvelope().getYMax();

		LinearRing ring =
			(LinearRing) polygon.getExteriorRing();

		IPoint p1 = ring.getPoint(0);
		int count = ring.getNumPoints();
		
		short outcode1 = 0x00, outcode2 = 0x00;
		if (p1.getX() < xMin) outcode1 |= 0x01;
		if (p1.getY() < yMin) outcode1 |= 0x04;
		if (p1.getX() > xMax) outcode1 |= 0x02;
		if (p1.getY() > yMax) outcode1 |= 0x08;

		for (int i1=0; i1<count-1; i1++)
		{
			p1 = ring.getPoint(i1);
			IPoint p2 = ring.getPoint(i1+1);

			outcode2 = 0x00;
			if (p2.getX() < xMin) outcode2 |= 0x01;
			if (p2.getY() < yMin) outcode2 |= 0x04;
			if (p2.getX() > xMax) outcode2 |= 0x02;
			if (p2.getY() > yMax) outcode2 |= 0x08;

			if ((outcode1 & outcode2) != 0)
			{
				continue;
			}
			else
			{
				switch ((short)(outcode1 | outcode2))
				{
				case 0x0002:
				{
					IPoint p = intersectX((float)p1.getX(), (float)p1.getY(), (float)p2.getX(), (float)p2.getY(), (float)xCenter);
					crossings.addElement(p);
					break;
				}
				default:
				{
					break;
				}
				}
			}

			outcode1 = outcode2;

		}
	}
	
	/**
	 * Crossings of the horizontal line through yCenter, tested by Arithmetic.Intersect against a
	 * probe that reaches one unit past each side of the envelope. Vertices on the line are
	 * therefore judged by that test rather than by outcodes; the crossing point itself comes from
	 * intersectY.
	 */
	private void collectHorizontalCrossings(double yCenter, Polygon polygon, Vector crossings)
	{
		Point startPoint = new Point(polygon.getEnvelope().getXMin() - 1, yCenter);
		Point endPoint = new Point(polygon.getEnvelope().getXMax() + 1, yCenter);

		LinearRing ring =
			(LinearRing) polygon.getExteriorRing();

		ring.getPoint(0);
		int count = ring.getNumPoints();
		
		for (int i=0; i<count-1; i++)
		{
			IPoint p0 = ring.getPoint(i);
			IPoint p2 = ring.getPoint(i+1);

			if (Arithmetic.Intersect(startPoint, endPoint, p0, p2))
			{
				IPoint p = intersectY((float)p0.getX(), (float)p0.getY(), (float)p2.getX(), (float)p2.getY(), (float)yCenter);
				crossings.addElement(p);
			}
		}
	}
	
	/**
	 * Same search with a vertical probe through xCenter that reaches one unit past the top and
	 * bottom, with the point computed by intersectX.
	 */
	private void collectVerticalCrossings(double xCenter, Polygon polygon, Vector crossings)
	{
		Point startPoint = new Point(xCenter, polygon.getEnvelope().getYMin() - 1);
		Point endPoint = new Point(xCenter, polygon.getEnvelope().getYMax() + 1);

		LinearRing ring =
			(LinearRing) polygon.getExteriorRing();

		ring.getPoint(0);
		int count = ring.getNumPoints();
		
		for (int i=0; i<count-1; i++)
		{
			IPoint p0 = ring.getPoint(i);
			IPoint p2 = ring.getPoint(i+1);

			if (Arithmetic.Intersect(startPoint, endPoint, p0, p2))
			{
				IPoint p = intersectX((float)p0.getX(), (float)p0.getY(), (float)p2.getX(), (float)p2.getY(), (float)xCenter);
				crossings.addElement(p);
			}
		}
	}
    
    @Override
    public Canvas getCanvas() {
    	return canvas;
    }
    
    /**
     * Swaps only the drawing target; the paint, grid and label tables are kept, so placements made
     * on one canvas still block later ones until the grid is cleared.
     */
    public void setCanvas(Canvas canvas) {
    	this.canvas = canvas;
    }
}
