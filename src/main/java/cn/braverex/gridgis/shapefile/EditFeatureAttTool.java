/*
 * Edits the attribute values of a feature picked on the map. A release through the Selector stores
 * the picked feature and layer and flashes them. A long press resets the selector, loads the
 * feature's attributes and hands a clone to the IEditListener. confirm() writes the clone back
 * through the layer and refreshes the map only when a label value changed, while cancel() drops
 * the selection.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.IMapTool2;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.geodatabase.IFeature;

/**
 * 要素属性编辑
 *
 */
public class EditFeatureAttTool implements IMapTool, IMapTool2, IEditTool {
	public Selector selector;
	
	private MapControl mapControl;
	/**
	 * originalFeature is the picked feature. editedFeature is the copy given to the listener, and
	 * confirm() compares it against originalFeature.
	 */
	private IFeature originalFeature, editedFeature;
	private ShapefileLayer layer;
	private IEditListener listener;
    private Paint highlightPaint; 
    private boolean enabled;
    
	public EditFeatureAttTool(MapControl mapControl) {
		super();
		this.mapControl = mapControl;
		originalFeature = null;
		highlightPaint = new Paint();
		highlightPaint.setColor(Color.RED); 
		selector = new Selector(mapControl);
		selector.reset();
		enabled = true;
		editedFeature = null;
	}
	
	@Override
	public void action() {
		if(originalFeature != null) {
			mapControl.flashFeature(null,null);
			layer.loadFeatureAttribute(originalFeature);//装载属性值
			// Attributes are loaded before cloning so that the copy carries the current values.
			// The listener edits the copy, which leaves originalFeature as the reference for
			// confirm().
			editedFeature = originalFeature.clone(true,true);
			if(listener != null)
				listener.onUpdateFeature(editedFeature, layer);
		}
	}

	@Override
	public void cancel() {
		mapControl.flashFeature(null,null);
		originalFeature = null;
	}

	@Override
	public void confirm() {
		mapControl.flashFeature(null);
		boolean needRefresh = false;
		// A refresh is needed only when the value in the layer's name field, or in its second name
		// field, differs from the stored name, ignoring case. For example, a name "road" edited to
		// "Road" keeps needRefresh false. A field missing from the class gives index -1, which
		// skips its check.
		int index1 = layer.getFeatureClass().findField(layer.getNameField());
		if(index1 >= 0 && originalFeature.getName()!=null && editedFeature.getValues()!=null && !editedFeature.getValue(index1).equalsIgnoreCase(originalFeature.getName()))
			needRefresh = true;
		int index2 = layer.getFeatureClass().findField(layer.getNameField2());
		if(index2 >= 0 && originalFeature.getName2()!=null && editedFeature.getValues()!=null && !editedFeature.getValue(index2).equalsIgnoreCase(originalFeature.getName2()))
			needRefresh = true;
		// The map is redrawn only if the update succeeded and a label value changed. Other
		// attribute edits leave the drawing as it is.
		if(layer.updateFeature(originalFeature, editedFeature,false,true) && needRefresh)
			mapControl.refresh();
		editedFeature = null;
		originalFeature = null;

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
	if(enabled)
		selector.pointerDragged(x, y, x2, y2);
	}

	@Override
	public void pointerPressed(int x, int y, int x2, int y2) {
		if(enabled)
			selector.pointerPressed(x, y, x2, y2);
	}

	@Override
	public void pointerReleased(int x, int y, int x2, int y2) {
		if(enabled) {
			selector.pointerReleased(x, y, x2, y2);
			originalFeature = selector.getSelectedFeature();
			layer = (ShapefileLayer)selector.getSelectedLayer();
			if(originalFeature != null && layer != null) {
				mapControl.flashFeature(layer, originalFeature);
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
		// The reset comes before action() here, but originalFeature was already copied out of the
		// selector on release, so the selection is kept.
		selector.reset();
		action();
	}

	@Override
	public boolean undo() {
		return false;
	}

}
