package cn.braverex.ucmap;

/**
 * One degree square of a TileIndex: its longitude (col) and latitude (row) and the byte offset of
 * its control points in the package file.
 */
final class TileIndexEntry {
	byte col, row;
	int offset;

	TileIndexEntry(OpenSourceMapLayer layer, byte col, byte row, int offset) {
		this.col = col;
		this.row = row;
		this.offset = offset;
	}
}
