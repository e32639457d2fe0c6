package cn.braverex.gridgis.shapefile;

/**
 * A map tool that edits a layer in two steps: submit hands the sketch or the picked feature to the
 * listener, which then calls confirm to write the change, or cancel to drop it.
 */
public interface IEditTool {
	void cancel();

	void confirm();

	void submit();

	/**
	 * Takes back the last step; false when there is none.
	 */
	boolean undo();

	boolean redo();
}
