package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.util.Image;

import java.util.Locale;

/**
 * One tile of a level: its place in the level's lattice, its map box, the image decoded from it
 * and the request that fetches it. A level keeps its tiles, so an image stays on its tile across
 * draws until the layer evicts it.
 */
final class Tile {
	/** the row counted from the top of the level's extent, the column from its left */
	int row, col;
	/** the tile's id in its level: row * columns + col */
	long num;
	IEnvelope mbr;
	Image image;
	/** the server's modification time of the stored image; -1 when unknown */
	long lastModified = -1;
	String url;
	/** the level the url was built for */
	byte zoomIndex;
	/** the image a batching cache holds until its batch ends */
	byte[] bytes;
	int cacheLength;

	Tile(int row, int col, long num, IEnvelope mbr) {
		this.row = row;
		this.col = col;
		this.num = num;
		this.mbr = mbr;
	}

	/**
	 * A WMS 1.1.1 GetMap request for the tile's box in width x height pixels.
	 */
	void makeURL(String baseUrl, String layers, String format, String srs, int width, int height) {
		url = String.format(Locale.US, "%s?LAYERS=%s&FORMAT=%s&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&SRS=%s&BBOX=%f,%f,%f,%f&WIDTH=%d&HEIGHT=%d&STYLES=",
				baseUrl, layers, format, srs, mbr.getXMin(), mbr.getYMin(), mbr.getXMax(), mbr.getYMax(), width, height);
	}

	/**
	 * A WMTS GetTile request of a tiled service: the level's tag names the tile matrix, whose rows
	 * count from its top.
	 */
	void makeURL(String baseUrl, String layer, String format, String extraParams, String levelTag) {
		url = String.format(Locale.US, "%s?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=%s&FORMAT=%s&%s&TILEMATRIX=%s&TILEROW=%d&TILECOL=%d",
				baseUrl, layer, format, extraParams, levelTag, row, col);
	}
}
