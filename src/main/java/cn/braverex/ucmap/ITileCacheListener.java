package cn.braverex.ucmap;

/**
 * Follows a pre-download of tiles (TileLayer.cacheTiles).
 */
public interface ITileCacheListener {
	/**
	 * done of the total tiles of the area have been handled.
	 */
	void onProgress(int done, int total);
}
