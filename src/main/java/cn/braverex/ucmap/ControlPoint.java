package cn.braverex.ucmap;

/**
 * A control point's offset from a tile package; (0, 0) marks a missing point.
 */
final class ControlPoint {
	short x, y;

	ControlPoint(OpenSourceMapLayer layer) {
	}
}
