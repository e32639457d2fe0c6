package cn.braverex.ucmap;

import java.util.Vector;

/**
 * A WFS query: a part for each layer asked, and the most features to answer.
 */
public class QueryParam {
	private Vector params = new Vector();
	private int maxFeatures = 1000;

	public QueryParam() {
	}

	public int getParamCount() {
		return params.size();
	}

	public QueryLayerParam getParam(int index) {
		return (QueryLayerParam) params.get(index);
	}

	public int getMaxFeatures() {
		return maxFeatures;
	}

	public void setMaxFeatures(int maxFeatures) {
		this.maxFeatures = maxFeatures;
	}

	public QueryLayerParam createAndAddQueryLayerParam(String layerName) {
		QueryLayerParam param = new QueryLayerParam(layerName);
		params.addElement(param);
		return param;
	}
}
