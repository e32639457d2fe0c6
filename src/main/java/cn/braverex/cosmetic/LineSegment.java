/*
 * An L segment: a straight line from the current point to (x, y).
 */
package cn.braverex.cosmetic;

public class LineSegment extends PathSegment {
	public LineSegment(char command, float x, float y) {
		super(command, x, y);
	}
}
