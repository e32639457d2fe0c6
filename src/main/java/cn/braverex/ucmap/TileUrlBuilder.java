package cn.braverex.ucmap;

import java.util.Locale;

/**
 * The addresses of a tile service's tiles, root/z/x/y.png (x the column, y the row from the top):
 * the service's zoom z is the layer's level plus tianzhan, the service level of the layer's level 0.
 */
final class TileUrlBuilder {
	private String root;
	private int tianzhan;

	TileUrlBuilder(TileLayer layer, String root, int tianzhan) {
		this.root = root;
		this.tianzhan = tianzhan;
	}

	String build(int zoomIndex, int row, int col) {
		return String.format(Locale.US, "%s/%d/%d/%d.png", root, zoomIndex + tianzhan, col, row);
	}
}
