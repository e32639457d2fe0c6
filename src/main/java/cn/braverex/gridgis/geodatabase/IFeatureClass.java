package cn.braverex.gridgis.geodatabase;

import java.util.Vector;

public interface IFeatureClass {
	/**
	 * 1 point, 3 line, 5 polygon.
	 */
	int getShapeType();

	int getFeatureCount();

	IFeature getFeature(int index);

	String[] getFields();

	/**
	 * The index of the field, or -1.
	 */
	byte findField(String name);

	void setFeatures(Vector features);

	void clearFeatures();
}
