package cn.braverex.ucmap;

/**
 * The OGC filter operators the WFS queries use; the name is the filter's element name.
 */
public enum SpatialOperator {
	BBOX, Within, Intersects, Contains
}
