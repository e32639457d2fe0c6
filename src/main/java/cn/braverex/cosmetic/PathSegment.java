package cn.braverex.cosmetic;

/**
 * One command of a CosmeticPath; command is its SVG letter and (x, y) its end point (H, V and Z
 * have none). Coordinates are absolute in the item's frame whatever the letter's case, as the
 * item's handles read them.
 */
public abstract class PathSegment {
	public char command;
	public float x, y;

	protected PathSegment(char command, float x, float y) {
		this.command = command;
		this.x = x;
		this.y = y;
	}
}
