/*
 * Deletes a feature the user picks on the map. Pointer events go to a Selector, and on release the
 * selected feature and its layer are kept and flashed. A long press passes them to the
 * IEditListener, and confirm() then removes the feature from its ShapefileLayer, refreshing the
 * map only if the delete succeeded.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.IMapTool2;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.geodatabase.IFeature;

public class DeleteFeatureTool implements IMapTool, IMapTool2, IEditTool {
	public Selector selector;
	private IEditListener listener;
	private IFeature feature;
	private ShapefileLayer layer;
    private MapControl mapControl;
    private Paint highlightPaint; 
    private boolean enabled;
	
    public DeleteFeatureTool(MapControl mapControl) {
		super();
		this.mapControl = mapControl;
		this.feature = null;
		highlightPaint = new Paint();
		highlightPaint.setColor(Color.RED); 
		selector = new Selector(mapControl);
		selector.reset();
		enabled = true;
	}
	
	@Override
	public void action() {
		if(feature != null) {
			mapControl.flashFeature(null,null);
			if(listener != null) {
				listener.onDeleteFeature(feature, layer);
			}
		}
	}

	@Override
	public void cancel() {
		feature = null;
	}

	@Override
	public void confirm() {
		mapControl.flashFeature(null);
		if(layer.deleteFeature(feature))
			mapControl.refresh();
		feature = null;
	}

	@Override
	public void draw(Canvas canvas) {
		if(enabled)
			selector.draw(canvas);
	}

	@Override
	public int getLongPressTime() {
		return 1000;
	}

	@Override
	public int getLongPressTolerance() {
		return 5;
	}

	@Override
	public boolean keyPressed(int keyCode) {
		if(enabled)
			selector.keyPressed(keyCode);
		return true;
	}

	@Override
	public void onLongPressed() {
		submit();
	}

	@Override
	public void onRemove() {
	}

	@Override
	public void pointerDragged(int x, int y, int x2, int y2) {
		if (enabled)
			selector.pointerDragged(x, y, x2, y2);
	}

	@Override
	public void pointerPressed(int x, int y, int x2, int y2) {
		if (enabled)
			selector.pointerPressed(x, y, x2, y2);
	}

	@Override
	public void pointerReleased(int x, int y, int x2, int y2) {
		if (enabled) {
	        selector.pointerReleased(x, y, x2, y2);
			feature = selector.getSelectedFeature();
			// The selector's layer must be a ShapefileLayer for this cast. A null layer passes the
			// cast and skips the flash below.
			layer = (ShapefileLayer)selector.getSelectedLayer();
			if(feature != null && layer != null) {
				mapControl.flashFeature(layer, feature);
			}
		}
	}

	@Override
	public boolean redo() {
		return false;
	}

	public void setListener(IEditListener listener) {
		this.listener = listener;
	}

	@Override
	public void submit() {
		action();
		selector.reset();
	}

	@Override
	public boolean undo() {
		return false;
	}

}
