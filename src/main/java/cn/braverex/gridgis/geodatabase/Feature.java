/*
 * Holds one map feature: a geometry, two names, two keys, an object id and an array of string
 * attribute values. The toBinary and fromBinary methods write and read a flat record: a 4-byte
 * oid, a 4-byte geometry length, the geometry bytes from ShapefileLayer, a 4-byte value count,
 * then each value as a 4-byte length followed by UTF-8 bytes. The renderer reads the keys and
 * values through this class's getters.
 */
package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.shapefile.ShapefileLayer;
import cn.braverex.gridgis.util.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class Feature implements IFeature,Serializable{
	protected IGeometry geometry;
	protected String name;
	protected String name2;
	protected String key;
	protected String key2;
	protected String[] values;
	protected int oid;
	
	public Feature(IGeometry geometry,String name,String name2,String key,String key2,int oid){
		this.geometry=geometry;
		this.name=name;
		this.name2=name2;
		this.key=key;
		this.key2=key2;
		this.oid=oid;
	}

	public Feature(IGeometry geometry,String name,String name2,String key,int oid){
		this.geometry=geometry;
		this.name=name;
		this.name2=name2;
		this.key=key;
		this.oid=oid;
	}

	public Feature(IGeometry geometry,String name,String name2,int oid){
		this.geometry=geometry;
		this.name=name;
		this.name2=name2;
		this.oid=oid;
	}

	public Feature(IGeometry geometry,String name,int oid){
		this.geometry=geometry;
		this.name=name;
		this.oid=oid;
	}

	public Feature(IGeometry geometry,String name,int oid,int dx,int dy){
		this.geometry=geometry;
		this.name=name;
		this.oid=oid;
	}

	public Feature(IGeometry geometry,String[] values){
		this.geometry=geometry;
		this.values=values;
	}


	/**
	 * The value array is copied element by element when it is non-empty, and an empty array
	 * becomes null. The geometry is copied only when asked and only if it implements IClone;
	 * otherwise the copy has none. Keys are not carried over.
	 */
	public IFeature clone(boolean cloneGeometry, boolean cloneAttributes) {
		String[] values=null;
		IGeometry geometry=null;
		if(this.values!=null&&this.values.length>0){
			values=new String[this.values.length];
			for(int i=0;i<values.length;i++)
				values[i]=this.values[i];
		}
		if(cloneGeometry){
			if(this.geometry instanceof IClone)
				geometry=(IGeometry)((IClone)this.geometry).Clone();
			if(geometry!=null)
				geometry.recalcEnvelope();
		}
		Feature f=new Feature(geometry,name,name2,oid);
		f.setValues(values);
		return f;
	}

	final public void delete() {
		geometry=null;
	}

	// returns the number of bytes consumed
	public int fromBinary(byte[] bytes,int pos) {
		int start=pos;
		oid=Converter.bytesToIntLittleEndian(bytes, pos);
		pos+=4;
		int gsize=Converter.bytesToIntLittleEndian(bytes, pos);
		pos+=4;
		geometry=ShapefileLayer.byteArrayToGeometry(bytes, pos);
		// The stored length, not what the geometry parser read, decides where the attributes
		// begin.
		pos+=gsize;
		
		int attcount=Converter.bytesToIntLittleEndian(bytes, pos);
		pos+=4;
		values=null;
		if(attcount>0){
			int size;
			values=new String[attcount];
			for(int i=0;i<attcount;i++){
				try{
					size=Converter.bytesToIntLittleEndian(bytes, pos);
					pos+=4;
					// A zero length leaves the value null, so an empty string written by toBinary
					// comes back as null.
					if(size>0){
						values[i]=new String(bytes,pos,size,"utf-8");
						pos+=size;
					}
				}
				catch(UnsupportedEncodingException e){
					e.printStackTrace();
					break;
				}
			}
				
		}
		return pos-start;
	}


	public IEnvelope getExtent() {
		return geometry.getEnvelope();
	}


	final public int getFeatureType() {
		return 0;
	}


	public String getKey() {
		return key;
	}

	public String getKey2() {
		return key2;
	}

	public String getName() {
		return name;
	}

	public String getName2() {
		return name2;
	}

	public int getOid() { 
		return oid;
	}

	public int getOrder() { 
		return 0;
	}

	public int getOtherAttOffset() {
		return 0;
	}


	public IGeometry getShape() {
		return geometry;
	}


	final public IGeometry getShapeCopy() {
		// The geometry must implement IClone, or the cast throws ClassCastException.
		return (IGeometry)((IClone)geometry).Clone();
	}


	final public String getValue(int index) {
		return values[index];
	}


	final public String[] getValues() {
		// The live array is returned, so callers such as the renderer can change the feature's
		// values through it.
		return values;
	}

	public void setKey(String key) {
		this.key=key;
	}
	
	public void setKey2(String key2) {
		this.key2=key2;
	}

	public void setName(String name) {
		this.name=null;
		this.name=name;
	}

	public void setName2(String name2) {
		this.name2=null;
		this.name2=name2;
	}

	public void setOid(int oid) {
		this.oid=oid;		
	}

	final public void setShape(IGeometry geo) {
		if(geometry!=null){
			geometry=null;
		}
		geometry=geo;
	}


	final public void setValue(int index, String value) {
		values[index]=value;
	}


	final public boolean setValues(String[] value) {
		values=null;
		values=value;
		return true;
	}

	public byte[] toBinary() {
		byte[] gbytes=ShapefileLayer.geometryToByteArray(geometry);
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		byte[] bytes = null;
		try{
			baos.write(Converter.intToBytes(oid));
			baos.write(Converter.intToBytes(gbytes.length));
			baos.write(gbytes);
			if(values!=null){
				int length=values.length;
				baos.write(Converter.intToBytes(length));
				for(int i=0;i<length;i++){
					// Null values and empty strings both produce a length of 0 and no bytes, which
					// fromBinary reads back as null.
					if(values[i]!=null){
						bytes=values[i].getBytes("utf-8");
						baos.write(Converter.intToBytes(bytes.length));
					}
					else
						bytes=Converter.intToBytes(0);
					baos.write(bytes);
				}
			}
			else
				baos.write(Converter.intToBytes(0));
		}
		catch(IOException e){
			e.printStackTrace();
		}
		
		return baos.toByteArray();
	}
}
