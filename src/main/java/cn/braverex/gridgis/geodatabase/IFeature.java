package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

public interface IFeature {
	IGeometry getShape();

	IEnvelope getExtent();

	/**
	 * The attribute values, or null before they are loaded.
	 */
	String[] getValues();

	String getValue(int index);

	boolean setValues(String[] values);

	int getOid();

	/**
	 * The label, and its second line or null.
	 */
	String getName();

	String getName2();

	/**
	 * A renderer's key for the symbol, and the angle in radians as text.
	 */
	String getKey();

	String getKey2();

	IFeature clone(boolean cloneGeometry, boolean cloneAttributes);

	byte[] toBinary();
}
