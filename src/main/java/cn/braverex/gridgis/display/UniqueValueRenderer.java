/*
 * Picks the symbol for each feature by its key or by an attribute value, and can rotate and scale
 * that symbol before it is drawn. Symbols sit in a string-keyed table beside one default symbol.
 * Angles come from a feature's second key or from an attribute field, and scaling comes from a
 * reference zoom. The draw method sets the scale rate for the current zoom, the base renderer then
 * draws and asks getSymbolByFeature for each feature, and afterwards the shared symbols are reset.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.shapefile.IShapefileLayer;

import java.util.Enumeration;
import java.util.Hashtable;

public class UniqueValueRenderer extends FeatureRenderer implements IUniqueValueRenderer {

	protected String description;
	protected String label;
	protected float standard;
	protected float rate;
	protected ISymbol symbol;
	/**
	 * Maps a key string to its symbol; integer indexes are stored as their decimal text, so index
	 * 3 and key "3" are the same entry.
	 */
	protected Hashtable<String,ISymbol> syms=new Hashtable<String,ISymbol>();
	protected IShapefileLayer layer;
	/**
	 * Attribute column whose value picks the symbol; -1 means every feature without a key gets the
	 * default symbol.
	 */
	protected int typeFieldIndex=-1;
	/**
	 * Attribute column holding a rotation in radians; -1 turns rotation off.
	 */
	protected int angleFieldIndex=-1;

	
	public UniqueValueRenderer(ISymbol symbol,IShapefileLayer layer){
		this.symbol=symbol;
		this.layer=layer;
		standard=0;
	}

	public void draw(IFeatureClass featureClass, IDisplay display) {
		// A standard of 0 means no scaling; otherwise, for example, standard 2 at zoom 4 gives
		// rate 0.5.
		if(standard!=0){
			rate=standard/display.getDisplayTransformation().getZoom();
		}

		super.draw(featureClass, display);
		// Symbols are shared by all features, so the last feature's angle would stay set on them
		// unless reset here.
		if(angleFieldIndex==-1&&standard==0)
			return;
		// reset the per-feature angle and scale after drawing
		Enumeration<ISymbol> enums=syms.elements();
		int count=syms.size();
		for(int i=0;i<count;i++){
			ISymbol symbol2=enums.nextElement();
			if(angleFieldIndex!=-1)
				((IMarkerSymbol)symbol2).setAngle(0);
			if(standard!=0)
				((IPictureMarkerSymbol)symbol2).setRate(rate);
		}
	}

	public int getAngleFieldIndex() {
		return angleFieldIndex;
	}

	public String getDescription() {
		return description;
	}

	public int getFieldIndex() {
		return typeFieldIndex;
	}

	public String[] getKeys() {
		int count=syms.size();
		if(count==0)
			return null;
		String[] keys=new String[count];
		Enumeration<String> enums=syms.keys();
		for(int i=0;i<count;i++)
			keys[i]=enums.nextElement();
		return keys;
	}

	public String getLabel() {
		return label;
	}
	
	public float getStandardZoom(){
		return standard;
	}

	public ISymbol getSymbol(int index) {
		String key=String.format("%d", index);
		return syms.get(key);
	}
	
	public ISymbol getSymbol(String key){
		return syms.get(key);
	}

	public ISymbol getSymbolByFeature(IFeature f) {
		ISymbol sym;
		// A null feature asks for a representative symbol: the default one, else whichever table
		// entry the enumeration yields first, else null.
		if(f==null){
			if(symbol!=null)
				sym=symbol;
			else if(syms.size()>0){
				Enumeration<ISymbol> enums=syms.elements();
				sym=enums.nextElement();
			}
			else
				sym=null;
			return sym;
		}
		if(f.getKey()!=null){
			sym=syms.get(f.getKey());
			if(angleFieldIndex!=-1)
				((IMarkerSymbol)sym).setAngle((float)(-Float.parseFloat(f.getKey2())/Math.PI*180));
			if(standard!=0&&rate>0)
				((IPictureMarkerSymbol)sym).setRate(rate);
			return sym;
		}
		String[] values=f.getValues();
		if(values==null){
			// Attributes are loaded from the layer on first use, so a layer must be set for
			// features without keys.
			layer.loadFeatureAttribute(f);
			values=f.getValues();
		}
		sym=symbol;
		if(typeFieldIndex!=-1){
			// A missing type value is written back into the feature's own array as "0", and
			// unknown values fall back to the default symbol.
			if(values[typeFieldIndex]==null)
				values[typeFieldIndex]="0";
			sym=syms.get(values[typeFieldIndex]);
			if(sym==null)
				sym=symbol;
		}
		if(angleFieldIndex!=-1){
			if(values[angleFieldIndex]==null||values[angleFieldIndex].equals(""))
				values[angleFieldIndex]="0";
			((IMarkerSymbol)sym).setAngle((float)(-Float.parseFloat(values[angleFieldIndex])/Math.PI*180));
		}
		if(standard!=0&&rate>0)
			((IPictureMarkerSymbol)sym).setRate(rate);

		return sym;
	}
	
	public int getSymbolCount(){
		return syms.size();
	}
	
	public void setAngleFieldIndex(int angleFieldIndex){
		this.angleFieldIndex=angleFieldIndex;
	}

	public void setDescription(String description) {
		this.description=description;
	}

	public void setFieldIndex(int typeFieldIndex) {
		this.typeFieldIndex=typeFieldIndex;
	}

	public void setLabel(String label) {
		this.label=label;
	}
	
	public void setLayer(IShapefileLayer layer){
		this.layer=layer;
	}
	
	public void setStandardZoom(float standard){
		ISymbol sym=getSymbolByFeature(null);
		if(sym==null)
			return;
		// Scaling is stored only when the representative symbol is a picture marker; otherwise the
		// standard stays as it was.
		if(sym!=null&&!(sym instanceof IPictureMarkerSymbol))
			return;
		
		this.standard=standard;
	}

	public void setSymbol(int index, ISymbol symbol) {
		if(symbol==null)
			return;
		String key=String.format("%d", index);
		// Null symbols are ignored, and an existing entry for the key is replaced.
		syms.remove(key);
		syms.put(key, symbol);
	}

	public void setSymbol(String key, ISymbol symbol) {
		if(symbol==null)
			return;
		syms.remove(key);
		syms.put(key, symbol);
	}

}
