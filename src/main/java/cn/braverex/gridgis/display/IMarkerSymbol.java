package cn.braverex.gridgis.display;

public interface IMarkerSymbol extends ISymbol {
	float getSize();

	/**
	 * Degrees, counter-clockwise.
	 */
	float getAngle();

	void setAngle(float angle);

	int getColor();

	void setColor(int color);

	/**
	 * Screen pixels added to the marker's place.
	 */
	float getXOffset();

	float getYOffset();
}
