package cn.braverex.cosmetic;

/**
 * A cubic whose first control point mirrors the second one of the cubic before it.
 */
public class SmoothCubicSegment extends PathSegment {
	public float x2, y2;

	public SmoothCubicSegment(char command, float x2, float y2, float x, float y) {
		super(command, x, y);
		this.x2 = x2;
		this.y2 = y2;
	}
}
