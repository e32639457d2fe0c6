/*
 * Marker type for a ring; adds no methods to ILineString.
 */
package cn.braverex.gridgis.geometry;

public interface ILinearRing extends ILineString {
}
