package cn.braverex.gridgis.util;

/**
 * One stroke of a line symbol.
 */
public class LineStyle {
	/** 0 draws on the line; otherwise the distance in pixels of the parallel offset curves. */
	public int offset;
	public int color;
	/** Dash intervals, or null for a solid line. */
	public float[] dash;
	public float width;
	/** The style of the second offset curve, or null. */
	public LineStyle friendStyle;
}
