package cn.braverex.gridgis.util;

/**
 * One path command: type is its letter (M m Z z L l H h V v C c S s A a), (x, y) its end point,
 * (x1, y1) and (x2, y2) the Bezier control points. For an arc x1, y1 are the radii, x2 the
 * x-axis rotation, i1 the large-arc flag and i2 the sweep flag.
 */
public class SVGControlPoint {
	public char type;
	public float x, y, x1, y1, x2, y2;
	public int i1, i2;
}
