package cn.braverex.gridgis.display;

import java.util.Vector;

/**
 * A label placed by Display.label(..., table), kept to be replayed after a pan.
 */
final class LabelEntry {
	/** baseline origin */
	int x, y;
	/** text2: the second line, or null */
	String text, text2;
	int textSize;
	int padding;
	int color;
	/** a label along a line: points holds its character centres as x, y pairs */
	boolean lineLabel;
	/** drawn one character at a time */
	boolean rotated;
	/** degrees */
	double angle;
	Vector points;

	LabelEntry(Display display, int x, int y, String text, int textSize, int color) {
		this(display, x, y, text, null, textSize, 0, color);
	}

	LabelEntry(Display display, int x, int y, String text, String text2, int textSize, int padding, int color) {
		this.x = x;
		this.y = y;
		this.text = text;
		this.text2 = text2;
		this.textSize = textSize;
		this.padding = padding;
		this.color = color;
	}

	LabelEntry(Display display, Vector points, boolean rotated, double angle, String text, int textSize, int color) {
		this.points = points;
		this.rotated = rotated;
		this.angle = angle;
		this.text = text;
		this.textSize = textSize;
		this.color = color;
		lineLabel = true;
	}
}
