package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;

public abstract class FeatureRenderer implements IFeatureRenderer {
	/**
	 * Draws every feature with its symbol; features without a symbol are left out.
	 */
	public void draw(IFeatureClass featureClass, IDisplay display) {
		if (featureClass == null)
			return;
		for (int i = 0, count = featureClass.getFeatureCount(); i < count; i++) {
			IFeature feature = featureClass.getFeature(i);
			ISymbol symbol = getSymbolByFeature(feature);
			if (symbol != null)
				symbol.draw(display, feature.getShape());
		}
	}
}
