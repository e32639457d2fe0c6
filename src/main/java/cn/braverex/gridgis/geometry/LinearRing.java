package cn.braverex.gridgis.geometry;

/**
 * A closed line string: its last point repeats the first.
 */
public class LinearRing extends LineString implements ILinearRing {
	protected LinearRing(int count) {
		super(count, null);
	}

	/**
	 * The first count points of pts, which the caller has closed.
	 */
	public LinearRing(IPoint[] pts, int count) {
		super(pts, count, null);
	}

	public LinearRing(double[] xy) {
		super(xy);
	}

	@Override
	public int getGeometryType() {
		return 4;
	}
}
