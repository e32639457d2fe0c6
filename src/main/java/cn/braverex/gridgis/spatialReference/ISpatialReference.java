package cn.braverex.gridgis.spatialReference;

/**
 * A coordinate system of the map; a marker the display transformation holds.
 */
public interface ISpatialReference {
}
