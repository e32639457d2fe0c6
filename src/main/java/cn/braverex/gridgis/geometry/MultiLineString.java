/*
 * A geometry collection with count slots, tagged as geometry type 12.
 */
package cn.braverex.gridgis.geometry;

public class MultiLineString extends GeometryCollection {
	public MultiLineString(int count, IEnvelope env) {
		super(count, env);
	}

	public int getGeometryType() {
		return 12;
	}
}
