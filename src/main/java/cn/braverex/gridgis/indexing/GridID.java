package cn.braverex.gridgis.indexing;

/**
 * A pixel cell of the screen grid: gridx is the row (screen y), gridy the column (screen x).
 */
public class GridID {
	public int gridx;
	public int gridy;

	public GridID(int gridx, int gridy) {
		this.gridx = gridx;
		this.gridy = gridy;
	}
}
