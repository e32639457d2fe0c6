package cn.braverex.ucmap;

/**
 * A store of tile images, by level (gridId) and tile.
 */
interface TileCache {
	boolean open(String dir);

	void close();

	/**
	 * The stored image of the tile, or null.
	 */
	byte[] get(Tile tile, int gridId);

	boolean put(int gridId, Tile tile, byte[] data, int length);

	void clear();

	/**
	 * Puts from here to endBatch may be written together.
	 */
	void beginBatch();

	void endBatch();
}
