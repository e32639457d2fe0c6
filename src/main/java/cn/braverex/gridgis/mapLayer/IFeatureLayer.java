/*
 * A layer drawn from a feature class by a renderer, with a shape type and selectability.
 */
package cn.braverex.gridgis.mapLayer;

import cn.braverex.gridgis.display.IFeatureRenderer;
import cn.braverex.gridgis.geodatabase.IFeatureClass;

public interface IFeatureLayer extends ILayer {
	IFeatureClass getFeatureClass();

	IFeatureRenderer getRenderer();

	boolean getSelectable();

	int getShapeType();
}
