package cn.braverex.gridgis.mapLayer;

import cn.braverex.gridgis.display.IDisplay;

public interface ILayer {
	boolean getVisible();

	void draw(IDisplay display);

	/**
	 * Called after every layer of the map has been drawn.
	 */
	void finalDraw();

	boolean delete();
}
