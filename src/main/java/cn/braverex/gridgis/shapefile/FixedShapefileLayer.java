/*
 * A map layer whose data, extent, feature count, attributes and selection all come from the
 * ShapefileManager singleton, keyed by the layer's name. On each pass, draw() fetches a feature
 * class for the visible bounds and hands it to the renderer. finalDraw() reloads that class after
 * a pass that drew, and getFeatureClass() opens it lazily when none is cached. The setters for
 * display field, feature class and scale symbols do nothing.
 */
package cn.braverex.gridgis.shapefile;

import android.database.sqlite.SQLiteDatabase;

import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.display.IFeatureRenderer;
import cn.braverex.gridgis.display.UniqueValueRenderer;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.Layer;

import java.util.Vector;

public class FixedShapefileLayer extends Layer implements IFeatureLayer, IShapefileLayer {
	private short layerId;
	protected IFeatureRenderer renderer;
	protected IFeatureClass featureClass;
	private boolean selectable;
	/**
	 * True when the last draw() rendered the layer, and finalDraw() reloads the feature class only
	 * then.
	 */
	private boolean drawn;
    
	public FixedShapefileLayer(short id, String name, float minScale, float maxScale, boolean visible, boolean editable, IFeatureRenderer renderer) {
		super(name,minScale, maxScale, visible, editable);
    	layerId = id;
    	setRenderer(renderer);
    	selectable = true;
    	drawn = false;
	}

	public IGeometry byteArrayToGeometry(byte[] shape) {
		ShapefileManager.getInstance();
		return ShapeDatabase.bytesToGeometry0(shape);
	}

	public boolean delete() {
		return ShapefileManager.getInstance().deleteTable(name);
	}
	
	public void draw(IDisplay display) {
	    float zoom = display.getDisplayTransformation().getZoom();
	    // The layer draws only when it is visible and the zoom lies strictly between minimumScale
	    // and maximumScale. For example, with bounds 100 and 5000, a zoom of exactly 100 is
	    // skipped. When skipped, the cached features are cleared.
	    if(minimumScale >= zoom || zoom >= maximumScale || !getVisible()) {
	    	drawn = false;
	    	if(featureClass != null) {
	        	featureClass.clearFeatures();
	    	}
        	return;
	    }
	    drawn = true;
    	DisplayTransformation trans = (DisplayTransformation)display.getDisplayTransformation();
    	// In smooth mode, the previous visible bounds are passed along with the current ones when
    	// the manager is asked for features.
    	if(trans.isSmoothMode())
    		featureClass = ShapefileManager.getInstance().getFeatureClass(name, trans.getVisibleBounds(), trans.getLastVisibleBounds());
    	else
    		featureClass = ShapefileManager.getInstance().getFeatureClass(name, trans.getVisibleBounds());
    	renderer.draw(featureClass, display);
	}
	
	public void finalDraw() {
		if(drawn) 
			featureClass = ShapefileManager.getInstance().reloadFeatureClass(name);
	}
	
	public SQLiteDatabase getDatabase() {
		return ShapefileManager.getInstance().getDatabase();
	}
	
	public String getDisplayField() {
		// The display field is always the manager's name field, because setDisplayField ignores
		// its argument.
		return getNameField();
	}

	public IFeatureClass getFeatureClass() {
		// Opened lazily here, and a later draw() replaces it with the class for the visible
		// bounds.
		if(featureClass == null){
			ShapefileManager sm = ShapefileManager.getInstance();
			featureClass = sm.openFeatureClass(name);		
		}
		return featureClass;
	}
	
	public int getFeatureCount() {
		return ShapefileManager.getInstance().countFeatures(name);
	}
	
	public  IEnvelope getFullExtent() {
		IEnvelope env = ShapefileManager.getInstance().getFullExtent(name);
		if(env != null) {
			// The expand is applied to the Clone() result, not to the envelope the manager
			// returned. A null extent gives null.
			env = (IEnvelope)((Envelope)env).Clone();
			env.expand(0.05f, 0.05f, false);
			return env;
		}
		else 
			return null;
	}
	
    public short getID() {
    	return layerId;
    }
    
    public String getNameField() {
        return ShapefileManager.getInstance().getNameField(name);
    }

	public String getNameField2() {
		return ShapefileManager.getInstance().getNameField2(name);
	}
    
	public IFeatureRenderer getRenderer() {
		return renderer;
	}
	
	public boolean getScaleSymbols() {
		return false;
	}
	
	public boolean getSelectable() {
		return selectable;
	}
	
	public int getShapeType() {
		// Goes through getFeatureClass(), so the class is opened first if none is cached.
		return getFeatureClass().getShapeType();
	}
	
	public void loadFeatureAttribute(IFeature feature){
		ShapefileManager.getInstance().loadFeatureAttribute(name, feature);
	}
	
	public void outputToShapefile(String shapeFileName){
		ShapefileManager.getInstance().outputToShapefile(name, shapeFileName, false);
	}
	
	public void outputToShapefile(String shapeFileName, boolean shOut){
		ShapefileManager.getInstance().outputToShapefile(name, shapeFileName, shOut);
	}

	/**
	 * 按点选取空间实体
	 */
	public IFeature selectFeature(IDisplayTransformation dt, int x, int y, int maxRange){
		return ShapefileManager.getInstance().selectFeature(name, dt, x, y, maxRange);
	}
	
	public Vector selectFeature(IEnvelope env){
		return ShapefileManager.getInstance().selectFeatures(name, env);
	}
	
	public void setDisplayField(String field) {
        ;
    }
	
    public void setFeatureClass(IFeatureClass fc) {
        ;
    }
    
    public void setMaxMemory(int max) {
    	ShapefileManager.getInstance().setMaxMemory(max);
	}

	public void setRenderer(IFeatureRenderer rend) {
		// Only a UniqueValueRenderer sends its value field and angle field indexes to the manager
		// for this layer. Other renderers are just stored.
		renderer = rend;
		if (rend instanceof UniqueValueRenderer)
			ShapefileManager.getInstance().setRendererFields(this.name, ((UniqueValueRenderer)rend).getFieldIndex(), 
				((UniqueValueRenderer)rend).getAngleFieldIndex());
    }
	
	public void setScaleSymbols(boolean v) {
		;
	}
	
	public void setSelectable(boolean v) {
		selectable = v;
	}
	
	public int update() {
		return ShapefileManager.getInstance().update(name);
	}
	
	public static void close() {
		// Reads the instance field directly, so nothing is called when no manager is set.
		if(ShapefileManager.instance != null)
			ShapefileManager.instance.close();
	}
	
	public static SQLiteDatabase getDB() {
		return ShapefileManager.getInstance().getDatabase();
	}
	
	public static void prepareData(IEnvelope envelope) {
		ShapefileManager.getInstance().prepareEnvelope(envelope);
	}
}
