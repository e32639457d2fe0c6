package cn.braverex.gridgis.controls;

/**
 * A tool that the map control tells of long presses and of its removal.
 */
public interface IMapTool2 {
	/**
	 * Milliseconds a finger must rest for a long press.
	 */
	int getLongPressTime();

	/**
	 * Pixels the finger may move during a long press.
	 */
	int getLongPressTolerance();

	void onLongPressed();

	void onRemove();
}
