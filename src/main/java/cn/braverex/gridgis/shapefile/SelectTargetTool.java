/*
 * Lets the user pick up to two line or polygon features as targets by tapping the map, and
 * highlights them. All pointer events go to a Selector set to mode 2; after each release the
 * Selector's single-feature result is stored in slot 1 or slot 2, chosen by target, which
 * selectTarget1 and selectTarget2 switch. draw paints slot 1 with ls1/fs1 and slot 2 with ls2/fs2,
 * then lets the Selector paint its own overlay on top.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;

import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;

public class SelectTargetTool implements IMapTool {
	protected MapControl mapControl;
	protected Display display;
	public Selector selector;
	/**
	 * Which slot the next release fills: 1 or 2. Any other value leaves both slots unchanged.
	 */
	protected int target = 1;
	protected IFeature ft1, ft2;
	protected IFeatureLayer layer1, layer2;
	protected LineSymbol ls1, ls2;
	protected FillSymbol fs1, fs2;

	public SelectTargetTool(MapControl mapControl) {
		this.mapControl = mapControl;
		this.display = (Display) mapControl.getDisplay();
		this.selector = new Selector(mapControl);
		this.selector.setMode(2);
		this.ls1 = new LineSymbol(4, 0x80DA251D);
		this.ls2 = new LineSymbol(4, 0x800093DD);
		this.fs1 = new FillSymbol(0x80DA251D, null);
		this.fs2 = new FillSymbol(0x800093DD, null);
	}

	@Override
	public void action() {
	}

	@Override
	public void draw(Canvas canvas) {
		// Display draws onto its own canvas, so the given canvas is swapped in for the highlight
		// calls and the previous one is restored afterwards. Geometry types other than 3, 12, 5
		// and 10 draw nothing.
		Canvas old = this.display.getCanvas();

		this.display.setCanvas(canvas);
		if (this.ft1 != null) {
			IGeometry g = this.ft1.getShape();
			switch (g.getGeometryType()) {
			case 3:
			case 12:
				this.display.DrawPolyline(g, ls1);
				break;
			case 5:
			case 10:
				this.display.DrawPolygon(g, fs1);
				break;
			}
		}
		if (this.ft2 != null) {
			IGeometry g = this.ft2.getShape();
			switch (g.getGeometryType()) {
			case 3:
			case 12:
				this.display.DrawPolyline(g, ls2);
				break;
			case 5:
			case 10:
				this.display.DrawPolygon(g, fs2);
				break;
			}
		}
		this.display.setCanvas(old);
		this.selector.draw(canvas);
	}

	@Override
	public boolean keyPressed(int keyCode) {
		return false;
	}

	@Override
	public void pointerDragged(int x, int y, int x2, int y2) {
		this.selector.pointerDragged(x, y, x2, y2);
	}

	@Override
	public void pointerPressed(int x, int y, int x2, int y2) {
		this.selector.pointerPressed(x, y, x2, y2);
	}

	@Override
	public void pointerReleased(int x, int y, int x2, int y2) {
		this.selector.pointerReleased(x, y, x2, y2);
		// A release on empty space gives a null feature, which clears the active slot without a
		// repaint.
		IFeatureLayer layer = this.selector.getSelectedLayer();
		IFeature ft = this.selector.getSelectedFeature();
		// point features cannot be targets
		if (ft != null
				&& (ft.getShape().getGeometryType() == 1 || ft
						.getShape().getGeometryType() == 8))
			return;
		if (this.target == 1) {
			this.layer1 = layer;
			this.ft1 = ft;
			if (this.ft1 != null)
				this.mapControl.repaint();
		} else if (this.target == 2) {
			this.layer2 = layer;
			this.ft2 = ft;
			if (this.ft2 != null)
				this.mapControl.repaint();
		}
	}

	public void reset() {
		this.target = 1;
		this.ft1 = null;
		this.layer1 = null;
		this.ft2 = null;
		this.layer2 = null;
	}

	public void selectTarget1() {
		this.target = 1;
	}

	public void selectTarget2() {
		this.target = 2;
	}
}
