package cn.braverex.gridgis.display;

/**
 * A marker's place along a line, in screen pixels, and its angle in degrees.
 */
final class PlacedMarker {
	double x, y;
	float angle;

	PlacedMarker(Display display, double x, double y, float angle) {
		this.x = x;
		this.y = y;
		this.angle = angle;
	}
}
