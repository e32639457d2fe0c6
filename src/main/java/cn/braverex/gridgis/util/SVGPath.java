package cn.braverex.gridgis.util;

import java.util.Vector;

import android.graphics.Paint;

/**
 * An SVG path element.
 */
public class SVGPath {
	/** 0 fill, 1 stroke. */
	public int paintType;
	public int color;
	public float strokeWidth;
	public Paint.Cap strokeCap;
	public Paint.Join strokeJoin;
	/** Dash intervals, or null for a solid line. */
	public float[] dash;
	/** The SVGControlPoint commands in order. */
	public Vector points = new Vector();
}
