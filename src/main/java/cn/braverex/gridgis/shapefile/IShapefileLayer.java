package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.IFeature;

/**
 * A layer whose attribute values are loaded when first needed. (The plainest form that the
 * renderers need; the shapefile issue completes it.)
 */
public interface IShapefileLayer {
	void loadFeatureAttribute(IFeature feature);
}
