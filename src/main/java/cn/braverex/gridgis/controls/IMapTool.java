package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

/**
 * The tool that takes the map control's touch and key events. Positions are view pixels; x2, y2
 * are the second finger's, or -1 when one finger is down.
 */
public interface IMapTool {
	void action();

	/**
	 * Draws over the map.
	 */
	void draw(Canvas canvas);

	boolean keyPressed(int keyCode);

	void pointerPressed(int x, int y, int x2, int y2);

	void pointerDragged(int x, int y, int x2, int y2);

	void pointerReleased(int x, int y, int x2, int y2);
}
