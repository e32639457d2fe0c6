package cn.braverex.gridgis.util;

/**
 * An SVG text element.
 */
public class SVGText {
	public float x, y;
	public String text;
	public int color;
	public float fontSize;
}
