package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geometry.IEnvelope;

import java.util.Vector;

/**
 * What the store knows of one layer: its table's attribute fields, shape type and name fields, the
 * quad tree of its rowids, and the features last loaded for drawing.
 */
class ShapefileTable {
	String name;
	String[] fields;
	int shapeType;
	String nameField, nameField2;
	QuadTree tree;
	/** whether the tree's nodes hold their features, as edits need, or only their rowid lists */
	boolean nodesFilled;
	/** the box last drawn, and the box whose features are in features (null when an edit made them stale) */
	IEnvelope box, loaded;
	Vector features = new Vector();
	FeatureClass featureClass;
}
