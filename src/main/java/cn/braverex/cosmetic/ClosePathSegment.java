/*
 * Closes the subpath back to its start, with no end-point handle.
 */
package cn.braverex.cosmetic;

public class ClosePathSegment extends PathSegment {
	public ClosePathSegment() {
		super('Z', 0, 0);
	}
}
