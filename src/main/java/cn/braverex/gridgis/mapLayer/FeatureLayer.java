/*
 * Map layer that binds a feature class to a renderer and, on each draw, rebuilds the feature
 * class's contents from the spatial grid held by the shared data provider. For every grid node it
 * finds this layer's slot by id. It takes all features of interior nodes, but keeps features of
 * edge nodes only if they lie strictly inside the visible bounds. The collected features are
 * pushed into the feature class and the renderer then draws that class, or an emptied class when
 * the layer is hidden.
 */
package cn.braverex.gridgis.mapLayer;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IFeatureRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.IDataProvider;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.indexing.GridNode;
import cn.braverex.gridgis.indexing.IGridNode;

import java.util.Vector;

public class FeatureLayer extends Layer implements IFeatureLayer {
	/**
	 * Layer id used during draw to find this layer's feature slot inside each grid node.
	 */
	protected short id;
	private String displayField; // 显示字段
	private boolean selectable; // 是否可选择
	private boolean scaleSymbols; // 比例尺符号

	protected IFeatureRenderer renderer;
	protected IFeatureClass featureClass;

	/**
	 * Field positions resolved once in the constructor; setDisplayField and setFeatureClass do not
	 * recompute them.
	 */
	protected byte displayFieldIndex;
	protected byte oidIndex;
	protected byte orderIndex;

	public FeatureLayer(short id, String name, float minScale, float maxScale,
	    boolean visible, boolean edit, String displayField, boolean selectable,
	    boolean scaleSymbols, IFeatureClass featureClass,
	    IFeatureRenderer renderer) {
		super(name, minScale, maxScale, visible, edit);

		this.id = id;
		this.displayField = displayField;
		this.selectable = selectable;
		this.scaleSymbols = scaleSymbols;

		this.renderer = renderer;
		this.featureClass = featureClass;
		// The feature class must be non-null here, because findField is called on it directly.
		this.displayFieldIndex = featureClass.findField(displayField);
		this.oidIndex = featureClass.findField("OID");
		this.orderIndex = featureClass.findField("ORDER");
	}

	public boolean delete() {
		return false;
	}

	public void draw(IDisplay display) {
		try {
			if (getVisible()) {
				Vector features = new Vector(100);
				IDataProvider dp = DataProvider.getDataProvider();
				IEnvelope box = display.getDisplayTransformation()
				    .getVisibleBounds();
				for (int i = 0; i < dp.getNodeCount(); i++) {
					IGridNode node = dp.getNode(i);
					if (!node.isEdge()) {
						// A slot of -1 means the node holds no features for this layer.
						byte slot = node.getInnerIndexByLayerId(id);
						if (slot != -1) {
							Object[] nodeFeatures = ((GridNode) node).features[slot];
							if (nodeFeatures != null) {
								for (Object feature : nodeFeatures) {
									features.addElement(feature);
								}
							}
						}
					} else {
						// 边缘节点只取与可见范围相交的要素
						byte slot = node.getInnerIndexByLayerId(id);
						if (slot != -1) {
							Object[] nodeFeatures = ((GridNode) node).features[slot];
							if (nodeFeatures != null) {
								int length = nodeFeatures.length;
								for (int j = 0; j < length; j++) {
									IFeature feature = (IFeature) nodeFeatures[j];
									if (feature == null)
										continue;
									IEnvelope env = feature.getShape().getEnvelope();

									// Strict comparisons drop features whose envelope only touches
									// the view edge: with a box XMin of 10, an envelope with XMax
									// 10 is skipped.
									if (env != null) {
										if (!(env.getXMax() > box.getXMin())
										    || !(env.getXMin() < box.getXMax())
										    || !(env.getYMax() > box.getYMin())
										    || !(env.getYMin() < box.getYMax())) {
											continue;
										}
									} else {
										IPoint point = (IPoint) feature.getShape();
										if (!(point.getX() > box.getXMin()) || !(point.getX() < box.getXMax())
										    || !(point.getY() > box.getYMin())
										    || !(point.getY() < box.getYMax())) {
											continue;
										}
									}
									features.addElement(feature);
								}
							}
						}
					}
				}
				// Replaces the feature class's contents each frame; a hidden layer is cleared
				// instead, so the renderer below still runs on an empty class.
				featureClass.setFeatures(features);
			} else {
				featureClass.clearFeatures();
			}
			renderer.draw(featureClass, display);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void finalDraw() {

	}

	public String getDisplayField() {
		return displayField;
	}

	public IFeatureClass getFeatureClass() {
		return featureClass;
	}

	public IFeatureRenderer getRenderer() {
		return renderer;
	}

	public boolean getScaleSymbols() {
		return scaleSymbols;
	}

	public boolean getSelectable() {
		return selectable;
	}

	/**
	 * Reports 0 when no feature class is set.
	 */
	public int getShapeType() {
		if (featureClass != null)
			return featureClass.getShapeType();
		return 0;
	}

	public void setDisplayField(String field) {
		displayField = field;
	}

	public void setFeatureClass(IFeatureClass featureClass) {
		if (this.featureClass != null) {
			this.featureClass = null;
		}
		this.featureClass = featureClass;
	}

	public void setRenderer(IFeatureRenderer renderer) {
		this.renderer = renderer;
	}

	public void setScaleSymbols(boolean scaleSymbols) {
		this.scaleSymbols = scaleSymbols;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
}
