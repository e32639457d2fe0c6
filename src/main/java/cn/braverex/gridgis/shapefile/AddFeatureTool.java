/*
 * Interactive tool for sketching a new feature on a shapefile layer with touch, snapping and D-pad
 * nudges, then handing it to an edit listener. The first press reads the layer's shape type. After
 * that, releases either place and submit a point (after a second release when rotation is enabled)
 * or append map-space vertices. Meanwhile draw paints the vertices, a rubber band for the current
 * sketch kind (polyline, circle or rectangle), the snap marker and a rotating symbol preview.
 * submit turns the cursor or the vertices into point, line, multi-line, polygon or multi-polygon
 * geometry and passes the feature to the listener; confirm then writes that pending feature into
 * the layer and needs submit to have run first.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.IMapTool2;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.SnapManager;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.PictureMarkerSymbol;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.ucmap.OpenSourceMapLayer;

import java.util.Locale;
import java.util.Vector;

public class AddFeatureTool implements IMapTool, IMapTool2, IEditTool {

	private boolean dragging;
	/**
	 * Screen positions already shifted by the offset: the drag point feeds the rubber band, and
	 * the cursor serves for point placement, as the rotation centre and for D-pad moves.
	 */
	private int dragX, dragY, cursorX, cursorY;
	private boolean showVertices;
	private MapControl mapControl;
	private ShapefileLayer layer;
	/**
	 * Sketched vertices in map coordinates, in click order; circle and rectangle sketches use only
	 * the first two.
	 */
	private Vector vertices;
	private int sketchType; // 0表示线 1表示圆 2表示矩形
	private IDisplayTransformation displayTransformation;
	private IEditListener listener;
	/**
	 * Subtracted from every incoming pointer position before it is used.
	 */
	private int offsetX;
	private int offsetY;

	private SnapManager snapManager;
	private boolean snapped;
	private float snapX, snapY;

	/**
	 * Pending feature built by submit and consumed by confirm.
	 */
	private IFeature feature;
	/**
	 * Zero until the first press reads it from the layer; pointerReleased ignores input while it
	 * is zero.
	 */
	private int shapeType;// 线面类型
	private Paint paint;
	private PathEffect dashEffect;
	private boolean rotateEnabled;
	private boolean rotating;
	/**
	 * Index of the field that receives the angle as text when rotation is enabled.
	 */
	private int rotateField;
	/**
	 * Rotation angle in degrees, from 0 up to 360, computed while dragging in rotate mode.
	 */
	private float angle;
	/**
	 * Set only when the map's first layer is an OpenSourceMapLayer; submit then converts projected
	 * coordinates to lon/lat through it.
	 */
	private OpenSourceMapLayer openSourceLayer;

	private boolean keyEditing; // 为true时方向键移动光标

	public AddFeatureTool(MapControl mapControl, ShapefileLayer layer) {

		this.mapControl = mapControl;
		this.layer = layer;
		vertices = new Vector();
		displayTransformation = mapControl.getDisplay()
		    .getDisplayTransformation();
		listener = null;

		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(1);
		dashEffect = new DashPathEffect(new float[] { 3, 2, 3, 2 }, 1);

		offsetX = 0;
		offsetY = 0;

		snapManager = null;
		rotating = false;
		rotateEnabled = false;

		openSourceLayer = null;
		sketchType = 0;
		// Keeps the base layer for the coordinate conversion done in submit.
		if (mapControl.getMap().getLayer(0) instanceof OpenSourceMapLayer)
			openSourceLayer = (OpenSourceMapLayer) mapControl.getMap().getLayer(0);
		// The zoom read for the visibility check is bracketed by beginZoomRate and endZoomRate on
		// the transformation's filter when a filter is set.
		if (((DisplayTransformation) mapControl.getDisplay()
		    .getDisplayTransformation()).getFilter() != null)
			((DisplayTransformation) mapControl.getDisplay()
			    .getDisplayTransformation()).getFilter().beginZoomRate();
		float zoom = mapControl.getDisplay().getDisplayTransformation().getZoom();
		// Warns when the current zoom is outside the layer's scale range or the layer is hidden,
		// since the new feature would then not show.
		if (zoom < layer.getMinimumScale() || zoom > layer.getMaximumScale()
		    || !layer.getVisible())
			Toast.makeText(App.getInstance().getApplicationContext(),
			    "注意：您选择的图层，当前未显示，您会看不到添加之后的要素", Toast.LENGTH_LONG)
			    .show();
		if (((DisplayTransformation) mapControl.getDisplay()
		    .getDisplayTransformation()).getFilter() != null)
			((DisplayTransformation) mapControl.getDisplay()
			    .getDisplayTransformation()).getFilter().endZoomRate();
	}

	public void action() {

	}

	/**
	 * Drops the sketch and the pending feature and repaints; rotation mode and the snap manager
	 * are left as they are.
	 */
	public void cancel() {
		dragging = false;
		snapped = false;
		keyEditing = false;
		showVertices = false;
		vertices.clear();
		feature = null;
		mapControl.repaint();

	}

	public void closeSnap() {
		snapManager = null;
		mapControl.repaint();
	}

	/**
	 * Writes the pending feature into the layer and refreshes the map if the layer returned a
	 * feature; the field is cleared afterwards, so a second call without a fresh submit throws a
	 * NullPointerException.
	 */
	public void confirm() { // 把待添加的要素写入图层
		feature = layer.addFeature(feature.getShape(), feature.getValues());
		if (feature != null)
			mapControl.refresh();
		feature = null;
	}

	public void draw(Canvas canvas) {
		Point startPoint, endPoint;
		// Vertices are converted from map to screen on every frame, so the sketch follows pans and
		// zooms; each gets a 10-pixel red cross and consecutive ones are joined in black.
		if (showVertices && vertices.size() > 0) {
			startPoint = new Point();
			displayTransformation.fromMapPoint((IPoint) vertices.elementAt(0),
			    startPoint);
			endPoint = new Point();
			paint.setColor(Color.RED);
			canvas.drawLine((float) (startPoint.getX() - 5), (float) startPoint
			    .getY(), (float) (startPoint.getX() + 5), (float) startPoint.getY(),
			    paint);
			canvas.drawLine((float) startPoint.getX(), (float) (startPoint.getY() - 5),
			    (float) startPoint.getX(), (float) (startPoint.getY() + 5), paint);
			for (int i = 0, cnt = vertices.size() - 1; i < cnt; i++) {
				displayTransformation.fromMapPoint((IPoint) vertices.elementAt(i + 1),
				    endPoint);
				paint.setColor(Color.BLACK);
				canvas.drawLine((float) startPoint.getX(), (float) startPoint.getY(),
				    (float) endPoint.getX(), (float) endPoint.getY(), paint);
				paint.setColor(Color.RED);
				canvas
				    .drawLine((float) (endPoint.getX() - 5), (float) endPoint.getY(),
				        (float) (endPoint.getX() + 5), (float) endPoint.getY(), paint);
				canvas.drawLine((float) endPoint.getX(),
				    (float) (endPoint.getY() - 5), (float) endPoint.getX(),
				    (float) (endPoint.getY() + 5), paint);
				// The end point becomes the start of the next segment.
				startPoint.setX(endPoint.getX());
				startPoint.setY(endPoint.getY());
			}
			paint.setColor(Color.BLACK);
		} else {

			// Without drawn vertices only the cursor cross is shown, as for point layers.
			paint.setColor(Color.RED);
			canvas.drawLine(cursorX - 5, cursorY,
			    cursorX + 5, cursorY, paint);
			canvas.drawLine(cursorX, cursorY - 5,
			    cursorX, cursorY + 5, paint);
		}
		if (dragging) { // 画虚线
			if (vertices.size() > 0) {
				// Rubber band for polylines: a dashed segment from the last vertex to the finger.
				if (sketchType == 0) {
					startPoint = new Point();
					displayTransformation.fromMapPoint((IPoint) vertices
					    .elementAt(vertices.size() - 1), startPoint);
					paint.setColor(Color.RED);
					paint.setPathEffect(dashEffect);
					canvas.drawLine((float) startPoint.getX(),
					    (float) startPoint.getY(), dragX, dragY, paint);
					// Clears the dash so later strokes are drawn solid.
					paint.setPathEffect(null);
				} else if (sketchType == 1) {
					// Circle centred on the first vertex, with its radius reaching to the finger.
					startPoint = new Point();
					displayTransformation
					    .fromMapPoint((IPoint) vertices.elementAt(0), startPoint);
					paint.setColor(Color.RED);
					paint.setPathEffect(dashEffect);
					double radius = Arithmetic.Distance(startPoint, dragX, dragY);
					canvas.drawCircle((float) startPoint.getX(),
					    (float) startPoint.getY(), (float) radius, paint);
					paint.setPathEffect(null);
				} else if (sketchType == 2) {
					// Rectangle spanned by the first vertex and the finger.
					startPoint = new Point();
					displayTransformation
					    .fromMapPoint((IPoint) vertices.elementAt(0), startPoint);
					paint.setColor(Color.RED);
					paint.setPathEffect(dashEffect);
					canvas.drawRect((float) startPoint.getX(),
					    (float) startPoint.getY(), dragX, dragY, paint);
					paint.setPathEffect(null);
				}
			}
			paint.setColor(Color.RED);
			canvas.drawLine(dragX - 5, dragY, dragX + 5,
			    dragY, paint);
			canvas.drawLine(dragX, dragY - 5, dragX,
			    dragY + 5, paint);
		}
		// The snap target found during the last drag is ringed and crossed in red.
		if (snapManager != null && snapped) {
			snapManager.draw(canvas, paint);
			paint.setColor(Color.RED);
			canvas.drawCircle(snapX, snapY, 10, paint);
			canvas.drawLine(snapX - 5, snapY, snapX + 5, snapY, paint);
			canvas.drawLine(snapX, snapY - 5, snapX, snapY + 5, paint);
		}
		// Preview of the picture symbol turned to the current angle and centred on the cursor.
		if (rotating) {
			ISymbol symbol = layer.getRenderer().getSymbolByFeature(feature);
			if (symbol instanceof PictureMarkerSymbol) {
				((PictureMarkerSymbol) symbol).setAngle(angle);
				PictureMarkerSymbol pictureMarkerSymbol = ((PictureMarkerSymbol) symbol);
				pictureMarkerSymbol.getPicture().draw(
				    canvas,
				    cursorX - pictureMarkerSymbol.getPicture().getWidth() / 2,
				    cursorY - pictureMarkerSymbol.getPicture().getHeight() / 2,
				    null);
			}
		}
	}

	public int getLongPressTime() {

		return 1000;
	}

	public int getLongPressTolerance() {

		return 5;
	}

	/**
	 * While keyEditing is set, the D-pad moves the cursor one pixel and repaints, returning false;
	 * other keys return false without a repaint, and outside key editing every key returns true.
	 */
	public boolean keyPressed(int keyCode) {
		if (keyEditing) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					cursorX += 1;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					cursorX -= 1;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					cursorY += 1;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					cursorY -= 1;
					break;
				default:
					return false;
			}
			mapControl.repaint();
			return false;
		} else
			return true;
	}

	public void needRotate(int index) { // 启用旋转，角度写入指定序号的字段
		this.rotateEnabled = true;
		this.rotateField = index;
	}

	/**
	 * A long press submits whatever is currently sketched.
	 */
	public void onLongPressed() {
		submit();
	}

	public void onRemove() {

	}

	/**
	 * Builds and initialises a fresh snap manager on each call, replacing any earlier one.
	 */
	public void openSnap() {
		if (snapManager != null)
			snapManager = null;
		snapManager = new SnapManager();
		snapManager.init(mapControl);
		mapControl.repaint();
	}

	public void pointerDragged(int x, int y, int x2, int y2) {
		x = x - offsetX;
		y = y - offsetY;

		if (rotating) {
			// Angle from the cursor to the finger in degrees, with screen y flipped so that up is
			// positive, then folded into 0 to 360. For a cursor at (100,100): finger (110,90)
			// gives 45; finger (90,90) gives -45+180=135; finger (110,110) gives -45+360=315. An x
			// equal to the cursor's makes the ratio infinite, giving 90 or 270.
			angle = (float) (Math.atan((cursorY - y) / (float) (x - cursorX)) * 180 / Math.PI);

			if (x < cursorX)
				angle += 180;
			else if (x >= cursorX && y > cursorY)
				angle += 360;
		} else {
			// Snapping is tested at every drag step so draw can mark the target; outside rotate
			// mode the cursor and the rubber band follow the finger.
			if (snapManager != null) {
				Point pt = snapManager.getSnap(x, y);
				if (pt != null) {
					Point snapPt = new Point();
					displayTransformation.fromMapPoint(pt, snapPt);
					snapX = (float) snapPt.getX();
					snapY = (float) snapPt.getY();
					snapped = true;
				} else
					snapped = false;
			}
			dragging = true;
			cursorX = x;
			cursorY = y;
			dragX = x;
			dragY = y;
		}
		mapControl.repaint();
	}

	public void pointerPressed(int x, int y, int x2, int y2) {
		x = x - offsetX;
		y = y - offsetY;
		// The shape type is read from the layer only on the first press, and later presses do
		// nothing. Non-point layers start showing vertices; point layers put the cursor at the
		// press.
		if (shapeType == 0) {
			if (layer == null)
				return;
			shapeType = layer.getShapeType();
			if (shapeType != 1) { // 非点类型
				showVertices = true;
			} else {
				sketchType = 0;
				cursorX = x;
				cursorY = y;
				showVertices = false;
			}
		}
	}

	public void pointerReleased(int x, int y, int x2, int y2) {
		// mapX and mapY are offset-adjusted, while the raw x and y are still used for the edge
		// test and for panning below.
		int mapX = x - offsetX;
		int mapY = y - offsetY;
		dragging = false;
		snapped = false;
		if (shapeType == 0)
			return;
		// For points without rotation, the release places and submits at once. With rotation, the
		// first release enters rotate mode and continues below, and the next release submits the
		// angle chosen by dragging.
		if (shapeType == 1) { // 点类型：启用旋转时第二次松开才提交
			if (!rotateEnabled) {
				cursorX = mapX;
				cursorY = mapY;
				submit();
				return;
			}
			if (rotating) {
				submit();
				rotating = false;
				return;
			} else
				rotating = true;
		}
		// A release outside the middle 80 percent of the device frame recentres the map on that
		// spot and adds nothing: with XMax 480, any x above 432 or below 48 pans.
		if (x > displayTransformation.getDeviceFrame().getXMax() * 0.9
		    || x < displayTransformation.getDeviceFrame().getXMax() * 0.1
		    || y > displayTransformation.getDeviceFrame().getYMax() * 0.9
		    || y < displayTransformation.getDeviceFrame().getYMax() * 0.1) { // 接近边缘，自动平移
			Point pt = new Point();
			displayTransformation.toMapPoint(x, y, pt);
			IEnvelope box = mapControl.getExtent(); // 移动后的
			box.centerAt(pt);
			mapControl.refresh(box);
			return;
		}
		Point p = null;
		boolean snapUsed = false;
		// On a snap hit, non-point layers add the snapped map point as a vertex instead of the
		// cursor position.
		if (snapManager != null && (p = snapManager.getSnap(mapX, mapY)) != null) {
			if (shapeType != 1) {
				showVertices = true;
				vertices.addElement(new Point(p.getX(), p.getY()));
				keyEditing = false;
			}
			snapUsed = true;
		} else {
			cursorX = mapX;
			cursorY = mapY;
		}
		// keyEditing ends up true for point layers and after a snapped vertex; an unsnapped vertex
		// turns it off again below.
		keyEditing = true;
		if (!snapUsed && shapeType != 1) {
			showVertices = true;
			Point pt = new Point();
			// The unsnapped release position is converted from screen to map coordinates before it
			// is stored.
			displayTransformation.toMapPoint(cursorX, cursorY, pt);
			vertices.addElement(pt);
			keyEditing = false;
		}

		// Circle and rectangle sketches need exactly two vertices, so adding the second one
		// submits automatically.
		if (sketchType > 0 && vertices.size() == 2) {
			submit();
			return;
		}

		mapControl.repaint();
	}

	public boolean redo() {

		return false;
	}

	public void setListener(IEditListener listener) {
		this.listener = listener;

	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	/**
	 * Values outside 0 to 2 are ignored, and the previous sketch type is kept.
	 */
	public void setType(int type) {
		if (type >= 0 && type <= 2)
			sketchType = type;
	} // 只有线面需要设置，点固定为0

	/**
	 * Resets the gesture flags, then builds the feature: for point layers from the cursor, and for
	 * other layers from the collected vertices when there are at least two.
	 */
	public void submit() {
		dragging = false;
		snapped = false;
		rotating = false;
		if (shapeType == 1) { // 点
			keyEditing = false;
			Point mapPt = new Point();
			Point snapPt = null;
			// Snap is queried again at the cursor; a hit supplies the map point directly,
			// otherwise the cursor is converted from screen to map.
			if (snapManager != null) {
				snapPt = snapManager.getSnap(cursorX, cursorY);
			}
			if (snapPt == null)
				displayTransformation.toMapPoint(cursorX, cursorY, mapPt);
			else {
				mapPt.setX(snapPt.getX());
				mapPt.setY(snapPt.getY());
			}
			// Only an x outside -180 to 180 is treated as projected. Such a point is converted to
			// lon/lat, the layer's offset at that spot is subtracted from the projected values,
			// and the corrected point is converted again. The int casts drop fractions before each
			// conversion.
			if (openSourceLayer != null)
				if (-180 > mapPt.getX() || mapPt.getX() > 180) {
					IPoint pExactCoord = openSourceLayer.toLonLat((int) mapPt.getX(),
					    (int) mapPt.getY());
					IPoint pOffset = openSourceLayer.getOffset(pExactCoord.getX(),
					    pExactCoord.getY());
					pExactCoord = openSourceLayer.toLonLat((int) (mapPt.getX() - pOffset
					    .getX()), (int) (mapPt.getY() - pOffset.getY()));
					mapPt.setX(pExactCoord.getX());
					mapPt.setY(pExactCoord.getY());
				}
			feature = new Feature(mapPt, null, 0, 0, 0);
			// Every field gets an empty string except rotateField, which gets the angle with two
			// decimals and a dot separator; for example, 135.456 becomes 135.46.
			if (rotateEnabled) {
				int len = layer.getFeatureClass().getFields().length;
				String[] values = new String[len];
				for (int i = 0; i < len; i++) {
					if (i != rotateField)
						values[i] = "";
					else
						values[i] = String.format(Locale.US, "%.2f", angle);
				}
				feature.setValues(values);
			}
			if (listener != null)
				listener.onAddFeature(feature, layer);
		} // 点不生成vertices

		// Point layers collect no vertices, so only line and area sketches reach this block; a
		// single vertex builds nothing.
		if (vertices.size() > 1) {
			showVertices = false;
			if (openSourceLayer != null) {
				int nodeCount, i;
				nodeCount = vertices.size();
				// Vertices are corrected in place with the same projected-to-lon/lat conversion
				// used for points.
				for (i = 0; i < nodeCount; i++) {
					IPoint point = (IPoint) vertices.get(i);
					if (-180 > point.getX() || point.getX() > 180) {
						IPoint pExactCoord = openSourceLayer.toLonLat((int) point.getX(),
						    (int) point.getY());
						IPoint pOffset = openSourceLayer.getOffset(pExactCoord.getX(),
						    pExactCoord.getY());
						pExactCoord = openSourceLayer.toLonLat((int) (point.getX() - pOffset
						    .getX()), (int) (point.getY() - pOffset.getY()));
						point.setX(pExactCoord.getX());
						point.setY(pExactCoord.getY());
					}
				}
			}

			// Polylines use all vertices; circle and rectangle outlines are built by Arithmetic
			// from the first two vertices.
			if (shapeType == 3) { // 添加线要素
				if (sketchType == 0) {
					int nodeCount = vertices.size();
					IPoint[] points = new IPoint[nodeCount];
					vertices.copyInto(points);
					LineString lineString = new LineString(points, nodeCount, null);
					lineString.recalcEnvelope();
					feature = new Feature(lineString, null, 0, 0, 0);
				} else if (sketchType == 1) {
					LineString lineString = Arithmetic.makeCircle((IPoint) vertices
					    .elementAt(0), (IPoint) vertices.elementAt(1), 180);
					feature = new Feature(lineString, null, 0, 0, 0);
				} else if (sketchType == 2) {
					LineString lineString = Arithmetic.makeRect((IPoint) vertices
					    .elementAt(0), (IPoint) vertices.elementAt(1));
					feature = new Feature(lineString, null, 0, 0, 0);
				}
				vertices.clear();
				// Without a listener the feature is built but not handed on, and the vertices are
				// already cleared.
				if (listener == null)
					return;
			} else if (shapeType == 12) { // 多线
				int nodeCount = vertices.size();
				IPoint[] points = new IPoint[nodeCount];
				vertices.copyInto(points);
				vertices.clear();
				// The same three sketch kinds as above, wrapped as the single part of a
				// multi-line.
				LineString lineString = sketchType == 1 ? Arithmetic.makeCircle(points[0], points[1], 180)
				    : sketchType == 2 ? Arithmetic.makeRect(points[0], points[1])
				    : new LineString(points, nodeCount, null);
				lineString.recalcEnvelope();
				MultiLineString multiLineString = new MultiLineString(1, null);
				multiLineString.setGeometry(0, lineString);
				feature = new Feature(multiLineString, null, 0, 0, 0);
				if (listener == null)
					return;
			} else if (shapeType == 5) { // 面

				if (sketchType == 0) {
					int nodeCount = vertices.size();

					IPoint pt0 = (IPoint) vertices.elementAt(0);
					IPoint pt1 = (IPoint) vertices.elementAt(nodeCount - 1);
					// Closes the ring by appending a copy of the first vertex when the last one
					// differs: A,B,C becomes A,B,C,A, with nodeCount 4.
					if (pt0.getX() != pt1.getX() || pt0.getY() != pt1.getY()) {
						vertices.addElement(new Point(pt0.getX(), pt0.getY()));
						nodeCount++;
					}

					IPoint[] points = new IPoint[nodeCount];
					vertices.copyInto(points);
					LinearRing linearRing = new LinearRing(points, nodeCount);
					Polygon polygon = new Polygon(linearRing);
					polygon.recalcEnvelope();
					feature = new Feature(polygon, null, 0, 0, 0);
				} else if (sketchType == 1) {
					LineString lineString = Arithmetic.makeCircle((IPoint) vertices
					    .elementAt(0), (IPoint) vertices.elementAt(1), 180);
					// The circle or rectangle outline is turned into the polygon's ring.
					Polygon polygon = new Polygon(lineString.toLinearRing());
					feature = new Feature(polygon, null, 0, 0, 0);
				} else if (sketchType == 2) {
					LineString lineString = Arithmetic.makeRect((IPoint) vertices
					    .elementAt(0), (IPoint) vertices.elementAt(1));
					Polygon polygon = new Polygon(lineString.toLinearRing());
					polygon.recalcEnvelope();
					feature = new Feature(polygon, null, 0, 0, 0);

				}
				vertices.clear();
				if (listener == null)
					return;

			} else if (shapeType == 10) { // 多面
				int nodeCount = vertices.size();
				IPoint pt0 = (IPoint) vertices.elementAt(0);
				IPoint pt1 = (IPoint) vertices.elementAt(nodeCount - 1);
				// The ring is closed before the sketch kind is chosen; circle and rectangle still
				// read only points[0] and points[1].
				if (pt0.getX() != pt1.getX() || pt0.getY() != pt1.getY()) {
					vertices.addElement(new Point(pt0.getX(), pt0.getY()));
					nodeCount++;
				}
				IPoint[] points = new IPoint[nodeCount];
				vertices.copyInto(points);
				vertices.clear();

				LinearRing linearRing = sketchType == 1 ? Arithmetic.makeCircle(points[0],
				    points[1], 180).toLinearRing() : sketchType == 2 ? Arithmetic.makeRect(
				    points[0], points[1]).toLinearRing() : new LinearRing(points, nodeCount);
				Polygon polygon = new Polygon(linearRing);
				polygon.recalcEnvelope();

				MultiPolygon multiPolygon = new MultiPolygon(1, null);
				multiPolygon.setGeometry(0, polygon);
				feature = new Feature(multiPolygon, null, 0, 0, 0);
				// This branch notifies the listener itself and returns, unlike the line,
				// multi-line and polygon branches, which share the call below.
				if (listener != null)
					listener.onAddFeature(feature, layer);
				return;
			} else {
				// Other shape types build nothing and notify no one.
				return;
			}
			// Reached by the line, multi-line and polygon branches only when a listener is set.
			listener.onAddFeature(feature, layer);
		}
	}

	/**
	 * Point layers and an empty sketch return false; otherwise the last vertex is removed and the
	 * map repainted.
	 */
	public boolean undo() { // 点一次就删除最后添加的node

		if (shapeType == 1)
			return false;
		Point p = null;
		if (vertices.size() > 0)
			p = (Point) vertices.elementAt(vertices.size() - 1);
		if (p != null) {
			vertices.remove(p);
			mapControl.repaint();
			return true;
		} else {
			return false;
		}
	}

}
