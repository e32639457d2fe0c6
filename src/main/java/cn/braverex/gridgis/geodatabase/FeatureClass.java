/*
 * Holds features in a Vector along with a separate count that addFeatures, clearFeatures, remove
 * and setFeatures keep in step with it. There is no list until addFeatures or setFeatures supplies
 * one. Until then getFeatures returns null, and getFeature or remove fail on the missing list.
 * Field names map to byte indexes through findField.
 */
package cn.braverex.gridgis.geodatabase;

import java.io.Serializable;
import java.util.Vector;

public final class FeatureClass implements IFeatureClass, Serializable {

    private String[] fields;
    private int shapeType;
    private Vector features;
    private int featureCount;

    public FeatureClass(String[] fields, int type) {
        this.fields = fields;
        shapeType = type;
    }

    public void addFeatures(Vector features) {
        int count = features.size();
        if (count == 0) {
            return;
        }

        if (this.features == null) {
            // The caller's Vector is adopted, not copied, so later additions append into the
            // caller's own list.
            this.features = features;
            featureCount = count;
        } else {
            this.features.addAll(features);
            featureCount += count;
        }

    }

    final public void clearFeatures() {
        featureCount = 0;
        if (features != null) {
            features.clear();
        }
    }

    final public IFeature createFeature() {
        return null;
    }

    final public IFeature createFeature(int type) {
        return null;
    }

    final public byte findField(String name) {
        // A null name gives -1; otherwise this is a case-sensitive scan.
        if (name == null) {
            return -1;
        }
        for (byte i = 0; i < fields.length; i++) {
            if (fields[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    final public IFeature getFeature(int index) {
        return (IFeature) features.elementAt(index);
    }

    public final Vector getFeatureArray() {
        return features;
    }

    final public int getFeatureCount() {
        return featureCount;
    }

    final public IFeature[] getFeatures() {
        if (features != null) {
            // The array is sized from the kept count, so the count must match the Vector size.
            IFeature[] feas = new IFeature[featureCount];
            features.copyInto(feas);
            return feas;
        }
        return null;
    }

    final public String[] getFields() {
        return fields;
    }

    final public String getShapeFieldName() {
        return "Shape";
    }

    final public int getShapeType() {
        return shapeType;
    }

    public final boolean remove(IFeature feature) {
        int count = features.size();
        for (int i = 0; i < count; i++) {
            // Features match by oid, and only the first match is removed.
            if (((IFeature) features.get(i)).getOid() == feature.getOid()) {
                features.remove(i);
                featureCount--;
                return true;
            }
        }
        return false;
    }

    final public void setFeatures(Vector features) {
        this.features = null;
        featureCount = features.size();
        this.features = features;
    }

}
