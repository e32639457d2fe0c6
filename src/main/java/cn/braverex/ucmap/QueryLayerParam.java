package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

import java.util.Locale;
import java.util.Vector;

/**
 * The part of a WFS query for one layer: the fields to return and to sort by, and the attribute
 * and spatial filters as OGC Filter fragments. An empty filter is the constant "", which WMSLayer
 * tests by reference.
 */
public class QueryLayerParam {
	private String layerName;
	private Vector returnFields = new Vector();
	private Vector orderbyFields = new Vector();
	private String attFilter = "";
	private String spatialFilter = "";

	public QueryLayerParam(String layerName) {
		this.layerName = layerName;
	}

	public String getLayerName() {
		return layerName;
	}

	public Vector getReturnFields() {
		return returnFields;
	}

	public Vector getOrderbyFields() {
		return orderbyFields;
	}

	public String getAttFilter() {
		return attFilter;
	}

	public String getSpatialFilter() {
		return spatialFilter;
	}

	/**
	 * Sets the spatial filter: the operator between the property and geom in GML 3 (geom of
	 * geometryType), or, for BBOX, env as a GML envelope; swapAxes writes y before x.
	 */
	public void SpatialFilterInsert(SpatialOperator op, IGeometry geom, IEnvelope env, float distance,
			String propertyName, String srsName, int geometryType, boolean swapAxes) {
		String operand;
		if (op == SpatialOperator.BBOX) {
			double[] c = swapAxes ? new double[] { env.getYMin(), env.getXMin(), env.getYMax(), env.getXMax() }
					: new double[] { env.getXMin(), env.getYMin(), env.getXMax(), env.getYMax() };
			operand = String.format(Locale.US, "<gml:Envelope srsName=\"%s\"><gml:lowerCorner>%f %f</gml:lowerCorner><gml:upperCorner>%f %f</gml:upperCorner></gml:Envelope>",
					srsName, c[0], c[1], c[2], c[3]);
		} else {
			operand = GMLWriter.toGML3(geom, srsName, geometryType, swapAxes);
		}
		spatialFilter = String.format("<ogc:%s><ogc:PropertyName>%s</ogc:PropertyName>%s</ogc:%s>", op.name(),
				propertyName, operand, op.name());
	}
}
