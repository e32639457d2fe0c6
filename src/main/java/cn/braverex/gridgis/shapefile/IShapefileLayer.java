package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IEnvelope;

import java.util.Vector;

/**
 * A layer of the shapefile store: features are picked from it by a tap or by an area, and their
 * attribute values are loaded when first needed.
 */
public interface IShapefileLayer {
	/**
	 * The feature at the screen point (x, y), or null; maxRange is the pick tolerance in pixels.
	 */
	IFeature selectFeature(IDisplayTransformation dt, int x, int y, int maxRange);

	/**
	 * The features whose boxes meet env: the candidates of an area selection; never null.
	 */
	Vector selectFeature(IEnvelope env);

	void loadFeatureAttribute(IFeature feature);
}
