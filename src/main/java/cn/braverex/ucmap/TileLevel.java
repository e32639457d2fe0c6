package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;

import java.util.Hashtable;

/**
 * The tile lattice of one zoom level over a full extent: columns from its left, rows from its top,
 * each tile tileWidth x tileHeight map units. A grid query gives the tiles a view covers; the
 * level keeps them, so their images last from one draw to the next.
 */
final class TileLevel {
	private double xMin, yMin, xMax, yMax;
	private double tileWidth, tileHeight;
	private int columns;
	/** only tiles inside these bounds are given; the lattice stays on the full extent */
	private double clipXMin, clipYMin, clipXMax, clipYMax;
	private String levelTag;
	private Hashtable tiles = new Hashtable();

	TileLevel(double xMin, double yMin, double xMax, double yMax, double tileWidth, double tileHeight) {
		this.xMin = clipXMin = xMin;
		this.yMin = clipYMin = yMin;
		this.xMax = clipXMax = xMax;
		this.yMax = clipYMax = yMax;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		columns = (int) Math.ceil((xMax - xMin) / tileWidth - 1e-9);
	}

	/**
	 * scale: map units a pixel; the tiles are tileWidth x tileHeight pixels.
	 */
	TileLevel(double xMin, double yMin, double xMax, double yMax, double scale, int tileWidth, int tileHeight) {
		this(xMin, yMin, xMax, yMax, scale * tileWidth, scale * tileHeight);
	}

	void setClipBounds(double xMin, double yMin, double xMax, double yMax) {
		clipXMin = xMin;
		clipYMin = yMin;
		clipXMax = xMax;
		clipYMax = yMax;
	}

	void setLevelTag(String levelTag) {
		this.levelTag = levelTag;
	}

	String getLevelTag() {
		return levelTag;
	}

	/**
	 * The tiles covering the visible bounds, the top row first.
	 */
	TileGrid getTileGrid(IEnvelope visible) {
		TileGrid grid = new TileGrid();
		double x0 = Math.max(visible.getXMin(), clipXMin), x1 = Math.min(visible.getXMax(), clipXMax);
		double y0 = Math.max(visible.getYMin(), clipYMin), y1 = Math.min(visible.getYMax(), clipYMax);
		if (x0 >= x1 || y0 >= y1)
			return grid;
		int col0 = (int) ((x0 - xMin) / tileWidth), row0 = (int) ((yMax - y1) / tileHeight);
		// a rounding error of the tile size opens no further column or row
		int col1 = (int) Math.ceil((x1 - xMin) / tileWidth - 1e-9), row1 = (int) Math.ceil((yMax - y0) / tileHeight - 1e-9);
		grid.rows = row1 - row0;
		grid.cols = col1 - col0;
		grid.tiles = new Tile[grid.rows][grid.cols];
		for (int i = 0; i < grid.rows; i++)
			for (int j = 0; j < grid.cols; j++)
				grid.tiles[i][j] = tile(row0 + i, col0 + j);
		return grid;
	}

	TileGrid getGrid(IEnvelope visible) {
		return getTileGrid(visible);
	}

	/**
	 * The tiles covering the visible bounds, the bottom row first.
	 */
	TileGrid queryTiles(IEnvelope visible) {
		TileGrid grid = getTileGrid(visible);
		for (int i = 0; i < grid.rows / 2; i++) {
			Tile[] row = grid.tiles[i];
			grid.tiles[i] = grid.tiles[grid.rows - 1 - i];
			grid.tiles[grid.rows - 1 - i] = row;
		}
		return grid;
	}

	/**
	 * Drops the kept tiles and their images.
	 */
	void release() {
		tiles.clear();
	}

	private Tile tile(int row, int col) {
		Long num = Long.valueOf((long) row * columns + col);
		Tile tile = (Tile) tiles.get(num);
		if (tile == null) {
			tile = new Tile(row, col, num.longValue(), new Envelope(xMin + col * tileWidth, xMin + (col + 1) * tileWidth,
					yMax - (row + 1) * tileHeight, yMax - row * tileHeight));
			tiles.put(num, tile);
		}
		return tile;
	}
}
