/*
 * Wraps a native multipolygon handle as a MultiPolygon whose parts are NativePolygon objects built
 * in borrowed mode on the same handle. Only this wrapper frees the handle, through
 * ShapeDatabase.releasePolygon.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IWrappedGeometry;
import cn.braverex.gridgis.geometry.MultiPolygon;

final class NativeMultiPolygon extends MultiPolygon implements IWrappedGeometry {
	private long handle;

	NativeMultiPolygon(long handle, int count, IEnvelope evl) {
		super(count, evl);
		this.handle = handle;
		for(int i=0; i<count; ++i) {
			geometries[i] = new NativePolygon(handle, i, true);
		}
	}
	
	@Override
	public void release() {
		// Zeroing the handle after release makes repeated calls, including the one from finalize,
		// free it once.
		if(handle != 0) {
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
	public void setGeometry(int index, IGeometry geometry) {
	}
	
	@Override
	public IEnvelope getEnvelope() {
		// The envelope is fetched from native code on first use and cached in the inherited field.
		if(envelope == null) {
			double[] bound = ShapeDatabase.getLineStringEnvelope(handle, 0);
			envelope = new Envelope(bound[0], bound[2], bound[1], bound[3]);
		}
		return envelope;
	}
}
