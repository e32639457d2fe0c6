package cn.braverex.cosmetic;

/**
 * An elliptic arc to (x, y): radii rx, ry, the ellipse's x axis turned by angle degrees, and the
 * SVG large-arc and sweep flags (0 or 1).
 */
public class ArcSegment extends PathSegment {
	public float rx, ry, angle;
	public int largeArc, sweep;

	public ArcSegment(float x, float y, float rx, float ry, float angle, int largeArc, int sweep) {
		super('A', x, y);
		this.rx = rx;
		this.ry = ry;
		this.angle = angle;
		this.largeArc = largeArc;
		this.sweep = sweep;
	}
}
