package cn.braverex.ucmap;

import java.util.Vector;

/**
 * The answer of a WMS GetFeatureInfo: names and values side by side; the first pair is the layer.
 */
public class FeatureInfo {
	public Vector fields;
	public Vector values;

	public FeatureInfo(WMSLayer layer) {
	}
}
