/*
 * Holds two Vectors read by the same index: names, and the feature classes at matching positions.
 * The count comes from names alone, so a null names reads as zero entries.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geodatabase.DynamicFeatureClass;

import java.util.Vector;

public class GetFeatureResult {
	public Vector names;
	public Vector fClasses;

	public GetFeatureResult(Vector names, Vector fClasses) {
		this.names = names;
		this.fClasses = fClasses;
	}

	public int getCount() {
		if (names != null) {
			return names.size();
		} else {
			return 0;
		}
	}
	public DynamicFeatureClass getFeatureClass(int idx) {
		// Any index at or past getCount() gives null instead of reading fClasses.
		if (idx >= getCount()) {
			return null;
		}
		return (DynamicFeatureClass) fClasses.get(idx);
	}
	public String getName(int idx) {
		if (idx >= getCount()) {
			return null;
		}
		return (String) names.get(idx);
	}
}
