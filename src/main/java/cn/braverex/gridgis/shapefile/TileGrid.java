package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IWrappedGeometry;
import cn.braverex.gridgis.geometry.LinearRing;

/**
 * A ring of a native polygon, held by its handle (not ucmap.TileGrid). The native shape library is
 * replaced by ShapeDatabase, which has no rings to read: a ring made here has no points.
 */
final class TileGrid extends LinearRing implements IWrappedGeometry {
	TileGrid(long handle) {
		super(0);
	}

	TileGrid(long handle, int index, IEnvelope envelope) {
		this(handle);
		this.envelope = envelope;
	}

	/**
	 * The point count, then the x, y pairs: none.
	 */
	public float[] getScreenPoints() {
		return new float[] { 0 };
	}

	public float[] getScreenPointsWithFilter() {
		return getScreenPoints();
	}

	public float[] getScreenPointsWithRotate() {
		return getScreenPoints();
	}

	/**
	 * The polygon that owns the ring frees it.
	 */
	public void release() {
	}
}
