package cn.braverex.ucmap;

import android.telephony.TelephonyManager;

import cn.braverex.gridgis.geodatabase.DataProvider;

/**
 * Opens a tiled layer under the licence.
 */
final class MapLoader {
	/**
	 * The resolutions of the levels in map units a pixel, the coarsest first: level 0 has
	 * tilesAcross tiles of tileWidth pixels across the extent, and each next level halves the
	 * resolution. null unless the licence passes DataProvider's verification.
	 */
	static double[] initLayer(Object map, double xMin, double yMin, double xMax, double yMax, Object reference,
			int levels, int tileWidth, int tileHeight, double tilesAcross, byte tilesDown, byte[] licence,
			String root, TelephonyManager tm, String packageName) {
		if (DataProvider.rewhnsgg(licence, tm, packageName, 1) != 1)
			return null;
		double[] resolutions = new double[levels];
		for (int i = 0; i < levels; i++)
			resolutions[i] = (xMax - xMin) / (tilesAcross * tileWidth) / Math.pow(2, i);
		return resolutions;
	}
}
