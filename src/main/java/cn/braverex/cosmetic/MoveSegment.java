/*
 * An M segment: starts a subpath at (x, y), which Z returns to.
 */
package cn.braverex.cosmetic;

public class MoveSegment extends PathSegment {
	public MoveSegment(char command, float x, float y) {
		super(command, x, y);
	}
}
