/*
 * Turns touch gestures on a MapControl into feature selections across the map's shapefile layers.
 * A press starts a drag, each drag updates the current point, and a release ends the drag and runs
 * the query; x2, y2 hold the press point and x, y the latest pointer point. Without multiple
 * selection a Magnifier follows the finger and the release picks one feature into ft and layer.
 * With it, draw shows a rectangle or circle and the release fills the parallel vectors fts and
 * layers.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.display.IMarkerSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.so.SpatialOperator;

import java.util.Vector;

public class Selector implements IMapTool {
	protected MapControl mapControl;
	protected int x, y;
	protected int x2, y2;
	protected int xoffset, yoffset;
	protected boolean dragged;
	protected Paint paint;
	/**
	 * 0 searches only ShapefileLayer instances and 2 searches any IShapefileLayer; with 1 a
	 * release only closes the magnifier and keeps the previous selection.
	 */
	protected int mode;
	protected IFeatureLayer layer;
	protected IFeature ft;
	/**
	 * fts and layers are parallel: layers.get(i) is the layer that fts.get(i) came from, so a
	 * layer repeats once per hit.
	 */
	protected Vector fts;
	protected Vector layers;
	protected boolean isMulti;
	/**
	 * 0 selects by rectangle, 1 by circle; any other value draws nothing and selects nothing while
	 * isMulti is true.
	 */
	protected int multiType;
	protected Magnifier magnifierView;
	/**
	 * magnifierLineWidth and magnifierFactor are read only when pointerPressed creates a
	 * Magnifier, so setter calls take effect from the next press.
	 */
	private float magnifierLineWidth;
	private float magnifierFactor = 1;

	public Selector(MapControl mapControl) {
		this.mapControl = mapControl;
		this.dragged = false;
		this.xoffset = this.yoffset = 0;
		this.paint = new Paint();
		this.paint.setColor(Color.RED);
		this.paint.setStyle(Paint.Style.STROKE);
		this.mode = 0;
		this.fts = new Vector();
		this.layers = new Vector();
		this.isMulti = false;
		this.multiType = 0;
		this.magnifierView = null;
	}

	@Override
	public void action() {
	}

	public void closeMultipleSelection() {
		this.isMulti = false;
	}

	@Override
	public void draw(Canvas canvas) {
		// The overlay shows only between press and release. Circle example: press at (100, 100),
		// drag to (130, 140); the centre stays at the press point and the radius is the distance
		// 50.
		if (this.dragged) {
			if (!this.isMulti) {
				if (magnifierView != null) {
					magnifierView.draw(canvas);
				}
			} else {
				switch (this.multiType) {
				case 0:
					canvas.drawRect(this.x, this.y, this.x2, this.y2,
							this.paint);
					break;
				case 1:
					canvas.drawCircle(this.x2, this.y2,
							(float) Arithmetic.Distance(x, y, x2,
									y2), this.paint);
					break;
				}
			}
		}
	}

	public IFeature getSelectedFeature() {
		return this.ft;
	}

	public Vector getSelectedFeatures() {
		// Returns the internal vector itself; the next release clears and refills it unless mode
		// is 1.
		return this.fts;
	}

	public IFeatureLayer getSelectedLayer() {
		return this.layer;
	}

	public Vector getSelectedLayers() {
		return this.layers;
	}

	public int getX() {
		return this.x;
	}

	public int getX2() {
		return this.x2;
	}

	public int getY() {
		return this.y;
	}

	public int getY2() {
		return this.y2;
	}

	public boolean isMultipleSelection() {
		return this.isMulti;
	}

	@Override
	public boolean keyPressed(int keyCode) {
		return false;
	}

	public void openMultipleSelection(int type) {
		this.isMulti = true;
		this.multiType = type;
	}

	@Override
	public void pointerDragged(int x, int y, int x2, int y2) {
		// Only x, y follow the pointer; this.x2, this.y2 keep the press point as the fixed corner or
		// centre.
		this.x = x;
		this.y = y;
		if (!this.isMulti) {
			if (magnifierView != null) {
				magnifierView.moveTo(x, y);
			}
		}
		this.mapControl.repaint();
	}

	@Override
	public void pointerPressed(int x, int y, int x2, int y2) {
		this.x = x;
		this.y = y;
		this.x2 = x;
		this.y2 = y;
		this.dragged = true;
		if (!this.isMulti) {
			// A magnifier is created once per press and uses the offset from setOffset. The second
			// finger's x2, y2 are not used.
			if (magnifierView == null) {
				magnifierView = new Magnifier(magnifierFactor);
				magnifierView.setLineWidth(magnifierLineWidth);
				magnifierView.setSource(mapControl.getCache());
				magnifierView.setOffset(this.xoffset, this.yoffset);
				magnifierView.moveTo(x, y);
				this.mapControl.repaint();
			}
		}
	}

	@Override
	public void pointerReleased(int x, int y, int x2, int y2) {
		this.x = x;
		this.y = y;
		this.dragged = false;
		if (magnifierView != null) {
			// The bitmap is recycled and the reference dropped, so the next press builds a fresh
			// Magnifier.
			magnifierView.getBitmap().recycle();
			magnifierView = null;
			this.mapControl.repaint();
		}
		// This return comes before the result fields are cleared, so in mode 1 the previous
		// selection survives.
		if (this.mode == 1)
			return;
		IDisplayTransformation trans = this.mapControl.getDisplay()
				.getDisplayTransformation();
		int count = this.mapControl.getMap().getLayerCount();
		IFeatureLayer selectedLayer = null;
		ILayer layer;
		IShapefileLayer slayer;
		ISymbol symbol;
		int size = 0;
		Vector result;
		int shapeType;

		// Each querying release starts from an empty selection; if nothing is hit,
		// getSelectedFeature returns null and both vectors stay empty.
		this.ft = null;
		this.layer = null;
		this.fts.clear();
		this.layers.clear();
		if (this.isMulti) {
			SpatialOperator so = new SpatialOperator();
			LineString igeo;
			IFeature feature;
			int i, j;

			switch (this.multiType) {
			case 0:
				Point pt1 = new Point(this.x, this.y);
				Point pt2 = new Point(this.x2, this.y2);
				Point mpt1 = new Point();
				Point mpt2 = new Point();
				double[] dpoints;
				LinearRing lr;
				Polygon p;
				IEnvelope env;

				trans.toMapPoint(pt1, mpt1);
				trans.toMapPoint(pt2, mpt2);
				// Closed ring of five vertices over the box corners in map coordinates: corners
				// (0, 0) and (4, 3) give (0,0), (0,3), (4,3), (4,0), (0,0), so the first and last
				// points match.
				dpoints = new double[10];
				dpoints[0] = mpt1.getX();
				dpoints[1] = mpt1.getY();
				dpoints[2] = mpt1.getX();
				dpoints[3] = mpt2.getY();
				dpoints[4] = mpt2.getX();
				dpoints[5] = mpt2.getY();
				dpoints[6] = mpt2.getX();
				dpoints[7] = mpt1.getY();
				dpoints[8] = mpt1.getX();
				dpoints[9] = mpt1.getY();
				lr = new LinearRing(dpoints);
				p = new Polygon(lr);
				p.recalcEnvelope();
				// The envelope is only a coarse prefilter passed to selectFeature; the exact
				// spatial tests below decide membership.
				env = p.getEnvelope();
				for (i = 0; i < count; i++) {
					layer = this.mapControl.getMap().getLayer(i);
					slayer = null;
					// selectedLayer keeps its value from an earlier layer when this test fails, so
					// the slayer null check below is what skips unqualified layers.
					if ((this.mode == 0 && layer instanceof ShapefileLayer)
							|| (this.mode == 2 && layer instanceof IShapefileLayer)) {
						slayer = (IShapefileLayer) layer;
						selectedLayer = (IFeatureLayer) layer;
					}
					if (slayer != null && selectedLayer.getSelectable()) {
						result = slayer.selectFeature(env);
						size = result.size();
						shapeType = selectedLayer.getShapeType();
						// Point types 1 and 8 must lie inside the box; line types 3 and 12 may
						// also just cross it; polygon types 5 and 10 are also taken when they
						// enclose the box. Other shape types add nothing.
						switch (shapeType) {
						case 1:
						case 8:
							for (j = 0; j < size; j++) {
								feature = (IFeature) result.get(j);
								if (so.contains(p, feature.getShape())) {
									this.fts.add(feature);
									this.layers.add(selectedLayer);
								}
							}
							break;
						case 3:
						case 12:
							for (j = 0; j < size; j++) {
								feature = (IFeature) result.get(j);
								if (so.contains(p, feature.getShape())
										|| so.intersects(p, feature.getShape())) {
									this.fts.add(feature);
									this.layers.add(selectedLayer);
								}
							}
							break;
						case 5:
						case 10:
							for (j = 0; j < size; j++) {
								feature = (IFeature) result.get(j);
								if (so.contains(p, feature.getShape())
										|| so.intersects(p, feature.getShape())
										|| so.contains(feature.getShape(), p)) {
									this.fts.add(feature);
									this.layers.add(selectedLayer);
								}
							}
							break;
						}
					}
				}
				break;

			case 1:
				Point cp = new Point(this.x, this.y);
				Point lp = new Point(this.x2, this.y2);
				Point mcp = new Point();
				Point mlp = new Point();
				Polygon circle;
				IEnvelope circleEnv;

				trans.toMapPoint(cp, mcp);
				trans.toMapPoint(lp, mlp);
				// The circle polygon is built from the release point and the press point, both
				// converted to map coordinates; its envelope prefilters candidates as in the
				// rectangle case.
				igeo = Arithmetic.makeCircle(mlp, mcp, 180);
				circle = new Polygon(igeo.toLinearRing());
				circle.recalcEnvelope();
				circleEnv = circle.getEnvelope();
				for (i = 0; i < count; i++) {
					layer = this.mapControl.getMap().getLayer(i);
					slayer = null;
					if ((this.mode == 0 && layer instanceof ShapefileLayer)
							|| (this.mode == 2 && layer instanceof IShapefileLayer)) {
						slayer = (IShapefileLayer) layer;
						selectedLayer = (IFeatureLayer) layer;
					}
					if (slayer != null && selectedLayer.getSelectable()) {
						result = slayer.selectFeature(circleEnv);
						size = result.size();
						shapeType = selectedLayer.getShapeType();
						// Same acceptance rules per shape type as the rectangle case, with the
						// circle polygon in place of the box.
						switch (shapeType) {
						case 1:
						case 8:
							for (j = 0; j < size; j++) {
								feature = (IFeature) result.get(j);
								if (so.contains(circle, feature.getShape())) {
									this.fts.add(feature);
									this.layers.add(selectedLayer);
								}
							}
							break;
						case 3:
						case 12:
							for (j = 0; j < size; j++) {
								feature = (IFeature) result.get(j);
								if (so.contains(circle, feature.getShape())
										|| so.intersects(circle, feature.getShape())) {
									this.fts.add(feature);
									this.layers.add(selectedLayer);
								}
							}
							break;
						case 5:
						case 10:
							for (j = 0; j < size; j++) {
								feature = (IFeature) result.get(j);
								if (so.contains(circle, feature.getShape())
										|| so.intersects(circle, feature.getShape())
										|| so.contains(feature.getShape(), circle)) {
									this.fts.add(feature);
									this.layers.add(selectedLayer);
								}
							}
							break;
						}
					}
				}
				break;
			}
		} else {
			// 按类型顺序进行选中，点+线+面
			// 点
			for (int i = count - 1; i >= 0; i--) {
				layer = this.mapControl.getMap().getLayer(i);
				slayer = null;
				if ((this.mode == 0 && layer instanceof ShapefileLayer)
						|| (this.mode == 2 && layer instanceof IShapefileLayer)) {
					slayer = (IShapefileLayer) layer;
					selectedLayer = (IFeatureLayer) layer;
				}
				if (slayer != null
						&& selectedLayer.getSelectable()
						&& (selectedLayer.getFeatureClass().getShapeType() == 1 || selectedLayer
								.getFeatureClass().getShapeType() == 8)) {
					// The tap tolerance for point layers is the marker size of the renderer's
					// symbol for a null feature; a non-marker symbol gives 0.
					symbol = selectedLayer.getRenderer().getSymbolByFeature(
							null);
					size = 0;
					if (symbol instanceof IMarkerSymbol) {
						size = (int) ((IMarkerSymbol) symbol).getSize();
					}
					// There is no local ft here, so this assigns the field; the this.ft == null
					// checks before the line and polygon passes rely on that.
					ft = slayer.selectFeature(trans, this.x, this.y, size);
					if (ft != null) {
						this.layer = selectedLayer;
						break;
					}
				}
			}
			// 线
			if (this.ft == null) {
				for (int i = count - 1; i >= 0; i--) {
					layer = this.mapControl.getMap().getLayer(i);
					slayer = null;
					if ((this.mode == 0 && layer instanceof ShapefileLayer)
							|| (this.mode == 2 && layer instanceof IShapefileLayer)) {
						slayer = (IShapefileLayer) layer;
						selectedLayer = (IFeatureLayer) layer;
					}
					if (slayer != null
							&& selectedLayer.getSelectable()
							&& (selectedLayer.getFeatureClass().getShapeType() == 3 || selectedLayer
									.getFeatureClass().getShapeType() == 12)) {
						ft = slayer.selectFeature(trans, this.x, this.y, 0);
						if (ft != null) {
							this.layer = selectedLayer;
							break;
						}
					}
				}
			}
			// 面
			if (this.ft == null) {
				for (int i = count - 1; i >= 0; i--) {
					layer = this.mapControl.getMap().getLayer(i);
					slayer = null;
					if ((this.mode == 0 && layer instanceof ShapefileLayer)
							|| (this.mode == 2 && layer instanceof IShapefileLayer)) {
						slayer = (IShapefileLayer) layer;
						selectedLayer = (IFeatureLayer) layer;
					}
					if (slayer != null
							&& selectedLayer.getSelectable()
							&& (selectedLayer.getFeatureClass().getShapeType() == 5 || selectedLayer
									.getFeatureClass().getShapeType() == 10)) {
						ft = slayer.selectFeature(trans, this.x, this.y, 0);
						if (ft != null) {
							this.layer = selectedLayer;
							break;
						}
					}
				}
			}
		}
	}
	
	public void reset() {
		// Also ends any drag so draw shows nothing; the selected feature, layer and vectors are
		// left as they are.
		this.x = this.y = -100;
		this.dragged = false;
		if (magnifierView != null) {
			if(magnifierView!=null){
				magnifierView.getBitmap().recycle();
				magnifierView = null;
				mapControl.repaint();
			}	
		}
	}

	public void setMagnifierFactor(float magnifierFactor) {
		this.magnifierFactor = magnifierFactor;
	}

	public void setMagnifierLineWidth(float magnifierLineWidth) {
		this.magnifierLineWidth = magnifierLineWidth;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setOffset(int xoffset, int yoffset) {
		this.xoffset = xoffset;
		this.yoffset = yoffset;
	}

	public void setSelectedFeature(IFeature feature) {
		this.ft = feature;
	}

	public void setSelectedLayer(IFeatureLayer layer) {
		this.layer = layer;
	}

}
