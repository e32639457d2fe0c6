/*
 * Keeps features in memory, with an optional filtered view built from a rectangle. The
 * filterFeature method copies matching features into a second list. While that list exists,
 * getFeature, getFeatureCount and getFeatures read from it. The add and remove methods change only
 * the full list, so the view stays a snapshot until it is filtered again or cleared. The field
 * names are kept, and one constructor records where a field called "name" sits.
 */
package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;

import java.io.Serializable;
import java.util.Vector;

public class DynamicFeatureClass implements IDynamicFeatureClass,IFeatureClass,Serializable{

	private String name;
	private int shapeType;
	private String[] fields;
	private Vector features;
	private Vector filteredFeatures;
	/**
	 * Index of the first field named "name" in any letter case, found only by the three-argument
	 * constructor; -1 when there is none.
	 */
	private byte nameIndex;
	private boolean text;
	
	public DynamicFeatureClass(String name,String[] fields,int shapeType){
		this.name=name;
		this.fields=fields;
		this.shapeType=shapeType;
		features=new Vector();
		text=false;
		nameIndex=-1;
		for(int i=0;i<fields.length;i++)
			if(fields[i].equalsIgnoreCase("name")){
				nameIndex=(byte)i;
				break;
			}
	}
	
	public DynamicFeatureClass(String[] fields,int shapeType){
		this.fields=fields;
		this.shapeType=shapeType;
		features=new Vector();
		text=false;
		nameIndex=-1;
	}

	public DynamicFeatureClass(String[] fields){
		this.fields=fields;
		shapeType=1;
		features=new Vector();
		// This form takes shapeType 1 and marks the class as text.
		text=true;
		nameIndex=-1;
	}

	public void addFeature(IFeature feature) {
		features.addElement(feature);
		
	}

	public void addFeatures(Vector features) {
		return;
		
	}

	public void clearFeatures() {
		features.removeAllElements();
		filteredFeatures=null;
	}
	
	public void clearFilter(){
		filteredFeatures=null;
	}

	public IFeature createFeature() {
		return null;
	}

	public IFeature createFeature(int type) {
		return null;
	}

	public void filterFeature(IEnvelope aoi) {
		if(filteredFeatures!=null){
			filteredFeatures=null;
		}
		filteredFeatures=new Vector();
		int count=features.size();
		for(int i=0;i<count;i++){
			IFeature feature=(IFeature)features.elementAt(i);
			if(feature!=null){
				IEnvelope rect=feature.getShape().getEnvelope();
				if(rect!=null) {
					// Overlap is strict: an envelope spanning x 0 to 10 against an area from 10 to
					// 20 fails 10>10 and is skipped, so touching edges don't count.
					if(!(rect.getXMax()>aoi.getXMin()&&rect.getXMin()<aoi.getXMax()&&rect.getYMax()>aoi.getYMin()&&rect.getYMin()<aoi.getYMax()))
						continue;
				}
				else{
					// A shape with no envelope is treated as a point and kept only if it lies
					// strictly inside the area.
					IPoint pt=(IPoint)feature.getShape();
					if(!(pt.getX()>aoi.getXMin()&&pt.getX()<aoi.getXMax()&&pt.getY()>aoi.getYMin()&&pt.getY()<aoi.getYMax()))
						continue;	
				}
				filteredFeatures.addElement(feature);				
			}
		}
		
	}

	public byte findField(String fieldName) {
		// The match is case-sensitive, unlike the lookup for the name field, and gives -1 when no
		// field matches.
		for(byte i=0;i<fields.length;i++){
			if(fields[i].equals(fieldName))
				return i;
		}
		return -1;
	}

	public IFeature getFeature(int index) {
		Vector vfeas;
		if(filteredFeatures==null)
			vfeas=features;
		else
			vfeas=filteredFeatures;
		// The index is counted in the filtered view when one exists, not in the full list.
		return (IFeature)vfeas.elementAt(index);
	}

	public int getFeatureCount() {
		if(filteredFeatures!=null)
			return filteredFeatures.size();
		return features.size();
	}

	public IFeature[] getFeatures() {
		IFeature[] feas;
		Vector vfeas;
		if(filteredFeatures==null){
			feas=new IFeature[features.size()];
			vfeas=features;
		}
		else{
			feas=new IFeature[filteredFeatures.size()];
			vfeas=filteredFeatures;
		}
		vfeas.copyInto(feas);
		return feas;
	}
	
	public String[] getFields() {
		return fields;
	}
	
	public String getName(){
		return name;
	}
	
	public byte getNameIndex(){
		return nameIndex;
	}

	public String getShapeFieldName() {
		return "shape";
	}

	public int getShapeType() {
		return shapeType;
	}
	
	public boolean isText(){
		return text;
	}

	public void removeFeature(IFeature feature) {
		features.removeElement(feature);
	}

	public void setShapeFieldName(String shapeFieldName) {
		
	}

	public void setFeatures(Vector features) {
		this.features=features;
		
	}

}
