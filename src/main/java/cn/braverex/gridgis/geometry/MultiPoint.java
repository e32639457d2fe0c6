/*
 * A geometry collection with count slots, tagged as geometry type 8.
 */
package cn.braverex.gridgis.geometry;

public class MultiPoint extends GeometryCollection {
	public MultiPoint(int count, IEnvelope env) {
		super(count, env);
	}

	public int getGeometryType() {
		return 8;
	}
}
