package cn.braverex.gridgis.util;

import android.graphics.Paint;

/**
 * An SVG line element.
 */
public class SVGLine {
	public float x1, y1, x2, y2;
	public int color;
	public float strokeWidth;
	public Paint.Cap strokeCap;
	public Paint.Join strokeJoin;
	/** Dash intervals, or null for a solid line. */
	public float[] dash;
}
