package cn.braverex.gridgis.util;

import android.graphics.Paint;

/**
 * An SVG rect element; rx and ry round the corners.
 */
public class SVGRect {
	public float x, y, width, height, rx, ry;
	/** 0 fill, 1 stroke. */
	public int paintType;
	public int color;
	public float strokeWidth;
	public Paint.Cap strokeCap;
	public Paint.Join strokeJoin;
	/** Dash intervals, or null for a solid line. */
	public float[] dash;
}
