/*
 * A C cubic to (x, y) with control points (x1, y1) and (x2, y2).
 */
package cn.braverex.cosmetic;

public class CubicSegment extends PathSegment {
	public float x1, y1, x2, y2;

	public CubicSegment(char command, float x1, float y1, float x2, float y2, float x, float y) {
		super(command, x, y);
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}
}
