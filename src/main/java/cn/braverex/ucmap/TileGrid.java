package cn.braverex.ucmap;

/**
 * The tiles of a level that cover a view, tiles[row][column]. With nothing to show, tiles is null
 * or rows or cols is 0.
 */
final class TileGrid {
	Tile[][] tiles;
	int rows, cols;
	/** the screen position of the top-left corner of tiles[0][0], as WMSLayer keeps it */
	short originX, originY;
	/** the same, as TileLayer and RasterLayer keep it */
	short offsetX, offsetY;
}
