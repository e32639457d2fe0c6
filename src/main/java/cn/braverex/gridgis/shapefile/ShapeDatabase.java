package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geometry.IGeometry;

import java.util.Vector;

/**
 * A plain Java stand-in for the product's native shape library, which is not available. It decodes
 * the geometry blob with the same codec as ShapefileLayer. The native quad data files and the
 * polygon handles it served are not provided: the store runs with quadMode false and never makes a
 * handle, so the quad query finds nothing and the handle functions have no handle to read.
 */
final class ShapeDatabase {
	private ShapeDatabase() {
	}

	static IGeometry bytesToGeometry0(byte[] shape) {
		return ShapefileLayer.byteArrayToGeometry(shape, 0);
	}

	/**
	 * Three ints (cell, offset, length) per cell of the native quad index that meets the box;
	 * null for no result: there is no native index here.
	 */
	static int[] quadIndexQueryUseWrap(long quadIndex, double xmin, double ymin, double xmax, double ymax, boolean a, boolean b, boolean c) {
		return null;
	}

	/**
	 * Reads the features of native data-file blocks; there is no data file here, so the buckets
	 * stay empty.
	 */
	static void readQuadFeatures(long handle, Vector buckets, int[] offsetLengthPairs, double xmin, double ymin, double xmax, double ymax) {
	}

	static long getPolygonExtRing(long polygon, int part) {
		throw noHandle();
	}

	static int getPolygonNumIntRing(long polygon, int part) {
		throw noHandle();
	}

	static long getPolygonIntRing(long polygon, int part, int ring) {
		throw noHandle();
	}

	static double[] getLineStringEnvelope(long handle, int index) {
		throw noHandle();
	}

	/**
	 * Nothing was allocated, so nothing is freed.
	 */
	static void releasePolygon(long handle) {
	}

	private static UnsupportedOperationException noHandle() {
		return new UnsupportedOperationException("no native shape library: no geometry handles");
	}
}
