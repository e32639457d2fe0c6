package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IGeometry;

public interface ISymbol {
	/**
	 * Draws the geometry through the display method of this kind of symbol.
	 */
	void draw(IDisplay display, IGeometry geometry);
}
