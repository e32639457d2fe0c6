/*
 * Wraps a polygon held by a native handle, reading its exterior ring and any interior rings
 * through ShapeDatabase into TileGrid objects at construction. The object either owns the handle
 * or borrows it from a containing multipolygon, and only an owner releases it.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.ILinearRing;
import cn.braverex.gridgis.geometry.IWrappedGeometry;
import cn.braverex.gridgis.geometry.Polygon;

final class NativePolygon extends Polygon implements IWrappedGeometry {
	/**
	 * When true, release leaves the handle to the owning multipolygon.
	 */
	private boolean borrowed;
	private long handle;

	NativePolygon(long handle, int index, IEnvelope evl) {
		this.handle = handle;
		// This constructor reads part 0 of the handle and passes evl to the exterior ring only.
		long primitiveId = ShapeDatabase.getPolygonExtRing(handle, 0);
		exteriorRing = new TileGrid(primitiveId, 0, evl);
		int innerCount = ShapeDatabase.getPolygonNumIntRing(handle, 0);
		if(innerCount > 0) {
			interiorRings = new ILinearRing[innerCount];
			for(int i=0; i<innerCount; ++i){
				primitiveId = ShapeDatabase.getPolygonIntRing(handle, 0, i);
				interiorRings[i] = new TileGrid(primitiveId);
			}
		}
	}

	/* 属于多面的一部分，本地句柄由所属多面释放 */
	NativePolygon(long handle, int index, boolean borrowed) {
		// Reads part index of the shared handle; interiorRings is not assigned when that part has
		// no inner rings.
		this.handle = handle;
		this.borrowed = true;
		long primitiveId = ShapeDatabase.getPolygonExtRing(handle, index);
		exteriorRing = new TileGrid(primitiveId);
		int count = ShapeDatabase.getPolygonNumIntRing(handle, index);
		if(count > 0) {
			interiorRings = new ILinearRing[count];
			for(int i=0; i<count; ++i) {
				primitiveId = ShapeDatabase.getPolygonIntRing(handle, index, i);
				interiorRings[i] = new TileGrid(primitiveId);
			}
		}
	}
	
	@Override
	public void release() {
		// Releases only an owned handle that is not yet released, then zeroes it so finalize
		// cannot free it twice.
		if(handle != 0 && !borrowed) {
			ShapeDatabase.releasePolygon(handle);
			handle = 0;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	@Override
	public float[] getScreenPoints() {
		return null;
	}

	@Override
	public float[] getScreenPointsWithFilter() {
		return null;
	}

	@Override
	public float[] getScreenPointsWithRotate() {
		return null;
	}

	@Override
	public void offset(double deltaX, double deltaY) {
	}

	@Override
	public void recalcEnvelope() {
	}

	@Override
	public void setExteriorRing(ILinearRing exteriorRing) {
	}

	@Override
	public void setInteriorRing(int ringNo, ILinearRing interiorRing) {
	}
}
