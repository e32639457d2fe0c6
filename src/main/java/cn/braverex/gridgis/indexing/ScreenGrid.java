package cn.braverex.gridgis.indexing;

import java.util.BitSet;
import java.util.Vector;

import cn.braverex.gridgis.geometry.IPoint;

/**
 * Which screen pixels labels already cover. Boxes are [x1, x2) x [y1, y2) in pixels; the parts
 * outside the screen are neither kept nor reported.
 */
public class ScreenGrid {
	private final int width;
	private final int height;
	private final BitSet cells;

	public ScreenGrid(int width, int height) {
		this.width = width;
		this.height = height;
		cells = new BitSet(width * height);
	}

	public void clearGrid() {
		cells.clear();
	}

	/**
	 * Marks the box occupied (true) or free (false).
	 */
	public void setGrid(boolean occupied, int x1, int y1, int x2, int y2) {
		x1 = Math.max(x1, 0);
		x2 = Math.min(x2, width);
		for (int y = Math.max(y1, 0); y < Math.min(y2, height) && x1 < x2; y++) {
			cells.set(y * width + x1, y * width + x2, occupied);
		}
	}

	/**
	 * Whether any pixel of the box is occupied.
	 */
	public boolean getGrid(int x1, int y1, int x2, int y2) {
		x1 = Math.max(x1, 0);
		x2 = Math.min(x2, width);
		for (int y = Math.max(y1, 0); y < Math.min(y2, height) && x1 < x2; y++) {
			int next = cells.nextSetBit(y * width + x1);
			if (next >= 0 && next < y * width + x2)
				return true;
		}
		return false;
	}

	/**
	 * The cell of a screen point.
	 */
	public GridID ptIndex(IPoint screenPt) {
		return new GridID((int) Math.floor(screenPt.getY()), (int) Math.floor(screenPt.getX()));
	}

	/**
	 * The cells a polyline of screen points passes through, in order, one for each pixel step
	 * along its longer axis; null for no points.
	 */
	public Vector plIndex(Vector screenPts) {
		if (screenPts.isEmpty())
			return null;
		Vector cells = new Vector();
		walk(screenPts, cells);
		return cells;
	}

	/**
	 * The number of cells plIndex gives.
	 */
	public int getPlIndexNodeCount(Vector screenPts) {
		return walk(screenPts, null);
	}

	private int walk(Vector screenPts, Vector out) {
		int count = 0;
		GridID from = null;
		for (Object o : screenPts) {
			GridID to = ptIndex((IPoint) o);
			int steps = from == null ? 0 : Math.max(Math.abs(to.gridx - from.gridx), Math.abs(to.gridy - from.gridy));
			// The first point gives its own cell, each later one the cells after the one before up
			// to its own.
			for (int k = from == null ? 0 : 1; k <= steps; k++, count++) {
				if (out != null) {
					out.addElement(k == steps ? to : new GridID(from.gridx + Math.round((float) (to.gridx - from.gridx) * k / steps),
							from.gridy + Math.round((float) (to.gridy - from.gridy) * k / steps)));
				}
			}
			from = to;
		}
		return count;
	}
}
