package cn.braverex.gridgis.geodatabase;

/**
 * A feature class whose features are added and removed one by one and can be filtered by an area.
 */
public interface IDynamicFeatureClass {
}
