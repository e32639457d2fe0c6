package cn.braverex.gridgis.geometry;

/**
 * A closed line string: its last point repeats the first.
 */
public class LinearRing extends LineString {
	protected LinearRing(int count) {
		super(count, null);
	}
}
