package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;

public interface IFeatureRenderer {
	void draw(IFeatureClass featureClass, IDisplay display);

	/**
	 * The symbol of the feature; for null a symbol that stands for the renderer.
	 */
	ISymbol getSymbolByFeature(IFeature feature);
}
