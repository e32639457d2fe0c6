package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.IFeature;

/**
 * Told by the edit tools what the user is about to change. It asks the user (a dialog, say) and
 * then calls the tool's confirm() or cancel().
 */
public interface IEditListener {
	/**
	 * A new feature was sketched; its values may still be filled in before confirm().
	 */
	void onAddFeature(IFeature feature, ShapefileLayer layer);

	void onDeleteFeature(IFeature feature, ShapefileLayer layer);

	/**
	 * A copy of the tapped feature with its values loaded; the listener edits the copy.
	 */
	void onUpdateFeature(IFeature feature, ShapefileLayer layer);
}
