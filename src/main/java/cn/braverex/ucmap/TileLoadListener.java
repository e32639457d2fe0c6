package cn.braverex.ucmap;

/**
 * Told when a tile's image has been read. data is null when it could not be read; x and y are the
 * screen position the tile was requested for; remote: the image came over the network.
 */
interface TileLoadListener {
	void tileLoaded(Tile tile, byte[] data, int length, byte[] headers, int headerLength, int x, int y, boolean remote);
}
