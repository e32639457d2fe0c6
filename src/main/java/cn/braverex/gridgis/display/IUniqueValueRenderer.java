package cn.braverex.gridgis.display;

/**
 * A renderer that picks each feature's symbol by an attribute value.
 */
public interface IUniqueValueRenderer extends IFeatureRenderer {
}
