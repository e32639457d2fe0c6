/*
 * Checks ScreenGrid, a pixel occupancy grid over a 100 by 50 screen. setGrid marks a box of pixels
 * and getGrid answers whether a box touches any marked pixel. ptIndex maps a point to one cell,
 * and plIndex walks a polyline one pixel step at a time.
 */
package cn.braverex.gridgis.indexing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import cn.braverex.gridgis.geometry.Point;

public class ScreenGridTest {
	@Test
	public void boxesAreHalfOpenPixelRangesClippedToTheScreen() {
		ScreenGrid grid = new ScreenGrid(100, 50);
		grid.setGrid(true, 10, 20, 30, 25);
		// Pixel (29, 24) is the last marked one. The box ending at (11, 21) reaches exactly the
		// first marked pixel, (10, 20).
		assertTrue(grid.getGrid(29, 24, 40, 40));
		assertTrue(grid.getGrid(0, 0, 11, 21));
		// Column 30 and row 25 are exclusive ends, so boxes starting there miss, and a box ending
		// at column 10 stops just short.
		assertFalse(grid.getGrid(30, 0, 60, 50));
		assertFalse(grid.getGrid(0, 25, 100, 50));
		assertFalse(grid.getGrid(0, 0, 10, 50));
		// a label box reaching past the left and top edges
		grid.setGrid(true, -8, -8, 4, 4);
		// Clipped to 0..4 in both axes, the box marks pixel (3, 3) but not (4, 4), and a box lying
		// wholly off the screen finds nothing.
		assertTrue(grid.getGrid(3, 3, 5, 5));
		assertFalse(grid.getGrid(-20, -20, -1, -1));
		assertFalse(grid.getGrid(4, 4, 10, 10));
		// and one past the right and bottom edges
		grid.setGrid(true, 95, 45, 120, 70);
		// Clipped to columns 95..100 and rows 45..50, so the screen's last pixel (99, 49) is
		// marked.
		assertTrue(grid.getGrid(99, 49, 200, 200));
		grid.clearGrid();
		assertFalse(grid.getGrid(0, 0, 100, 50));
	}

	@Test
	public void ptIndexGivesTheRowAsGridxAndTheColumnAsGridy() {
		// Fractions are dropped: 37.6 gives column 37 and 12.2 gives row 12, with the row going
		// into gridx.
		GridID cell = new ScreenGrid(100, 50).ptIndex(new Point(37.6, 12.2));
		assertEquals(12, cell.gridx);
		assertEquals(37, cell.gridy);
	}

	@Test
	public void plIndexStepsOneCellPerPixelAlongThePolyline() {
		ScreenGrid grid = new ScreenGrid(100, 50);
		Vector pts = new Vector();
		pts.addElement(new Point(2, 3));
		pts.addElement(new Point(6, 5));
		pts.addElement(new Point(6, 8));
		Vector cells = grid.plIndex(pts);
		// (row, column); on the first part's 4 column steps the row rounds half up
		int[][] expected = { { 3, 2 }, { 4, 3 }, { 4, 4 }, { 5, 5 }, { 5, 6 }, { 6, 6 }, { 7, 6 }, { 8, 6 } };
		// The first segment adds five cells, for columns 2 through 6. At column 3 the row is 3 +
		// 2/4 = 3.5, kept as 4. The vertical segment then adds rows 6 to 8 without repeating the
		// shared vertex.
		assertEquals(expected.length, cells.size());
		for (int i = 0; i < expected.length; i++) {
			GridID cell = (GridID) cells.elementAt(i);
			assertEquals("row " + i, expected[i][0], cell.gridx);
			assertEquals("column " + i, expected[i][1], cell.gridy);
		}
		assertEquals(cells.size(), grid.getPlIndexNodeCount(pts));
		// An empty point list yields null rather than an empty list.
		assertNull(grid.plIndex(new Vector()));
	}
}
