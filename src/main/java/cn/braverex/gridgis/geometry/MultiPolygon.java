/*
 * A geometry collection with count slots, tagged as geometry type 10.
 */
package cn.braverex.gridgis.geometry;

public class MultiPolygon extends GeometryCollection {
	public MultiPolygon(int count, IEnvelope env) {
		super(count, env);
	}

	public int getGeometryType() {
		return 10;
	}
}
