/*
 * Stroke width and colour of a line symbol, both settable after construction.
 */
package cn.braverex.gridgis.display;

public interface ILineSymbol extends ISymbol {
	float getWidth();

	void setWidth(float width);

	int getColor();

	void setColor(int color);
}
